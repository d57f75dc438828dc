// Stand-in for the FDT comms layer's module controller: sends UDS requests to the simulated vehicle's modules.
package com.melbevan.fdt.comms;

import com.melbevan.etis.runtime.mdx.Did;
import com.melbevan.etis.runtime.mdx.Dtc;
import com.melbevan.etis.runtime.mdx.RoutineParam;
import com.melbevan.etis.runtime.services.vehicle.comms.core.Time;
import com.melbevan.etis.runtime.services.vehicle.comms.core.data.DidValue;
import com.melbevan.etis.runtime.services.vehicle.comms.core.data.RoutineParamValue;
import com.melbevan.etis.runtime.services.vehicle.comms.core.transaction.KeyedDataResponse;
import com.melbevan.etis.runtime.services.vehicle.comms.core.transaction.NegativeResponse;
import com.melbevan.etis.runtime.services.vehicle.comms.core.transaction.SimpleDataResponse;
import com.melbevan.etis.runtime.services.vehicle.comms.iso14229.storeddata.response.DtcAndStatusRecordListResponse;
import com.melbevan.etis.runtime.services.vehicle.comms.iso14229.storeddata.response.data.DtcAndStatusRecord;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.etis.runtime.vci.j2534.api.ErrorCode;
import com.melbevan.etis.runtime.vci.j2534.api.J2534Exception;
import com.melbevan.fdt.comms.exceptions.FdtCommsException;
import com.melbevan.fdt.comms.exceptions.NegativeResponsesException;
import com.melbevan.fdt.comms.exceptions.NoResponseException;
import com.melbevan.fdt.comms.services.TesterPresentService;
import com.melbevan.fdt.comms.types.SecurityLevel;
import com.melbevan.fdt.comms.types.SessionName;
import com.melbevan.otx.services.security.command.KeyFromSeedRequest;
import com.melbevan.otx.services.security.exception.SecurityServiceException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.SimulatedModule;
import standin.StandInHost;

/**
 * Talks UDS to the module at one node address of {@link StandInHost#vehicle}, or, for a functional address
 * ({@link #FUNCTIONAL_11BIT}, {@link #FUNCTIONAL_29BIT}), to every module of the vehicle. A module answers from its
 * node address + 8. A positive answer becomes the response object; a negative one (7F sid nrc) a
 * {@link NegativeResponsesException}; no answer a {@link NoResponseException}; a disconnected device an
 * {@link FdtCommsException} caused by a {@link J2534Exception}.
 */
public class ModuleController {

    /** The 11-bit functional address (2015): a request to it reaches every module. */
    public static final int FUNCTIONAL_11BIT = 0x7DF;
    /** The functional address the code uses for 29-bit (VW) modules (1792): it reaches every module too. */
    public static final int FUNCTIONAL_29BIT = 0x700;
    /** A module answers from its node address plus this offset. */
    public static final int RESPONSE_OFFSET = 8;

    private static final Logger LOG = LoggerFactory.getLogger(ModuleController.class);

    /** Negative response codes that modules do not send to a functional request (ISO 14229-1). */
    private static final Set<Integer> SUPPRESSED_FUNCTIONAL_NRCS = Set.of(0x11, 0x12, 0x31, 0x7E, 0x7F);

    private final int nodeAddress;

    public ModuleController(int nodeAddress) {
        this.nodeAddress = nodeAddress;
    }

    private boolean isFunctional() {
        return isFunctional(nodeAddress);
    }

    static boolean isFunctional(int address) {
        return address == FUNCTIONAL_11BIT || address == FUNCTIONAL_29BIT;
    }

