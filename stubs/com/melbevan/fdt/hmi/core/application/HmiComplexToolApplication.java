// Stand-in for the host's running application as the host gives it: ids, battery, device, screens, from StandInHost.
package com.melbevan.fdt.hmi.core.application;

import com.melbevan.etis.runtime.apps.otx.utils.types.GuardedValue;
import com.melbevan.etis.runtime.apps.otx.utils.types.core.ListWrapper;
import com.melbevan.etis.runtime.apps.otx.utils.types.core.StringVariable;
import com.melbevan.etis.runtime.apps.otx.utils.types.hmi.Screen;
import com.melbevan.etis.runtime.services.ui.screens.arguments.Argument;
import com.melbevan.etis.runtime.services.ui.screens.arguments.InboundArgument;
import com.melbevan.etis.runtime.services.ui.screens.arguments.OutboundArgument;
import com.melbevan.etis.runtime.services.ui.screens.exceptions.ScreenNotAvailableException;
import com.melbevan.fdt.hmi.core.device.DeviceHandlingResponse;
import com.melbevan.fdt.hmi.host.popups.DeviceNotConnectedPopUp;
import com.melbevan.fdt.hmi.host.popups.BasePopup;
import com.melbevan.otx.api.complextool.ComplexToolApplication;
import com.melbevan.otx.api.complextool.exceptions.ComplexToolException;
import com.melbevan.otx.services.application.model.Application;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.StandInHost;

/**
 * The running application. Its ids are {@code StandInHost.application}; the battery voltage and the device
 * connection come from {@code StandInHost.vehicle}; the screens it opens are printed, kept in
 * {@code StandInHost.screens}, and answered from {@code StandInHost.screenAnswers}.
 */
public class HmiComplexToolApplication implements ComplexToolApplication {

    private static final Logger LOG = LoggerFactory.getLogger(HmiComplexToolApplication.class);

    /** The battery-voltage read failed (no device). */
    private static final int VOLTAGE_READ_FAILED = -1;
    private static final int RETRY = 3;
    private static final String USER_ACTION = "USER_ACTION";

    private volatile boolean stopped;

    public HmiComplexToolApplication() {
    }

    /** The running application; a ComplexToolException when none is running. */
    public Application getApplication() throws ComplexToolException {
        Application application = StandInHost.application;
        if (application == null) {
            throw new ComplexToolException("No application is running");
        }
        return application;
    }

    /** The vehicle's battery voltage in whole volts (rounded down), or -1 when no device is connected. */
    public int getBatteryVoltage() {
        if (!StandInHost.vehicle.deviceConnected) {
            return VOLTAGE_READ_FAILED;
        }
        return (int) Math.floor(StandInHost.vehicle.batteryVoltage);
    }

    /**
     * OK_RETRY when the device is connected. Otherwise the host asks the user (device-not-connected popup): retry
     * checks again, anything else gives CANCEL.
     */
    public DeviceHandlingResponse getDeviceConnection() {
        while (!StandInHost.vehicle.deviceConnected) {
            DeviceNotConnectedPopUp popup = new DeviceNotConnectedPopUp(true);
            popup.doModal();
            if (popup.getUserSelection() != RETRY) {
                return DeviceHandlingResponse.CANCEL;
            }
        }
        return DeviceHandlingResponse.OK_RETRY;
    }

    /** Asks the user whether to retry after the communication error {@code id} (Cancel 256, Retry 3): true for retry. */
    public boolean resolveCommunicationError(String id) {
        CommunicationErrorPopup popup = new CommunicationErrorPopup(id);
        popup.doModal();
        return popup.getUserSelection() == RETRY;
    }

    public void retryDeviceConnection(boolean showPopup) {
        System.out.println("[stand-in app] retry device connection: device "
                + (StandInHost.vehicle.deviceConnected ? "connected" : "not connected"));
    }

    public void pauseBatteryMonitor() {
        LOG.debug("battery monitor paused");
    }

    public void saveLastException(Exception exception) {
        LOG.debug("last exception: {}", String.valueOf(exception));
    }

    public void setHmiApplicationManager(HmiApplicationManager manager) {
        LOG.debug("HMI application manager set: {}", manager);
    }

    /** True once the application was stopped (stopAll or stopApplication). */
    public boolean getCancelStatus() {
        return stopped;
    }

