// Stand-in for the FDT comms layer's DID controller: IO control (UDS 0x2F) of one DID of a simulated module.
package com.melbevan.fdt.comms;

import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.fdt.comms.exceptions.FdtCommsException;

import java.io.ByteArrayOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Sends input/output control by identifier for one DID through its {@link ModuleController}. */
public class DidController {

    private static final Logger LOG = LoggerFactory.getLogger(DidController.class);

    private static final int RETURN_CONTROL_TO_ECU = 0x00;
    private static final int SHORT_TERM_ADJUSTMENT = 0x03;

    private final ModuleController moduleController;
    private final int did;

    DidController(ModuleController moduleController, int did) {
        this.moduleController = moduleController;
        this.did = did;
    }

    /** 2F did 00 mask: the module takes the masked outputs back. */
    public void returnControlToECU(ByteCollection mask) throws FdtCommsException {
        send(RETURN_CONTROL_TO_ECU, mask);
    }

    /** 2F did 03 value mask: the module drives the masked outputs to the value. */
    public void shortTermAdjustment(ByteCollection value, ByteCollection mask) throws FdtCommsException {
        send(SHORT_TERM_ADJUSTMENT, value, mask);
    }

    /** 2F did 03 value, without a mask (29-bit VW modules). */
    public void shortTermAdjustment29bit(ByteCollection value) throws FdtCommsException {
        send(SHORT_TERM_ADJUSTMENT, value);
    }

    /**
     * The VW GGDS short-term adjustment: 2F did 03 value mask. The VW IO type, freeze state and timer of the MDL
     * record are logged; the simulated module has no use for them.
     */
    public void shortTermAdjustmentVW(int ioType, ByteCollection value, ByteCollection mask, int freezePreviousState,
            int timer) throws FdtCommsException {
        LOG.info("VW IO control of DID 0x{}: IO type {}, freeze previous state {}, timer {}",
                Integer.toHexString(did), ioType, freezePreviousState, timer);
        send(SHORT_TERM_ADJUSTMENT, value, mask);
    }

    private void send(int controlParameter, ByteCollection... records) throws FdtCommsException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.writeBytes(new byte[] {0x2F, (byte) (did >> 8), (byte) did, (byte) controlParameter});
        for (ByteCollection record : records) {
            request.writeBytes(record.toArray());
        }
        moduleController.exchangeExpectingSuccess(request.toByteArray());
    }
}
