/*
 * Checks how ModuleFramePackaging packs a module's signals into packets bounded by a byte count
 * and a packet count. Signals are taken largest first and each goes into the first packet with
 * room, a new packet being opened when none has; when a new packet would pass the packet limit, or
 * a signal is wider than a packet, packing stops and isbTooManyFrames turns true.
 */
package com.melbevan.fdt.application.core.rapidrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melbevan.fdt.application.core.Signal.SignalDetails;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.Packet;
import com.melbevan.otx.services.vehicle.model.Signal;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.HostFixture;

/** Packing a module's rapid-rate signals into packets of at most maxB bytes, at most maxP packets. */
class ModuleFramePackagingTest {

    private Module pcm;

    @BeforeEach
    void setUp() {
        pcm = HostFixture.setUp();
    }

    /**
     * A signal of the given byte count: its DID is 0xF400 plus the count and msb is lsb + 8 *
     * bytes - 1, so D4 at lsb 0 spans bits 0 to 31.
     */
    private Signal sig(String id, int bytes, int lsb) {
        return new Signal(1, 0xF400 + bytes, id, lsb, lsb + 8 * bytes - 1, "GGDS", pcm, null, id, null);
    }

    private List<SignalDetails> details(Signal... signals) {
        List<SignalDetails> list = new ArrayList<>();
        for (Signal s : signals) {
            list.add(new SignalDetails(s));
        }
        return list;
    }

    private static List<List<String>> ids(List<Packet> packets) {
        return packets.stream().map(p -> p.getSignals().stream().map(Signal::getSignalId).collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    @Test
    void packsLargestFirstIntoTheFirstPacketWithRoom() {
        List<SignalDetails> list = details(sig("B1", 1, 0), sig("A2", 2, 0), sig("D4", 4, 0), sig("C2", 2, 8),
                sig("E3", 3, 0));
        list.get(2).addSignal(sig("D4_LOW", 1, 0)); // shares a byte with D4, not selected by the user
        ModuleFramePackaging packaging = new ModuleFramePackaging();

        // Trace at 6 bytes per packet: D4 opens packet 1 (4), E3 does not fit and opens packet 2
        // (3), A2 fills packet 1 (6), C2 joins packet 2 (5), B1 fills it (6); D4_LOW follows D4
        // into packet 1 without taking room.
        List<Packet> packets = packaging.doModuleFramePackaging(list, 6, 3);

        assertEquals(List.of(List.of("D4", "A2", "D4_LOW"), List.of("E3", "C2", "B1")), ids(packets));
        assertFalse(packaging.isbTooManyFrames());
    }

    @Test
    void tooManyFramesStopsPacking() {
        ModuleFramePackaging onePacket = new ModuleFramePackaging();
        List<Packet> packets = onePacket.doModuleFramePackaging(details(sig("D4", 4, 0), sig("E3", 3, 0),
                sig("A2", 2, 0), sig("B1", 1, 0)), 6, 1);
        // E3 would need a second packet, over the limit of one, so packing stops: A2 and B1 are
        // left out although A2 would still fit.
        assertEquals(List.of(List.of("D4")), ids(packets));
        assertTrue(onePacket.isbTooManyFrames());

        ModuleFramePackaging tooBig = new ModuleFramePackaging();
        // D4 alone exceeds 3 bytes, so not even an empty packet is returned.
        assertEquals(List.of(), tooBig.doModuleFramePackaging(details(sig("D4", 4, 0), sig("A2", 2, 0)), 3, 5));
        assertTrue(tooBig.isbTooManyFrames());
    }
}
