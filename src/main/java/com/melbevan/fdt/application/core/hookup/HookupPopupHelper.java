package com.melbevan.fdt.application.core.hookup;

import com.melbevan.fdt.application.core.comms.CommsServices;
import com.melbevan.fdt.application.core.utils.CommandUtil;
import com.melbevan.fdt.application.core.utils.CommonParamUtils;
import com.melbevan.fdt.hmi.core.application.AuthorLogUtil;
import com.melbevan.fdt.hmi.core.commands.CommandHelper;
import com.melbevan.fdt.hmi.core.translation.Translator;
import com.melbevan.otx.services.application.command.GetBatonOwner;
import com.melbevan.otx.services.user.command.GetUserPreferences;
import com.melbevan.otx.services.user.command.SaveUserPreferences;
import com.melbevan.otx.services.user.config.AutoAcknowledgeScreens;
import com.melbevan.otx.services.user.config.UserPreferences;
import com.melbevan.otx.services.vehicle.model.Module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows general hookup screens and popups configured by MML module parameters. The user's choice
 * is kept in flags that the caller reads after each call, and each call overwrites the flags from
 * the previous one.
 */
public class HookupPopupHelper {

  private static final Logger LOG = LoggerFactory.getLogger(HookupPopupHelper.class);

  private String applicationTagDefault = null;
  private CommsServices appImpl;
  private boolean hookupContinue = false;
  private boolean hookupCancel = false;
  private boolean applicationAbort;
  private boolean isTest = false;

  /**
   * Used together with moduleName as the key when an auto-acknowledge preference is saved.
   */
  private String lastShownScreen = "";

  private boolean hideContinue = false;
  private boolean waitForHookup = true;

  private Hookup hookup = null;
  private boolean autoAcknowledge = false;
  private String popupTitle = "";
  /**
   * Set only when a screen name that does not contain "NULL" is parsed, so it can still hold the
   * module of an earlier screen.
   */
  private String moduleName = "";

  public HookupPopupHelper(final CommsServices appImpl,
                           final String applicationTagDefault) {
    this.appImpl = appImpl;
    this.applicationTagDefault = applicationTagDefault;
  }

  //General Hookup screen.
  public boolean showGeneralHookupScreen(String paramName, Module module,
                                         String applicationTag) {

    List<String> screenNameAndParameters = getScreenNameAndParameters(paramName,
        module);
    // Reset so that popup state from an earlier call cannot make the Continue listener save a
    // preference for this screen.
    this.autoAcknowledge = false;
    this.popupTitle = "";
    // When the screen name was empty or "NULL", index 0 holds the parameter string instead, and
    // the "G" prefix check is the only guard here.
    if (!screenNameAndParameters.isEmpty() && screenNameAndParameters.get(0).startsWith("G")) {
      this.lastShownScreen = screenNameAndParameters.get(0);
      return showHookupOrPopupScreen(screenNameAndParameters, false,
          applicationTag != null ? applicationTag : applicationTagDefault);
    }

    LOG.error("Requested Hookup screen : {} is invalid or not found in MML.",
        paramName);
    // Returns true so that the caller carries on when the screen cannot be shown.
    return true;
  }

  /**
   * Shows the popup configured by the given MML parameter. The autoAcknowledge property is reset
   * before the popup is shown.
   *
   * @param paramName MML parameter for screen
   * @param module for MML
   * @return whether the user chose to continue, or true if the popup could not be shown
   */
  public boolean showPopupHookupScreen(String paramName, Module module) {

    List<String> screenNameAndParameters = getScreenNameAndParameters(paramName,
        module);

    this.autoAcknowledge = false;
    this.popupTitle = "";
    // A popup needs a second element because the parameter string is passed as its button name.
    if (screenNameAndParameters.size() > 1 && screenNameAndParameters.get(0).startsWith("G")) {
      this.lastShownScreen = screenNameAndParameters.get(0);
      return showHookupOrPopupScreen(screenNameAndParameters, true,
          applicationTagDefault);
    }
    // A parameter containing "0x0282" only logs an error. Any other parameter with no MML value
    // goes to the author log, and a value without a usable name is silently skipped.
    if (paramName.contains("0x0282")) {
      LOG.error("Missing or incomplete parameter value for popup : {} in MML.", paramName);
    } else if (screenNameAndParameters.isEmpty()) {
      AuthorLogUtil.createAuthorLogInfo(
          CommandHelper.getCommandInvoker().invoke(new GetBatonOwner())
              .getApplication(), "Missing instruction screen: " + paramName);
    }
    return true;
  }

