/*
 * Fetches the hook-up screen markup for one hook-up ID and parses it into four lookup tables keyed
 * by each element's id attribute: text-item lists, strings, integers and booleans. load gets the
 * markup through the command invoker, or as a localised resource read from a URI for one ID when
 * the generic toolbox is active. Markup with a custom namespace prefix first passes through an XSL
 * transform. The result goes to an inner SAX handler that writes straight into the tables. Callers
 * must run load before the getters, which return null for any id that was not found.
 */
package com.melbevan.fdt.application.core.hookup;

import com.melbevan.etis.beans.CountryCode;
import com.melbevan.etis.beans.LanguageCode;
import com.melbevan.fdt.application.core.utils.RecordingMetadataHelper;
import com.melbevan.fdt.hmi.core.commands.CommandHelper;
import com.melbevan.otx.command.invoker.CommandInvoker;
import com.melbevan.otx.resource.command.RequestResource;
import com.melbevan.otx.resource.data.ResourceKey;
import com.melbevan.otx.resource.data.ResourceType;
import com.melbevan.otx.resource.exception.ResourceException;
import com.melbevan.otx.services.i18n.TranslationException;
import com.melbevan.otx.services.i18n.command.RequestHookUpScreen;
import com.melbevan.otx.services.i18n.model.HookUpScreen;
import com.melbevan.otx.services.i18n.model.HookupScreenKey;
import com.melbevan.otx.services.user.UserServiceException;
import com.melbevan.otx.services.user.command.GetRegionalSettings;
import com.melbevan.otx.services.user.config.RegionalSettings;
import com.melbevan.otx.services.vehicle.exception.VehicleServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Hook-up screen data.
 */
public class HookupData {

	private static final transient Logger LOG = LoggerFactory.getLogger(HookupData.class);

	private String hookupId;
	/**
	 * Maps a text-items id to its items in document order; a later element with the same id
	 * replaces the earlier list.
	 */
	private Map<String, List<TextItem>> textItemsMap = new HashMap<String, List<TextItem>>();
	/**
	 * A repeated id overwrites the earlier value in this map and in the two below.
	 */
	private Map<String, String> stringLiteralsMap = new HashMap<String, String>();
	private Map<String, Integer> integerLiteralsMap = new HashMap<String, Integer>();
	private Map<String, Boolean> booleanLiteralsMap = new HashMap<String, Boolean>();

	/**
	 * Constructor for this class.
	 * 
	 * @param hookupId
	 */
	public HookupData(String hookupId) {
		this.hookupId = hookupId;
	}

	/**
	 * Load hook-up data into memory.
	 * 
	 * @return true if data was parsed
	 */
	public boolean load() {

		// Stays false when no screen was fetched, the transform failed or parsing threw.
		boolean loaded = false;

		// Clearing first means a reload never mixes old and new entries. Entries parsed before a
		// parse exception remain, even though load returns false.
		textItemsMap.clear();
		stringLiteralsMap.clear();
		integerLiteralsMap.clear();
		booleanLiteralsMap.clear();

		HookUpScreen hookUpScreen = getHookupScreen();

		if (hookUpScreen != null) {

			// Null here only when the XSL transform failed.
			String contents = getContents(hookUpScreen);
			if (contents == null) {
				return loaded;
			}

			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill in localName, which is the name every
			// handler comparison uses.
			factory.setNamespaceAware(true);

			try {
				// do not resolve external entities or DTDs from the screen data
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

				SAXParser parser = factory.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				reader.setContentHandler(new HookupSaxHandler());
				reader.parse(new InputSource(new StringReader(contents)));
				// Reached only when the whole document parsed without a SAX or I/O exception.
				loaded = true;
			} catch (ParserConfigurationException | SAXException | IOException e) {
				LOG.error("Failed to parse the hookup screen data!", e);
			}
		}
		return loaded;
	}

	/**
	 * Returns the markup unchanged unless it contains "xmlns:ca"; in that case it returns the
	 * transformed text, or null if the transform fails.
	 */
	private String getContents(HookUpScreen hookupScreen) throws TransformerFactoryConfigurationError {
		String contents = hookupScreen.getContents();
		// check for custom namespaces
		if (contents.contains("xmlns:ca")) {

			StringReader reader = new StringReader(contents);
			StringWriter writer = new StringWriter();

			TransformerFactory transformerFactory = TransformerFactory.newInstance();

			Transformer transformer;
			try {
				ClassLoader classLoader = HookupData.class.getClassLoader();
				// loads the xsl file to transform custom tags into standard XML tags
				URL url = classLoader.getResource("TransformHookup.xsl");

				transformer = transformerFactory.newTransformer(new StreamSource(url.toString()));
				// Reads the original markup and writes the transformed result into the writer,
				// which then replaces contents.
				transformer.transform(new StreamSource(reader), new StreamResult(writer));

				contents = writer.toString();

			} catch (TransformerConfigurationException e) {

				LOG.error("Error loading TransformHookup.xsl (configuration)", e);
				contents = null;

			} catch (TransformerException e) {
				LOG.error("Error loading TransformHookup.xsl", e);
				contents = null;
			}

		}

		return contents;
	}

