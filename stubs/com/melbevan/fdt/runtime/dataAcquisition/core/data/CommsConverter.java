// Stand-in for the data-acquisition runtime's comms converter: a converter for a comms (DID) signal.
package com.melbevan.fdt.runtime.dataAcquisition.core.data;

import com.melbevan.etis.runtime.utils.io.codec.Codec;

/** A converter of a comms signal: its codec decodes the raw DID bytes. */
public interface CommsConverter<T> extends Converter<T> {

    @Override
    Codec<T> getCodec();

    @Override
    Class getTargetType();
}
