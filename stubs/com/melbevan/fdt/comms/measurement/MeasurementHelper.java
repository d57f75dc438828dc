// Stand-in for the comms service's measurement helper: probe (VCMM) node addresses, channels and session signals.
package com.melbevan.fdt.comms.measurement;

import com.melbevan.fdt.runtime.dataAcquisition.core.channel.ChannelConfiguration.ChannelID;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.MeasurementSignal;
import com.melbevan.otx.services.vehicle.model.MMSignal;

import java.util.ArrayList;
import java.util.List;

/**
 * The measurement module (VCMM) answers on node 0x9999 and has four probe channels, on nodes 0x9999 (channel 1) to
 * 0x999C (channel 4).
 */
public final class MeasurementHelper {

    /** The node address of the measurement module, probe channel 1. */
    public static final int PROBE_NODE_BASE = 0x9999;
    public static final int PROBE_CHANNELS = 4;
    /** The FPGA sample period of a probe channel, in picoseconds (1 µs). */
    private static final long DEFAULT_FPGA_SAMPLE_PERIOD_PS = 1_000_000L;

    private static final List<MeasurementSignal> SIGNALS_IN_SESSION = new ArrayList<>();

    private MeasurementHelper() {
    }

    public static boolean isProbeNode(int nodeAddress) {
        return nodeAddress >= PROBE_NODE_BASE && nodeAddress < PROBE_NODE_BASE + PROBE_CHANNELS;
    }

    /** The probe channel (1..4) of a probe node address, or -1 for another node. */
    public static int getChannelFromProbeNodeAddress(int nodeAddress) {
        return isProbeNode(nodeAddress) ? nodeAddress - PROBE_NODE_BASE + 1 : -1;
    }

    /** The channel of an MDL measurement signal: its channel number, or that of its probe node when it has none. */
    public static ChannelID getChannelID(MMSignal signal) {
        int channel = signal.getChannelNumber();
        if (channel <= 0) {
            channel = getChannelFromProbeNodeAddress(signal.getNodeAddress());
        }
        return new ChannelID(channel);
    }

    /** The default sample period of a probe channel, in picoseconds. */
    public static long getDefaultFPGASamplePeriod() {
        return DEFAULT_FPGA_SAMPLE_PERIOD_PS;
    }

    /** The measurement signals of the running session (the list itself: lock on it to iterate). */
    public static List<MeasurementSignal> getMeasurementSignalsInSession() {
        return SIGNALS_IN_SESSION;
    }

    public static void clearMeasurementSignalsInSession() {
        synchronized (SIGNALS_IN_SESSION) {
            SIGNALS_IN_SESSION.clear();
        }
    }
}
