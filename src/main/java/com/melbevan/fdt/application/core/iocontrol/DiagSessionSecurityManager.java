/*
 * Obtains security access to a vehicle module over a diagnostic connection. requestSecurityAccess
 * reads DID 0x0174 to pick a path, enters the extended session, then either requests level 3
 * security directly or runs a token exchange. In the exchange, routine 0xC008 returns request data
 * from the module, the bytes after offset 9 go to the remote RequestVWECUToken command, and the
 * returned token goes back to the module through routine 0xC004. Most failures are stored as an
 * NRCodeOrError on the SuperModuleController and reported as false rather than thrown, so callers
 * read the error from the controller afterwards.
 */
package com.melbevan.fdt.application.core.iocontrol;

import com.melbevan.etis.runtime.mdx.Did;
import com.melbevan.etis.runtime.mdx.RoutineParam;
import com.melbevan.etis.runtime.services.vehicle.comms.core.data.DidValue;
import com.melbevan.etis.runtime.services.vehicle.comms.core.data.RoutineParamValue;
import com.melbevan.etis.runtime.services.vehicle.comms.core.exception.NoSuchDataException;
import com.melbevan.etis.runtime.services.vehicle.comms.core.transaction.KeyedDataResponse;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.fdt.application.core.dtc.NRCHandler;
import com.melbevan.fdt.application.core.dtc.NRCodeOrError;
import com.melbevan.fdt.application.core.utils.Common;
import com.melbevan.fdt.comms.ModuleController;
import com.melbevan.fdt.comms.exceptions.FdtCommsException;
import com.melbevan.fdt.comms.exceptions.NegativeResponsesException;
import com.melbevan.fdt.comms.types.SecurityLevel;
import com.melbevan.fdt.comms.types.SessionName;
import com.melbevan.fdt.hmi.core.commands.CommandHelper;
import com.melbevan.otx.services.rest.client.fdsp.command.RequestVWECUToken;
import com.melbevan.otx.services.rest.client.fdsp.exception.VWException;
import com.melbevan.otx.services.rest.client.fdsp.vw.webservices_.vwECUDiagnostic.service.BinaryObjectType;
import com.melbevan.otx.services.rest.client.fdsp.vw.webservices_.vwECUDiagnostic.service.IdentifierType;
import com.melbevan.otx.services.rest.client.fdsp.vw.webservices_.vwECUDiagnostic.service.ProcessECUTokenRequestResponseType;
import com.melbevan.otx.services.rest.client.fdsp.vw.webservices_.vwECUDiagnostic.service.ProcessECUTokenRequestType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiagSessionSecurityManager {

    private static final Logger LOG = LoggerFactory.getLogger(DiagSessionSecurityManager.class);

    /**
     * Routine started in requestSecuritySFD with request data "02"; everything from byte 9 of its
     * raw response is sent to the token service.
     */
    final static int ROUTINE_NUMBER = 0xC008;

    /**
     * Routine that carries the service's token back to the module; its encoded result holds the
     * response code checked in requestSecuritySFD.
     */
    final static int ROUTINE_NUMBER_TOKEN = 0xC004;

    /**
     * Returns true only when the chosen security path succeeds. A failed 0x0174 read is not fatal:
     * its error is recorded and the module is treated as non-SFD. That stored error is replaced if
     * a later step fails with its own error.
     */
    public boolean requestSecurityAccess(int moduleAddress, SuperModuleController moduleController) {
        LOG.info("Inside requestSecurityMethod in DSSM");
        List<KeyedDataResponse<Did, DidValue>> responses = null;
        boolean isSfd = false;
        try {
            responses = moduleController.getModuleController()
                    .readDidByIdentifier(new Integer[]{0x0174});
            LOG.info("0174 DID Read successfull");
        } catch (FdtCommsException commsException) {
            LOG.error("sendSecurityAccess failed", commsException);
            NRCodeOrError nrcOrError = NRCHandler.handleFdtCommsExceptions(commsException);
            moduleController.setNrcOrError(nrcOrError);
            if (!(commsException instanceof NegativeResponsesException)) {
                isSfd = false;
            }
        }
        // responses stays null when the read threw, which leaves isSfd false and selects the level
        // 3 path.
        if (responses != null) {
            isSfd = determineModuleType(responses);
        }
        // The extended session must be entered before either security request; if entering it
        // throws, neither path runs and the session error is stored instead.
        try {
            //Enter Extended Session
            moduleController.getModuleController().enterDiagnosticSession(SessionName.EXTENDED, false);
            LOG.info("Diagnostic Session Successfully Executed");
            if (isSfd) {
                return requestSecuritySFD(moduleAddress, moduleController);
            } else {
                return requestSecurityNonSFD(moduleAddress, moduleController);

            }
        } catch (FdtCommsException e) {
            NRCodeOrError nrcOrError = NRCHandler.handleFdtCommsExceptions(e);
            moduleController.setNrcOrError(nrcOrError);
            LOG.error(" FdtCommsException is ", e);
            return false;
        }
    }

    /**
     * A module counts as SFD only when the first response is non-null and positive. A null list,
     * an empty list, a null first entry or a negative reply all give false, so any doubt falls
     * back to the non-SFD path.
     */
    public boolean determineModuleType(List<KeyedDataResponse<Did, DidValue>> responses) {
        boolean isSfd;
         if ((responses != null) && (!responses.isEmpty())) {
            isSfd = (responses.get(0) != null) && (responses.get(0).isPositive());
        } else {
            isSfd = false;
        }
        return isSfd;
    }

    /**
     * Requests LEVEL_3 directly. On a comms failure, NRCHandler turns the exception into the
     * stored error and the method returns false.
     */
    public boolean requestSecurityNonSFD(int moduleAddress, SuperModuleController moduleController) {
        LOG.info("Request security for non SFD modules");
        try {
            moduleController.getModuleController().requestSecurityAccess(SecurityLevel.LEVEL_3);
            return true;
        } catch (FdtCommsException fdtCommsException) {
            LOG.info("FdtCommsException", fdtCommsException);
            LOG.info(fdtCommsException.getMessage() + ":Security Request failed for module: " + moduleAddress);
            NRCodeOrError nrcOrError = NRCHandler.handleFdtCommsExceptions(fdtCommsException);
            moduleController.setNrcOrError(nrcOrError);
            LOG.info("Error code ->" + moduleController.getNrcOrError());
            LOG.error("sendSecurityAccess failed", fdtCommsException);
            return false;
        }
    }

    /**
     * Runs the token exchange. It returns true only when the module's final response code contains
     * "00". Comms failures store an error. A token-service VWException, a missing token response
     * or an exception from reading the result returns false and leaves any earlier stored error in
     * place.
     */
    public boolean requestSecuritySFD(int moduleAddress, SuperModuleController moduleController) {
        LOG.info("Request security for SFD modules" + moduleAddress);
        Map<String, Object> routineParam = new HashMap<>();
        String key = "Param_RequeData";
        String requestData = "02";
        routineParam.put(key, requestData);
        try {
            List<KeyedDataResponse<RoutineParam, RoutineParamValue>> response = moduleController.getModuleController().routineStart(ROUTINE_NUMBER, routineParam);
            ByteCollection dataResponseVal = response.get(0).getRawData();
            LOG.info("Response Size" + response.get(0).getRawData() + "response C008" + dataResponseVal);
            // Skips the first 9 bytes of the routine's raw response and keeps the rest. For
            // example, a 41-byte response yields the 32 bytes at offsets 9 to 40.
            byte[] dataResponseTokenBytes = dataResponseVal.getArray(9, (dataResponseVal.getSize() - 9));
            if (dataResponseTokenBytes == null) {
                return false;
            } else {
                LOG.info("Response bytes passed to requestVWECUToken" + Arrays.toString(dataResponseTokenBytes));
                // A VWException thrown here skips the rest of the exchange and is caught at the
                // end of the method.
                byte[] tokenBytes = requestVWECUToken(dataResponseTokenBytes, moduleAddress);
                LOG.info("Token from requestVWECUTOken" + Arrays.toString(tokenBytes));
                String dataResponseTokenVal = "";
                try {
                    LOG.info("Token Passed to sendtokentoModule" + Arrays.toString(tokenBytes));
                    dataResponseTokenVal = sendtokentoModule(tokenBytes, moduleController.getModuleController());
                    LOG.info("Response Code Returned from sendtokentoModule" + dataResponseTokenVal);
                } catch (NoSuchDataException noSuchDataException) {
                    LOG.error("Exception is ", noSuchDataException);
                    return false;
                }
                if (dataResponseTokenVal == null) {
                    return false;
                }
                LOG.info("Response Code from sendtokentoModule method" + dataResponseTokenVal + "Response Code Length" + dataResponseTokenVal.length());
                // Drops the first and last characters of the result string, so "[31]" becomes
                // "31".
                String responseCode = (dataResponseTokenVal.substring(1, (dataResponseTokenVal.length() - 1)));
                LOG.info("Response Code for SFD" + responseCode);
                // contains matches "00" anywhere in the string. Any other code is read as hex and
                // stored as the negative response code, e.g. "31" becomes 0x31 = 49; the method
                // then falls through to return false.
                if (responseCode.contains("00")) {
                    LOG.info("SFD Security Access is Passed");
                    return true;
                } else {
                    NRCodeOrError nrcOrError = new NRCodeOrError();
                    nrcOrError.setNegResCode(Integer.parseInt(responseCode, 16));
                    moduleController.setNrcOrError(nrcOrError);
                }
            }
        } catch (FdtCommsException fdtCommsException) {
            LOG.error("Exception is ", fdtCommsException);
            LOG.info(fdtCommsException.getMessage() + ":Security Request failed for module: " + moduleAddress);
            NRCodeOrError nrcOrError = NRCHandler.handleFdtCommsExceptions(fdtCommsException);
            moduleController.setNrcOrError(nrcOrError);
            LOG.info("Error code ->" + moduleController.getNrcOrError());
            LOG.error("sendSecurityAccess failed", fdtCommsException);
        } catch (VWException vwException) {
            LOG.error("VWException is ", vwException);
        }
        // Reached after a non-success code, a comms failure, or a token-service error.
        return false;
    }

    /**
     * Reads only the first response in the list. With no data keys it returns the raw data as a
     * string. Otherwise it walks every key and keeps the encoded value of the last one visited, so
     * with several keys the result depends on the set's iteration order. It returns null when the
     * list is null or empty, or when the first entry or its key set is null.
     */
    private String getdataResponse(List<KeyedDataResponse<RoutineParam, RoutineParamValue>> response)
            throws NoSuchDataException {
        String dataResponseVal = null;
        if (response != null && !response.isEmpty()) {
            KeyedDataResponse dataResponse = response.get(0);
            LOG.info("Response from C0 04 and token routine");
            if (dataResponse != null && dataResponse.getDataKeys() != null) {
                Set keys = dataResponse.getDataKeys();
                if (keys.isEmpty()) {
                    dataResponseVal = dataResponse.getRawData().toString();
                } else {
                    for (Object keyObj : keys) {
                        RoutineParam routineParam = (RoutineParam) keyObj;
                        if (routineParam.getName() != null) {
                            LOG.info("RoutineParam Name" + routineParam.getName());
                        }
                        RoutineParamValue routineParamValue = (RoutineParamValue) dataResponse.getData(routineParam);
                        dataResponseVal = routineParamValue.getEncodedValue().toString();
                        LOG.info("Response bytes from C0 04 and token routine" + dataResponseVal);
                    }
                }
            }
        }

        return dataResponseVal;
    }

    /**
     * Passes the raw token bytes as the routine input; the string form is built only for logging.
     * This call goes through the plain ModuleController's routineStartSequenceOf rather than
     * routineStart.
     */
    private String sendtokentoModule(byte[] tokenBytes, ModuleController moduleControllerInstance) throws FdtCommsException, NoSuchDataException {
        LOG.info("TokenBytes value present in sendtokentoModule method" + Arrays.toString(tokenBytes));
        Map<String, Object> routineParamInputsMap = new HashMap<>();
        String key = "DOP_BYTEFIELD0ToEOPBytes";
        String tokenVal = ByteCollection.createCopy(tokenBytes).toString();
        LOG.info("tokenString length" + tokenVal.length() + "tokenString value" + tokenVal);
        routineParamInputsMap.put(key, tokenBytes);
        LOG.info("Token Value Passed to routine request C0 04 " + tokenVal.substring(1, (tokenVal.length() - 1)));
        List<KeyedDataResponse<RoutineParam, RoutineParamValue>> response =
                moduleControllerInstance.routineStartSequenceOf(ROUTINE_NUMBER_TOKEN, routineParamInputsMap);
        return getdataResponse(response);
    }

    /**
     * Builds a token request from the module's request data and a diagnostic address, invokes
     * RequestVWECUToken through CommandHelper's command invoker, and returns the token's value
     * bytes.
     */
    private byte[] requestVWECUToken(byte[] tokenbytes, int moduleNode) throws VWException {
        ProcessECUTokenRequestType ecuTokenRequestStructure = new ProcessECUTokenRequestType();
        BinaryObjectType ecuBinaryObject = new BinaryObjectType();
        LOG.info("set response bytes value to BinaryObjectType class" + Arrays.toString(tokenbytes));
        ecuBinaryObject.setValue(tokenbytes);
        IdentifierType identifierType = new IdentifierType();
        LOG.info("set module node to IndentifierType" + String.valueOf(moduleNode));
        // The address is the SFD address that Common gives for this module when one exists.
        // Otherwise it falls back to the module address in decimal, e.g. 1830 becomes "1830".
        String sfdAddress = Common.getSFDAddressForModuleAddress(moduleNode);
        if (sfdAddress != null) {
            LOG.info("SFD Address for moduleNode Address   {} is {}  ", moduleNode, sfdAddress);
            identifierType.setValue(sfdAddress);
        } else {
            LOG.info("SFD Address is null. Setting the module node address");
            identifierType.setValue(String.valueOf(moduleNode));
        }
        ecuTokenRequestStructure.setECURequestStructure(ecuBinaryObject);
        ecuTokenRequestStructure.setDiagnosticAddress(identifierType);
        ProcessECUTokenRequestResponseType ecuTokenRequestResponseStructure =
                CommandHelper.getCommandInvoker().invoke(new RequestVWECUToken(ecuTokenRequestStructure));
        LOG.info("Response from RequestVWECUToken API" + Arrays.toString(ecuTokenRequestResponseStructure.getToken().getValue()));
        return ecuTokenRequestResponseStructure.getToken().getValue();
    }
}