	/**
	 * Returns null when no command invoker is available or when fetching throws one of the caught
	 * exceptions, so load then reports false.
	 */
	private HookUpScreen getHookupScreen() {
		HookUpScreen hookUpScreen = null;

		CommandInvoker commandInvoker = CommandHelper.getCommandInvoker();

		if (commandInvoker != null) {
			try {
				// The generic toolbox path applies to this one hook-up ID only, compared ignoring
				// case; every other ID goes through the hook-up screen request.
				if (RecordingMetadataHelper.isGenericToolBoxActivated() && hookupId.equalsIgnoreCase("G1959425")) {
					hookUpScreen = getHookupScreenForGenericToolBox();
				} else {
					RequestHookUpScreen request = new RequestHookUpScreen(new HookupScreenKey(hookupId));
					hookUpScreen = commandInvoker.invoke(request);
				}
			} catch (IOException | TranslationException | RuntimeException e) {
				LOG.error("Failed to get hookup screen data!", e);
			}
		}
		return hookUpScreen;
	}

	/**
	 * Builds a resource key from the hook-up ID plus the current language and country, resolves it
	 * to a URI and reads the whole resource as UTF-8. The stream is closed on every exit.
	 */
	private HookUpScreen getHookupScreenForGenericToolBox() throws TranslationException, UserServiceException, IOException, ResourceException, VehicleServiceException {
		CommandInvoker commandInvoker = CommandHelper.getCommandInvoker();
		RegionalSettings regionalSettings = commandInvoker.invoke(new GetRegionalSettings(GetRegionalSettings.Mode.DEFAULT_TO_EN_US, true));
		LanguageCode currentLanguage = regionalSettings.getLanguage();
		CountryCode currentCountry = regionalSettings.getCountry();
		ResourceKey resourceKey = new ResourceKey(ResourceType.HOOK_UP_SCREEN, hookupId, currentLanguage, currentCountry);
		URI uri = commandInvoker.invoke(new RequestResource(resourceKey));
		try (InputStream stream = uri.toURL().openStream()) {
			return new HookUpScreen(IOUtils.toString(stream, StandardCharsets.UTF_8));
		}
	}

	/**
	 * Returns null for an id that did not appear, and also before load or after a load that found
	 * nothing.
	 */
	public List<TextItem> getTextItems(String id) {
		return textItemsMap.get(id);
	}

	public String getStringLiteral(String id) {
		return stringLiteralsMap.get(id);
	}

	public Integer getIntegerLiteral(String id) {
		return integerLiteralsMap.get(id);
	}

	public Boolean getBooleanLiteral(String id) {
		return booleanLiteralsMap.get(id);
	}

