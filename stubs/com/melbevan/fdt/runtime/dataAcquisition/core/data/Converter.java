// Stand-in for the data-acquisition runtime's converter: decodes a signal's value out of a DAQ event.
package com.melbevan.fdt.runtime.dataAcquisition.core.data;

import com.melbevan.etis.runtime.services.common.exceptions.DiagnosticServerException;
import com.melbevan.etis.runtime.utils.io.codec.Codec;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.DaqEvent;

/** Decodes the value of one signal. */
public interface Converter<T> {

    /** The signal this converter decodes. */
    Signal getSignal();

    /** The signal's value in the event. */
    Object decode(DaqEvent event) throws DiagnosticServerException;

    /** The codec that turns the signal's raw DID bytes into a value. */
    Codec<T> getCodec();

    /** The type of the decoded value. */
    Class getTargetType();
}