    /**
     * Reads DIDs (UDS 0x22) in one request. One response per answering module, keyed by {@link Did} with the DID's
     * bytes as its {@link DidValue}.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends KeyedDataResponse> List<T> readDidByIdentifier(Integer... dids) throws FdtCommsException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(0x22);
        for (Integer did : dids) {
            request.write(did >> 8);
            request.write(did);
        }
        List<KeyedDataResponse> responses = new ArrayList<>();
        for (Answer answer : exchangeForResponses(request.toByteArray())) {
            if (!answer.isPositive()) {
                responses.add(answer.negativeKeyed());
                continue;
            }
            Map<Did, DidValue> values = new LinkedHashMap<>();
            byte[] bytes = answer.bytes;
            int position = 1;
            for (int i = 0; i < dids.length && position + 2 <= bytes.length; i++) {
                int echoed = ((bytes[position] & 0xFF) << 8) | (bytes[position + 1] & 0xFF);
                if (echoed != dids[i]) {
                    throw new FdtCommsException(String.format("Response from 0x%X carries DID 0x%04X where 0x%04X "
                            + "was expected", answer.address(), echoed, dids[i]));
                }
                position += 2;
                int length = didLength(answer.node, bytes, position, i + 1 < dids.length ? dids[i + 1] : null,
                        echoed);
                Did did = new Did(echoed, length);
                values.put(did, new DidValue(did, new ByteCollection(
                        Arrays.copyOfRange(bytes, position, position + length))));
                position += length;
            }
            responses.add(new KeyedDataResponse<>(answer.address(), true, answer.rawData(), values));
        }
        return (List) responses;
    }

    /** Diagnostic session control (UDS 0x10). */
    public void enterDiagnosticSession(SessionName session, boolean suppressPositiveResponse)
            throws FdtCommsException {
        int subFunction = session.getId() | (suppressPositiveResponse ? 0x80 : 0);
        exchangeExpectingSuccess(new byte[] {0x10, (byte) subFunction});
    }

    /**
     * Security access (UDS 0x27) at a level: requests the seed, gets the key from the host's key-from-seed service
     * ({@link KeyFromSeedRequest}, which can refuse), and sends the key. An all-zero seed means the module is already
     * unlocked.
     */
    public void requestSecurityAccess(SecurityLevel level) throws FdtCommsException {
        if (isFunctional()) {
            throw new FdtCommsException(String.format("Security access needs a physical address, not 0x%X",
                    nodeAddress));
        }
        byte[] seedResponse = exchangePhysical(new byte[] {0x27, (byte) level.getId()});
        byte[] seed = Arrays.copyOfRange(seedResponse, 2, seedResponse.length);
        boolean unlocked = true;
        for (byte b : seed) {
            unlocked &= b == 0;
        }
        if (unlocked) {
            LOG.info("Module 0x{} already unlocked at security level {}", Integer.toHexString(nodeAddress),
                    level.getId());
            return;
        }
        byte[] key;
        try {
            String hex = new KeyFromSeedRequest(StandInHost.vehicle.vin, Integer.toHexString(nodeAddress), null,
                    level.getId(), HexFormat.of().withUpperCase().formatHex(seed)).execute().getSecurityKey();
            key = HexFormat.of().parseHex(hex);
        } catch (SecurityServiceException e) {
            throw new FdtCommsException(String.format("SecurityAccessDeniedException: no key for module 0x%X",
                    nodeAddress), e);
        }
        byte[] keyRequest = new byte[2 + key.length];
        keyRequest[0] = 0x27;
        keyRequest[1] = (byte) (level.getId() + 1);
        System.arraycopy(key, 0, keyRequest, 2, key.length);
        exchangePhysical(keyRequest);
    }

    /** Starts a routine (UDS 0x31 01) with its parameters (hex text, byte[], ByteCollection or a number each). */
    public <T extends KeyedDataResponse> List<T> routineStart(int routineId, Map<String, ?> params)
            throws FdtCommsException {
        return routine(routineId, params);
    }

    /** Starts a routine whose parameter is a byte sequence (UDS 0x31 01), as {@link #routineStart}. */
    public <T extends KeyedDataResponse> List<T> routineStartSequenceOf(int routineId, Map<String, ?> params)
            throws FdtCommsException {
        return routine(routineId, params);
    }

    /**
     * The routine's response: positive ones keyed by one {@link RoutineParam} "RoutineStatusRecord" holding the bytes
     * after the routine id (no key when there are none).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private <T extends KeyedDataResponse> List<T> routine(int routineId, Map<String, ?> params)
            throws FdtCommsException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.writeBytes(new byte[] {0x31, 0x01, (byte) (routineId >> 8), (byte) routineId});
        for (Object value : params.values()) {
            request.writeBytes(encodeParameter(value));
        }
        List<KeyedDataResponse> responses = new ArrayList<>();
        for (Answer answer : exchangeForResponses(request.toByteArray())) {
            if (!answer.isPositive()) {
                responses.add(answer.negativeKeyed());
                continue;
            }
            Map<RoutineParam, RoutineParamValue> values = new LinkedHashMap<>();
            if (answer.bytes.length > 4) {
                RoutineParam param = new RoutineParam("RoutineStatusRecord");
                values.put(param, new RoutineParamValue(param, new ByteCollection(
                        Arrays.copyOfRange(answer.bytes, 4, answer.bytes.length))));
            }
            responses.add(new KeyedDataResponse<>(answer.address(), true, answer.rawData(), values));
        }
        return (List) responses;
    }

    /** Writes a DID (UDS 0x2E). */
    public List<SimpleDataResponse> writeDidByIdentifier(ByteCollection data, int did) throws FdtCommsException {
        byte[] value = data.toArray();
        byte[] request = new byte[3 + value.length];
        request[0] = 0x2E;
        request[1] = (byte) (did >> 8);
        request[2] = (byte) did;
        System.arraycopy(value, 0, request, 3, value.length);
        List<SimpleDataResponse> responses = new ArrayList<>();
        for (Answer answer : exchangeForResponses(request)) {
            responses.add(new SimpleDataResponse(answer.isPositive()));
        }
        return responses;
    }

