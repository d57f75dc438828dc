package com.melbevan.fdt.application.core.utils;

import com.melbevan.fdt.hmi.host.popups.SimplePopup;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/**
 * Shows a SimplePopup on the display thread and keeps the user's choice.
 */
public class SimplePopupRunnable implements Runnable {

    /**
     * Copied on construction, so later changes to the caller's array do not reach the popup.
     */
    private String[] messageLines = null;

    private boolean translated = false;

    private String title = null;

    /**
     * Every constructor overwrites this default, even with a null mnemonic.
     */
    private String buttonMnemonic = "fdt.ok";
    
    private String cancelButtonMnemonic = null;
    
    private String additionalUserActionButtonMnemonic = null;
    
    /**
     * Stays false until run has finished.
     */
    private boolean proceed = false;


    // By default do not show the close icon in the pop up window
    private boolean isCloseVisible = false;
    
    //Stores the user action on the Popup window for a two or three button popup
    private int userActionForMultipleButtons = 0;
    
    //By default enable the Cancel Button in the pop-up window
    private boolean isCancelEnable = true;
    
    //By default enable the OK Button in the pop-up window
    private boolean isButtonEnable = true;

    //By default enable the OK Button and cancel Button as per above attributes
    private boolean isCustomEnable = false;
    
    // flag for url added to popup
    private boolean isUrlPresent = false;
    
    //added url in message popup
    private String url = null;
    
    //added urlTitle in message popup
    private String urlTitle = null;

    public SimplePopupRunnable(String[] messageLines, String title, String buttonMnemonic) {
        // A null array is kept as null by the clone.
        this.messageLines = (String[]) ArrayUtils.clone(messageLines);

        setTitle(title);
        setButtonMnemonic(buttonMnemonic);
    }

    /**
     * The link appears only when translated is true and no cancel or extra button is set;
     * otherwise run drops it.
     */
    public SimplePopupRunnable(String[] messageLines, String title, String buttonMnemonic, String urlTitle,String url) {
        this.messageLines = (String[]) ArrayUtils.clone(messageLines);

        isUrlPresent =true;
        this.url = url;
        this.urlTitle =urlTitle;
        setTitle(title);
        setButtonMnemonic(buttonMnemonic);
    }

    public SimplePopupRunnable(String[] messageLines, String title, String cancelButtonMnemonic, String buttonMnemonic) {
        // The cancel mnemonic comes before the OK mnemonic, and the close icon is hidden.
        this(messageLines, title, cancelButtonMnemonic, buttonMnemonic, null, false);
    }
    
    /**
     * A null additional mnemonic makes this a two or one button popup, depending on the cancel
     * mnemonic.
     */
    public SimplePopupRunnable(String[] messageLines, String title,String cancelButtonMnemonic, String buttonMnemonic,
            String additionalUserActionButtonMnemonic, boolean isCloseVisible) {
        this.messageLines = (String[])ArrayUtils.clone(messageLines);
        this.isCloseVisible = isCloseVisible;
        
        setTitle(title);
        setButtonMnemonic(buttonMnemonic);
        this.cancelButtonMnemonic = cancelButtonMnemonic; 
        this.additionalUserActionButtonMnemonic = additionalUserActionButtonMnemonic;
    }

