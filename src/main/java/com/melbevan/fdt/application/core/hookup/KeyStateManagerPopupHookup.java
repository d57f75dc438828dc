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
import com.melbevan.otx.api.complextool.ComplexToolApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A popup hookup that shows the key state manager popup screen and reports the user's action
 * (continue, cancel or application abort) to the registered hookup listeners.
 */
public class KeyStateManagerPopupHookup extends Hookup {

  private static final Logger LOG = LoggerFactory.getLogger(KeyStateManagerPopupHookup.class);

  private static final String SCREEN_NAME = "KeyStateManagerPopupHookupScreen";
  private static final String NO_HMI_SCREEN_MESSAGE = "Requested HMI screen not available, request was for --> ";
  private static final String KEYSTATE_TITLE = "TITLE";
  private static final String KEYSTATE_FREEFORM = "FREE_FORM_TEXT";

  /**
   * Sent as BUTTON_NAME. From HookupPopupHelper this is the "~"-joined parameter string.
   */
  private StringBuilder buttonName;

  private boolean autoAcknowledge = false;

  public KeyStateManagerPopupHookup(final ComplexToolApplication application,
                                    final String applicationTag,
                                    final String hookupId,
                                    final StringBuilder buttonName) {

    super(application, SCREEN_NAME, applicationTag, hookupId);
    this.buttonName = buttonName;
    this.autoAcknowledge = false;
  }

  public KeyStateManagerPopupHookup(final ComplexToolApplication application,
                                    final String applicationTag,
                                    final String hookupId,
                                    final StringBuilder buttonName,
                                    boolean autoAcknowledge) {

    super(application, SCREEN_NAME, applicationTag, hookupId);
    this.buttonName = buttonName;
    this.autoAcknowledge = autoAcknowledge;
  }

  public KeyStateManagerPopupHookup(final ComplexToolApplication application,
                                    final String applicationTag,
                                    final String hookupId) {
    super(application, SCREEN_NAME, applicationTag, hookupId);
    this.buttonName = new StringBuilder();
    this.autoAcknowledge = false;
  }

  /**
   * Override the hookup method to make the call to display the hookup.
   */
  @SuppressWarnings("unchecked")
  @Override
  protected void doHookup() throws FordEtisRuntimeException, InterruptedException,
      FdtCommsException {

    // Collect together all the arguments
    List<Argument> arguments = new ArrayList<>();
    // Collect the parameters from the tool containing the hookup details
    final HookupData hookupData;
    // Retrieve the hookup data from the local resource
    hookupData = loadHookupData();

    // If the data is missing, a fallback title and caution text naming the hookup id are shown, so
    // a popup still appears and the user can respond.
    if (null != hookupData) {
      // Provide the title
      final String title = hookupData.getStringLiteral(KEYSTATE_TITLE);
      if (null != title) {
        arguments.add(new StaticArgument(KEYSTATE_TITLE, new StringLiteral(title)));
      }
      // Provide the text items
      final List<TextItem> textItems = hookupData.getTextItems(KEYSTATE_FREEFORM);
      if (null != textItems) {
        // Add them to a ListVariable (Non primitive)
        final ListVariable<TextItem> argValue = new ListVariable<>(TextItem.class);
        argValue.addAll(textItems);
        arguments.add(new StaticArgument(KEYSTATE_FREEFORM, argValue));

      }

      // Pass the graphic ID to ETIS
      final String graphicId = hookupData.getStringLiteral("GRAPHIC_ID");
      if (null != graphicId) {
        arguments.add(new StaticArgument("GRAPHIC_ID",
            new StringLiteral(graphicId)));
      }

      final String infoLink = hookupData.getStringLiteral("INFO_LINK");
      if (null != infoLink) {
        arguments.add(new StaticArgument("INFO_LINK",
            new StringLiteral(infoLink)));
      }
    } else {
      LOG.error("Failed to load popup data for \"{}\"", this.getHookupId());
      arguments.add(new StaticArgument(KEYSTATE_TITLE,
          new StringLiteral(String.format("Popup \"%s\" not found!", this.getHookupId()))));
      ListVariable<TextItem> argValue = new ListVariable<>(TextItem.class);
      // Caution paragraph, not a header, starting a new row.
      argValue.listAppendItems(new TextItem(
          String.format("The popup data \"%s\" was not found by FDT.", this.getHookupId()),
          TextCategory.PARA, TextType.CAUTION, false, true));
      arguments.add(new StaticArgument(KEYSTATE_FREEFORM, argValue));
    }

    // Pass in the application tag.
    arguments.add(
        new StaticArgument("__APPLICATION_TAG__", new StringLiteral(getApplicationTag())));

    // Conclude collecting the arguments for the hookup
    // Make the call

    StringVariable userAction = new StringVariable("APPLICATION_ABORT");
    // USER_ACTION starts as "APPLICATION_ABORT", so if the screen never writes it back, the
    // outcome is handled as an abort.
    arguments.add(new OutboundArgument("USER_ACTION", userAction));
    arguments.add(new StaticArgument("BUTTON_NAME", new StringLiteral(getTextButtonName())));
    // Sends the value given at construction. The value returned by the screen is applied later in
    // invokeHookupEvent.
    arguments.add(new StaticArgument("AUTO_ACKNOWLEDGE",
        new BooleanLiteral(isAutoAcknowledge())));

    // Blocks until the screen completes, so userAction is only read after the user has acted.
    showHookupScreenPopup(arguments);

    invokeHookupEvent(userAction);
  }