	/**
	 * Log memory contents.
	 */
	public void dump() {
		LOG.debug("Hookup ID: \"{}\"", hookupId);

		for (Map.Entry<String, List<TextItem>> entry : textItemsMap.entrySet()) {
			LOG.debug("text-items: id=\"{}\"", entry.getKey());
			List<TextItem> items = entry.getValue();
			for (TextItem item : items) {
				LOG.debug("  text-item: \"{}\", {}, {}, header={}, new-row={}", item.getText(), item.getTextCategory(), item.getTextType(), item.isHeader(), item.isNewRow());
			}
		}

		for (Map.Entry<String, String> entry : stringLiteralsMap.entrySet()) {
			LOG.debug("string-literal: id=\"{}\" value=\"{}\"", entry.getKey(), entry.getValue());
		}

		for (Map.Entry<String, Integer> entry : integerLiteralsMap.entrySet()) {
			LOG.debug("integer-literal: id=\"{}\" value=\"{}\"", entry.getKey(), entry.getValue());
		}

		for (Map.Entry<String, Boolean> entry : booleanLiteralsMap.entrySet()) {
			LOG.debug("boolean-literal: id=\"{}\" value=\"{}\"", entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Class for parsing the hook-up screen data into value objects.
	 */
	private class HookupSaxHandler extends DefaultHandler {
		
		/**
		 * Shared by text-items and the three literal elements. A text-item start leaves it
		 * untouched, so the enclosing text-items id survives through its children.
		 */
		private String currentElementId = null;
		private List<TextItem> currentTextItemsElement = null;
		private TextCategory currentTextItemCategory = null;
		private TextType currentTextItemType = null;
		private boolean currentTextItemHeader = false;
		private boolean currentTextItemNewRow = false;
		/**
		 * Reset at every element start and nulled at every end, so it holds only the text since
		 * the most recent start tag.
		 */
		private StringBuffer elementCharacters;


		@Override
		public void startDocument() throws SAXException {
			LOG.debug("*** DOCUMENT START *** : \"{}\"", hookupId);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			LOG.debug("    ELEMENT START : \"{}\"", localName);
			if ("text-items".equals(localName)) { // Always intended for the same named element!
				// <text-items id="FREE_FORM_TEXT">
				currentTextItemsElement = new ArrayList<TextItem>();
				currentElementId = atts.getValue("id");
			} else if ("text-item".equals(localName)) {
				// <text-item category="PARA">A text item to appear in the FREE_FORM_TEXT list</text-item>
				String value = atts.getValue("category");
				if (value != null) {
					// valueOf needs the attribute to match an enum constant name exactly,
					// including case.
					currentTextItemCategory = TextCategory.valueOf(value);
				} else {
					currentTextItemCategory = TextCategory.PARA;
				}
				value = atts.getValue("type");
				if (value != null) {
					currentTextItemType = TextType.valueOf(value);
				} else {
					currentTextItemType = TextType.NORMAL;
				}
				value = atts.getValue("header");
				if (value != null) {
					// Boolean.valueOf returns true only for "true" in any case; "yes" gives false.
					currentTextItemHeader = Boolean.valueOf(value);
				} else {
					currentTextItemHeader = false;
				}
				value = atts.getValue("new-row");
				if (value != null) {
					currentTextItemNewRow = Boolean.valueOf(value);
				} else {
					// A missing new-row attribute defaults to true, unlike header, which defaults
					// to false.
					currentTextItemNewRow = true;
				}
			} else if ("string-literal".equals(localName) || "integer-literal".equals(localName) || "boolean-literal".equals(localName)) {
				// ie. <string-literal id="EXAMPLE_LITERAL">Example of a string</string-literal>
				currentElementId = atts.getValue("id");
			} 
			// A new buffer for every element, including element names the handler does not
			// recognise.
			elementCharacters = new StringBuffer();
		}

		@Override
		public void characters(char ch[], int start, int length) throws SAXException {
			// Text after an end tag, such as whitespace between text-item children, arrives while
			// the buffer is null and is dropped.
			if (elementCharacters != null) {
				elementCharacters.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			LOG.debug("ELEMENT TEXT: \"{}\"", elementCharacters);
			if ("text-items".equals(localName)) {
				// A list whose text-items element had no id attribute is discarded.
				if (currentTextItemsElement != null && currentElementId != null) {
					textItemsMap.put(currentElementId, currentTextItemsElement);
				}
				currentElementId = null;
				currentTextItemsElement = null;
			} else if ("text-item".equals(localName)) {
				// <text-item category="PARA">A text item to appear in the FREE_FORM_TEXT list</text-item>
				if (elementCharacters != null && currentTextItemsElement != null) {
					// The text is used as collected, without trimming, and takes the attribute
					// values read at this item's start tag.
					TextItem textItem = new TextItem(elementCharacters.toString(), currentTextItemCategory, currentTextItemType, currentTextItemHeader, currentTextItemNewRow);
					currentTextItemsElement.add(textItem);
				}
			} else if ("string-literal".equals(localName)) { // Always intended for the same named element!
				if (currentElementId != null && elementCharacters != null) {
					stringLiteralsMap.put(currentElementId, elementCharacters.toString());
				}
				currentElementId= null;
			} else if ("integer-literal".equals(localName)) { // Always intended for the same named element!
				if (currentElementId != null && elementCharacters != null) {
					try {
						// "42" gives 42, while " 42" or "4.2" throws. That literal is then logged
						// and skipped, and parsing continues.
						integerLiteralsMap.put(currentElementId, Integer.valueOf(elementCharacters.toString()));
					} catch (NumberFormatException e) {
						LOG.error("Failed to extract integer-literal", e);
					}
				}
				currentElementId= null;
			} else if ("boolean-literal".equals(localName)) { // Always intended for the same named element!
				if (currentElementId != null && elementCharacters != null) {
					booleanLiteralsMap.put(currentElementId, Boolean.valueOf(elementCharacters.toString()));
				}
				currentElementId= null;
			} 
			// Nulling the buffer makes text outside any start and end pair ignored until the next
			// start tag.
			elementCharacters = null;
			LOG.debug("    ELEMENT END : \"{}\"", localName);
		}

		@Override
		public void endDocument() throws SAXException {
			LOG.debug("*** DOCUMENT END *** : \"{}\"", hookupId);
		}
	}
}
