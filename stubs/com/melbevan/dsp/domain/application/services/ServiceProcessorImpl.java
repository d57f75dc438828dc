// Stand-in for the data-neutral (DSP) vehicle service: reads PIDs and does security access on the simulated vehicle.
package com.melbevan.dsp.domain.application.services;

import com.melbevan.dsp.domain.vehicle.comms.exceptions.NegativeResponseException;
import com.melbevan.dsp.domain.vehicle.comms.exceptions.VehicleCommsException;
import com.melbevan.dsp.domain.vehicle.comms.uds.NegativeResponseCode;
import com.melbevan.dsp.domain.vehicle.module.data.DSPReadPIDData;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;
import com.melbevan.dsp.domain.vehicle.services.ReadMultiplePIDsInput;
import com.melbevan.dsp.domain.vehicle.services.ReadPIDInput;
import com.melbevan.dsp.domain.vehicle.services.SecurityAccesssInput;
import com.melbevan.dsp.domain.vehicle.services.ServiceProcessor;
import com.melbevan.otx.services.application.model.Application;
import com.melbevan.otx.services.vehicle.model.Signal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.StandInHost;

/**
 * The one DSP service instance. Requests go to {@link StandInHost#vehicle}: a module answers positively, negatively
 * (its NRC), or not at all (a node with no module). The state of the last PID read (answers, responders, NRCs) is
 * kept for the getters. Subfields come from {@link StandInHost#dspSubfields}.
 */
public class ServiceProcessorImpl implements ServiceProcessor {

    /** The functional (broadcast) request address: it reaches every module. */
    private static final int FUNCTIONAL_ADDRESS = 2015;
    private static final Logger LOG = LoggerFactory.getLogger(ServiceProcessorImpl.class);
    private static ServiceProcessorImpl singleton;

    private final List<DSPReadPIDData> readPIDData = Collections.synchronizedList(new ArrayList<>());
    private final Set<Integer> respondedNodes = new TreeSet<>();
    private final Set<Integer> positiveNodes = new TreeSet<>();
    private final Map<Integer, NegativeResponseCode> moduleNegResponseCode = new LinkedHashMap<>();

    private ServiceProcessorImpl() {
    }

    public static synchronized ServiceProcessorImpl getSingleton(BundleContext context) {
        if (singleton == null) {
            singleton = new ServiceProcessorImpl();
        }
        return singleton;
    }

    @Override
    public void readPIDByIdentifier(ReadMultiplePIDsInput input) throws VehicleCommsException {
        checkDevice();
        synchronized (readPIDData) {
            readPIDData.clear();
            respondedNodes.clear();
            positiveNodes.clear();
            moduleNegResponseCode.clear();
            for (ReadPIDInput pid : input.getAllModuleData()) {
                int did = pid.getPidAddress();
                byte[] request = {0x22, (byte) (did >> 8), (byte) did};
                Iterable<Integer> nodes = input.isFunctional() ? StandInHost.vehicle.modules().keySet()
                        : List.of(pid.getModuleAddress());
                for (int node : nodes) {
                    record(node, did, StandInHost.vehicle.request(node, request));
                }
            }
        }
    }

    private void record(int node, int did, byte[] response) {
        if (response == null) {
            LOG.debug("No response from module {} to PID {}", Integer.toHexString(node), Integer.toHexString(did));
            return;
        }
        respondedNodes.add(node);
        if ((response[0] & 0xFF) == 0x62) {
            positiveNodes.add(node);
            readPIDData.add(new DSPReadPIDData(node, did, Arrays.copyOfRange(response, 3, response.length)));
        } else {
            NegativeResponseCode nrc = (response[0] & 0xFF) == 0x7F && response.length > 2
                    ? NegativeResponseCode.fromCode(response[2]) : NegativeResponseCode.unknownResponseCode;
            moduleNegResponseCode.put(node, nrc);
            readPIDData.add(new DSPReadPIDData(node, did, nrc));
        }
    }

    @Override
    public List<DSPReadPIDData> getReadPIDData() {
        return readPIDData;
    }

    @Override
    public boolean isModuleResponded(int moduleAddress, boolean positiveOnly) {
        synchronized (readPIDData) {
            return (positiveOnly ? positiveNodes : respondedNodes).contains(moduleAddress);
        }
    }

    /** The modules that responded (positively or not) to the last PID read. */
    public Set<Integer> getRespondedModuleNodes() {
        synchronized (readPIDData) {
            return new TreeSet<>(respondedNodes);
        }
    }

    @Override
    public Map<Integer, NegativeResponseCode> getModuleNegResponseCode() {
        synchronized (readPIDData) {
            return new LinkedHashMap<>(moduleNegResponseCode);
        }
    }

    /**
     * One security-access step (UDS 0x27). An odd level asks for the seed and returns it as upper-case hex (all zeros
     * when the module is already unlocked); an even level sends the input's key and returns "" when accepted.
     * Returns null when the module gives no response; a negative response throws {@link NegativeResponseException}.
     */
    public String requestSecurityAccess(SecurityAccesssInput input) throws VehicleCommsException {
        checkDevice();
        byte[] key = new byte[0];
        if (input.getLevel() % 2 == 0) {
            try {
                key = HexFormat.of().parseHex(input.getKey() == null ? "" : input.getKey());
            } catch (IllegalArgumentException e) {
                throw new VehicleCommsException("Security key is not hex: " + input.getKey(), e);
            }
        }
        byte[] request = new byte[2 + key.length];
        request[0] = 0x27;
        request[1] = (byte) input.getLevel();
        System.arraycopy(key, 0, request, 2, key.length);
        byte[] response = StandInHost.vehicle.request(input.getRequestAddress(), request);
        if (response == null) {
            return null;
        }
        if ((response[0] & 0xFF) != 0x67) {
            NegativeResponseCode nrc = response.length > 2 ? NegativeResponseCode.fromCode(response[2])
                    : NegativeResponseCode.unknownResponseCode;
            throw new NegativeResponseException("Security access level " + input.getLevel() + " refused by module "
                    + Integer.toHexString(input.getRequestAddress()), nrc);
        }
        return HexFormat.of().withUpperCase().formatHex(response, 2, response.length);
    }

    @Override
    public Map<Signal, Subfield> getSignalsSubFields(List<Signal> signals, Application application) {
        Map<Signal, Subfield> subfields = new LinkedHashMap<>();
        for (Signal signal : signals) {
            Subfield subfield = getSignalSubfield(signal, application);
            if (subfield != null) {
                subfields.put(signal, subfield);
            }
        }
        return subfields;
    }

    @Override
    public Subfield getSignalSubfield(Signal signal, Application application) {
        Map<String, Subfield> moduleSubfields = StandInHost.dspSubfields.get(signal.getNodeAddress());
        return moduleSubfields == null ? null : moduleSubfields.get(signal.getSignalId());
    }

    /** Fails as the DSP does when the diagnostic device is not connected. */
    public static void checkDevice() throws VehicleCommsException {
        if (!StandInHost.vehicle.deviceConnected) {
            throw new VehicleCommsException("Vehicle communication failed",
                    new IllegalStateException("Unable to obtain device connection"));
        }
    }

    /** The modules a request address reaches: every module for the functional address, else that node. */
    public static Iterable<Integer> nodesFor(int requestAddress) {
        return requestAddress == FUNCTIONAL_ADDRESS ? new ArrayList<>(StandInHost.vehicle.modules().keySet())
                : List.of(requestAddress);
    }
}