    /**
     * supports to enable/disable OK and Cancel buttons.
     */
    public SimplePopupRunnable(String[] messageLines, String title, String cancelButtonMnemonic,
            String buttonMnemonic, boolean isCloseVisible, boolean isCancelEnable, boolean isButtonEnable) {
        this.messageLines = (String[]) ArrayUtils.clone(messageLines);
        this.isCloseVisible = isCloseVisible;

        setTitle(title);
        setButtonMnemonic(buttonMnemonic);
        this.cancelButtonMnemonic = cancelButtonMnemonic;
        this.isCancelEnable = isCancelEnable;
        this.isButtonEnable = isButtonEnable;
        // This flag makes run ignore the URL and any additional button.
        this.isCustomEnable = true;
    }

    
    @Override
    public void run() {
        SimplePopup simpleInformation = null;

        // The custom enable form wins, then the three button form, then two, then one.
        if (isCustomEnable) {
            simpleInformation = new SimplePopup(getTitle(), messageLines, getCancelButtonMnemonic(),
                    getButtonMnemonic(), isTranslated(), isCloseVisible, isCancelEnable, isButtonEnable);
        } else {
            // For 3 button Popup
            if (additionalUserActionButtonMnemonic != null) {
                // Only the three button form and the custom form pass isCloseVisible on.
                simpleInformation = new SimplePopup(getTitle(), messageLines, getCancelButtonMnemonic(),
                        getButtonMnemonic(), additionalUserActionButtonMnemonic, isTranslated(), isCloseVisible);
            } else if (cancelButtonMnemonic != null) {
                // For 2 button Popup
                simpleInformation = new SimplePopup(getTitle(), messageLines, getCancelButtonMnemonic(),
                        getButtonMnemonic(), isTranslated());
            } else {
                // For 1 Button Popup
                if (isTranslated() && isUrlPresent) {
                    // The URL form applies only to translated text.
                    simpleInformation = new SimplePopup(getTitle(), messageLines, getButtonMnemonic(), true,
                            urlTitle, url);
                } else if (isTranslated()) {
                    simpleInformation = new SimplePopup(getTitle(), messageLines, getButtonMnemonic(), true);
                } else {
                    // An untranslated single button popup shows no link even if a URL was given.
                    simpleInformation = new SimplePopup(getTitle(), messageLines, getButtonMnemonic());
                }
            }
        }

        // This blocks until the popup closes and must run on the SWT display thread, which
        // syncExec provides.
        simpleInformation.doModal();
        // Any selection other than SWT.CANCEL counts as proceed.
        proceed = simpleInformation.getUserSelection() != SWT.CANCEL;

        // Store the user action when 2 or 3 buttons are on the popup window.
        userActionForMultipleButtons = simpleInformation.getUserAction();
    }

    /**
     * Displays a dialog to inform the user.
     * 
     * @param title The title of the pop-up.
     * @param messageLines The pop-up text.
     * @param buttonMnemonic Constant strings for the translation service e.g. "ota.comms.loss"
     */
    public static void showPopup(String title, String[] messageLines, String buttonMnemonic) {
        SimplePopupRunnable messagePopup = new SimplePopupRunnable(messageLines, title, buttonMnemonic);
        // syncExec waits for the popup to close, and this form discards the user's choice.
        Display.getDefault().syncExec(messagePopup);
    }

    /**
     * Displays a dialog to allow the user to proceed or cancel.
     * 
     * @param title The title of the pop-up.
     * @param messageLines The pop-up text.
     * @param cancelButtonMnemonic Constant strings for the translation service e.g. "ota.comms.loss"
     * @param buttonMnemonic Constant strings for the translation service e.g. "fdt.proceed"
     */
    public static boolean showPopup(String title, String[] messageLines, String cancelButtonMnemonic,
            String buttonMnemonic) {

        // The strings are treated as untranslated.
        return showPopup(title, messageLines, cancelButtonMnemonic, buttonMnemonic, false);
    }

    /**
     * Displays a dialog to allow the user to proceed or cancel.
     * 
     * @param title The title of the pop-up.
     * @param messageLines The pop-up text.
     * @param cancelButtonMnemonic Constant strings for the translation service e.g. "ota.comms.loss"
     * @param buttonMnemonic Constant strings for the translation service e.g. "fdt.proceed"
     * @param translated Whether the strings have already been translated (event logs typically already use
     *            translations).
     */
    public static boolean showPopup(String title, String[] messageLines, String cancelButtonMnemonic,
            String buttonMnemonic, boolean translated) {

        SimplePopupRunnable messagePopup = new SimplePopupRunnable(messageLines, title, cancelButtonMnemonic,
                buttonMnemonic);
        // This must be set before syncExec, because run reads it.
        messagePopup.setTranslated(translated);

        Display.getDefault().syncExec(messagePopup);

        // Read after syncExec returns, so it holds the user's choice.
        return messagePopup.isProceed();
    }


