// Stand-in for the data-acquisition runtime's session: samples the simulated vehicle's DIDs into a stream.
package com.melbevan.fdt.runtime.dataAcquisition.core;

import com.melbevan.etis.runtime.services.common.exceptions.DiagnosticServerException;
import com.melbevan.etis.runtime.services.common.exceptions.VciDeviceException;
import com.melbevan.etis.runtime.services.vehicle.comms.core.Time;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.fdt.comms.GenericSignal;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.CommsSignal;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.DaqEvent;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.ErrorEvent;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.EventType;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.NegativeResponseEvent;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.NoResponseEvent;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.RapidDataStopEvent;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.VehicleCommsSample;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.stream.Stream;
import com.melbevan.fdt.runtime.dataAcquisition.core.packet.PacketSignal;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.Packet;
import com.melbevan.otx.services.vehicle.model.Signal;
import com.melbevan.otx.services.vehicle.model.mdx.TransmissionModeSupported;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.SimulatedModule;
import standin.StandInHost;

/**
 * A data-acquisition session over the simulated vehicle ({@link StandInHost#vehicle}). Once started, a sampler thread
 * reads the DIDs of the session's signals with UDS 0x22 and writes events to the session's {@link Stream}:
 * <ul>
 * <li>rapid-rate packets, per node at the period of its transmission mode (the rate in ms): one
 * {@link VehicleCommsSample} per packet, carrying a {@link PacketSignal} per signal, while the module is in a
 * non-default diagnostic session; when a rapid-rate node has sent nothing for the session's timeout (module gone or
 * back in the default session), one {@link RapidDataStopEvent};</li>
 * <li>single-rate signals every {@value #SINGLE_RATE_PERIOD_MS} ms: one sample per DID, carrying its signals;</li>
 * <li>a {@link NegativeResponseEvent} for a refused read, a {@link NoResponseEvent} for an unanswered single-rate read,
 * and one ERROR {@link ErrorEvent} when the device goes away.</li>
 * </ul>
 * A sample holds each DID's current bytes, so a signal's value is what the module holds at the time.
 */
public class Session {

    /** The period of single-rate reads, and of rapid-rate nodes whose rate is unknown. */
    public static final long SINGLE_RATE_PERIOD_MS = 100;
    /** The stream size when the session is given none. */
    public static final int DEFAULT_STREAM_SIZE = 1000;

    private static final Logger LOG = LoggerFactory.getLogger(Session.class);
    private static final int FIRST_PERIODIC_ID = 0xF201;

    private final Configuration configuration;
    private final Stream stream;
    private final List<RapidNode> rapidNodes = new ArrayList<>();
    /** Single-rate signals by node and DID (one read each). */
    private final Map<List<Integer>, List<CommsSignal>> singleRateDids = new LinkedHashMap<>();

    private volatile boolean live;
    private volatile boolean deallocated;
    private volatile Thread sampler;

    /**
     * @param singleRateSignals signals read once per single-rate cycle
     * @param rapidRatePackets packets of signals sent periodically by their module (one node per packet)
     * @param rapidDataTimeout how long a rapid-rate node may stay silent before a RapidDataStopEvent
     * @param streamBufferSize the number of events the stream holds (0 or less: {@value #DEFAULT_STREAM_SIZE})
     * @param transmissionModes the transmission mode of each rapid-rate module
     * @param didPortions whether packets carry only the DID portions of their signals
     */
    public Session(List<Signal> singleRateSignals, List<Packet> rapidRatePackets, Time rapidDataTimeout,
            int streamBufferSize, Map<Module, TransmissionModeSupported> transmissionModes, boolean didPortions) {
        this.configuration = new Configuration(singleRateSignals, rapidRatePackets, rapidDataTimeout,
                streamBufferSize, transmissionModes, didPortions);
        this.stream = new Stream(streamBufferSize > 0 ? streamBufferSize : DEFAULT_STREAM_SIZE);
        Map<Integer, RapidNode> nodes = new LinkedHashMap<>();
        for (Packet packet : configuration.getRapidRatePackets()) {
            List<Signal> signals = packet.getSignals();
            if (signals == null || signals.isEmpty()) {
                continue;
            }
            int node = signals.get(0).getNodeAddress();
            RapidNode rapidNode = nodes.computeIfAbsent(node,
                    n -> new RapidNode(n, periodOf(n, configuration.getTransmissionModes())));
            int periodicId = FIRST_PERIODIC_ID + rapidNode.packets.size();
            List<PacketSignal> packetSignals = new ArrayList<>();
            for (Signal signal : signals) {
                packetSignals.add(new PacketSignal(periodicId, commsSignal(signal)));
            }
            rapidNode.packets.add(packetSignals);
        }
        rapidNodes.addAll(nodes.values());
        for (Signal signal : configuration.getSingleRateSignals()) {
            singleRateDids.computeIfAbsent(Arrays.asList(signal.getNodeAddress(), signal.getName()),
                    k -> new ArrayList<>()).add(commsSignal(signal));
        }
    }

