// Stand-in for the host's "vehicle communication device not detected" popup: printed, answered from the queue.
package com.melbevan.fdt.hmi.host.popups;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Buttons: Cancel = 256, Retry = 3 (only when enabled), Open device explorer = 4; the default is Cancel. The
 * listener hears the button pressed during doModal.
 */
public class DeviceNotConnectedPopUp extends BasePopup {

    /** The number of the Retry button. */
    public static final int RETRY = 3;
    /** The number of the Open-device-explorer button. */
    public static final int OPEN_DEVICE_EXPLORER = 4;

    /** The button the user pressed. */
    public enum Result {
        RETRY,
        CANCEL,
        OPEN_DEVICE_EXPLORER
    }

    /** Hears the button the user pressed. */
    public interface UserActionListener {
        void onResult(Result result);
    }

    private final boolean retryEnabled;
    private volatile UserActionListener listener;

    public DeviceNotConnectedPopUp(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    public void setListener(UserActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected String title() {
        return "Vehicle communication device not detected";
    }

    @Override
    protected String[] lines() {
        return new String[] {"Connect the vehicle communication device to the computer and to the vehicle."};
    }

    @Override
    protected Map<String, Integer> buttons() {
        Map<String, Integer> buttons = new LinkedHashMap<>();
        buttons.put("Cancel", CANCEL);
        if (retryEnabled) {
            buttons.put("Retry", RETRY);
        }
        buttons.put("Open device explorer", OPEN_DEVICE_EXPLORER);
        return buttons;
    }

    @Override
    protected int defaultButton() {
        return CANCEL;
    }

    @Override
    protected void answered(int selection) {
        UserActionListener current = listener;
        if (current == null) {
            return;
        }
        if (selection == RETRY && retryEnabled) {
            current.onResult(Result.RETRY);
        } else if (selection == OPEN_DEVICE_EXPLORER) {
            current.onResult(Result.OPEN_DEVICE_EXPLORER);
        } else {
            current.onResult(Result.CANCEL);
        }
    }
}
