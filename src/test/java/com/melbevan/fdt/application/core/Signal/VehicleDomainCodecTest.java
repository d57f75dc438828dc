/*
 * Checks how VehicleDomainCodecFactory picks a codec from a subfield's data type, its DidParameter
 * and the target class. It also checks how VehicleDomainDataTypeConverter decodes and encodes
 * subfields of a three-byte DID at their bit positions, and what SubFieldUtils reports for bit
 * size and variable length. Every NumericDidParameter(units, a, b, c) here scales as raw × a / b +
 * c, so QUARTER turns 0x0190 = 400 into 100.0. Bit positions count from the low bit of the last
 * byte.
 */
package com.melbevan.fdt.application.core.Signal;

import static com.melbevan.dsp.domain.vehicle.data.module.did.DataType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.melbevan.dsp.domain.vehicle.data.module.did.*;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;
import com.melbevan.etis.runtime.mdx.Did;
import com.melbevan.etis.runtime.mdx.Units;
import com.melbevan.etis.runtime.services.common.exceptions.DataDecodingException;
import com.melbevan.etis.runtime.services.common.exceptions.DataEncodingException;
import com.melbevan.etis.runtime.services.common.exceptions.DiagnosticServerException;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.etis.runtime.utils.io.codec.UnsignedIntegerCodec;

import java.util.Map;

import javax.measure.Quantity;

import org.junit.jupiter.api.Test;

/** VehicleDomainCodecFactory, VehicleDomainDataTypeConverter and SubFieldUtils on subfields of a DID. */
class VehicleDomainCodecTest {

    /**
     * Scales raw values by 1/4 in km/h, so 0x0190 = 400 decodes to 100.0.
     */
    private static final NumericDidParameter QUARTER = new NumericDidParameter("km/h", 1, 4, 0);

    /**
     * A subfield of DID 0xF40D with three bytes, at the given bits, with the given data type and
     * conversion (null for none).
     */
    private static Subfield sf(int lsb, int msb, DataType type, DidParameter conv) {
        return new Subfield(new Did(0xF40D, 3), "SF", lsb, msb, type, conv);
    }

    private static ByteCollection hex(String hex) {
        return ByteCollection.parse(hex);
    }

    /**
     * Decodes through the factory's codec, with km/h as the units.
     */
    private static Object codec(Class<?> target, Subfield sf, String bytes) throws Exception {
        return VehicleDomainCodecFactory.getCodecFor(target, Units.KILOMETRES_PER_HOUR, sf).decode(hex(bytes));
    }

    private static <T> T decode(Subfield sf, String bytes, Class<T> target) throws Exception {
        return VehicleDomainDataTypeConverter.decode(sf, hex(bytes), target, null);
    }

    /**
     * Encodes with -1 as the size and no units, so the result is only as wide as the subfield
     * needs, as the one-byte results below show.
     */
    private static ByteCollection encode(Subfield sf, Object value) throws Exception {
        return VehicleDomainDataTypeConverter.encode(sf, value, -1, null);
    }

    @Test
    void choosesACodecForEachDataType() throws Exception {
        assertEquals(100.0, codec(Double.class, sf(0, 15, UNSIGNED, QUARTER), "0190"));
        // SIGNED reads two's complement: 0xFF9C = 65436, and 65436 - 65536 = -100.
        assertEquals(-100L, codec(Long.class, sf(0, 15, SIGNED, null), "FF9C"));
        // FLOAT reads the four bytes as an IEEE 754 single.
        assertEquals(1.5, codec(Double.class, sf(0, 31, FLOAT, null), "3FC00000"));
        // BCD reads each nibble as a decimal digit, so the hex bytes 1234 give the number 1234.
        assertEquals(1234L, codec(Long.class, sf(0, 15, BCD, null), "1234"));
        assertEquals(3, codec(Integer.class, sf(0, 7, ENUMERATED, null), "03"));
        // ASCII drops the fill byte 0 given in its AsciiDidParameter.
        assertEquals("HI", codec(String.class, sf(0, 31, ASCII, new AsciiDidParameter((byte) 0, true)), "00004849"));
        // BYTES decoded to String lists each byte in hex inside brackets; decoded to Long, the
        // bytes are read as one number, 0x1234.
        assertEquals("[12,34]", codec(String.class, sf(0, 15, BYTES, null), "1234"));
        assertEquals(0x1234L, codec(Long.class, sf(0, 15, BYTES, null), "1234"));
        // A Quantity target carries the scaled 100.0 as its value.
        assertEquals(100.0, ((Quantity<?>) codec(Quantity.class, sf(0, 15, UNSIGNED, QUARTER), "0190")).getValue());
    }

