// Stand-in for the ISO 14229 portion of a dynamically defined DID: bytes of a source DID (UDS 0x2C 01).
package com.melbevan.etis.runtime.services.vehicle.comms.iso14229.data;

public class DidPortion {

    private final int sourceDid;
    private final int position;
    private final int size;

    /** {@code size} bytes of {@code sourceDid} from the 1-based byte {@code position}. */
    public DidPortion(int sourceDid, int position, int size) {
        this.sourceDid = sourceDid;
        this.position = position;
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
