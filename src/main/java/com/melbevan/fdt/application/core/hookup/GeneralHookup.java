/*
 * Shows a general hook-up screen whose title, free-form text, graphic and info link come from the
 * hook-up data for this hook-up ID, then reports the operator's choice to the registered
 * listeners. doHookup runs on the display thread that Hookup.showScreen starts. It loads the data,
 * builds the argument list, opens the screen, blocks until the screen finishes, and only then
 * reads the outbound USER_ACTION value. If the data cannot be loaded, a fixed error title and
 * translated troubleshooting text replace the loaded content, so the screen still opens.
 */
package com.melbevan.fdt.application.core.hookup;

import com.melbevan.etis.runtime.apps.otx.utils.types.core.BooleanLiteral;
import com.melbevan.etis.runtime.apps.otx.utils.types.core.ListVariable;
import com.melbevan.etis.runtime.apps.otx.utils.types.core.StringLiteral;
import com.melbevan.etis.runtime.apps.otx.utils.types.core.StringVariable;
import com.melbevan.etis.runtime.apps.otx.utils.types.hmi.ScreenReference;
import com.melbevan.etis.runtime.services.common.exceptions.FordEtisRuntimeException;
import com.melbevan.etis.runtime.services.ui.screens.arguments.Argument;
import com.melbevan.etis.runtime.services.ui.screens.arguments.OutboundArgument;
import com.melbevan.etis.runtime.services.ui.screens.arguments.StaticArgument;
import com.melbevan.etis.runtime.services.ui.screens.exceptions.ScreenNotAvailableException;
import com.melbevan.fdt.comms.exceptions.FdtCommsException;
import com.melbevan.fdt.hmi.core.translation.Translator;
import com.melbevan.otx.api.complextool.ComplexToolApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* HMI screen for general usage */

public class GeneralHookup extends Hookup {
    private static final transient Logger LOG = LoggerFactory.getLogger(GeneralHookup.class);

    /**
     * Prefix for the runtime exception message when the screen cannot be opened; the plain screen
     * name is appended, not the unique one.
     */
    private static final String NO_HMI_SCREEN_MESSAGE = "Requested HMI screen not available, request was for --> ";

    /**
     * Passed to the base class, which joins it with the application tag to form the name that is
     * actually opened.
     */
    private static final String SCREEN_NAME = "GeneralHookupScreen";

    /**
     * Sent to the screen as DISABLE_CONTINUE; it stays false when the three-argument constructor
     * is used.
     */
    private boolean bHideContinueButton = false;
    /**
     * Held here as well as in the base class; this copy is used only in the display-time log line.
     */
    private String hookupId= "";

    public GeneralHookup(ComplexToolApplication application, String applicationTag, String hookupId, boolean bHideContinueButton) {
        super(application, SCREEN_NAME, applicationTag, hookupId);
        this.hookupId = hookupId;
        this.bHideContinueButton = bHideContinueButton;
    }

    /**
     * Leaves bHideContinueButton at false, so DISABLE_CONTINUE is sent as false.
     */
    public GeneralHookup(ComplexToolApplication application, String applicationTag, String hookupId) {
        super(application, SCREEN_NAME, applicationTag, hookupId);
        this.hookupId = hookupId;
    }