    @Test
    void quantityOfAnUnscaledNumber() throws Exception {
        // Without a conversion, the Quantity holds the raw 400.
        assertEquals(400.0, ((Quantity<?>) codec(Quantity.class, sf(0, 15, UNSIGNED, null), "0190")).getValue());
    }

    @Test
    void encodesAQuantity() throws Exception {
        Object speed = codec(Quantity.class, sf(0, 15, UNSIGNED, QUARTER), "0190");
        // Encoding the decoded Quantity with km/h gives back the original bytes: 100 × 4 = 400 =
        // 0x0190.
        assertEquals(hex("0190"), VehicleDomainDataTypeConverter.encode(sf(0, 15, UNSIGNED, QUARTER), speed, -1,
                Units.KILOMETRES_PER_HOUR));
    }

    @Test
    void codecChoiceRules() throws Exception {
        // A factor of 2/2 and an offset of 0 leave the value as is, so the factory returns the
        // plain UnsignedIntegerCodec singleton.
        assertSame(UnsignedIntegerCodec.SINGLETON,
                VehicleDomainCodecFactory.getCodecFor(Long.class, sf(0, 7, UNSIGNED, new NumericDidParameter("", 2, 2, 0))));
        // A ByteCollection target returns the bytes unchanged, whatever the QUARTER scaling.
        assertEquals(hex("1234"), codec(ByteCollection.class, sf(0, 15, UNSIGNED, QUARTER), "1234"));
        // The offset is applied after scaling: 2 / 2 - 10 = -9.0.
        assertEquals(-9.0, codec(Double.class, sf(0, 7, UNSIGNED, new NumericDidParameter("", 1, 2, -10)), "02"));
        // ASCII cannot be decoded to Long; getCodecFor rejects it with DiagnosticServerException.
        assertThrows(DiagnosticServerException.class,
                () -> codec(Long.class, sf(0, 15, ASCII, new AsciiDidParameter((byte) ' ', false)), "4142"));
    }

    @Test
    void decodesAndEncodesASubfield() throws Exception {
        // Bits 8-15 of 123456 are the middle byte, 0x34 = 52.
        assertEquals(52L, decode(sf(8, 15, UNSIGNED, null), "123456", Long.class));
        // Encoding 52 into bits 0-7 with no size gives one byte, 34.
        assertEquals(hex("34"), encode(sf(0, 7, UNSIGNED, null), 52L));
        VehicleDomainDataTypeConverter<Double> speed = new VehicleDomainDataTypeConverter<>(sf(0, 15, UNSIGNED, QUARTER),
                Double.class, null);
        // The instance form with QUARTER decodes 0190 to 100.0 and, given a size of 2, encodes
        // 100.0 back to 0190.
        assertEquals(100.0, speed.decodeSubField(hex("0190")));
        assertEquals(hex("0190"), speed.encodeSubField(100.0, 2));
        // a given size is the size of the result: a subfield above bit 0 fits, and text keeps its fill
        assertEquals(hex("3400"), VehicleDomainDataTypeConverter.encode(sf(8, 15, UNSIGNED, null), 52L, 2, null));
        // Four characters go into a six-byte result, and the two remaining bytes hold the '*'
        // fill.
        assertEquals(hex("2A2A41423132"), VehicleDomainDataTypeConverter.encode(
                sf(0, 47, ASCII, new AsciiDidParameter((byte) '*', true)), "AB12", 6, null));
        // isValidConversion allows ASCII to String but not DTC to Double.
        assertTrue(VehicleDomainDataTypeConverter.isValidConversion(ASCII, String.class));
        assertFalse(VehicleDomainDataTypeConverter.isValidConversion(DTC, Double.class));
    }