  /**
   * Display the hookup or popup.
   *
   * @param screenNameAndParameters the screen name and the parameters to pass to it
   * @param isPopup whether the instruction is to display a pop up
   * @param applicationTag the tag for this application
   * @param autoAcknowledge Ack for Popup
   * @param popupTitle Title of the Popup
   * @return true if user chose to continue, otherwise false
   */
  public boolean showHookupOrPopupScreen(final List<String> screenNameAndParameters,
                                         boolean isPopup, final String applicationTag,
                                         boolean autoAcknowledge, String popupTitle) {

    // Stored before delegating because the Continue listener reads them when the user presses
    // Continue.
    this.autoAcknowledge = autoAcknowledge;
    this.popupTitle = popupTitle;

    this.lastShownScreen = screenNameAndParameters.get(0);
    return showHookupOrPopupScreen(screenNameAndParameters, isPopup,
        applicationTag != null ? applicationTag : applicationTagDefault);
  }

  /**
   * Returns the General Screen name and the parameters to pass.
   *
   * @param paramName Name of the parameter in the MML
   * @param module MML Module
   * @return the screen name, if set, followed by the upper-case parameters joined by "~"
   */
  public List<String> getScreenNameAndParameters(String paramName,
                                                 final Module module) {
    List<String> popupScreenList = new ArrayList<>();
    // The result is used without a null check, so this lookup must return "" rather than null when
    // the parameter is absent.
    String mmlPopup = CommonParamUtils.getModuleParameter(module, paramName);

    LOG.debug("Popup name from MML: {}", mmlPopup);
    if (!mmlPopup.isEmpty()) {
      //Screen name and arguments parsing
      List<String> popupScreenNameParam = Arrays.asList(mmlPopup.split("\\s*~\\s*"));
      String screenName = popupScreenNameParam.get(0);
      if (!screenName.isEmpty()) {
        // An empty name or one containing "NULL" is left out, so the list then holds only the
        // parameter string.
        if (!screenName.contains("NULL")) {
          moduleName = module.getAcronym();
          popupScreenList.add(screenName);
        }
      }
      StringBuilder popupScreenParameters = new StringBuilder();
      for (int index = 1; index < popupScreenNameParam.size(); index++) {
        // Tokens containing "_" are dropped. The example gives "ABC~DEF~", with a trailing "~".
        if (!popupScreenNameParam.get(index).contains("_")) {
          popupScreenParameters.append(popupScreenNameParam.get(index).toUpperCase(Locale.US)).append("~");
        }
      }
      popupScreenList.add(popupScreenParameters.toString());
    }
    return popupScreenList;
  }

