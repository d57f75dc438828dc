/*
 * Turns diagnostic communication failures into an NRCodeOrError that holds a negative response
 * code, the underlying exception, or both. getNrcCodes extracts one code per negative response in
 * a NegativeResponsesException. handleFdtCommsExceptions uses it for that case, assigns 0x63 for a
 * NoResponseException, and otherwise inspects the wrapped cause and logs its type. checkOTANRCs
 * works apart from exceptions: it scans the per-module negative response codes a ServiceProcessor
 * has recorded, looking for a module's node address.
 */
package com.melbevan.fdt.application.core.dtc;

import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.dsp.domain.vehicle.services.ServiceProcessor;
import com.melbevan.etis.runtime.services.common.exceptions.CommsException;
import com.melbevan.etis.runtime.services.common.exceptions.DataConversionException;
import com.melbevan.etis.runtime.services.common.exceptions.DataDecodingException;
import com.melbevan.etis.runtime.services.common.exceptions.DataEncodingException;
import com.melbevan.etis.runtime.services.common.exceptions.DiagnosticServerException;
import com.melbevan.etis.runtime.services.common.exceptions.FordEtisRuntimeException;
import com.melbevan.etis.runtime.services.common.exceptions.NegativeResponseException;
import com.melbevan.etis.runtime.services.common.exceptions.NoPositiveResponsesException;
import com.melbevan.etis.runtime.services.common.exceptions.OTXRuntimeException;
import com.melbevan.etis.runtime.services.common.exceptions.ServerResponseTimeOutException;
import com.melbevan.etis.runtime.services.common.exceptions.VciDeviceException;
import com.melbevan.etis.runtime.services.vehicle.comms.core.exception.DiagnosticProtocolException;
import com.melbevan.etis.runtime.services.vehicle.comms.core.transaction.NegativeResponse;
import com.melbevan.fdt.comms.exceptions.FdtCommsException;
import com.melbevan.fdt.comms.exceptions.NegativeResponsesException;
import com.melbevan.fdt.comms.exceptions.NoResponseException;
import com.melbevan.otx.log.utils.Formatters;
import com.melbevan.otx.services.vehicle.model.Module;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NRCHandler {
    private static final Logger LOG = LoggerFactory.getLogger(NRCHandler.class);

    /**
     * Produces at most one code per negative response, in response order. A response whose data
     * cannot be decoded is logged and left out, so the list can be shorter than the responses.
     */
    public static List<Integer> getNrcCodes(NegativeResponsesException e) {
        List<Integer> nrcCodes = new ArrayList<Integer>();
        for (NegativeResponse negativeResponse : e.getNegativeResponses()) {
            DiagnosticProtocolException equivalentException = negativeResponse.getEquivalentException();
            // A code from the equivalent exception is preferred over decoding the raw response
            // data.
            if (equivalentException != null) {
                nrcCodes.add(equivalentException.getCode());
            } else {
                try {
                    // Masking with 0xFF keeps the code unsigned: after the byte cast, 0xF2 reads
                    // as -14 in Java and becomes 242 here.
                    nrcCodes.add(((byte) negativeResponse.getData()) & 0xFF);
                } catch (DataDecodingException dde) {
                    LOG.error("getNrcCodes failed", dde);
                }
            }
        }

        LOG.info(" List of Negative Response Codes : {}", nrcCodes);

        return nrcCodes;
    }

    /**
     * Never returns null; fields left unset stay at code 0 and a null error.
     */
    public static NRCodeOrError handleFdtCommsExceptions(FdtCommsException e) {

        NegativeResponsesException nre;
        NoResponseException fdtNoResEx;
        NegativeResponseException nrEx;
        int respCode;
        NRCodeOrError nrcOrErr = new NRCodeOrError();

        if (e instanceof NegativeResponsesException) {
            LOG.info("The service returned negative Responce during the execucation of the test...");
            nre = (NegativeResponsesException) e;
            List<Integer> nrcList = getNrcCodes(nre);

            nrcOrErr.setError(nre);

            // Each code overwrites the previous one, so only the last NRC in the list is kept.
            // With an empty list the code stays 0 while the error is still set.
            for (int code : nrcList) {
                LOG.info("NRC Code :  {} ", Formatters.hex4uc(code));
                nrcOrErr.setNegResCode(code);
            }
        } else if (e instanceof NoResponseException) {
            fdtNoResEx = (NoResponseException) e;
            LOG.info("The service returned NoResponseException -> The module did not respond or could not complete the test ...");
            LOG.info(fdtNoResEx.getMessage());
            // A fixed code is stored alongside the exception, so callers see a non-zero code even
            // though no module replied.
            nrcOrErr.setNegResCode(0x63);
            nrcOrErr.setError(fdtNoResEx);
        } else {
            // For any other FdtCommsException only the cause is examined; a null cause leaves both
            // fields unset.
            Throwable throwable = e.getCause();
            LOG.info("Source Exception : {}", throwable);

            // An Error cause is not stored, since only Exception instances fit the error field.
            if (throwable instanceof Exception) {
                nrcOrErr.setError((Exception) throwable);
            }
            if (throwable instanceof DataConversionException) {
                LOG.info("DataConversionException occured. Please retry the test... {}", throwable);
            } else if (throwable instanceof NegativeResponseException) {
                nrEx = (NegativeResponseException) throwable;
                LOG.info("NegativeResponseException occured. Please retry the test... {}", nrEx);
                // This is the only cause that yields a code, and the error stored above is cleared
                // so callers see the code alone.
                respCode = nrEx.getNegativeResponseExceptionCode();
                LOG.info("NRC Code : {}", Formatters.hex4uc(respCode));
                nrcOrErr.setNegResCode(respCode);
                nrcOrErr.setError(null);
            } else if (throwable instanceof com.melbevan.etis.runtime.services.common.exceptions.NoResponseException) {
                LOG.info("com.melbevan.etis.runtime.services.common.exceptions.NoResponseException occured. Please retry the test... {}", throwable);
            } else if (throwable instanceof DataDecodingException) {
                LOG.info("com.melbevan.etis.runtime.services.common.exceptions.DataDecodingException occured. Please retry the test... {}", throwable);
            } else if (throwable instanceof DataEncodingException) {
                LOG.info("com.melbevan.etis.runtime.services.common.exceptions.DataEncodingException occured. Please retry the test... {}", throwable);
            } else if (throwable instanceof DiagnosticServerException) {
                LOG.info("com.melbevan.etis.runtime.services.common.exceptions.DiagnosticServerException occured. Please retry the test... {}", throwable);
            } else if (throwable instanceof NoPositiveResponsesException) {
                LOG.info("com.melbevan.etis.runtime.services.common.exceptions.NoPositiveResponsesException occured. Please retry the test... {}", throwable);
            } else if (throwable instanceof OTXRuntimeException) {
                LOG.info("com.melbevan.etis.runtime.services.common.exceptions.OTXRuntimeException occured. Please retry the test... {}", throwable);
            } else if (throwable instanceof ServerResponseTimeOutException) {
                LOG.info("com.melbevan.etis.runtime.services.common.exceptions.ServerResponseTimeOutException occured. Please retry the test... {}", throwable);
            } else if (throwable instanceof VciDeviceException) {
                LOG.info("com.melbevan.etis.runtime.services.common.exceptions.VciDeviceException occured. Please retry the test... {}", throwable);
            } else if (throwable instanceof CommsException) {
                LOG.info("CommsException occured. Please retry the test... {}", throwable);
            } else if (throwable instanceof FordEtisRuntimeException) {
                LOG.info("com.melbevan.etis.runtime.services.common.exceptions.FordEtisRuntimeException occured. Please retry the test... {}", throwable);
            }
        }
        return nrcOrErr;
    }

    /**
     * Returns a result with only the code set, or null when no recorded code for the module's node
     * address is one of the three listed values.
     */
    public static NRCodeOrError checkOTANRCs(ServiceProcessor serviceProcessor,Module currentModule) {

        for (Map.Entry<Integer, NegativeResponseCode> entry : serviceProcessor.getModuleNegResponseCode().entrySet()) {
            // Map keys are unique, so at most one entry can match the node address.
            if (entry.getKey().intValue() == currentModule.getNodeAddress()) {
                if (entry.getValue().getCode() == 0xF0 || entry.getValue().getCode() == 0xF1 || entry.getValue().getCode() == 0xF2) { //Checking for OTA NRCs
                    NRCodeOrError nrcOrErr = new NRCodeOrError();
                    nrcOrErr.setNegResCode(entry.getValue().getCode());
                    return nrcOrErr;
                }
            }
        }
        return null;
    }
}