    /**
     * Displays a dialog to allow the user to proceed or cancel.
     * 
     * @param title The title of the pop-up.
     * @param messageLines The pop-up text.
     * @param cancelButtonMnemonic Constant strings for the translation service e.g. "ota.comms.loss"
     * @param buttonMnemonic Constant strings for the translation service e.g. "fdt.proceed"
     * @param translated Not used; the strings are always treated as untranslated.
     * @param isCancelEnable Enable or Disable the cancel button
     * @param isButtonEnable Enable or Disable the OK button
     */
    public static boolean showPopup(String title, String[] messageLines, String cancelButtonMnemonic,
            String buttonMnemonic, boolean translated, boolean isCancelEnable, boolean isButtonEnable) {
        
        // The close icon is always hidden, and untranslated text is forced below.
        SimplePopupRunnable messagePopup = new SimplePopupRunnable(messageLines, title, cancelButtonMnemonic,
                buttonMnemonic, false, isCancelEnable, isButtonEnable);
        messagePopup.setTranslated(false);
        
        Display.getDefault().syncExec(messagePopup);

        return messagePopup.isProceed();
    }
  
    /**
     * @param title The title of the pop-up.
     * @param messageLines The pop-up text.
     * @param cancelButtonMnemonic Constant strings for the translation service e.g. "fdt.skip"
     * @param buttonMnemonic Constant strings for the translation service e.g. "fdt.retry"
     * @param additionalUserActionButtonMnemonic Constant strings for the translation service e.g. "fdt.yes.all"
     * @param translated Whether the strings have already been translated (event logs typically already use
     *            translations).
     * @param isCloseVisible Whether the close icon is shown.
     * @return the user pressed button integer value
     */
    public static int showPopup(String title, String[] messageLines, String cancelButtonMnemonic,
            String buttonMnemonic, String additionalUserActionButtonMnemonic, boolean translated,
            boolean isCloseVisible) {
        
        SimplePopupRunnable messagePopup = new SimplePopupRunnable(messageLines, title, cancelButtonMnemonic,
                buttonMnemonic, additionalUserActionButtonMnemonic, isCloseVisible);
        messagePopup.setTranslated(translated);
        
        Display.getDefault().syncExec(messagePopup);
        
        // Stays 0 unless run stored a value from SimplePopup.
        return messagePopup.getUserActionForMultipleButtons();
    }

    

    /**
     * Displays a dialog to allow the user to proceed or cancel.
     * 
     * @param title The title of the pop-up.
     * @param messageLines The pop-up text.
     * @param buttonMnemonic Constant strings for the translation service e.g. "fdt.proceed"
     * @param translated Whether the strings have already been translated (event logs typically already use
     *            translations).
     */
    public static boolean showPopup(String title, String[] messageLines, String buttonMnemonic,
            boolean translated) {

        // Single button popup: the result is false only if SimplePopup reports SWT.CANCEL.
        SimplePopupRunnable messagePopup = new SimplePopupRunnable(messageLines, title, buttonMnemonic);
        messagePopup.setTranslated(translated);
        
        Display.getDefault().syncExec(messagePopup);

        return messagePopup.isProceed();
    }

    /**
     * Displays a dialog to allow the user to proceed or cancel.
     * 
     * @param title The title of the pop-up.
     * @param messageLines The pop-up text.
     * @param buttonMnemonic Constant strings for the translation service e.g. "fdt.proceed"
     * @param translated Whether the strings have already been translated (event logs typically already use
     *            translations).
     * @param urlTitle The Link text for the url.
     * @param url The link to be added with the message text as a link.
     */
    public static boolean showPopup(String title, String[] messageLines, String buttonMnemonic, boolean translated,
            String urlTitle, String url) {

        // With translated false the link is not shown.
        SimplePopupRunnable messagePopup = new SimplePopupRunnable(messageLines, title, buttonMnemonic,urlTitle,url);
        messagePopup.setTranslated(translated);
        
        Display.getDefault().syncExec(messagePopup);

        return messagePopup.isProceed();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setButtonMnemonic(String buttonMnemonic) {
        this.buttonMnemonic = buttonMnemonic;
    }

    public String getTitle() {
        return title;
    }

    public String getButtonMnemonic() {
        return buttonMnemonic;
    }
    
    public String getCancelButtonMnemonic() {
        return cancelButtonMnemonic;
    }
    
    public boolean isProceed() {
        return proceed;
    }

    public boolean isTranslated() {
        return translated;
    }

    public void setTranslated(boolean translated) {
        this.translated = translated;
    }
    
    public int getUserActionForMultipleButtons() {
        return userActionForMultipleButtons;
    }
}