    /** Reads the DTCs whose status matches the mask (UDS 0x19 02); a DTC's number is its 2-byte SAE J2012 code. */
    public List<DtcAndStatusRecordListResponse> reportDTCAndStatusRecordListByStatusMask(byte statusMask)
            throws FdtCommsException {
        List<DtcAndStatusRecordListResponse> responses = new ArrayList<>();
        for (Answer answer : exchangeForResponses(new byte[] {0x19, 0x02, statusMask})) {
            if (!answer.isPositive()) {
                continue;
            }
            byte[] bytes = answer.bytes;
            int availabilityMask = bytes.length > 2 ? bytes[2] & 0xFF : 0;
            List<DtcAndStatusRecord> records = new ArrayList<>();
            for (int i = 3; i + 3 < bytes.length; i += 4) {
                int number = ((bytes[i] & 0xFF) << 8) | (bytes[i + 1] & 0xFF);
                records.add(new DtcAndStatusRecord(new Dtc(number)));
            }
            responses.add(new DtcAndStatusRecordListResponse(answer.address(), availabilityMask, records));
        }
        return responses;
    }

    /** A controller for IO control (UDS 0x2F) of one DID of this module. */
    public DidController createDidController(int did) throws FdtCommsException {
        return new DidController(this, did);
    }

    /**
     * Starts tester present (UDS 0x3E) for the module(s) of this address, kept up by the {@link TesterPresentService}
     * until {@link #stopTesterPresent()}.
     */
    public void startTesterPresent(Time period, boolean suppressPositiveResponse) throws FdtCommsException {
        byte[] request = {0x3E, (byte) (suppressPositiveResponse ? 0x80 : 0x00)};
        if (suppressPositiveResponse) {
            checkDevice();
            for (int node : reachedNodes()) {
                StandInHost.vehicle.request(node, request);
            }
        } else {
            exchangeExpectingSuccess(request);
        }
        TesterPresentService.started(nodeAddress, period);
    }

    public void stopTesterPresent() throws FdtCommsException {
        TesterPresentService.stopped(nodeAddress);
    }

    /** Sets up the device channel to the module; fails when the device is not connected. */
    public void setUpChannel() throws FdtCommsException {
        checkDevice();
        LOG.debug("Channel set up for 0x{}", Integer.toHexString(nodeAddress));
    }

    /** Releases the controller's service factory; the node's tester present stops with it. */
    public void closeServiceFactory() {
        TesterPresentService.stopped(nodeAddress);
        LOG.debug("Service factory closed for 0x{}", Integer.toHexString(nodeAddress));
    }

    private List<Integer> reachedNodes() {
        return reachedNodes(nodeAddress);
    }

    /** The node addresses a request to an address reaches: every module for a functional one, else the node. */
    public static List<Integer> reachedNodes(int address) {
        return isFunctional(address) ? new ArrayList<>(StandInHost.vehicle.modules().keySet()) : List.of(address);
    }

    // ------------------------------------------------------------------ transport

    /** Sends a request to a physical address; the positive answer, or the negative/no response as an exception. */
    private byte[] exchangePhysical(byte[] request) throws FdtCommsException {
        Answer answer = exchange(request).get(0);
        if (!answer.isPositive()) {
            throw answer.negativeException();
        }
        return answer.bytes;
    }

    /**
     * Sends a request whose callers keep every answer: a physical negative answer is thrown, functional negative
     * answers are returned as they are.
     */
    private List<Answer> exchangeForResponses(byte[] request) throws FdtCommsException {
        List<Answer> answers = exchange(request);
        if (!isFunctional() && !answers.get(0).isPositive()) {
            throw answers.get(0).negativeException();
        }
        return answers;
    }

