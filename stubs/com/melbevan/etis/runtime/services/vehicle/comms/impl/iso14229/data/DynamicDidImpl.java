// Stand-in for the ISO 14229 dynamically defined DID: a DID number made of portions of other DIDs.
package com.melbevan.etis.runtime.services.vehicle.comms.impl.iso14229.data;

public class DynamicDidImpl {
}
