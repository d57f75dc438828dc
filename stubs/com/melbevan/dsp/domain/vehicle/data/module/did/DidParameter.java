// Stand-in for the vehicle-domain (DSP) conversion data of a DID subfield (numeric, enumerated or ASCII).
package com.melbevan.dsp.domain.vehicle.data.module.did;

/** How a subfield's raw value is read; see the subclasses. */
public abstract class DidParameter {

    protected DidParameter() {
    }
}
