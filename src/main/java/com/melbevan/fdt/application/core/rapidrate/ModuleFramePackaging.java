package com.melbevan.fdt.application.core.rapidrate;

import com.melbevan.fdt.application.core.Signal.SignalDetails;
import com.melbevan.fdt.application.core.comms.CommsServices;
import com.melbevan.otx.log.utils.Formatters;
import com.melbevan.otx.services.vehicle.model.Packet;
import com.melbevan.otx.services.vehicle.model.Signal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is performing multiplexing of Signals / IOControls. It will try to accommodate all requested Signals.
 *
 */
public class ModuleFramePackaging {
    /**
     * Reference to the logger.
     */
    protected static final transient Logger LOG = LoggerFactory.getLogger(ModuleFramePackaging.class);
    /**
     * This is the header that is displayed to logs for ease of data analysis.
     */
    protected static final String TABLE_TITLE = "\t DID \t LSB \t MSB \t Pos \t Size";
    protected final CommsServices appImpl;

    /**
     * Set once a signal cannot be placed. Nothing in this class resets it, so a reused instance
     * keeps reporting true.
     */
    protected boolean bTooManyFrames = false;

    /**
     * Constructor.
     * 
     * @param appImpl The comms services implementation.
     */
    public ModuleFramePackaging(CommsServices appImpl) {
        this.appImpl = appImpl;
    }

    /**
     * Leaves appImpl null.
     */
    public ModuleFramePackaging() {
        this.appImpl = null;
    }

    /**
     * This method will try to packetize all the requested signal in a module with multiple packets.
     * ECu specific supported and max IOControls will be considered while packetization.
     * 
     * @param signalDetailsList List containing all requested signals for a module.
     * @param maxB Max Bytes per packet supported.
     * @param maxP Max ECu supported IOControls per rate.
     * @return List<Packet> List of multiplexed signals packaged into packets.
     *         Note : The packets returned here will be used to create tasks.
     */
    public List<Packet> doModuleFramePackaging(List<SignalDetails> signalDetailsList, long maxB, long maxP) {
        // Sort the Signals to avoid wasting bytes per packet.
        Collections.sort(signalDetailsList);

        List<Packet> packetList = new ArrayList<Packet>();

        // The sort above reorders the caller's list in place. Signals are placed first-fit in that
        // sorted order.
        placeSignalsIntoFrame(signalDetailsList, maxB, maxP, packetList);
        LOG.trace("++++++++++++++++SIGNALS FINAL SELECTION FRAMED++++++++++++++++++++");
        LOG.trace(TABLE_TITLE + "\t Packet");

        for (int packetLoop = 0; packetLoop < packetList.size(); packetLoop++) {
            Packet newPacket = packetList.get(packetLoop);
            // List to hold all additional same byte signal which are not selected by user.
            List<Signal> sameByteSignalList = new ArrayList<>();
            // Cast through a raw List because getSignals() is not typed as List<Signal>.
            for (Signal signal : (List<Signal>) (List) newPacket.getSignals()) {
                SignalDetails requestedSignal = new SignalDetails(signal);

                // Finds the requested entry through SignalDetails equality with a fresh wrapper. A
                // signal not in the list is logged from the fresh wrapper and contributes no
                // same-byte signals.
                int index = signalDetailsList.lastIndexOf(requestedSignal);
                if (index > -1) {
                    requestedSignal = signalDetailsList.get(index);
                    sameByteSignalList.addAll(requestedSignal.getSameByteSignals());
                }
                LOG.trace("\t{}\t{}\t{}\t{}\t{}\t{}",
                        Formatters.hex4ucBare(requestedSignal.getSignal().getName() & 0xFFFF),
                        requestedSignal.getSignal().getLsb(),
                        requestedSignal.getSignal().getMsb(),
                        requestedSignal.getSignalPosition(),
                        requestedSignal.getSignalSize(),
                        packetLoop);
            }
            // Same-byte signals are appended after the loop so the list is not modified while it
            // is being iterated. They are added after placement, so they do not count toward maxB.
            newPacket.getSignals().addAll(sameByteSignalList);
        }
        return packetList;
    }

    /**
     * Stops at the first signal that cannot be placed. Later signals are left out, and packets
     * already filled are kept.
     */
    private void placeSignalsIntoFrame(List<SignalDetails> signalDetailsList, long maxBytesPerPacket,
            long maxActivePeriodicIds,
            List<Packet> packetList) {

        for (SignalDetails entry : signalDetailsList) {

            if (entry == null) {
                continue;
            }

            // A signal bigger than a whole packet can never fit, however many packets exist.
            if (entry.getSignalSize() > maxBytesPerPacket) {
                LOG.error("Signal size greater than Maxinum Byte size per packet. !!");
                setbTooManyFrames(true);
                break;
            }

            Packet packet = getFoundPacket(maxBytesPerPacket, maxActivePeriodicIds, packetList, entry.getSignalSize());

            if (packet == null) {
                LOG.error("Signal can't be packaged to frame : Exceeded maxActivePeriodicIds {}", maxActivePeriodicIds);
                setbTooManyFrames(true);
                break;
            }

            if (packet.getSignals() != null) {
                packet.getSignals().add(entry.getSignal()); // add signal to packet
            }
        }
    }

    /**
     * First-fit search. For example, with maxB 8, packets holding 6 and 3 bytes, and a 3-byte
     * signal, the signal goes to the second packet (6 <= 8), not the first (9 > 8). A new packet
     * is made only while the count differs from maxActivePeriodicIds. That means 0 allows no
     * packets and a negative value never limits the count.
     */
    private Packet getFoundPacket(long maxBytesPerPacket, long maxActivePeriodicIds, List<Packet> packetList,
            int signalSize) {

        Packet foundPacket = null;

        // check for space in every packet
        for (int i = 0; i < packetList.size(); ++i) {
            // get signal list for each packet and sum their sizes
            Packet packet = packetList.get(i);

            int totalBytes = getPacketSize(packet);

            // if the signal fits, we found a packet
            if ((totalBytes + signalSize) <= maxBytesPerPacket) {
                foundPacket = packet;
                break;
            }
        }

        // we did not find a packet?
        // if max number of packets has not been breached
        if (foundPacket == null && packetList.size() != maxActivePeriodicIds) {
            // create a new packet and add to the list
            Packet packet = new Packet(new ArrayList<>());
            packetList.add(packet);
            foundPacket = packet;
        }
        return foundPacket;
    }

    /**
     * Recomputed from fresh SignalDetails on every call, so each placement re-sums every signal
     * already in the packet.
     */
    int getPacketSize(Packet packet) {
        // get signal list for each packet and sum their sizes
        int totalBytes = 0;

        List<Signal> signalList = (List<Signal>) (List) packet.getSignals();
        Iterator<Signal> it = signalList.iterator();
        while (it.hasNext()) {
            // size is calculated from a fresh SignalDetails of the signal
            SignalDetails signalDetails = new SignalDetails(it.next());
            // add size of each signal
            totalBytes += signalDetails.getSignalSize();
        }
        return totalBytes;
    }

    /**
     * @return the bTooManyFrames
     */
    public boolean isbTooManyFrames() {
        return bTooManyFrames;
    }

    /**
     * @param bTooManyFrames the bTooManyFrames to set
     */
    public void setbTooManyFrames(boolean bTooManyFrames) {
        this.bTooManyFrames = bTooManyFrames;
    }
}