  /**
   * Invoke the Screen using the arguments provided and wait for it to complete.
   *
   * @param arguments a list of optional arguments to pass to the hookup
   * @throws FordEtisRuntimeException if the requested HMI screen is not available
   * @throws InterruptedException if interrupted while waiting for the screen
   */
  private void showHookupScreenPopup(final List<Argument> arguments)
      throws FordEtisRuntimeException, InterruptedException {
    // The return value is a ScreenReference object
    final ScreenReference result = new ScreenReference();
    try {
      final String uniqueScreenName = getUniqueScreenName();
      LOG.info("Calling popup openScreen on \"{}\"", uniqueScreenName);
      result.setValue(getComplexToolApplication().openScreen(
          new StringLiteral(uniqueScreenName).getValue(), arguments.toArray(new Argument[arguments
              .size()])));
    } catch (final ScreenNotAvailableException sne) {
      // The message names the base screen name, not the unique name that was opened.
      throw new FordEtisRuntimeException(
          KeyStateManagerPopupHookup.NO_HMI_SCREEN_MESSAGE + new StringLiteral(getScreenName())
              .getValue(), sne);
    }

    // wait till button is pressed
    runLatchParallelExecutor(1, result);
  }

  /**
   * USER_ACTION is "ACTION" or "ACTION~flag". "CONTINUE~true" sets autoAcknowledge, while
   * "CONTINUE~NA", "CONTINUE~undefined" or a value with no flag keeps the current setting. Any
   * flag other than "true" (in any case) parses to false.
   */
  private void invokeHookupEvent(StringVariable userAction) {
    List<String> userActionParts = Arrays.asList(userAction.getValue().split("~"));
    if (userActionParts.size() == 2 && !("NA".equals(userActionParts.get(1)) || "undefined"
        .equals(userActionParts.get(1)))) {
      this.autoAcknowledge = Boolean.parseBoolean(userActionParts.get(1));
    }
    HookupEvent hookupEvent = new HookupEvent(this, this.autoAcknowledge);
    // get the USER Action name - this is the event flag, not the event name.
    final String eventName = userActionParts.get(0);
    LOG.info("USER_ACTION : \"{}\"", eventName);

    // The abort check is case-sensitive but CANCEL and EXIT are not. Any other value, including an
    // empty one, is treated as Continue.
    if (eventName.equals("APPLICATION_ABORT")) {
      LOG.info("User has aborted application whilst on general popup screen.");
      HookupEvent.notifyOnHookupApplicationAbort(this.getHookupListeners(), hookupEvent);
    } else if ("CANCEL".equalsIgnoreCase(eventName) || "EXIT".equalsIgnoreCase(eventName)) {
      HookupEvent.notifyOnHookupCancel(this.getHookupListeners(), hookupEvent);
    } else {
      HookupEvent.notifyOnHookupContinue(this.getHookupListeners(), hookupEvent);
    }
  }

  private String getTextButtonName() {
    return buttonName.toString();
  }

  public boolean isAutoAcknowledge() {
    return this.autoAcknowledge;
  }
}
