/*
 * Decides how the tool reacts when communication with the vehicle interface fails, and returns a
 * DeviceHandlingResponse of OK_RETRY or CANCEL. The handleDeviceLoss variants pass the exception
 * cause to getDeviceResponse or handleNonDLCError. Those first run a battery-voltage loop, and a
 * reading below 8 counts as a disconnected DLC cable and brings up a blocking popup through
 * DisplayUtils.syncExec. The methods share several fields: deviceHandlingResponse,
 * bDLCDisconnected, nNetworkErrorCount and keepChecking. A DISCONNECTED notification sets the
 * response to CANCEL, which ends any running voltage loop at its next pass. Resets tear down
 * tester present, the OBD factory, the session and the timestamp overflow manager before the comms
 * service is cleared.
 */
package com.melbevan.fdt.application.core.comms;

import com.melbevan.etis.runtime.services.common.exceptions.DiagnosticServerException;
import com.melbevan.etis.runtime.services.vehicle.comms.core.impl.CommsCoreImplPlugin;
import com.melbevan.etis.runtime.vci.j2534.api.ErrorCode;
import com.melbevan.etis.runtime.vci.j2534.api.J2534Exception;
import com.melbevan.fdt.application.core.app.base.BaseAppServices;
import com.melbevan.fdt.comms.exceptions.FdtCommsException;
import com.melbevan.fdt.hmi.core.FeedbackPackets;
import com.melbevan.fdt.hmi.core.application.HmiApplicationManager;
import com.melbevan.fdt.hmi.core.commands.CommandHelper;
import com.melbevan.fdt.hmi.core.commands.DLLivedisplayCommsInteruptPopupCommand;
import com.melbevan.fdt.hmi.core.device.DeviceHandlingResponse;
import com.melbevan.fdt.hmi.core.widgets.DisplayUtils;
import com.melbevan.fdt.hmi.host.popups.BasePopup;
import com.melbevan.fdt.hmi.host.popups.DLCNotConnectPopup;
import com.melbevan.fdt.hmi.host.popups.DeviceNotConnectedPopUp;
import com.melbevan.otx.api.complextool.exceptions.ComplexToolException;
import com.melbevan.otx.services.deviceconnection.notifications.VehicleConnectionNotification;
import com.melbevan.otx.services.notifier.command.PushNotificationListener;
import com.melbevan.otx.services.vci.exception.VCIException;

