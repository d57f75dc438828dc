/*
 * Reads the module supply-voltage DID from the key-state module, decodes it with a signal built
 * once, and finds how many single-rate DIDs one request can hold. getDIDValue loads the PCM
 * module, then the signal, then the key-state controller, and only after that reads and decodes
 * the DID. Both methods return sentinel numbers instead of throwing on read failures, and both
 * behave differently under a fake connection.
 */
package com.melbevan.fdt.application.core.comms;

import com.melbevan.etis.runtime.mdx.Did;
import com.melbevan.etis.runtime.mdx.resolver.MdxResolutionException;
import com.melbevan.etis.runtime.services.common.exceptions.DataDecodingException;
import com.melbevan.etis.runtime.services.vehicle.comms.core.data.DidValue;
import com.melbevan.etis.runtime.services.vehicle.comms.core.exception.NoSuchDataException;
import com.melbevan.etis.runtime.services.vehicle.comms.core.transaction.KeyedDataResponse;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.fdt.application.core.utils.Common;
import com.melbevan.fdt.comms.ModuleController;
import com.melbevan.fdt.comms.exceptions.FdtCommsException;
import com.melbevan.fdt.comms.exceptions.NegativeResponsesException;
import com.melbevan.fdt.hmi.core.application.AuthorLogUtil;
import com.melbevan.otx.api.complextool.exceptions.ComplexToolException;
import com.melbevan.otx.services.mdx.MdxHelper;
import com.melbevan.otx.services.vehicle.model.Parameter;
import com.melbevan.otx.services.vehicle.model.Signal;
import com.melbevan.service.application.model.ApplicationState;
import com.melbevan.service.application.model.ApplicationStateSubtype;
import com.melbevan.service.application.model.Severity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommsServicesValidateDIDValues extends CommsServicesReadPCM {

    private static final Logger LOG = LoggerFactory.getLogger(CommsServicesValidateDIDValues.class);
    /**
     * Used only to make up a DID value when the connection is fake.
     */
    private static final Random RANDOM = new Random();
    static final int VPWR_DID = 0xF442;
    /**
     * Built lazily by loadPCMSignals. getValue decodes with it, so loadPCMSignals must run before
     * any read.
     */
    private Signal requestedSignal = null;

    /**
     * DID value is read
     * 
     * @return double
     */
    protected double readDID() {
        // -1 means no usable data and -2 means a negative response. Other comms failures are only
        // logged.
        double value = -1;
        LOG.info("Reading DID data by identifier : " + String.format("0x%04X", VPWR_DID));
        try {
            // Only the first response in the list is decoded.
            final List<KeyedDataResponse<Did, DidValue>> responses = getModuleController(getKeystateNodeAddr())
                    .readDidByIdentifier(VPWR_DID);
            if (responses != null && !responses.isEmpty()) {
                final KeyedDataResponse<Did, DidValue> response = responses.get(0);
                if (response != null && response.getDataKeys() != null) {
                    value = getRPMValueFromResponse(response);
                }
            }
        } catch (final FdtCommsException fdtCommsException) {
            if (fdtCommsException instanceof NegativeResponsesException) {
                value = -2;
            } else {
                LOG.info("Exception occurred while reading VPWR " + fdtCommsException.fillInStackTrace());
            }
            LOG.error("Failed to read requested DID value", fdtCommsException.fillInStackTrace());
        }
        LOG.info("DID value is : " + value);
        return value;
    }

    /**
     * Get the converted value from the DID value
     * 
     * @param PCMDidValue
     *            DidValue
     * @return value double
     */
    protected double getValue(final DidValue PCMDidValue) {
        // Returns -1 for a null value or a decoding failure. Otherwise it returns the comms
        // service's conversion of the raw bytes using requestedSignal.
        double value = -1;
        if (PCMDidValue != null) {
            final ByteCollection encodedValue = PCMDidValue.getEncodedValue();
            try {
                value = getCommsService().getConvertedValueInDouble(requestedSignal, encodedValue);
            } catch (final DataDecodingException | FdtCommsException decodingException) {
                LOG.error("Failed to readRPMDID", decodingException);
            }
        }
        return value;
    }

    /**
     * Get the RPM value from the response
     * 
     * @param response
     *            KeyedDataResponse<Did, DidValue>
     * @return value double
     */
    protected double getRPMValueFromResponse(final KeyedDataResponse<Did, DidValue> response) {
        // Goes through every key, so the result comes from the last non-null DID in the set's
        // iteration order. A key with missing data gives getValue(null), which is -1.
        double value = -1;
        final Set<Did> dids = response.getDataKeys();
        for (final Did did : dids) {
            if (did != null) {
                DidValue PCMDidValue = null;
                try {
                    PCMDidValue = response.getData(did);
                } catch (final NoSuchDataException noSuchDataException) {
                    LOG.error("Failed to readRPMDID", noSuchDataException);
                }
                value = getValue(PCMDidValue);
            }
        }
        return value;
    }

    /**
     * Load PCM Signals
     * 
     * @return boolean value
     */
    protected boolean loadPCMSignals() {
        // Fails only when no PCM module is loaded. The signal, with a TOOL_ENABLE parameter, is
        // created once and reused on later calls.
        boolean status = false;
        if (pcmModule == null) {
            return status;
        }
        if (requestedSignal == null) {
            final Set<Parameter> parameterSet = new HashSet<>();
            parameterSet.add(new Parameter("TOOL_ENABLE", "String", "true"));
            requestedSignal = new Signal(531, VPWR_DID, "VPWR", 0, 15, "GGDS", pcmModule, parameterSet,
                    "Module Supply Voltage", null);
        }
        status = true;
        return status;
    }

    /**
     * get DID Value
     * 
     * @return double
     */
    public double getDIDValue() {
        // Returns -1 as soon as any load step fails. Under a fake connection the real read still
        // runs, but its result is replaced by a random integer from 0 to 9.
        double readVpwr = -1;
        if (!loadPCMModule()) {
            return readVpwr;
        } else if (!loadPCMSignals()) {
            return readVpwr;
        } else if (!loadKeyStateModuleContr()) {
            return readVpwr;
        }
        readVpwr = readDID();
        if (Common.checkFakeConnection()) {
            readVpwr = RANDOM.nextInt(10);
            LOG.info("Value of the DID is generated randomly in fake mode : " + readVpwr);
        }
        return readVpwr;
    }

    /**
     * Finds how many single-rate DIDs the module accepts in one request by
     * lowering the count after each failed read.
     * 
     * @param controller
     *            ModuleController
     * @return the accepted DID count, 1 if no multi-DID read succeeded, 0 in fake mode
     * @exception FdtCommsException
     *                if an error occurs
     */
    public int performDownDecrementStrategy(ModuleController controller) throws FdtCommsException {
        int maxElementsInRequest = 0;
        int elementCount = 0;
        int decrementStrategyResult = 0;
        MdxHelper mdxHelper = null;
        final List<Integer> didList = new ArrayList<>();

        if (Common.checkFakeConnection()) {
            LOG.info("Skipping DownDecrementStrategy since it is fake connection.");
            return 0;
        }

        LOG.info("Performing DownDecrementStrategy for single-rate modoles...");
        try {
            // maxElementsInRequest stays 0 when no MDX helper is found or resolution fails. A
            // failure is recorded as a high-severity MDX data error, and the probe still
            // continues.
            mdxHelper = Common.getMDXHelper(getKeystateNodeAddr(), getApplication());
            if (mdxHelper != null) {
                maxElementsInRequest = (int) mdxHelper.getMaxElementsInRequest();
            }
            LOG.info("MDX MaxElementsInRequest value for PCM module : {} ", maxElementsInRequest);
        } catch (final MdxResolutionException mdxResolutionException) {
            LOG.error("MDX MaxElementsInRequest error: " + mdxResolutionException);
            try {
                AuthorLogUtil.createAuthorErrorLogSnapshot(getComplexToolApplication().getApplication(),
                        "MDX error for data " + mdxResolutionException, mdxResolutionException);
                AuthorLogUtil.storeApplicationError(getComplexToolApplication().getApplication(),
                        mdxResolutionException, ApplicationState.DATA_FATAL_ERROR, Severity.HIGH,
                        ApplicationStateSubtype.MDX);
            } catch (ComplexToolException exception) {
                LOG.error("ComplexToolsException while attempting to submit error status!");
            }
        }

        // Signal names are parsed as decimal integers, and each DID is kept once in first-seen
        // order.
        for (final Signal signal : getSingleRateSignals()) {
            if (!didList.contains(Integer.valueOf(signal.getName()))) {
                didList.add(Integer.valueOf(signal.getName()));
            }
        }

        LOG.info("The didList size : {}", didList.size());
        // Example: an MDX limit of 5 and 3 distinct DIDs start at 3. If reads of the first 3 and
        // then the first 2 are both rejected, the count falls to 1 and the method returns 1.
        elementCount = Math.min(maxElementsInRequest, didList.size());
        // Each pass reads the first elementCount DIDs. A read that succeeds ends the loop, and a
        // failed one lowers the count by one.
        while (elementCount >= 2 && decrementStrategyResult == 0) {
            List<Integer> listSubSet = didList.subList(0, elementCount);

            try {
                controller.readDidByIdentifier(listSubSet.toArray(new Integer[listSubSet.size()]));
                decrementStrategyResult = 1;
            } catch (FdtCommsException exception) {
                LOG.error("" + exception);
                LOG.error("Negative Response Received, trying to read dids after decrementing current value...");
                elementCount--;
            }
        }
        // Counts below 2, including a limit of 0 or an empty DID list, all return 1.
        if (elementCount <= 1) {
            return 1;
        }
        LOG.info("Completed DownDecrementStrategy for all single rate modules.");
        return elementCount;
    }

    /**
     * Delegates to determineHybrid and returns its result unchanged.
     */
    public boolean checkHybrid() {
        return determineHybrid();
    }

}