    /** The stream the session's events are written to. */
    public Stream getStream() {
        return stream;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public boolean isLive() {
        return live;
    }

    /** True from {@link #stopSession()} until the sampler has ended. */
    public boolean isStopping() {
        Thread running = sampler;
        return !live && running != null && running.isAlive();
    }

    /**
     * Starts periodic data: each rapid-rate module must be present, in a non-default diagnostic session, and hold the
     * packets' DIDs, else the start fails as the module's negative response to service 0x2A would.
     *
     * @throws DiagnosticServerException a module refused: the message starts with the NRC in 2 hex digits
     * @throws IOException a module did not answer, or the session was deallocated
     * @throws VciDeviceException no device is connected
     */
    public synchronized void startSession() throws DiagnosticServerException, IOException, VciDeviceException {
        if (deallocated) {
            throw new IOException("Session deallocated");
        }
        if (live) {
            return;
        }
        awaitSampler();
        if (!StandInHost.vehicle.deviceConnected) {
            throw new VciDeviceException("No device connected");
        }
        for (RapidNode node : rapidNodes) {
            checkPeriodicDataAllowed(node);
        }
        live = true;
        long now = nowMs();
        for (RapidNode node : rapidNodes) {
            node.lastDataMs = now;
            node.stopReported = false;
        }
        sampler = new Thread(this::sample, "standin-daq-session");
        sampler.setDaemon(true);
        sampler.start();
        LOG.info("Session started: {} rapid-rate node(s), {} single-rate DID(s)", rapidNodes.size(),
                singleRateDids.size());
    }

    /** Stops periodic data; does not wait (see {@link #isStopping()}). */
    public synchronized void stopSession() throws IOException {
        live = false;
        Thread running = sampler;
        if (running != null) {
            running.interrupt();
        }
    }

    /** Stops the session and releases its stream; it cannot be started again. */
    public synchronized void deallocate() {
        live = false;
        deallocated = true;
        Thread running = sampler;
        if (running != null) {
            running.interrupt();
        }
        stream.clear();
    }

    private void awaitSampler() throws IOException {
        Thread previous = sampler;
        if (previous != null) {
            try {
                previous.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while the previous sampling ended", e);
            }
        }
    }

    private void checkPeriodicDataAllowed(RapidNode node) throws DiagnosticServerException, IOException {
        SimulatedModule module = StandInHost.vehicle.find(node.address);
        if (module == null) {
            throw new IOException(String.format("No response from node 0x%X to service 2A", node.address));
        }
        Integer nrc = module.nrcs.get(0x2A);
        if (nrc == null && module.session == SimulatedModule.SESSION_DEFAULT) {
            nrc = 0x7F;
        }
        if (nrc != null) {
            throw new DiagnosticServerException(String.format("%02X: negative response to service 2A from node 0x%X",
                    nrc, node.address));
        }
        for (List<PacketSignal> packet : node.packets) {
            for (PacketSignal signal : packet) {
                int did = signal.getDid().getNumber();
                byte[] response = read(node.address, did);
                if (response == null) {
                    throw new IOException(String.format("No response from node 0x%X for DID 0x%04X", node.address,
                            did));
                }
                if ((response[0] & 0xFF) == 0x7F) {
                    throw new DiagnosticServerException(String.format(
                            "%02X: node 0x%X refused periodic DID 0x%04X", response[2] & 0xFF, node.address, did));
                }
            }
        }
    }

    /** The sampler thread: reads what is due, then sleeps until the next read is due. */
    private void sample() {
        long nextSingleRate = nowMs();
        boolean deviceLost = false;
        try {
            while (live && sampler == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
                long now = nowMs();
                long next = now + SINGLE_RATE_PERIOD_MS;
                if (!StandInHost.vehicle.deviceConnected) {
                    if (!deviceLost) {
                        stream.write(new ErrorEvent(EventType.ERROR, nowMicros(),
                                new VciDeviceException("Device disconnected")));
                        deviceLost = true;
                    }
                } else {
                    deviceLost = false;
                    for (RapidNode node : rapidNodes) {
                        if (node.nextMs <= now) {
                            sampleRapidNode(node, now);
                            node.nextMs = Math.max(node.nextMs + node.periodMs, now + 1);
                        }
                        next = Math.min(next, node.nextMs);
                    }
                    if (!singleRateDids.isEmpty() && nextSingleRate <= now) {
                        sampleSingleRate();
                        nextSingleRate = Math.max(nextSingleRate + SINGLE_RATE_PERIOD_MS, now + 1);
                    }
                    next = Math.min(next, nextSingleRate);
                }
                Thread.sleep(Math.max(1, next - nowMs()));
            }
        } catch (InterruptedException e) {
            LOG.debug("Sampling interrupted");
        }
        LOG.info("Session sampling ended");
    }

    private void sampleRapidNode(RapidNode node, long now) {
        boolean answered = false;
        SimulatedModule module = StandInHost.vehicle.find(node.address);
        // a module sends periodic data only while in a non-default diagnostic session
        List<List<PacketSignal>> packets = module == null || module.session == SimulatedModule.SESSION_DEFAULT
                ? Collections.emptyList() : node.packets;
        for (List<PacketSignal> packet : packets) {
            VehicleCommsSample sample = new VehicleCommsSample(nowMicros());
            Map<Integer, ByteCollection> values = new LinkedHashMap<>();
            for (PacketSignal signal : packet) {
                int did = signal.getDid().getNumber();
                if (!values.containsKey(did)) {
                    byte[] response = read(node.address, did);
                    answered |= response != null;
                    values.put(did, valueOf(node.address, response, false));
                }
                ByteCollection value = values.get(did);
                if (value != null) {
                    sample.add(signal, value);
                }
            }
            if (!sample.getSignals().isEmpty()) {
                stream.write(sample);
            }
        }
        if (answered) {
            node.lastDataMs = now;
            node.stopReported = false;
        } else if (!node.stopReported && now - node.lastDataMs > configuration.getRapidDataTimeoutMs()) {
            stream.write(new RapidDataStopEvent(nowMicros(), node.address));
            node.stopReported = true;
        }
    }

    private void sampleSingleRate() {
        for (Map.Entry<List<Integer>, List<CommsSignal>> entry : singleRateDids.entrySet()) {
            int node = entry.getKey().get(0);
            ByteCollection value = valueOf(node, read(node, entry.getKey().get(1)), true);
            if (value != null) {
                VehicleCommsSample sample = new VehicleCommsSample(nowMicros());
                for (CommsSignal signal : entry.getValue()) {
                    sample.add(signal, value);
                }
                stream.write(sample);
            }
        }
    }

    /** The DID's bytes of a read's response; null after writing the event for a refused or unanswered read. */
    private ByteCollection valueOf(int node, byte[] response, boolean reportNoResponse) {
        if (response == null) {
            if (reportNoResponse) {
                stream.write(new NoResponseEvent(nowMicros(), node));
            }
            return null;
        }
        if ((response[0] & 0xFF) == 0x7F) {
            stream.write(new NegativeResponseEvent(nowMicros(), node, response[1] & 0xFF, response[2] & 0xFF));
            return null;
        }
        return new ByteCollection(Arrays.copyOfRange(response, 3, response.length));
    }

    private static byte[] read(int node, int did) {
        return StandInHost.vehicle.request(node, new byte[] {0x22, (byte) (did >> 8), (byte) did});
    }

    private static CommsSignal commsSignal(Signal signal) {
        GenericSignal commsSignal = new GenericSignal(signal.getNodeAddress(), signal.getSignalId(), signal.getName(),
                signal.getLsb(), signal.getMsb(), null);
        commsSignal.setNakedSignal(signal);
        return commsSignal;
    }

    /** The period of a rapid-rate node: the rate (ms) of its transmission mode. */
    private static long periodOf(int node, Map<Module, TransmissionModeSupported> modes) {
        for (Map.Entry<Module, TransmissionModeSupported> entry : modes.entrySet()) {
            if (entry.getKey().getNodeAddress() == node && entry.getValue() != null) {
                try {
                    return Math.max(1, Math.round(Double.parseDouble(entry.getValue().getRate())));
                } catch (NumberFormatException | NullPointerException e) {
                    LOG.warn("Rate of node 0x{} is not a number: {}", Integer.toHexString(node), entry.getValue());
                }
            }
        }
        return SINGLE_RATE_PERIOD_MS;
    }

    private static long nowMs() {
        return System.nanoTime() / 1_000_000;
    }

    /** Microseconds, on the clock the application uses for local timestamps. */
    private static long nowMicros() {
        return System.nanoTime() / 1000;
    }

    /** A rapid-rate node: its packets, period and data state. */
    private static final class RapidNode {
        final int address;
        final long periodMs;
        final List<List<PacketSignal>> packets = new ArrayList<>();
        long nextMs;
        long lastDataMs;
        boolean stopReported;

        RapidNode(int address, long periodMs) {
            this.address = address;
            this.periodMs = periodMs;
        }
    }

    /** What the session was created with. */
    public static final class Configuration {

        private final List<Signal> singleRateSignals;
        private final List<Packet> rapidRatePackets;
        private final Time rapidDataTimeout;
        private final int streamBufferSize;
        private final Map<Module, TransmissionModeSupported> transmissionModes;
        private final boolean didPortions;

        Configuration(List<Signal> singleRateSignals, List<Packet> rapidRatePackets, Time rapidDataTimeout,
                int streamBufferSize, Map<Module, TransmissionModeSupported> transmissionModes, boolean didPortions) {
            this.singleRateSignals = copy(singleRateSignals);
            this.rapidRatePackets = copy(rapidRatePackets);
            this.rapidDataTimeout = rapidDataTimeout;
            this.streamBufferSize = streamBufferSize;
            this.transmissionModes = transmissionModes == null ? Collections.emptyMap()
                    : Collections.unmodifiableMap(new LinkedHashMap<>(transmissionModes));
            this.didPortions = didPortions;
        }

        private static <T> List<T> copy(List<T> list) {
            return list == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(list));
        }

        public List<Signal> getSingleRateSignals() {
            return singleRateSignals;
        }

        public List<Packet> getRapidRatePackets() {
            return rapidRatePackets;
        }

        /** How long a rapid-rate node may stay silent, in ms (5 s when not given). */
        public long getRapidDataTimeoutMs() {
            return rapidDataTimeout == null ? 5000 : rapidDataTimeout.toMillis();
        }

        public int getStreamBufferSize() {
            return streamBufferSize;
        }

        public Map<Module, TransmissionModeSupported> getTransmissionModes() {
            return transmissionModes;
        }

        public boolean isDidPortions() {
            return didPortions;
        }

        @Override
        public String toString() {
            return "Session.Configuration[" + singleRateSignals.size() + " single-rate signals, "
                    + rapidRatePackets.size() + " packets, timeout " + rapidDataTimeout + ", stream "
                    + streamBufferSize + ", modes " + transmissionModes.values() + ", DID portions " + didPortions
                    + "]";
        }
    }
}
