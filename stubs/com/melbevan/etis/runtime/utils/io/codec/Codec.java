// Stand-in for the ETIS runtime's codec: turns diagnostic bytes into a typed value and back.
package com.melbevan.etis.runtime.utils.io.codec;

import com.melbevan.etis.runtime.services.common.exceptions.DataDecodingException;
import com.melbevan.etis.runtime.services.common.exceptions.DataEncodingException;
import com.melbevan.etis.runtime.utils.io.ByteCollection;

/** Decodes bytes into a value of type {@code T} and encodes such a value into bytes. */
public interface Codec<T> {

    Class<T> getTargetClass();

    T decode(ByteCollection data) throws DataDecodingException;

    /** Encodes into the value's minimum number of bytes. */
    ByteCollection encode(T value) throws DataEncodingException;

    /** Encodes into {@code bytes} bytes; 0 or less means the value's minimum number of bytes. */
    ByteCollection encode(T value, int bytes) throws DataEncodingException;

    int getMinimumByteSize(T value) throws DataEncodingException;
}