    @Override
    protected void doHookup() throws FordEtisRuntimeException, InterruptedException, FdtCommsException {

        List<Argument> displayArguments = new ArrayList<>();

        // Taken before the data load, so the logged display time covers loading, argument building
        // and the openScreen call.
        long start_time = System.currentTimeMillis();

        HookupData data = loadHookupData();

        // Null when no screen data was found, the XSL transform failed or the XML could not be
        // parsed.
        if (data != null) {
            String title = data.getStringLiteral("TITLE");
            // Each of the four keys is optional; a key absent from the data is simply not sent to
            // the screen.
            if (title != null) {
                displayArguments.add(new StaticArgument("TITLE", new StringLiteral(title)));
            }

            // Sent as a list variable, keeping the order in which the items appeared in the data.
            List<TextItem> freeFormTextItems = data.getTextItems("FREE_FORM_TEXT");
            if (freeFormTextItems != null) {
                ListVariable<TextItem> TextListVar = new ListVariable<>(TextItem.class);
                TextListVar.addAll(freeFormTextItems);
                displayArguments.add(new StaticArgument("FREE_FORM_TEXT", TextListVar));
            }

            String graphicId = data.getStringLiteral("GRAPHIC_ID");
            if (graphicId != null) {
                displayArguments.add(new StaticArgument("GRAPHIC_ID", new StringLiteral(graphicId)));
            }

            String infoLink = data.getStringLiteral("INFO_LINK");
            if (infoLink != null) {
                displayArguments.add(new StaticArgument("INFO_LINK", new StringLiteral(infoLink)));
            }
        }else{
            LOG.error("Failed to load hookup data for \"{}\"", getHookupId());
            // Fallback content uses the same TITLE and FREE_FORM_TEXT argument names as the loaded
            // path. It holds one paragraph followed by three list items, none of them headers and
            // each starting a new row.
            displayArguments.add(new StaticArgument("TITLE", new StringLiteral("FDRS Data Error")));
            TextItem suggestionDescription= new TextItem(Translator.getMessage("hpft.hookup.failed.message"),  TextCategory.PARA, TextType.NORMAL, false, true);
            TextItem innerText1 = new TextItem(Translator.getMessage("hpft.hookup.failed.message.refresh"),  TextCategory.LISTITEM, TextType.NORMAL, false, true);
            TextItem innerText2 = new TextItem(Translator.getMessage("hpft.hookup.failed.message.rerun.network"),  TextCategory.LISTITEM, TextType.NORMAL, false, true);
            TextItem innerText3 = new TextItem(Translator.getMessage("hpft.hookup.failed.message.uninstall.fdrs"),  TextCategory.LISTITEM, TextType.NORMAL, false, true);
            ListVariable<TextItem> freeFormTexts = new ListVariable<>(TextItem.class);
            freeFormTexts.listAppendItems(suggestionDescription);
            freeFormTexts.listAppendItems(innerText1);
            freeFormTexts.listAppendItems(innerText2);
            freeFormTexts.listAppendItems(innerText3);
            displayArguments.add(new StaticArgument("FREE_FORM_TEXT", freeFormTexts));
        }

        // Added on both the loaded and fallback paths, after the content arguments.
        displayArguments.add(new StaticArgument("__APPLICATION_TAG__", new StringLiteral(getApplicationTag())));
        // Outbound, so the screen can write the operator's choice back into this variable; it is
        // read only after the screen has finished.
        StringVariable userActionVal = new StringVariable("APPLICATION_ABORT");
        displayArguments.add(new OutboundArgument("USER_ACTION", userActionVal));

        // Add the hook-up values into the arguments for the display
        displayArguments.add(new StaticArgument("DISABLE_CONTINUE", new BooleanLiteral(bHideContinueButton)));

        // Must return before the event is dispatched, because it blocks until the screen ends and
        // USER_ACTION holds the choice only after that.
        showHookupScreenPopupGeneral(displayArguments, start_time);

        invokeHookupEventGeneral(userActionVal);
    }

    /**
     * Pop up GeneralHookUp screen
     *
     * @param displayArguments arguments to pass to the HMI
     * @param start_time time in milliseconds when the hook-up started
     * @throws FordEtisRuntimeException
     * @throws InterruptedException
     */
    private void showHookupScreenPopupGeneral(List<Argument> displayArguments, long start_time)
            throws FordEtisRuntimeException, InterruptedException {
        // Open GeneralHookupScreen
        ScreenReference screenRef = new ScreenReference();
        try {
            // unique screen name to the application, ensures we can run the same MET app at the same time more than once.
            String uniqueScreenName = getUniqueScreenName();
            LOG.info("Calling openScreen on \"{}\"", uniqueScreenName);
            // The unique name has the form "<screen>@<tag>", so a tag "APP1" opens
            // "GeneralHookupScreen@APP1". The arguments are passed as an array in the order they
            // were added.
            screenRef.setValue(getComplexToolApplication().openScreen(new StringLiteral(uniqueScreenName).getValue(),  displayArguments.toArray(new Argument[displayArguments.size()])));
        } catch (ScreenNotAvailableException x) {
            String error = NO_HMI_SCREEN_MESSAGE + new StringLiteral(getScreenName()).getValue();
            // The exception leaves doHookup and Hookup.run catches and logs it, so no listener is
            // notified for this hook-up.
            throw new FordEtisRuntimeException(error, x);
        }

        // We have to use the 'latch' to block this thread; the openScreen method will return immediately.
        // The doHookup method is invoked on its own thread, so it's OK to block that thread.
        LOG.info("+++++From inside HMI...");
        long duration = System.currentTimeMillis() - start_time;
        LOG.info("+++++Time taken for " + hookupId + " screen to display: " + duration + "ms +++++");
        runLatchParallelExecutor(1, screenRef);
    }

    /**
     * Picks which listener callback to fire from the returned user action; no path here calls the
     * cancel callback.
     */
    private void invokeHookupEventGeneral(StringVariable userActionVal){
        HookupEvent evt = new HookupEvent(this);
        // Only the part before the first "~" counts: "CONTINUE~1" yields "CONTINUE", and a value
        // with no "~" is used whole.
        String userAction = Arrays.asList(userActionVal.getValue().split("~")).get(0);
        LOG.info("USER_ACTION : \"{}\"", userAction);
        // The match is exact and case-sensitive; every other value, including an empty string,
        // notifies the continue listeners.
        if ( userAction.equals("APPLICATION_ABORT")) {
            LOG.info("User has aborted application whilst on general hookup screen.");
            HookupEvent.notifyOnHookupApplicationAbort(getHookupListeners(), evt);
        }else {
            HookupEvent.notifyOnHookupContinue(getHookupListeners(), evt);
        }
    }
}
