// Stand-in for the ISO 14229 portion of a dynamically defined DID: bytes of a source DID (UDS 0x2C 01).
package com.melbevan.etis.runtime.services.vehicle.comms.iso14229.data;

public class DidPortion {
}