    /** Stops everything the application runs: its open screens close. */
    public void stopAll() {
        stop("stopAll");
    }

    /** Stops the application: its open screens close. */
    public void stopApplication() {
        stop("stopApplication");
    }

    private void stop(String how) {
        stopped = true;
        System.out.println("[stand-in app] " + how + ": application stopped");
        List<Screen> open;
        synchronized (StandInHost.screens) {
            open = new ArrayList<>(StandInHost.screens);
        }
        for (Screen screen : open) {
            screen.close();
        }
    }

    @Override
    public Screen openScreen(String uniqueName, Argument[] arguments) throws ScreenNotAvailableException {
        if (uniqueName == null || uniqueName.trim().isEmpty() || uniqueName.startsWith("@")) {
            throw new ScreenNotAvailableException("No screen named \"" + uniqueName + "\"");
        }
        Screen screen = new Screen(uniqueName, arguments);
        StringBuilder shown = new StringBuilder("[stand-in screen] open ").append(uniqueName);
        StringVariable userAction = null;
        for (Argument argument : arguments) {
            shown.append(System.lineSeparator()).append("    ").append(argument.getClass().getSimpleName())
                    .append(' ').append(argument.getName()).append(" = ").append(describe(argument.getValue()));
            if (argument instanceof InboundArgument && argument.getValue() != null) {
                followInbound(screen, argument);
            }
            if (argument instanceof OutboundArgument && USER_ACTION.equals(argument.getName())
                    && argument.getValue() instanceof StringVariable) {
                userAction = (StringVariable) argument.getValue();
            }
        }
        StandInHost.screens.add(screen);
        if (userAction == null) {
            shown.append(System.lineSeparator()).append("    (no answer expected: open until CloseScreen)");
            System.out.println(shown);
            return screen;
        }
        String defaultAction = defaultAction(arguments);
        shown.append(System.lineSeparator()).append("    waits for USER_ACTION (default \"").append(defaultAction)
                .append("\")");
        System.out.println(shown);
        answer(screen, userAction, defaultAction);
        return screen;
    }

    /** Answers the screen on a short-lived thread: the next queued answer (or the default), then closes it. */
    private static void answer(Screen screen, StringVariable userAction, String defaultAction) {
        Thread thread = new Thread(() -> {
            String action = StandInHost.nextScreenAnswer(defaultAction);
            userAction.setValue(action);
            System.out.println("[stand-in screen] " + screen.getName() + ": USER_ACTION = \"" + action + "\"");
            screen.close();
        }, "standin-screen-" + screen.getName());
        thread.setDaemon(true);
        thread.start();
    }

    /** The first button of BUTTON_NAME ("CONTINUE~CANCEL~"), or CONTINUE when there is none. */
    private static String defaultAction(Argument[] arguments) {
        for (Argument argument : arguments) {
            if ("BUTTON_NAME".equals(argument.getName()) && argument.getValue() != null) {
                for (String button : String.valueOf(argument.getValue().getValue()).split("~")) {
                    if (!button.trim().isEmpty()) {
                        return button.trim();
                    }
                }
            }
        }
        return "CONTINUE";
    }

    /** Prints later changes of an inbound value while the screen is open. */
    private static void followInbound(Screen screen, Argument argument) {
        argument.getValue().addValueChangeListener(event -> {
            if (!screen.isClosed()) {
                System.out.println("[stand-in screen] " + screen.getName() + ": " + argument.getName() + " = "
                        + describe(event.getNewValue()));
            }
        });
    }

    private static String describe(GuardedValue<?> value) {
        if (value == null) {
            return "null";
        }
        Object content = value.getValue();
        if (content instanceof ListWrapper) {
            StringBuilder items = new StringBuilder("list");
            for (Object item : (ListWrapper<?>) content) {
                items.append(System.lineSeparator()).append("        - ").append(item);
            }
            return items.toString();
        }
        return content instanceof String ? "\"" + content + "\"" : String.valueOf(content);
    }

    /** The host's communication-error popup: Cancel = 256, Retry = 3; the default is Cancel. */
    private static final class CommunicationErrorPopup extends BasePopup {

        private final String id;

        CommunicationErrorPopup(String id) {
            this.id = id;
        }

        @Override
        protected String title() {
            return "Vehicle communication error";
        }

        @Override
        protected String[] lines() {
            return new String[] {"The vehicle communication failed: " + id + "."};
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
}
