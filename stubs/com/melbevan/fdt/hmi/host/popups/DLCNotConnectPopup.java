// Stand-in for the host's "vehicle not connected (DLC)" popup: printed, answered 256 (cancel) or 3 (retry).
package com.melbevan.fdt.hmi.host.popups;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.StandInHost;

/** Buttons: Cancel = 256, Retry = 3; the default is Cancel. */
public class DLCNotConnectPopup extends BasePopup {

    /** The number of the Retry button. */
    public static final int RETRY = 3;

    public DLCNotConnectPopup() {
    }

    @Override
    protected String title() {
        return "Vehicle not connected";
    }

    @Override
    protected String[] lines() {
        return new String[] {
            "Check the cable between the vehicle communication device and the vehicle's data link connector (DLC).",
            "Battery voltage read: " + StandInHost.vehicle.batteryVoltage + " V"};
    }

    @Override
    protected Map<String, Integer> buttons() {
        Map<String, Integer> buttons = new LinkedHashMap<>();
        buttons.put("Cancel", CANCEL);
        buttons.put("Retry", RETRY);
        return buttons;
    }

    @Override
    protected int defaultButton() {
        return CANCEL;
    }
}
