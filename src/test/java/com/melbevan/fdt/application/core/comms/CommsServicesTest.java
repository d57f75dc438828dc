package com.melbevan.fdt.application.core.comms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melbevan.etis.runtime.vci.j2534.api.ErrorCode;
import com.melbevan.etis.runtime.vci.j2534.api.J2534Exception;
import com.melbevan.fdt.comms.exceptions.FdtCommsException;
import com.melbevan.fdt.comms.exceptions.NoResponseException;
import com.melbevan.fdt.hmi.core.application.HmiComplexToolApplication;
import com.melbevan.fdt.hmi.core.device.DeviceHandlingResponse;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.vehicle.model.Module;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.HostFixture;
import standin.SimulatedModule;
import standin.StandInHost;

/** Cable check, device-loss handling, reset and the DID-portion session, as an application runs them. */
class CommsServicesTest {

    /**
     * Answer codes placed in StandInHost.popupAnswers; the assertions after each queued answer
     * show that RETRY makes the services try again and CANCEL makes them give up.
     */
    private static final int RETRY = 3;
    private static final int CANCEL = 256;

    private Module pcm;
    private SimulatedModule ecu;

    @BeforeEach
    void setUp() {
        // The module comes from HostFixture and ecu is its simulated side, whose session and
        // testerPresent fields the assertions read.
        pcm = HostFixture.setUp();
        ecu = StandInHost.vehicle.find(HostFixture.PCM);
    }

    @AfterEach
    void tearDown() {
        // Clears the property set at the end of the low-battery case, so a disabled cable check
        // cannot make later cable checks pass whatever the vehicle state.
        System.clearProperty("disable.cable.check");
    }

    /**
     * Generic so the helper returns the same subclass it was given, which lets CommsServicesDID
     * pass through it and withRapidRatePcm.
     */
    private static <T extends CommsServices> T app(T services) {
        services.setComplexToolApplication(new HmiComplexToolApplication());
        return services;
    }

    /**
     * The J2534 error code travels as the cause of an FdtCommsException, which is how the
     * device-loss handlers below receive it; each case picks the code for the branch it checks.
     */
    private static FdtCommsException deviceError(ErrorCode code) {
        return new FdtCommsException("read failed", new J2534Exception(code));
    }

    /** Rapid rate on the PCM: the session an application creates for it. */
    private <T extends CommsServices> T withRapidRatePcm(T services) {
        services.setSelectedModules(new ArrayList<>(List.of(pcm)));
        services.setRapidRateNodeAdds(new HashSet<>(Set.of(HostFixture.PCM)));
        return services;
    }

    @Test
    void cableCheckGivesTrueOnA12VoltBattery() {
        CommsServices services = app(new CommsServices());
        // With the vehicle as the fixture leaves it, all three checks pass without any popup and
        // the DLC is not marked disconnected.
        assertTrue(services.checkVehicleCableConnection());
        assertTrue(services.checkVehicleDLCCableConnection());
        assertTrue(services.checkVehicleCableConnectionWithError(null));
        assertFalse(services.isDLCDisconnected());
    }

    @Test
    void lowBatteryAsksToReconnectAndAFailedReadCancels() {
        CommsServices services = app(new CommsServices());
        // At 5 V the check fails. The first answer, RETRY, runs it again, but the voltage is still
        // low, so the second answer, CANCEL, ends it with false and marks the DLC disconnected.
        StandInHost.vehicle.batteryVoltage = 5;
        StandInHost.popupAnswers.addAll(List.of(RETRY, CANCEL));
        assertFalse(services.checkVehicleCableConnection());
        assertTrue(services.isDLCDisconnected());
        assertTrue(StandInHost.popupAnswers.isEmpty());
        StandInHost.popupAnswers.add(CANCEL);
        assertFalse(services.checkVehicleDLCCableConnection());
        StandInHost.popupAnswers.add(CANCEL);
        assertFalse(services.checkVehicleCableConnectionWithError(null));
        // The stored response reads OK_RETRY after these low-voltage cancels, whereas the
        // device-disconnected case below leaves CANCEL.
        assertEquals(DeviceHandlingResponse.OK_RETRY, services.getDeviceHandlingResponse());

        // Data Logger: after the cancel its live display is told that comms were interrupted
        StandInHost.application = new Application("G1", "G1823197", "U1", "Data Logger");
        // Both queued answers are used here, so for this application the cancel is followed by one
        // more popup, answered with RETRY, and the check still returns false.
        StandInHost.popupAnswers.addAll(List.of(CANCEL, RETRY));
        assertFalse(services.checkVehicleCableConnection());
        assertTrue(StandInHost.popupAnswers.isEmpty());

        // With the battery back at 12.6 V, the exception passed in decides: ERR_FAILED gives false
        // and ERR_TIMEOUT gives true.
        StandInHost.vehicle.batteryVoltage = 12.6;
        assertFalse(services.checkVehicleCableConnectionWithError(new J2534Exception(ErrorCode.ERR_FAILED)));
        assertTrue(services.checkVehicleCableConnectionWithError(new J2534Exception(ErrorCode.ERR_TIMEOUT)));

        // The queue is empty here, yet with no device attached the check fails and stores CANCEL
        // as the device-handling response.
        StandInHost.vehicle.deviceConnected = false;
        assertFalse(services.checkVehicleCableConnection());
        assertEquals(DeviceHandlingResponse.CANCEL, services.getDeviceHandlingResponse());
        assertFalse(services.checkVehicleCableConnectionWithError(null));
        // The property overrides the check, which passes even though the device is still
        // disconnected.
        System.setProperty("disable.cable.check", "true");
        assertTrue(services.checkVehicleDLCCableConnection());
    }

