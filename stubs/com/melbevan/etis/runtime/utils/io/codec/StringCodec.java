// Stand-in for the ETIS runtime's codec of ASCII text padded with a fill byte.
package com.melbevan.etis.runtime.utils.io.codec;

import com.melbevan.etis.runtime.services.common.exceptions.DataEncodingException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * ASCII text in a fixed number of bytes. Left-justified text is padded with the fill byte at the end,
 * right-justified text at the front; decoding strips that padding.
 */
public class StringCodec extends AbstractCodec<String> {

    private final byte fill;
    private final boolean rightJustified;

    public StringCodec(byte fill, boolean rightJustified) {
        this.fill = fill;
        this.rightJustified = rightJustified;
    }

    @Override
    public Class<String> getTargetClass() {
        return String.class;
    }

    @Override
    public String decode(ByteBuffer data) {
        byte[] bytes = remaining(data);
        int start = 0;
        int end = bytes.length;
        if (rightJustified) {
            while (start < end && bytes[start] == fill) {
                start++;
            }
        } else {
            while (end > start && bytes[end - 1] == fill) {
                end--;
            }
        }
        return new String(bytes, start, end - start, StandardCharsets.US_ASCII);
    }

    @Override
    public void encode(String value, ByteBuffer data) throws DataEncodingException {
        byte[] text = value.getBytes(StandardCharsets.US_ASCII);
        int size = data.remaining();
        if (text.length > size) {
            throw new DataEncodingException("\"" + value + "\" does not fit in " + size + " bytes");
        }
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, fill);
        System.arraycopy(text, 0, bytes, rightJustified ? size - text.length : 0, text.length);
        data.put(bytes);
    }

    @Override
    public int getMinimumByteSize(String value) {
        return Math.max(1, value.length());
    }
}