import org.eclipse.swt.SWT;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommsServices extends BaseAppServices implements
                                           PushNotificationListener<VehicleConnectionNotification> {

    /**
     * Feedback packet holder created once per instance and handed out unchanged by
     * getFeedbackInstance.
     */
    private FeedbackPackets oFeedback = new FeedbackPackets();

    private static final Logger LOG = LoggerFactory.getLogger(CommsServices.class);

    public DeviceHandlingResponse getDeviceHandlingResponse() {
        return deviceHandlingResponse;
    }

    public void setDeviceHandlingResponse(DeviceHandlingResponse deviceHandlingResponse) {
        this.deviceHandlingResponse = deviceHandlingResponse;
    }

    /**
     * Shared result of the last handling step, starting at OK_RETRY. Each voltage loop stops as
     * soon as it is CANCEL, and notify sets it to CANCEL when the vehicle disconnects.
     */
    private DeviceHandlingResponse deviceHandlingResponse = DeviceHandlingResponse.OK_RETRY;

    /**
     * Battery reading that marks a failed voltage command. The first two cable checks stop on it
     * without showing a popup.
     */
    private static final int BAT_VOLTAGE_CMD_FAILED = -1;

    /**
     * Set true whenever a reading below 8 is seen and cleared at the start of each cable check.
     * getDeviceResponse uses it to choose between reset and CANCEL.
     */
    private boolean bDLCDisconnected = false;

    private Integer batVoltage;

    /**
     * Counts ERR_FAILED J2534 errors seen by checkVehicleCableConnectionWithError. It is not reset
     * there, so it builds up across handleDeviceLossST calls until the other paths clear it.
     */
    private int nNetworkErrorCount = 0;
    private boolean numberOfRetryExceeded = false;

    /**
     * Cleared when the user cancels a cable popup. The next ERR_FAILED then skips
     * resolveCommunicationError, which yields CANCEL, and the flag is set back to true.
     */
    private boolean keepChecking = true;

    private HmiApplicationManager hmiApplicationManager = null;

    private static final String DLC_DISCONNECTED = "checkVehicleCableConnection bDLCDisconnected=true";
    private static final String DISABLE_CABLE_CHECK = "disable.cable.check";
    private static final String DEFAULT_VALUE = "false";

    public FeedbackPackets getFeedbackInstance() {
        return oFeedback;
    }

    /**
     * Stop failures of tester present are only logged, so the rest of the teardown still runs.
     * Clearing the comms service last means the next session must build a new one.
     */
    public void resetCommsConnection() {
        try {
            stopTesterPresent();
        } catch (FdtCommsException exception) {
            LOG.error("resetCommsConnection", exception);
        }
        if (commsService != null) {
            commsService.removeOBDServiceFactory();
        }
        stopCommsSession();
        LOG.info("Resetting Comms TimestampOverflowManager!");
        CommsCoreImplPlugin.getTimestampOverflowManager().reset();
        setCommsService(null);
    }

    /**
     * Asks the complex tool application for a device connection and stores that response before
     * the connection is reset. It also clears the saved exception and passes the popup manager's
     * HMI application manager to the application. Rapid-rate data is dropped only for single-rate
     * use, and the battery monitor is paused.
     */
    private DeviceHandlingResponse initializingDeviceSetUp(boolean forSingleRate) {
        DeviceHandlingResponse response = getComplexToolApplication().getDeviceConnection();
        setDeviceHandlingResponse(response);
        getComplexToolApplication().saveLastException(null);
        resetConnection();
        hmiApplicationManager = BasePopup.getPopupManager().getHmiApplicationManager();
        getComplexToolApplication().setHmiApplicationManager(hmiApplicationManager);
        if (forSingleRate) {
            clearRapidRateData();
        }
        getComplexToolApplication().pauseBatteryMonitor();
        return response;
    }

    /**
     * Also clears the tester-present flag and the IO-control module map, so the next session
     * starts from an empty state.
     */
    public void resetConnection() {
        resetCommsConnection();
        testerPresentStarted = false;
        moduleMapIOControl.clear();
    }

    /**
     * Unlike handleDeviceLoss, this keeps the error count and rapid-rate data and does not store
     * the response in the shared field.
     */
    public DeviceHandlingResponse handleDeviceLossDL(Exception exception) {
        return getDeviceResponse(exception, false);
    }

    /**
     * When the application's moidref matches the fixed identifier, forSingleRate becomes false and
     * rapid-rate data survives re-initialization. If the lookup fails, the failure is logged and
     * single-rate handling stays on.
     */
    public DeviceHandlingResponse handleDeviceLoss(Exception exception) {
        nNetworkErrorCount = 0;
        boolean forSingleRate = true;
        try {
            if ("G1906396".equalsIgnoreCase(getComplexToolApplication().getApplication().getMoidref())) {
                 forSingleRate = false;
            }
        } catch (final ComplexToolException ctException) {
            LOG.error("exception : ", ctException);
        }
        DeviceHandlingResponse deviceHandlingResponse = getDeviceResponse(exception, forSingleRate);
        setDeviceHandlingResponse(deviceHandlingResponse);
        return deviceHandlingResponse;
    }

    /**
     * Runs the counting cable check first, and a cancel flagged by the application overrides
     * everything else. A false check with a J2534 cause goes straight to handleNonDLCError. Any
     * other outcome clears the count and uses the general getDeviceResponse path.
     */
    public DeviceHandlingResponse handleDeviceLossST(Exception exception) {
        DeviceHandlingResponse deviceHandlingResponse = DeviceHandlingResponse.OK_RETRY;
        Throwable sourceException = exception.getCause();
        boolean status = checkVehicleCableConnectionWithError(sourceException);
        if (getComplexToolApplication().getCancelStatus()) {
            LOG.info("User Clicked Cancel..");
            deviceHandlingResponse = DeviceHandlingResponse.CANCEL;
            setDeviceHandlingResponse(deviceHandlingResponse);
            return deviceHandlingResponse;
        }
        if (status == false && sourceException != null && sourceException instanceof J2534Exception) {
            // Example: the first ERR_FAILED leaves the count at 1. A second one in a row makes it
            // 2, which sets numberOfRetryExceeded and resets the count to 0.
            if (nNetworkErrorCount > 1) {
                numberOfRetryExceeded = true;
                nNetworkErrorCount = 0;
                LOG.error("User already Retry two times");
            }
            ErrorCode errorCode = ((J2534Exception) sourceException).getEquivalentErrorCode();
            deviceHandlingResponse = handleNonDLCError(true, deviceHandlingResponse, errorCode);
            setDeviceHandlingResponse(deviceHandlingResponse);
            return deviceHandlingResponse;
        } else {
            nNetworkErrorCount = 0;
            deviceHandlingResponse = getDeviceResponse(exception, true);
            setDeviceHandlingResponse(deviceHandlingResponse);
            return deviceHandlingResponse;
        }
    }

    public boolean getRetryExceeded() {
        return numberOfRetryExceeded;
    }

    public void setRetryExceeded(boolean retryExceeded) {
        numberOfRetryExceeded = retryExceeded;
    }

    /**
     * Only causes of type J2534, VCI or DiagnosticServer, or a message ending in J2534Exception or
     * MeasurementException, change the result. Every other exception yields OK_RETRY. The cable
     * check runs before this classification, so a low-voltage popup can appear for any exception.
     */
    private DeviceHandlingResponse getDeviceResponse(Exception exception, boolean forSingleRate) {
        DeviceHandlingResponse deviceHandlingResponse = DeviceHandlingResponse.OK_RETRY;
        Throwable sourceException = exception.getCause();
        LOG.info("Source Exception : " + sourceException);
        boolean status = checkVehicleCableConnection();
        if (sourceException instanceof J2534Exception || sourceException instanceof VCIException
                || sourceException instanceof DiagnosticServerException
                || exception.getMessage().endsWith("J2534Exception")
                || exception.getMessage().endsWith("MeasurementException")) {

            clearModuleControllerList();
            clearSuperModuleControllerMap();
            // The voltage dropped but the user stayed in the popup until a reading of 8 or more
            // came back. The connection is reset and OK_RETRY stays.
            if (status && bDLCDisconnected) {
                resetConnection();
                getComplexToolApplication().pauseBatteryMonitor();
            } else {
                // A VCIException with no cause and a message ending in MeasurementException
                // returns OK_RETRY once the module controllers have been cleared.
                if (exception.getMessage().endsWith("MeasurementException")
                        && exception instanceof VCIException && sourceException == null) {
                    return deviceHandlingResponse;
                } else if (bDLCDisconnected) {
                    deviceHandlingResponse = DeviceHandlingResponse.CANCEL;
                } else if (sourceException instanceof J2534Exception) {
                    ErrorCode errorCode = ((J2534Exception) sourceException).getEquivalentErrorCode();
                    deviceHandlingResponse = handleNonDLCError(forSingleRate, deviceHandlingResponse, errorCode);
                }
            }
        }
        return deviceHandlingResponse;
    }

    /**
     * ERR_FAILED asks the application to resolve the error, unless keepChecking was cleared, and
     * then resets the connection. ERR_TIMEOUT only asks the application. Any other code re-runs
     * the device setup and returns the connection response it got.
     */
    private DeviceHandlingResponse handleNonDLCError(boolean forSingleRate, DeviceHandlingResponse deviceHandlingResponse, ErrorCode errorCode) {
        DeviceHandlingResponse deviceHandlingResp = deviceHandlingResponse;
        boolean status = false;
        if (ErrorCode.ERR_FAILED == errorCode) {
            if (keepChecking) {
                status = getComplexToolApplication().resolveCommunicationError("ERROR_FAILED");
            }
            keepChecking = true;
            deviceHandlingResp = assignResult(status);
            resetConnection();
            getComplexToolApplication().pauseBatteryMonitor();
        } else if (ErrorCode.ERR_TIMEOUT == errorCode) {
            status = getComplexToolApplication().resolveCommunicationError("ERROR_TIMEOUT");
            deviceHandlingResp = assignResult(status);
        } else {
            deviceHandlingResp = initializingDeviceSetUp(forSingleRate);
        }
        return deviceHandlingResp;
    }

    /**
     * Maps the resolve outcome: true gives OK_RETRY and false gives CANCEL.
     */
    private DeviceHandlingResponse assignResult(boolean status) {
        DeviceHandlingResponse deviceHandlingResponse = DeviceHandlingResponse.CANCEL;
        if (status) {
            deviceHandlingResponse = DeviceHandlingResponse.OK_RETRY;
        }
        return deviceHandlingResponse;
    }

    /**
     * Keeps the latest reading in batVoltage, which notify clears on disconnect.
     */
    private int getVehicleBatteryVoltage() {
        batVoltage = getComplexToolApplication().getBatteryVoltage();
        return batVoltage;
    }

    /**
     * Returns true without any check when the disable.cable.check system property parses as true.
     * Otherwise it loops: a reading of 8 or more returns true, and a lower reading shows the
     * device popup until the user cancels. Example: a reading of 5 shows the popup, a non-cancel
     * answer reads again, and a reading of 12 then returns true. A CANCEL state or a failed read
     * sets CANCEL and returns false.
     */
    public boolean checkVehicleDLCCableConnection() {
        boolean status = true;
        if (!Boolean.parseBoolean(System.getProperty(DISABLE_CABLE_CHECK, DEFAULT_VALUE))) {
            nNetworkErrorCount = 0;
            bDLCDisconnected = false;
            while (true) {
                final int batteryVoltage = getVehicleBatteryVoltage();
                if (deviceHandlingResponse == DeviceHandlingResponse.CANCEL
                        || batteryVoltage == BAT_VOLTAGE_CMD_FAILED) {
                    break;
                } else if (batteryVoltage < 8) {
                    bDLCDisconnected = true;
                    LOG.info(DLC_DISCONNECTED);
                    status = checkVehiclePopupResponse();
                    if (!status) {
                        return status;
                    }
                } else {
                    return true;
                }
            }
            setDeviceHandlingResponse(DeviceHandlingResponse.CANCEL);
            status = false;
        }
        return status;
    }

    /**
     * syncExec blocks until the popup closes on the UI thread. Cancel also clears keepChecking. A
     * selection value of 3 asks the application to retry the device connection and pauses the
     * battery monitor. Every non-cancel answer lets the caller's loop read the voltage again.
     */
    private boolean checkVehiclePopupResponse() {
        ShowVehicleDLCCablePopupRunnable runnable = new ShowVehicleDLCCablePopupRunnable();
        DisplayUtils.syncExec(runnable);
        if (runnable.getResponse() == SWT.CANCEL) {
            keepChecking = false;
            return false;
        } else if (runnable.getResponse() == 3) {
            getComplexToolApplication().retryDeviceConnection(false);
            getComplexToolApplication().pauseBatteryMonitor();
            return true;
        }
        return true;
    }

    /**
     * Same loop as checkVehicleDLCCableConnection, but with the DLC popup. In the data logger
     * application, a cancel also invokes the live-display interrupt command. When the voltage
     * recovers after a drop, the Boolean returned by that command decides: false clears
     * keepChecking and makes the result false.
     */
    public boolean checkVehicleCableConnection() {
        boolean status = true;
        if (!Boolean.parseBoolean(System.getProperty(DISABLE_CABLE_CHECK, DEFAULT_VALUE))) {
            nNetworkErrorCount = 0;
            bDLCDisconnected = false;
            while (true) {
                final int batteryVoltage = getVehicleBatteryVoltage();
                if (deviceHandlingResponse == DeviceHandlingResponse.CANCEL
                        || batteryVoltage == BAT_VOLTAGE_CMD_FAILED) {
                    break;
                } else if (batteryVoltage < 8) {
                    bDLCDisconnected = true;
                    LOG.info(DLC_DISCONNECTED);
                    ShowVehicleCablePopupRunnable runnable = new ShowVehicleCablePopupRunnable();
                    DisplayUtils.syncExec(runnable);
                    if (runnable.getResponse() == SWT.CANCEL) {
                        status = false;
                        if (checkDataLoggerApp()) {
                            CommandHelper.getCommandInvoker().invoke(new DLLivedisplayCommsInteruptPopupCommand());
                        }
                        keepChecking = false;
                        return status;
                    } else if (runnable.getResponse() == 3) {
                        getComplexToolApplication().retryDeviceConnection(false);
                        getComplexToolApplication().pauseBatteryMonitor();
                    }
                } else {
                    if (checkDataLoggerApp()) {
                        if (bDLCDisconnected) {
                            Boolean bResponse
                                    = CommandHelper.getCommandInvoker().invoke(new DLLivedisplayCommsInteruptPopupCommand());
                            if (!bResponse) {
                                keepChecking = false;
                                status = false;
                            }
                        }
                    }
                    return status;
                }
            }
            setDeviceHandlingResponse(DeviceHandlingResponse.CANCEL);
            status = false;
        }
        return status;
    }

    /**
     * Returns true only when the application's procUid equals the fixed identifier. A failed
     * lookup is logged and returns false.
     */
    public boolean checkDataLoggerApp() {
        boolean status = false;
        try {
            if (getComplexToolApplication().getApplication().getProcUid().equals(
                    "G1823197")) {
                status = true;
            }
        } catch (ComplexToolException exception) {
            LOG.warn("Could not get ProcUid of CT application", exception);
        }
        return status;
    }

    /**
     * The shared CANCEL state returns false without reading the voltage. A failed read of -1 is
     * handled like a good voltage and goes on to error classification. An ERR_FAILED J2534 cause
     * increments the count and returns false, and any other cause returns true. After a selection
     * value of 3 the loop reads again without pausing the battery monitor.
     */
    public boolean checkVehicleCableConnectionWithError(Throwable sourceException) {
        boolean status = true;
        if (!Boolean.parseBoolean(System.getProperty(DISABLE_CABLE_CHECK, DEFAULT_VALUE))) {
            bDLCDisconnected = false;
            while (true) {
                if (deviceHandlingResponse == DeviceHandlingResponse.CANCEL) {
                    status = false;
                    nNetworkErrorCount = 0;
                    break;
                } else {
                    final int batteryVoltage = getVehicleBatteryVoltage();
                    if (batteryVoltage < 8 && batteryVoltage != BAT_VOLTAGE_CMD_FAILED) {
                        bDLCDisconnected = true;
                        LOG.info(DLC_DISCONNECTED);
                        ShowVehicleCablePopupRunnable runnable = new ShowVehicleCablePopupRunnable();
                        DisplayUtils.syncExec(runnable);
                        if (runnable.getResponse() == SWT.CANCEL) {
                            status = false;
                            nNetworkErrorCount = 0;
                            break;
                        } else if (runnable.getResponse() == 3) {
                            getComplexToolApplication().retryDeviceConnection(false);
                        }
                    } else {
                        if (sourceException != null) {
                            if (sourceException instanceof J2534Exception) {
                                J2534Exception j2534Exception = (J2534Exception) sourceException;
                                ErrorCode errorCode = j2534Exception.getEquivalentErrorCode();
                                if (errorCode.equals(ErrorCode.ERR_FAILED)) {
                                    nNetworkErrorCount++;
                                    status = false;
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
        return status;
    }


    public boolean isDLCDisconnected() {
        return bDLCDisconnected;
    }

    /**
     * Inner, non-static class, because its retry handler calls back into the outer cable check.
     * The response starts as SWT.CANCEL, so a popup that never records a selection counts as
     * cancel.
     */
    class ShowVehicleDLCCablePopupRunnable implements Runnable {

        private int response = SWT.CANCEL;

        /**
         * The retry button is enabled only when the selected.device.start system property is set.
         * doModal blocks until the popup closes, and then the user's selection is read.
         */
        @Override
        public void run() {

            final boolean enableRetryButton
                    = System.getProperty("selected.device.start") != null;

            final DeviceNotConnectedPopUp dlcPopup = new DeviceNotConnectedPopUp(enableRetryButton);
            dlcPopup.setListener(new DeviceNotConnectedPopUp.UserActionListener() {
                @Override
                public void onResult(DeviceNotConnectedPopUp.Result result) {
                    // Retry disposes the popup and then runs the whole DLC check again from inside
                    // the listener on the UI thread.
                    if (enableRetryButton && result == DeviceNotConnectedPopUp.Result.RETRY) {
                        dlcPopup.dispose();
                        checkVehicleDLCCableConnection();

                    } else if (result == DeviceNotConnectedPopUp.Result.CANCEL || result == DeviceNotConnectedPopUp.Result.OPEN_DEVICE_EXPLORER) {
                        dlcPopup.dispose();
                    }
                }
            });
            dlcPopup.doModal();
            response = dlcPopup.getUserSelection();

        }

        public final int getResponse() {

            return response;
        }

    }

    /**
     * Static, because it needs no outer state. It records the DLC popup's selection, with
     * SWT.CANCEL as the default.
     */
    static class ShowVehicleCablePopupRunnable implements Runnable {

        private int response = SWT.CANCEL;

        @Override
        public void run() {

            DLCNotConnectPopup popup = new DLCNotConnectPopup();
            popup.doModal();
            response = popup.getUserSelection();
        }

        public final int getResponse() {

            return response;
        }

    }

    /**
     * DISCONNECTED sets CANCEL and clears the stored voltage, so running voltage loops exit on
     * their next pass. CONNECTED restores OK_RETRY, and other states change nothing.
     */
    @Override public void notify(VehicleConnectionNotification notification) {
        if (notification.getConnectionState() == VehicleConnectionNotification.ConnectionState.DISCONNECTED) {
            LOG.info("VehicleConnectionNotification recieved...DISCONNECTED");
            deviceHandlingResponse = DeviceHandlingResponse.CANCEL;
            batVoltage = null;
        } else if(notification.getConnectionState() == VehicleConnectionNotification.ConnectionState.CONNECTED) {
            deviceHandlingResponse = DeviceHandlingResponse.OK_RETRY;
        }
    }

    /**
     * Stops the session before tester present, the reverse of resetCommsConnection, and keeps the
     * comms service and the timestamp manager.
     */
    public void cleanUp() {
        stopCommsSession();
        try {
            stopTesterPresent();
        } catch (FdtCommsException exception) {
            LOG.error("Exception while doing clean up", exception);
        }
    }

}