  /**
   * Execute the given hookup/popup and return a status on whether the tool should continue
   * or not.
   *
   * @param screenNameAndParameters a list that contains the first element as the name of the
   * screen, and the second as the text tokens to be passed as a "~" delimited string
   * @param isPopup true if popup, false if screen
   * @param applicationTag a string for which tool should handle this popup
   * @return whether user selected Continue
   */
  public boolean showHookupOrPopupScreen(final List<String> screenNameAndParameters,
                                         boolean isPopup, final String applicationTag) {
    // Cleared so that the getters only report the outcome of this call.
    hookupContinue = false;
    hookupCancel = false;
    applicationAbort = false;
    hookup = null;
    if (isPopup) {
      hookup = new KeyStateManagerPopupHookup(appImpl.getComplexToolApplication(), applicationTag,
          screenNameAndParameters.get(0), new StringBuilder(screenNameAndParameters.get(1)),
          autoAcknowledge);
    } else {
      hookup = new GeneralHookup(appImpl.getComplexToolApplication(), applicationTag,
          screenNameAndParameters.get(0), hideContinue);
    }

    hookup.addHookupListener(new HookupListener() {
      @Override
      public void onHookupContinue(HookupEvent event) {
        LOG.debug("USER pressed Continue \n");
        // Only popups whose title contains the translated entry-conditions text persist the
        // auto-acknowledge choice.
        if (popupTitle.contains(Translator.getMessage("entryconditions.popup"))) {
          autoAcknowledge = event.isAutoAcknowledge();
          saveUserPreference();
        }
        hookupContinue = true;
      }

      // Updates every stored entry matching this module and screen, or appends a new one (creating
      // the list if it is absent), then saves the whole preference set.
      private void saveUserPreference() {
        UserPreferences userPreference = CommandUtil.invokeCommand(new GetUserPreferences());
        boolean isAutoAckScreenUpdated = false;
        if (userPreference.getAutoAcknowledgeScreens() != null) {
          for (AutoAcknowledgeScreens acknowledgeScreen : userPreference
              .getAutoAcknowledgeScreens()) {
            if (acknowledgeScreen.getModule().equals(moduleName) && acknowledgeScreen
                .getScreenName().equals(lastShownScreen)) {
              acknowledgeScreen.setAutoAcknowledged(autoAcknowledge);
              isAutoAckScreenUpdated = true;
            }
          }
        }
        if (!isAutoAckScreenUpdated) {
          AutoAcknowledgeScreens autoAck = new AutoAcknowledgeScreens(moduleName, lastShownScreen,
              autoAcknowledge);

          if (userPreference.getAutoAcknowledgeScreens() == null) {
            List<AutoAcknowledgeScreens> autoAckScreens = new ArrayList<>();
            autoAckScreens.add(autoAck);
            userPreference.setAutoAcknowledgeScreens(autoAckScreens);
          } else {
            userPreference.getAutoAcknowledgeScreens().add(autoAck);
          }
        }
        userPreference.setAutoAcknowledgeScreens(userPreference.getAutoAcknowledgeScreens());
        CommandUtil.invokeCommand(new SaveUserPreferences(userPreference));
      }

      @Override
      public void onHookupCancel(HookupEvent event) {
        LOG.debug("USER pressed Cancel \n");
        hookupCancel = true;
      }

      @Override
      public void onHookupApplicationAbort(HookupEvent event) {
        applicationAbort = true;
      }
    });
    // Should we show the screen? This exceptional condition is for the test
    if (!isTest) {
      hookup.showScreen();
    }
    LOG.debug("Doing {} screen", isPopup ? "Popup" : "Hookup");
    // When waiting, this blocks until the hookup finishes and then clears it. Without waiting, it
    // returns at once with hookupContinue still false and keeps the hookup for getLastHookup.
    if (waitForHookup) {
      hookup.waitForThread();
      hookup = null;
    }
    // Return *continue* to the engine
    return hookupContinue;
  }

  public boolean isHookupCancel() {
    return hookupCancel;
  }

  public boolean isHookupContinue() {
    return hookupContinue;
  }

  public boolean isApplicationAbort() {
    return applicationAbort;
  }

  /**
   * @return the name of the last shown screen
   */
  public String getLastShownScreen() {
    return lastShownScreen;
  }

  public boolean getHideContinue() {
    return hideContinue;
  }

  public void setHideContinue(boolean value) {
    this.hideContinue = value;
  }

  public boolean getWaitForHookup() {
    return waitForHookup;
  }

  public void setWaitForHookup(boolean value) {
    this.waitForHookup = value;
  }

  /**
   * Returns null after a call that waited for the hookup.
   */
  public Hookup getLastHookup() {
    return hookup;
  }
}