    @Test
    void deviceLossAsksTheUserToRetryOrCancel() throws Exception {
        // Each handleDeviceLoss call here uses one queued answer, and the response equals that
        // answer; a CANCEL is also kept for getDeviceHandlingResponse.
        CommsServices services = withRapidRatePcm(app(new CommsServices()));
        StandInHost.popupAnswers.add(RETRY);
        assertEquals(DeviceHandlingResponse.OK_RETRY, services.handleDeviceLoss(deviceError(ErrorCode.ERR_TIMEOUT)));
        StandInHost.popupAnswers.add(CANCEL);
        assertEquals(DeviceHandlingResponse.CANCEL, services.handleDeviceLoss(deviceError(ErrorCode.ERR_TIMEOUT)));
        assertEquals(DeviceHandlingResponse.CANCEL, services.getDeviceHandlingResponse());

        // ERR_FAILED also resets the connection: tester present stops
        services.startTesterPresent();
        StandInHost.popupAnswers.add(RETRY);
        assertEquals(DeviceHandlingResponse.OK_RETRY, services.handleDeviceLoss(deviceError(ErrorCode.ERR_FAILED)));
        assertFalse(services.isTesterPresent());
        assertFalse(ecu.testerPresent);

        // another device error: the host's device connection decides, without asking
        assertEquals(DeviceHandlingResponse.OK_RETRY,
                services.handleDeviceLossDL(deviceError(ErrorCode.ERR_DEVICE_NOT_CONNECTED)));
        // Same error code, but with the device gone the result is CANCEL; no answer is queued for
        // either of these calls.
        StandInHost.vehicle.deviceConnected = false;
        assertEquals(DeviceHandlingResponse.CANCEL,
                services.handleDeviceLoss(deviceError(ErrorCode.ERR_DEVICE_NOT_CONNECTED)));
        // a module that does not answer is no device loss
        StandInHost.vehicle.deviceConnected = true;
        assertEquals(DeviceHandlingResponse.OK_RETRY, services.handleDeviceLoss(new NoResponseException("none")));
        // The empty queue confirms that exactly the three queued answers were used and that the
        // later cases asked nothing.
        assertTrue(StandInHost.popupAnswers.isEmpty());
    }

    @Test
    void repeatedFailuresExceedTheRetries() {
        CommsServices services = app(new CommsServices());
        // Two RETRY answers to consecutive ERR_FAILED losses: the first leaves the retry limit
        // unreached and the second sets getRetryExceeded, yet both calls still return OK_RETRY.
        StandInHost.popupAnswers.addAll(List.of(RETRY, RETRY));
        assertEquals(DeviceHandlingResponse.OK_RETRY, services.handleDeviceLossST(deviceError(ErrorCode.ERR_FAILED)));
        assertFalse(services.getRetryExceeded());
        assertEquals(DeviceHandlingResponse.OK_RETRY, services.handleDeviceLossST(deviceError(ErrorCode.ERR_FAILED)));
        assertTrue(services.getRetryExceeded());

        // a cancel ends the count
        CommsServices cancelled = app(new CommsServices());
        // After a CANCEL, a single RETRY leaves getRetryExceeded false, unlike the second RETRY in
        // a row above.
        StandInHost.popupAnswers.addAll(List.of(CANCEL, RETRY));
        assertEquals(DeviceHandlingResponse.CANCEL, cancelled.handleDeviceLossST(deviceError(ErrorCode.ERR_FAILED)));
        assertEquals(DeviceHandlingResponse.OK_RETRY, cancelled.handleDeviceLossST(deviceError(ErrorCode.ERR_FAILED)));
        assertFalse(cancelled.getRetryExceeded());
    }

    @Test
    void resetAndCleanUpEndTheSessionAndTesterPresent() throws Exception {
        CommsServices services = withRapidRatePcm(app(new CommsServices()));
        // createCommsSession puts the simulated PCM into its extended session and starts tester
        // present there.
        services.createCommsSession();
        assertEquals(SimulatedModule.SESSION_EXTENDED, ecu.session);
        assertTrue(ecu.testerPresent);
        // resetConnection drops the session, stops tester present on both sides and returns the
        // ECU to its default session.
        services.resetConnection();
        assertNull(services.getSession());
        assertFalse(services.isTesterPresent());
        assertFalse(ecu.testerPresent);
        assertEquals(SimulatedModule.SESSION_DEFAULT, ecu.session);

        services.createCommsSession();
        // resetCommsConnection is checked only for the dropped session and the stopped tester
        // present, not for the ECU's session.
        services.resetCommsConnection();
        assertNull(services.getSession());
        assertFalse(ecu.testerPresent);

        services.createCommsSession();
        // cleanUp is expected to leave the same end state as resetConnection.
        services.cleanUp();
        assertNull(services.getSession());
        assertFalse(ecu.testerPresent);
        assertEquals(SimulatedModule.SESSION_DEFAULT, ecu.session);
    }

    @Test
    void didPortionSessionIsCreated() throws Exception {
        CommsServicesDID services = withRapidRatePcm(app(new CommsServicesDID()));
        // createSessionOnly is checked only for its configuration: DID portions on and exactly one
        // transmission mode.
        services.createSessionOnly();
        assertTrue(services.getSession().getConfiguration().isDidPortions());
        assertEquals(1, services.getSession().getConfiguration().getTransmissionModes().size());
        // createCommsSession keeps the DID-portion configuration and is also seen to enter the
        // extended session and start tester present.
        services.createCommsSession();
        assertTrue(services.getSession().getConfiguration().isDidPortions());
        assertEquals(SimulatedModule.SESSION_EXTENDED, ecu.session);
        assertTrue(services.isTesterPresent());
    }
}