    /** Sends a request that succeeds when some module answers positively. */
    void exchangeExpectingSuccess(byte[] request) throws FdtCommsException {
        List<Answer> answers = exchange(request);
        List<NegativeResponse> negatives = new ArrayList<>();
        for (Answer answer : answers) {
            if (answer.isPositive()) {
                return;
            }
            negatives.add(answer.negativeResponse());
        }
        throw negativeException(request[0] & 0xFF, negatives);
    }

    /** Sends a request; at least one answer, or a {@link NoResponseException}. */
    private List<Answer> exchange(byte[] request) throws FdtCommsException {
        checkDevice();
        int serviceId = request[0] & 0xFF;
        List<Answer> answers = new ArrayList<>();
        for (int node : reachedNodes()) {
            byte[] response = StandInHost.vehicle.request(node, request);
            if (response == null || response.length == 0) {
                continue;
            }
            Answer answer = new Answer(node, response);
            if (isFunctional() && !answer.isPositive() && SUPPRESSED_FUNCTIONAL_NRCS.contains(answer.nrc())) {
                continue;
            }
            answers.add(answer);
        }
        LOG.debug("0x{} <- {}: {} answer(s)", Integer.toHexString(nodeAddress), new ByteCollection(request),
                answers.size());
        if (answers.isEmpty()) {
            throw new NoResponseException(String.format("NoResponseException: no response from 0x%X to service "
                    + "0x%02X", nodeAddress, serviceId));
        }
        return answers;
    }

    private void checkDevice() throws FdtCommsException {
        if (!StandInHost.vehicle.deviceConnected) {
            throw new FdtCommsException("Device not connected: J2534Exception",
                    new J2534Exception(ErrorCode.ERR_DEVICE_NOT_CONNECTED));
        }
    }

    private static NegativeResponsesException negativeException(int serviceId,
            List<NegativeResponse> negatives) {
        return new NegativeResponsesException(String.format("NegativeResponseException: service 0x%02X answered %s",
                serviceId, negatives), negatives);
    }

    /**
     * The length of a DID's value in a read response: the size the module defines for it (the host knows it from
     * the MDX); failing that, up to the next requested DID, or the rest of the response.
     */
    private static int didLength(int node, byte[] bytes, int from, Integer nextDid, int did) {
        SimulatedModule module = StandInHost.vehicle.find(node);
        byte[] defined = module == null ? null : module.dids.get(did);
        if (defined != null && from + defined.length <= bytes.length) {
            return defined.length;
        }
        if (nextDid != null) {
            for (int i = from; i + 1 < bytes.length; i++) {
                if ((((bytes[i] & 0xFF) << 8) | (bytes[i + 1] & 0xFF)) == nextDid) {
                    return i - from;
                }
            }
        }
        return bytes.length - from;
    }

    private static byte[] encodeParameter(Object value) {
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        if (value instanceof ByteCollection) {
            return ((ByteCollection) value).toArray();
        }
        if (value instanceof Number) {
            return new byte[] {((Number) value).byteValue()};
        }
        return ByteCollection.parse(String.valueOf(value)).toArray();
    }

    /** One module's answer to a request. */
    private static final class Answer {

        final int node;
        final byte[] bytes;

        Answer(int node, byte[] bytes) {
            this.node = node;
            this.bytes = bytes;
        }

        boolean isPositive() {
            return (bytes[0] & 0xFF) != 0x7F;
        }

        int nrc() {
            return bytes.length > 2 ? bytes[2] & 0xFF : 0;
        }

        int address() {
            return node + RESPONSE_OFFSET;
        }

        /** The response address (4 bytes, big-endian) followed by the UDS response. */
        ByteCollection rawData() {
            int address = address();
            byte[] raw = new byte[4 + bytes.length];
            raw[0] = (byte) (address >> 24);
            raw[1] = (byte) (address >> 16);
            raw[2] = (byte) (address >> 8);
            raw[3] = (byte) address;
            System.arraycopy(bytes, 0, raw, 4, bytes.length);
            return new ByteCollection(raw);
        }

        NegativeResponse negativeResponse() {
            return new NegativeResponse(address(), bytes.length > 1 ? bytes[1] & 0xFF : 0, nrc());
        }

        NegativeResponsesException negativeException() {
            return ModuleController.negativeException(bytes.length > 1 ? bytes[1] & 0xFF : 0,
                    List.of(negativeResponse()));
        }

        <K, V> KeyedDataResponse<K, V> negativeKeyed() {
            return new KeyedDataResponse<>(address(), false, rawData(), Map.of());
        }
    }
}
