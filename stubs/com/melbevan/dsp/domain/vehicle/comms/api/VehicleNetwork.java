// Stand-in for the data-neutral (DSP) domain's vehicle networks.
package com.melbevan.dsp.domain.vehicle.comms.api;

public enum VehicleNetwork {
    HS,
    MS,
    HS2,
    DOIP
}
