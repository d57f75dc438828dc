/*
 * Switches a module's diagnostic communication filter on or off through a SuperModuleController,
 * reading the filter state from DID 0x539B before and after the change. The public request methods
 * read and decode the state and return early when it already matches. Otherwise they run a fixed
 * sequence: start tester present, enter the extended session, pass the seed/token exchange in
 * requestSecuritySFD, then write the activation or deactivation DID and re-read the state to
 * confirm it. The token is obtained by sending the module's seed, the current VIN and a diagnostic
 * address to a remote token command, and it goes back to the module through a second routine.
 * Failures come back as false, and comms errors are also stored on the controller through
 * setNrcOrError, while the instance keeps the set of module addresses whose tester present it
 * started so error paths can stop it.
 */
package com.melbevan.fdt.application.core.iocontrol;

import com.melbevan.etis.runtime.mdx.Did;
import com.melbevan.etis.runtime.mdx.RoutineParam;
import com.melbevan.etis.runtime.services.vehicle.comms.core.Time;
import com.melbevan.etis.runtime.services.vehicle.comms.core.data.DidValue;
import com.melbevan.etis.runtime.services.vehicle.comms.core.data.RoutineParamValue;
import com.melbevan.etis.runtime.services.vehicle.comms.core.exception.NoSuchDataException;
import com.melbevan.etis.runtime.services.vehicle.comms.core.transaction.KeyedDataResponse;
import com.melbevan.etis.runtime.services.vehicle.comms.core.transaction.SimpleDataResponse;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.fdt.application.core.dtc.NRCHandler;
import com.melbevan.fdt.application.core.dtc.NRCodeOrError;
import com.melbevan.fdt.application.core.utils.CommandUtil;
import com.melbevan.fdt.application.core.utils.Common;
import com.melbevan.fdt.comms.ModuleController;
import com.melbevan.fdt.comms.exceptions.FdtCommsException;
import com.melbevan.fdt.comms.types.SessionName;
import com.melbevan.fdt.hmi.core.commands.CommandHelper;
import com.melbevan.otx.services.rest.client.fdsp.command.RequestVWECUToken;
import com.melbevan.otx.services.rest.client.fdsp.exception.VWException;
import com.melbevan.otx.services.rest.client.fdsp.vw.webservices_.vwECUDiagnostic.service.BinaryObjectType;
import com.melbevan.otx.services.rest.client.fdsp.vw.webservices_.vwECUDiagnostic.service.IdentifierType;
import com.melbevan.otx.services.rest.client.fdsp.vw.webservices_.vwECUDiagnostic.service.ProcessECUTokenRequestResponseType;
import com.melbevan.otx.services.rest.client.fdsp.vw.webservices_.vwECUDiagnostic.service.ProcessECUTokenRequestType;
import com.melbevan.otx.services.rest.client.fdsp.vw.webservices_.vwECUDiagnostic.service.VehicleIdentifierType;
import com.melbevan.otx.services.vehicle.command.GetCurrentVin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterConfiguration {

    private static final Logger LOG = LoggerFactory.getLogger(FilterConfiguration.class);

    /**
     * Routine started with the parameter value "02" in requestSecuritySFD; its raw response
     * carries the seed bytes.
     */
    static final int ROUTINE_NUMBER = 0xC008;
    /**
     * Routine that receives the token bytes in sendtokentoModule; the end of its reply holds the
     * response code checked in requestSecuritySFD.
     */
    static final int ROUTINE_NUMBER_TOKEN = 0xC004;

    /**
     * DIDs written with byte value 1 (activate) and 0 (deactivate); after a positive write the new
     * state is confirmed by re-reading 0x539B, not these DIDs.
     */
    static final int ACTIVATE_DID = 0x0BEE;
    static final int DEACTIVATE_DID = 0x031D;
    /**
     * Module addresses whose tester present was started by this instance and not yet stopped
     * without error; an address is added only after startTesterPresent succeeds and removed only
     * when the stop call does not throw, which lets the generic catch blocks decide whether a stop
     * is still pending.
     */
    private Set<Integer> testerPresentSet = new HashSet<Integer>();

    /**
     * <p>
     * This method is for de-activation of diagnostic communication filter
     * </p>
     *
     * @param moduleAddress
     * @param moduleController
     * @return boolean
     */
    public boolean requestFilterDeactivation(int moduleAddress, SuperModuleController moduleController) {
        LOG.info("Inside requestFilterDeactivation");
        // Stays false unless the write and its confirming read both succeed; a filter status of
        // neither 0 nor 1, such as the 5 that checkFilterStatus returns when it finds no usable
        // key, skips both branches and returns this false.
        boolean status = false;
        List<KeyedDataResponse<Did, DidValue>> identifier = null;
        try {

            // A FdtCommsException from this read or a NoSuchDataException from checkFilterStatus
            // can only arise before tester present is started, because every later step catches
            // its own checked exceptions; so the matching catch blocks below return without
            // stopping tester present.
            identifier = readDidIdentifier(moduleController);
            // check the status of DID response
            if (identifier != null) {
                // Check the status of filter
                int filterStatus = checkFilterStatus(identifier);
                // Filter already disabled
                if (filterStatus == 0) {
                    LOG.info("Filter disabling requested and it's already OFF");
                    return true;
                } else if (filterStatus == 1) {
                    LOG.info("Filter is ON");
                    // AUTHENTICATE ECU
                    if (startTesterPresent(moduleController, moduleAddress) && sendExtendedSessionRequest(moduleController) && requestSecuritySFD(moduleAddress, moduleController)) {
                        // IF AUTENTICATION PASSED,DEACTIVTE FILTER;
                        LOG.info("Calling Deactivation Filter");
                        // Reached only when all three steps pass, evaluated left to right with &&,
                        // so a failed tester present start skips the session request and a failed
                        // session request skips the token exchange.
                        status = writeFilterDeactivation(moduleController);
                    }
                    // Runs whenever the on branch is reached, whether authentication or the write
                    // succeeded or not; the stop call is made even when startTesterPresent itself
                    // failed.
                    stopTesterPresent(moduleController, moduleAddress);
                }
            } else {
                // A null list from readDidIdentifier counts as a failed read, and no error code is
                // recorded on the controller for it.
                LOG.info("0x539B did request is not successful");
                return false;
            }

        } catch (FdtCommsException e) {
            // Stores the decoded error on the controller so the caller can read it after the false
            // return.
            moduleController.setNrcOrError(NRCHandler.handleFdtCommsExceptions(e));
            LOG.info("Error code ->" + moduleController.getNrcOrError());
            LOG.error(" FdtCommsException is ", e);
            return false;
        } catch (NoSuchDataException e) {
            LOG.error("Exception is", e);
            return false;
        } catch (Exception e) {
            // Catches runtime failures such as an index or number-format error inside the token
            // exchange, which can happen after tester present has started; membership in
            // testerPresentSet shows that a stop is still pending, and the method then returns
            // whatever status holds.
            LOG.error("Failed to Deactivate Filter, Exception is", e);
            if (testerPresentSet.contains(moduleAddress)) {
                stopTesterPresent(moduleController, moduleAddress);
            }
        }
        return status;
    }

    /**
     * This method is for activation of diagnostic communication filter.
     *
     *
     * @param moduleController
     * @return boolean
     */
    public boolean requestFilterActivation(int moduleAddress, SuperModuleController moduleController) {

        LOG.info("Inside requestFilterActivation");
        // Mirror of requestFilterDeactivation with the branches swapped: state 1 returns true at
        // once, and state 0 runs the same authentication sequence before writeFilterActivation.
        boolean status = false;
        List<KeyedDataResponse<Did, DidValue>> identifier = null;
        try {
            identifier = readDidIdentifier(moduleController);
            if (identifier != null) {
                // Check the status of filter
                int filterStatus = checkFilterStatus(identifier);
                if (filterStatus == 0) {
                    LOG.info("Filter is OFF");
                    // AUTHENTICATE ECU
                    if (startTesterPresent(moduleController, moduleAddress) && sendExtendedSessionRequest(moduleController) && requestSecuritySFD(moduleAddress, moduleController)) {
                        // IF AUTENTICATION PASSED,ACTIVTE FILTER;
                        status = writeFilterActivation(moduleController);
                    }
                    // Called whenever the off branch is reached, even when an earlier step of the
                    // sequence failed.
                    stopTesterPresent(moduleController, moduleAddress);
                } else if (filterStatus == 1) {
                    LOG.info("Filter enabling requested and it's already ON");
                    return true;
                }
            } else {
                LOG.info("0x539B did request is not successful");
                return false;
            }

        } catch (FdtCommsException e) {
            moduleController.setNrcOrError(NRCHandler.handleFdtCommsExceptions(e));
            LOG.info("Error code ->" + moduleController.getNrcOrError());
            LOG.error(" FdtCommsException is ", e);
            return false;
        } catch (NoSuchDataException e) {
            LOG.error("Exception is", e);
            return false;
        } catch (Exception e) {
            LOG.error("Failed to Activate Filter, Exception is", e);
            if (testerPresentSet.contains(moduleAddress)) {
                stopTesterPresent(moduleController, moduleAddress);
            }
        }
        return status;
    }

    public boolean sendExtendedSessionRequest(SuperModuleController moduleController) {
        // Returns true only if entering the extended session completes without a
        // FdtCommsException; on failure the decoded error is stored on the controller and false is
        // returned.
        boolean status = false;
        try {
            // Moving to higher session
            moduleController.getModuleController().enterDiagnosticSession(SessionName.EXTENDED, false);
            LOG.info("Diagnostic Session Successfully Executed");
            status = true;
        } catch (FdtCommsException e) {
            moduleController.setNrcOrError(NRCHandler.handleFdtCommsExceptions(e));
            LOG.info("Error code ->" + moduleController.getNrcOrError());
            LOG.error("Datalogger : Diagnostic Session failed", e);
        }
        return status;
    }

    public boolean startTesterPresent(SuperModuleController moduleController, int moduleAddress) {
        // Starts periodic tester present with a 4-second interval and records moduleAddress only
        // after that call succeeds, so a failed start leaves testerPresentSet unchanged and
        // returns false.
        boolean status = false;
        try {
            moduleController.getModuleController().startTesterPresent(new Time(4L, TimeUnit.SECONDS), true);
            testerPresentSet.add(moduleAddress);
            LOG.info("Start Tester Present Successfully Executed");
            status = true;

        } catch (FdtCommsException e) {
            moduleController.setNrcOrError(NRCHandler.handleFdtCommsExceptions(e));
            LOG.info("Error code ->" + moduleController.getNrcOrError());
            LOG.error("Datalogger : startTesterPresent failed", e);
        }
        return status;
    }

    public void stopTesterPresent(SuperModuleController moduleController, int moduleAddress) {
        // The controller's stop is called even when moduleAddress is not in the set; if it throws,
        // the address stays recorded and the error is only logged, not stored on the controller.
        try {
            moduleController.getModuleController().stopTesterPresent();
            if (testerPresentSet.contains(moduleAddress)) {
                testerPresentSet.remove(moduleAddress);
            }
        } catch (FdtCommsException e) {
            LOG.error("Datalogger : stopTesterPresent failed", e);
        }
    }

    private boolean requestSecuritySFD(int moduleAddress, SuperModuleController moduleController) {

        // Runs the seed/token exchange: starts ROUTINE_NUMBER, takes the seed from its raw
        // response, obtains a token for it remotely, sends the token through ROUTINE_NUMBER_TOKEN
        // and checks the code near the end of the reply. FdtCommsException and VWException are
        // caught and give false, while runtime errors such as an empty routine response (get(0)
        // throws) propagate to the caller's generic catch.
        Map<String, String> requestData = new HashMap<String, String>();
        String paramName = "Param_RequeData";
        String paramVal = "02";
        requestData.put(paramName, paramVal);

        try {
            LOG.info("Starting Routine 31 01 C0 08");
            List<KeyedDataResponse<RoutineParam, RoutineParamValue>> routineResponse = moduleController.getModuleController().routineStart(ROUTINE_NUMBER, requestData);
            ByteCollection response = routineResponse.get(0).getRawData();

            LOG.info("Response Size" + routineResponse.get(0).getRawData() + "response for C008" + response);
            // Skips the first 9 bytes of the raw response and takes the rest, using offset 9 and a
            // count of size minus 9; a 25-byte response yields a 16-byte seed.
            byte[] seedResponse = response.getArray(9, response.getSize() - 9);
            if (seedResponse == null) {
                return false;
            } else {

                LOG.info("Response bytes passed to requestVWECUToken" + Arrays.toString(seedResponse));
                // A null reply from the token command gives an empty array here, and that empty
                // array is still sent to the module.
                byte[] finalToken = requestVWECUToken(seedResponse, moduleAddress);
                LOG.info("Token from requestVWECUTOken" + Arrays.toString(finalToken));

                String tokenResponse = "";
                try {
                    LOG.info("Token Passed to sendtokentoModule" + Arrays.toString(finalToken));
                    tokenResponse = sendtokentoModule(finalToken, moduleController.getModuleController());
                    LOG.info("Response Code Returned from sendtokentoModule" + tokenResponse);
                } catch (NoSuchDataException e) {
                    LOG.error("Exception is ", e);
                    return false;
                }
                // Null means the token routine returned no responses or no usable key data, as
                // decided in getdataResponse.
                if (tokenResponse == null) {
                    return false;
                } else {
                    LOG.info("Response Code from sendtokentoModule method" + tokenResponse + "Response Code Length" + tokenResponse.length());
                }

                String tokenResponseHex = tokenResponse.replaceAll(",", "");
                // Takes the two characters before the last one of the comma-free reply string: for
                // a 10-character string, substring(7, 9) keeps indexes 7 and 8 and drops index 9.
                String responseCode = tokenResponseHex.substring(tokenResponseHex.length() - 3, tokenResponseHex.length() - 1);

                LOG.info("Response Code for SFD" + responseCode);
                // FOR SFD SECURITY IF response code is not 00 , FAILED
                if (!responseCode.contains("00")) {
                    NRCodeOrError nrcOrError = new NRCodeOrError();
                    // Any code other than "00" is parsed as hexadecimal and stored as the negative
                    // response code, so "35" becomes 53; a non-hex pair makes parseInt throw
                    // NumberFormatException, which is not caught in this method.
                    nrcOrError.setNegResCode(Integer.parseInt(responseCode, 16));
                    moduleController.setNrcOrError(nrcOrError);
                    return false;
                } else {
                    LOG.info("SFD Security Access is Passed");
                }
            }

            return true;
        } catch (FdtCommsException e) {
            LOG.error("Exception is ", e);
            LOG.info(e.getMessage() + ":Security Request failed for module: " + moduleAddress);
            moduleController.setNrcOrError(NRCHandler.handleFdtCommsExceptions(e));
            LOG.info("Error code ->" + moduleController.getNrcOrError());
            LOG.error("routine start failed", e);
        } catch (VWException e) {
            LOG.error("VWException is ", e);
        }
        return false;
    }

    private String sendtokentoModule(byte[] token, ModuleController moduleController) throws FdtCommsException, NoSuchDataException {
        LOG.info("TokenBytes value present in sendtokentoModule method" + Arrays.toString(token));
        // The token bytes themselves are passed under the parameter name DOP_BYTEFIELD0ToEOPBytes;
        // the string built from a copy of the token is used only in log messages. The routine's
        // responses are reduced to one string by getdataResponse.
        Map<String, Object> routineParams = new HashMap<String, Object>();
        String paramName = "DOP_BYTEFIELD0ToEOPBytes";
        ByteCollection fullMessage = ByteCollection.createCopy(token);
        String message = fullMessage.toString();
        LOG.info("tokenString length" + message.length() + "tokenString value" + message);
        routineParams.put(paramName, token);

        LOG.info("Token Value Passed to routine request C0 04 " + message.substring(1, message.length() - 1));
        List<KeyedDataResponse<RoutineParam, RoutineParamValue>> responseData = moduleController.routineStartSequenceOf(ROUTINE_NUMBER_TOKEN, routineParams);
        return getdataResponse(responseData);

    }

    private String getdataResponse(List<KeyedDataResponse<RoutineParam, RoutineParamValue>> responses) throws NoSuchDataException {
        // Returns null for a null or empty list, or when the first response or its key collection
        // is null. With an empty key collection it returns the raw response data as a string;
        // otherwise it visits every key and overwrites the result each time, so the encoded value
        // of the last key wins. Only the first response in the list is examined.
        String responseData = null;
        if ((responses == null) || responses.isEmpty()) {
            return responseData;

        } else {
            KeyedDataResponse<RoutineParam, RoutineParamValue> dataResp = responses.get(0);
            LOG.info("Response from C0 04 and token routine");
            if ((dataResp != null) && (dataResp.getDataKeys() != null)) {
                if (dataResp.getDataKeys().isEmpty()) {
                    return dataResp.getRawData().toString(); // Rawdata from the response
                } else {
                    for (RoutineParam param : dataResp.getDataKeys()) {
                        if (param.getName() != null) {
                            LOG.info("RoutineParam Name" + param.getName());
                        }
                        RoutineParamValue routinevalue = dataResp.getData(param);
                        responseData = routinevalue.getEncodedValue().toString();
                        LOG.info("Response bytes from C0 04 and token routine" + responseData);
                    }
                }
            }
        }
        return responseData;
    }

    /**
     * This method is used for read the Did 0x539B.
     *
     *
     * @param moduleController
     * @return
     * @throws FdtCommsException
     */

    public List<KeyedDataResponse<Did, DidValue>> readDidIdentifier(SuperModuleController moduleController) throws FdtCommsException {
        LOG.info("Read DID 0x539B");
        List<KeyedDataResponse<Did, DidValue>> response = null;
        // Reads only DID 0x539B and returns the controller's list as is; callers treat a null list
        // as a failed read, and a FdtCommsException is left for them to handle.
        response = moduleController.getModuleController().readDidByIdentifier(new Integer[] {0x539B});
        LOG.info("0x539B DID Read successfull");
        return response;
    }

    /**
     * Method to check the response data bit separately
     *
     *
     * @param response
     * @return int
     * @throws NoSuchDataException
     */
    public int checkFilterStatus(List<KeyedDataResponse<Did, DidValue>> response) throws NoSuchDataException {
        LOG.info("Checking Filter Status");
        // 5 is returned when the first response is null, has a null key collection or holds no
        // non-null key; it matches neither the 0 (off) nor the 1 (on) that the callers test for.
        int status = 5;
        // The list must be non-null and non-empty, or this get(0) throws.
        KeyedDataResponse<Did, DidValue> dataResp = response.get(0);

        if ((dataResp != null) && (dataResp.getDataKeys() != null)) {
            // Use the first non-null DID key
            for (Did key : dataResp.getDataKeys()) {
                if (key != null) {
                    DidValue didValue = dataResp.getData(key);
                    String didResp = didValue.getEncodedValue().toString().replace(",", "");
                    // Removes commas from the encoded value's string, keeps the characters from
                    // index 3 up to five before the end and decodes them as hex: a 12-character
                    // string keeps indexes 3 to 6 (substring(3, 7)), which is four hex digits. A
                    // string that is too short makes substring throw, and non-hex text makes
                    // decode throw NumberFormatException.
                    status = Integer.decode("0x" + didResp.substring(3, didResp.length() - 5));
                    break;
                }
            }
        }
        return status;
    }

    /**
     * This method is for calling the device request for Token generation.
     *
     *
     * @param seedResponse
     * @param moduleNodeAddress
     * @return byte[]
     * @throws VWException
     */
    private byte[] requestVWECUToken(byte[] seedResponse, int moduleNodeAddress) throws VWException {
        // Builds the token request from three parts: the seed bytes, the current VIN fetched with
        // the GetCurrentVin command and a diagnostic address. The empty array set here is what the
        // method returns when the command gives a null response.
        byte[] tokenResponse = new byte[0];
        ProcessECUTokenRequestType tokenRequest = new ProcessECUTokenRequestType();
        BinaryObjectType seedType = new BinaryObjectType();
        LOG.info("set response bytes value to BinaryObjectType class" + Arrays.toString(seedResponse));
        seedType.setValue(seedResponse);
        VehicleIdentifierType requestvehicle = new VehicleIdentifierType();
        IdentifierType vin = new IdentifierType();
        String vinValue = CommandHelper.getCommandInvoker().invoke(new GetCurrentVin());
        vin.setValue(vinValue);
        LOG.info("set vin to vehicleRef" + String.valueOf(vin));
        requestvehicle.setVIN(vin);
        IdentifierType address = new IdentifierType();
        LOG.info("set module node to IndentifierType" + String.valueOf(moduleNodeAddress));
        // Prefers the address mapped by Common.getSFDAddressForModuleAddress; without a mapping,
        // the module address is sent as a decimal string, so address 42 becomes "42".
        String sfdAddress = Common.getSFDAddressForModuleAddress(moduleNodeAddress);
        if (null != sfdAddress) {
            LOG.info("SFD Address for moduleNode Address   {} is {}  ", moduleNodeAddress, sfdAddress);
            address.setValue(sfdAddress);
        } else {
            LOG.info("SFD Address is null. Setting the module node address");
            address.setValue(String.valueOf(moduleNodeAddress));
        }
        tokenRequest.setVehicleRef(requestvehicle);
        tokenRequest.setECURequestStructure(seedType);
        tokenRequest.setDiagnosticAddress(address);
        ProcessECUTokenRequestResponseType responseToken = CommandUtil.invokeCommand(new RequestVWECUToken(tokenRequest));
        if (responseToken != null) {
            LOG.info("Response from RequestVWECUToken API" + Arrays.toString(responseToken.getToken().getValue()));
            tokenResponse = responseToken.getToken().getValue();
        }
        return tokenResponse;
    }

    /**
     * This method is used for Activation of Diagnostic Security Filter
     *
     *
     * @param moduleController
     * @return boolean
     */
    public boolean writeFilterActivation(SuperModuleController moduleController) {
        LOG.info("Inside Write filter Activation");
        // Writes byte value 1 to ACTIVATE_DID and, after a positive first result, re-reads 0x539B
        // and returns true only when it now reports 1. A negative first result, a read status of 0
        // or the fallback 5, or a caught exception gives false, and a negative write response is
        // not stored on the controller.
        byte val = 1;
        ByteCollection data = new ByteCollection(val, 1);
        try {
            List<SimpleDataResponse> result = moduleController.getModuleController().writeDidByIdentifier(data, ACTIVATE_DID);
            if (result.get(0).isPositive()) { // if the write operation is successful status
                LOG.info("0x0BEE DID Write successfull");
                int checkStatus = checkDiagFilterStatus(moduleController);
                if (checkStatus == 0) {
                    LOG.info("Diagnostic Filter Status Change FAILED");
                    return false;
                } else if (checkStatus == 1) {
                    LOG.info("Diagnostic Filter Status Change SUCCESS");
                    return true;
                }
            }
        } catch (FdtCommsException e) {
            moduleController.setNrcOrError(NRCHandler.handleFdtCommsExceptions(e));
            LOG.info("Error code ->" + moduleController.getNrcOrError());
            LOG.error("comms request failed", e);
        } catch (NoSuchDataException e) {
            LOG.error("Exception is", e);
        }
        return false;
    }

    /**
     * This method is used for DE-Activation of Diagnostic Security Filter
     *
     *
     * @param moduleController
     * @return
     */
    public boolean writeFilterDeactivation(SuperModuleController moduleController) {
        LOG.info("Inside Write filter Deactivation");
        // Same flow as writeFilterActivation with byte value 0 written to DEACTIVATE_DID; here a
        // confirming status of 0 means success and 1 means failure.
        byte val = 0;
        ByteCollection data = new ByteCollection(val, 1);
        try {
            List<SimpleDataResponse> result = moduleController.getModuleController().writeDidByIdentifier(data, DEACTIVATE_DID);
            if (result.get(0).isPositive()) {

                LOG.info("0x031D DID Write successfull");
                int checkStatus = checkDiagFilterStatus(moduleController);
                if (checkStatus == 0) {
                    LOG.info("Diagnostic Filter Status Change SUCCESS");
                    return true;
                } else if (checkStatus == 1) {
                    LOG.info("Diagnostic Filter Status Change FAILED");
                    return false;
                }
            }
        } catch (FdtCommsException e) {
            moduleController.setNrcOrError(NRCHandler.handleFdtCommsExceptions(e));
            LOG.info("Error code ->" + moduleController.getNrcOrError());
            LOG.error("comms request failed", e);
        } catch (NoSuchDataException e) {
            LOG.error("Exception is", e);
        }
        return false;

    }

    private Integer checkDiagFilterStatus(SuperModuleController moduleController) throws FdtCommsException, NoSuchDataException {
        // Re-reads the filter state for the two write methods; 5 stands for a null read and fails
        // the checks in both of them.
        int finalResult = 5;
        // READ DID CALL
        List<KeyedDataResponse<Did, DidValue>> identifier = readDidIdentifier(moduleController);
        // check the status of DID response
        if (identifier != null) {
            // Check the status of filter
            finalResult = checkFilterStatus(identifier);

        }
        return finalResult;
    }
}
