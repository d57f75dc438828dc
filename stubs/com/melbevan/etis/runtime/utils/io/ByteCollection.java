// Stand-in for the ETIS runtime's byte collection: a mutable big-endian byte string (bit 0 = LSB of the last byte).
package com.melbevan.etis.runtime.utils.io;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A mutable sequence of bytes, read big-endian: byte 0 is the most significant. Bit numbers count from bit 0, the
 * least significant bit of the last byte, upwards. Equality and hash code are by content; {@link #toString()} gives
 * {@code [0C,80]}.
 */
public class ByteCollection {

    private byte[] bytes;

    /** An empty collection. */
    public ByteCollection() {
        this(0);
    }

    /** {@code size} zero bytes. */
    public ByteCollection(int size) {
        bytes = new byte[size];
    }

    /** {@code count} bytes, each {@code value}. */
    public ByteCollection(byte value, int count) {
        bytes = new byte[count];
        Arrays.fill(bytes, value);
    }

    /** A copy of the given bytes. */
    public ByteCollection(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    /** A copy of the first {@code size} of the given bytes. */
    public ByteCollection(byte[] bytes, int size) {
        if (size > bytes.length) {
            throw new IllegalArgumentException("size " + size + " exceeds the " + bytes.length + " bytes given");
        }
        this.bytes = Arrays.copyOf(bytes, size);
    }

    /** Parses hex text such as "8F", "0C80", "0C 80" or "[0C,80]". */
    public static ByteCollection parse(String hex) {
        String digits = hex.replaceAll("[\\[\\],\\s]", "");
        if (digits.startsWith("0x") || digits.startsWith("0X")) {
            digits = digits.substring(2);
        }
        if (digits.length() % 2 != 0) {
            digits = "0" + digits;
        }
        byte[] parsed = new byte[digits.length() / 2];
        for (int i = 0; i < parsed.length; i++) {
            parsed[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return new ByteCollection(parsed);
    }

    public static ByteCollection createCopy(byte[] bytes) {
        return new ByteCollection(bytes);
    }

    /** A collection backed by the given array (no copy). */
    public static ByteCollection createWrap(byte[] bytes) {
        ByteCollection wrapped = new ByteCollection();
        wrapped.bytes = bytes;
        return wrapped;
    }

    /** A copy of the buffer's remaining bytes; the buffer's position is left unchanged. */
    public static ByteCollection createFrom(ByteBuffer buffer) {
        byte[] remaining = new byte[buffer.remaining()];
        buffer.duplicate().get(remaining);
        return createWrap(remaining);
    }

    public int getSize() {
        return bytes.length;
    }

    public int getBitLength() {
        return bytes.length * 8;
    }

    public DataLength getDataLength() {
        return new DataLength(bytes.length, LengthUnit.BYTE);
    }

    /**
     * Resizes the collection. With {@link ByteOrder#BIG_ENDIAN} bytes are added (zero) or removed at the front, so a
     * right-aligned value keeps its value; with little-endian order at the end.
     */
    public void setSize(int size, ByteOrder order) {
        byte[] resized = new byte[size];
        if (order == ByteOrder.BIG_ENDIAN) {
            int n = Math.min(size, bytes.length);
            System.arraycopy(bytes, bytes.length - n, resized, size - n, n);
        } else {
            System.arraycopy(bytes, 0, resized, 0, Math.min(size, bytes.length));
        }
        bytes = resized;
    }

    /** A copy of the bytes from {@code offset} to the end. */
    public byte[] getArray(int offset) {
        return Arrays.copyOfRange(bytes, offset, bytes.length);
    }

    /** A copy of {@code length} bytes from {@code offset}. */
    public byte[] getArray(int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > bytes.length) {
            throw new IndexOutOfBoundsException("bytes " + offset + ".." + (offset + length) + " of " + bytes.length);
        }
        return Arrays.copyOfRange(bytes, offset, offset + length);
    }

    /** A copy of all bytes. */
    public byte[] toArray() {
        return bytes.clone();
    }

    public byte getByte(int index) {
        return bytes[index];
    }

    public void setByte(int index, byte value) {
        bytes[index] = value;
    }

    /** Bit {@code bit} (0 = LSB of the last byte). A bit above the collection reads as 0, as in a wider number. */
    public boolean getBit(int bit) {
        if (bit < 0) {
            throw new IndexOutOfBoundsException("bit " + bit);
        }
        if (bit >= getBitLength()) {
            return false;
        }
        return (bytes[bytes.length - 1 - bit / 8] & (1 << (bit % 8))) != 0;
    }

    /** Sets bit {@code bit} (0 = LSB of the last byte). */
    public void setBit(int bit, boolean value) {
        if (bit < 0 || bit >= getBitLength()) {
            throw new IndexOutOfBoundsException("bit " + bit + " of " + getBitLength());
        }
        int index = bytes.length - 1 - bit / 8;
        if (value) {
            bytes[index] |= (byte) (1 << (bit % 8));
        } else {
            bytes[index] &= (byte) ~(1 << (bit % 8));
        }
    }

    /** ORs the other collection into this one, both right-aligned; this collection keeps its size. */
    public ByteCollection or(ByteCollection other) {
        int n = Math.min(bytes.length, other.bytes.length);
        for (int i = 1; i <= n; i++) {
            bytes[bytes.length - i] |= other.bytes[other.bytes.length - i];
        }
        return this;
    }

    /**
     * The {@code length} bits from {@code from} downwards (towards bit 0), right-aligned in as many bytes as they
     * need.
     */
    public ByteCollection extract(BitIndex from, DataLength length) {
        int width = length.getBitCount();
        int top = from.getBitNumber();
        checkRange(top, width);
        ByteCollection result = new ByteCollection(BitUtils.getByteLength(width));
        for (int i = 0; i < width; i++) {
            result.setBit(i, getBit(top - width + 1 + i));
        }
        return result;
    }

    /** Writes the low {@code length} bits of {@code value} into the bits from {@code from} downwards. */
    public void overwrite(BitIndex from, DataLength length, ByteCollection value) {
        int width = length.getBitCount();
        int top = from.getBitNumber();
        checkRange(top, width);
        for (int i = 0; i < width; i++) {
            setBit(top - width + 1 + i, value.getBit(i));
        }
    }

    private void checkRange(int top, int width) {
        if (width <= 0 || top >= getBitLength() || top - width + 1 < 0) {
            throw new IndexOutOfBoundsException(
                    "bits " + top + ".." + (top - width + 1) + " outside " + getBitLength() + " bits");
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteCollection && Arrays.equals(bytes, ((ByteCollection) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    /** The bytes as upper-case hex pairs: {@code [0C,80]}. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("[");
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                text.append(',');
            }
            text.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return text.append(']').toString();
    }
}