    @Test
    void bitPositionByteOrderAndRoundTrip() throws Exception {
        // Bits 4-11 of 123456: 0x456 shifted right by four is 0x45.
        assertEquals(0x45L, decode(sf(4, 11, UNSIGNED, null), "123456", Long.class));
        // Data shorter than the subfield still decodes: 05 gives 5.
        assertEquals(5L, decode(sf(0, 15, UNSIGNED, null), "05", Long.class));
        // Bit 1 of 0x02 is set, so the one-bit enumeration decodes to 1.
        assertEquals(1, decode(sf(1, 1, ENUMERATED, null), "02", Integer.class));
        // Encoding 5 into bits 4-7 shifts it left four places, giving 0x50.
        assertEquals(hex("50"), encode(sf(4, 7, UNSIGNED, null), 5L));
        Subfield temp = sf(0, 15, SIGNED, new NumericDidParameter("°C", 1, 10, -40));
        // Encoding reverses the scaling: (-52.5 + 40) × 10 = -125, which is 0xFF83 in 16-bit two's
        // complement; decoding it gives -52.5 back.
        assertEquals(hex("FF83"), encode(temp, -52.5));
        assertEquals(-52.5, decode(temp, "FF83", Double.class), 1e-9);
        Subfield name = sf(0, 31, ASCII, new AsciiDidParameter((byte) ' ', false));
        // Text round-trips through encode and decode with space fill.
        assertEquals("OKAY", VehicleDomainDataTypeConverter.decode(name, encode(name, "OKAY"), String.class, null));

        // 1A is not valid BCD, because A is not a decimal digit, so decoding fails.
        assertThrows(DataDecodingException.class, () -> decode(sf(0, 15, BCD, null), "1A00", Long.class));
        // DTC to Double is not a valid conversion and fails with DiagnosticServerException.
        assertThrows(DiagnosticServerException.class, () -> decode(sf(0, 15, DTC, null), "0102", Double.class));
        assertThrows(DataEncodingException.class, () -> encode(sf(3, 3, UNSIGNED, null), 1L));
    }

    @Test
    void bitSizeAndVariableLength() {
        EnumeratedDidParameter onOff = new EnumeratedDidParameter(Map.of(0L, "OFF", 1L, "ON"));
        EnumeratedDidParameter three = new EnumeratedDidParameter(Map.of(0L, "A", 1L, "B", 2L, "C"));
        // A plain eight-bit subfield reports msb - lsb + 1 = 7 - 0 + 1 = 8.
        assertEquals(8, SubFieldUtils.getBitSize(sf(0, 7, UNSIGNED, null)));
        // For one-bit subfields the result depends on the conversion: the two-value enumeration
        // gives 1, while the three-value enumeration and the QUARTER scaling give 0.
        assertEquals(1, SubFieldUtils.getBitSize(sf(3, 3, ENUMERATED, onOff)));
        assertEquals(0, SubFieldUtils.getBitSize(sf(3, 3, ENUMERATED, three)));
        assertEquals(0, SubFieldUtils.getBitSize(sf(3, 3, UNSIGNED, QUARTER)));
        // A BYTES subfield counts as variable length.
        assertTrue(SubFieldUtils.isVariableLength(sf(0, 0, BYTES, null)));
    }
}
