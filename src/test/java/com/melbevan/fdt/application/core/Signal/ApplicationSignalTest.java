/*
 * Builds MDL signals on DID 0xF40D of the PCM module and probe signals on a VCMM channel, and
 * registers vehicle-domain subfields for them in StandInHost. It checks ApplicationSignal's
 * identity, matching, live values, timestamps and units, and the converters
 * GenericConverterProvider builds. Values come from hex byte samples in which bit 0 is the low bit
 * of the last byte, so bits 0-15 of 3A00B4 are 0x00B4. Without a converter a signal holds the raw
 * subfield value; with a GenericConverterWrapper it holds the scaled value in user units, which
 * are imperial wherever StandInHost.imperialUserUnits is set.
 */
package com.melbevan.fdt.application.core.Signal;

import static org.junit.jupiter.api.Assertions.*;

import com.melbevan.dsp.domain.vehicle.data.module.did.*;
import com.melbevan.dsp.domain.vehicle.module.did.Subfield;
import com.melbevan.etis.runtime.mdx.Did;
import com.melbevan.etis.runtime.mdx.Units;
import com.melbevan.etis.runtime.services.common.exceptions.DataDecodingException;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.fdt.application.core.measurement.HighResMeasurementSample;
import com.melbevan.fdt.application.core.utils.Common;
import com.melbevan.fdt.comms.GenericSignal;
import com.melbevan.fdt.runtime.dataAcquisition.core.channel.ChannelConfiguration.ChannelID;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.*;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.*;
import com.melbevan.fdt.runtime.dataAcquisition.core.impl.data.channel.ChannelConfigurationImpl;
import com.melbevan.fdt.runtime.dataAcquisition.core.impl.data.event.MeasurementSampleImpl;
import com.melbevan.fdt.runtime.dataAcquisition.core.packet.PacketSignal;
import com.melbevan.otx.services.masterlists.mdl.MdlServiceException;
import com.melbevan.otx.services.mdx.MdxHelper;
import com.melbevan.otx.services.vehicle.model.MMSignal;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.Parameter;
import com.melbevan.otx.services.vehicle.model.Signal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.HostFixture;
import standin.StandInHost;
import tec.units.ri.unit.MetricPrefix;

/** ApplicationSignal live values and units, and the GenericConverterProvider/-Wrapper converters behind them. */
class ApplicationSignalTest {

    /**
     * The PCM node address comes from HostFixture; VCMM is the separate node that the probe
     * signals and channels are built on.
     */
    private static final int PCM = HostFixture.PCM;
    private static final int VCMM = 0x9999;
    /**
     * The PCM module returned by HostFixture.setUp, and the owner of every MDL signal that sig
     * builds.
     */
    private Module pcm;
    /**
     * Subfields keyed by signal id; the map is put into StandInHost.dspSubfields for the PCM node,
     * so entries added by subfield after setUp are seen too.
     */
    private final Map<String, Subfield> subfields = new HashMap<>();

    @BeforeEach
    void setUp() {
        pcm = HostFixture.setUp();
        // Common's MdxHelper cache is cleared, so each test reads the helpers it puts into
        // StandInHost.mdxHelpers rather than ones cached earlier.
        Common.clearMdxHelperCache();
        StandInHost.dspSubfields.put(PCM, subfields);
        // The default VSS subfield covers bits 0-15 of a three-byte DID, scaled by 1/4 in km/h, so
        // the bytes 0190 (400) decode to 100 km/h.
        subfield("VSS", 0, 15, DataType.UNSIGNED, new NumericDidParameter("km/h", 1, 4, 0));
    }

    /**
     * Every MDL signal here is on DID 0xF40D of the PCM module, uses its id as its name, and takes
     * the given bit range; identityRules shows that lsb and msb of -1 leave no subfield defined.
     */
    private Signal sig(String id, int lsb, int msb, Parameter... params) {
        return new Signal(1, 0xF40D, id, lsb, msb, "GGDS", pcm, Set.of(params), id, null);
    }

    private static Parameter param(String name, String value) {
        return new Parameter(name, "STRING", value);
    }

    private void subfield(String id, int lsb, int msb, DataType type, DidParameter conv) {
        subfields.put(id, new Subfield(new Did(0xF40D, 3), id, lsb, msb, type, conv));
    }

    private static GenericSignal gs(int node, int did, int lsb, int msb) {
        return new GenericSignal(node, "X", did, lsb, msb, null);
    }

    /**
     * A one-signal sample at the given time: the PCM's DID 0xF40D with the given bit range and the
     * hex bytes as its data.
     */
    private static VehicleCommsSample sample(long time, int lsb, int msb, String hex) {
        return new VehicleCommsSample(time).add(gs(PCM, 0xF40D, lsb, msb), ByteCollection.parse(hex));
    }

    /**
     * Updates from the sample's first signal, which is the only one that sample adds.
     */
    private static boolean update(ApplicationSignal as, VehicleCommsSample sample) {
        return as.updateSignal(sample, sample.getSignals().get(0));
    }

    /**
     * The single-signal provider, cast so tests can reach wrapper methods such as
     * setUnitsConverter and isMatchingConverter; it throws MdlServiceException when no converter
     * can be built, as shown for NONE.
     */
    private static GenericConverterWrapper<?> gcw(Signal signal) throws MdlServiceException {
        return (GenericConverterWrapper<?>) GenericConverterProvider.getConverter(signal, StandInHost.application);
    }

    /**
     * The list provider called with one signal; it is used for the probe and for ECT, which has no
     * vehicle-domain subfield.
     */
    private static GenericConverterWrapper<?> gcws(Signal signal) {
        return (GenericConverterWrapper<?>) GenericConverterProvider.getConverters(List.of(signal), StandInHost.application).get(0);
    }

    /**
     * A probe signal on the VCMM node at the given channel, with raw units of volts; lsb and msb
     * of -1 give it no subfield bits.
     */
    private static MMSignal probe(int channel) {
        return new MMSignal(2, 0x0101, "PROBE_V", -1, -1, "VCMM", HostFixture.addModule(VCMM, "VCMM", "VCMM"),
                Set.of(param("UNITS_RAW", "V")), "Probe", null, channel, "VOLTAGE");
    }

    /**
     * Runtime channel n of the VCMM node in millivolts, so a probe sample of 5000 here is 5 V once
     * converted.
     */
    private static GenericSignal channel(int n) {
        GenericSignal ch = new GenericSignal(VCMM, "PROBE_V", 0x0101, -1, -1, MetricPrefix.MILLI(tec.units.ri.unit.Units.VOLT));
        ch.setChannelConfiguration(new ChannelConfigurationImpl("VOLTAGE", null, new ChannelID(n)));
        return ch;
    }

    @Test
    void describesAnMdlItem() {
        // The DATALOGGER_ALGORITHM value USE_NATIVE_UNITS makes useNativeUnits true; identityRules
        // shows that RAW gives false.
        ApplicationSignal vss = new ApplicationSignal(sig("VSS", 0, 7, param("DATALOGGER_ALGORITHM", "USE_NATIVE_UNITS")));
        // The DID is rendered as upper-case hex, and the app variable takes the same name.
        assertEquals("F40D", vss.getDID());
        assertEquals("F40D", vss.getAppVariable().getName());
        assertTrue(vss.isSubfieldDefined());
        assertTrue(vss.useNativeUnits());
        // Equality does not rest on the id: OTHER, with the same DID, bits and module, equals VSS,
        // while identityRules shows that a different bit range does not.
        assertEquals(vss, new ApplicationSignal(sig("OTHER", 0, 7)));
    }

    @Test
    void identityRules() {
        assertNotEquals(new ApplicationSignal(sig("VSS", 0, 7)), new ApplicationSignal(sig("VSS", 8, 15)));
        assertFalse(new ApplicationSignal(sig("VSS", 0, 7, param("DATALOGGER_ALGORITHM", "RAW"))).useNativeUnits());
        assertFalse(new ApplicationSignal(sig("ALL", -1, -1)).isSubfieldDefined());
    }

    @Test
    void matchesRuntimeSignals() {
        ApplicationSignal vss = new ApplicationSignal(sig("VSS", 0, 7));
        GenericSignal same = gs(PCM, 0xF40D, 0, 7);
        // A runtime signal matches when node, DID and bit range all agree; each of the later
        // negative cases changes one of them and fails.
        assertTrue(vss.isMySignal((CommsSignal) same));
        // A PacketSignal wrapping a matching signal also matches.
        assertTrue(vss.isMySignal(new PacketSignal(0xF201, same)));
        assertFalse(vss.isMySignal(gs(PCM, 0xF40D, 8, 15)));
        assertFalse(vss.isMySignal(gs(PCM, 0xF40E, 0, 7)));
        assertFalse(vss.isMySignal(gs(0x726, 0xF40D, 0, 7)));
        // With the fake.connection system property set to true, the same signal also matches
        // through the generic Signal overload.
        StandInHost.systemProperties.put("fake.connection", "true");
        assertTrue(vss.isMySignal((com.melbevan.fdt.runtime.dataAcquisition.core.data.Signal) same));

        ApplicationSignal volts = new ApplicationSignal(probe(2));
        // Probe matching goes by channel: its own channel 2 and channel 1 match, and channel 3
        // does not.
        assertTrue(volts.isMyMeasurementSignal(channel(2)));
        assertTrue(volts.isMyMeasurementSignal(channel(1))); // the channel of the probe's node
        assertFalse(volts.isMyMeasurementSignal(channel(3)));
    }

    @Test
    void liveValueFromCommsSample() throws Exception {
        // Imperial user units are set, so a converter turns km/h into mph.
        StandInHost.imperialUserUnits = true;
        Signal mdl = sig("VSS", 0, 15);
        ApplicationSignal vss = new ApplicationSignal(mdl);
        ApplicationSignal high = new ApplicationSignal(sig("HI", 8, 15));
        // HI is associated with vss, so an update of vss also sets HI's value.
        vss.setAssociatedApplicationSignals(List.of(high));
        long before = System.nanoTime() / 1000;

        // Without a converter the raw subfield value is kept: 0x0190 = 400, not the scaled 100.
        // The timestamp is at least the System.nanoTime()/1000 value read before, not the sample's
        // 5000.
        assertTrue(update(vss, sample(5_000, 0, 15, "0190")));
        assertEquals(400.0, vss.getAppVariable().getValue());
        assertTrue(vss.getTimestampMicroSeconds() >= before);
        // The associated HI signal gets the same 400.0, not a value decoded from its own bits
        // 8-15.
        assertEquals(400.0, high.getAppVariable().getValue());

        // With a converter the value is decoded and converted, 400 / 4 = 100 km/h = 62.137 mph,
        // and the timestamp becomes the sample's 5000.
        vss.setConverter(gcw(mdl));
        update(vss, sample(5_000, 0, 15, "0190"));
        assertEquals(62.137, (Double) vss.getAppVariable().getValue(), 0.001);
        assertEquals(5_000, vss.getTimestampMicroSeconds());
        // A sample whose signal covers only bits 0-7 is not this signal's, so updateSignal returns
        // false.
        assertFalse(update(vss, sample(6_000, 0, 7, "0000")));
    }

    @Test
    void associatedSignalOfTheSameDidThroughItsConverter() throws Exception {
        // FUEL uses bits 0-15 scaled by 1/2; OAT uses bits 16-23, unscaled, with an offset of -40.
        subfield("FUEL", 0, 15, DataType.UNSIGNED, new NumericDidParameter("%", 1, 2, 0));
        subfield("OAT", 16, 23, DataType.UNSIGNED, new NumericDidParameter("°C", 1, 1, -40));
        Signal fuelMdl = sig("FUEL", 0, 15);
        Signal oatMdl = sig("OAT", 16, 23);
        ApplicationSignal fuel = new ApplicationSignal(fuelMdl);
        ApplicationSignal oat = new ApplicationSignal(oatMdl);
        fuel.setAssociatedApplicationSignals(List.of(oat));
        fuel.setConverter(gcw(fuelMdl));
        oat.setConverter(gcw(oatMdl));

        // From 3A00B4, FUEL = 0x00B4 / 2 = 180 / 2 = 90. OAT is decoded by its own converter from
        // the same sample: 0x3A - 40 = 58 - 40 = 18.
        update(fuel, sample(1, 0, 15, "3A00B4"));
        assertEquals(90.0, fuel.getAppVariable().getValue());
        assertEquals(18.0, oat.getAppVariable().getValue());
        // From 5000C8, OAT = 0x50 - 40 = 80 - 40 = 40.
        update(fuel, sample(2, 0, 15, "5000C8"));
        assertEquals(40.0, oat.getAppVariable().getValue());
        // A sample on DID 0xF40E carries no signal the OAT converter looks for, so decode fails
        // with that message.
        VehicleCommsSample otherDid = new VehicleCommsSample(3).add(gs(PCM, 0xF40E, 0, 15), ByteCollection.parse("000000"));
        assertEquals("Not able to find comms signal",
                assertThrows(DataDecodingException.class, () -> gcw(oatMdl).decode(otherDid)).getMessage());
    }

    @Test
    void valueCacheAnswersKnownBytes() throws Exception {
        StandInHost.imperialUserUnits = true;
        Signal mdl = sig("VSS", 0, 15);
        ApplicationSignal vss = new ApplicationSignal(mdl);
        GenericConverterWrapper<?> mph = gcw(mdl);
        vss.setConverter(mph);
        // Turns the value cache on, with 4 as its size argument.
        vss.setValueCacheEnabled(true, 4);
        update(vss, sample(1, 0, 15, "0190"));
        mph.setUnitsConverter(null); // decoding now gives km/h: only a cache miss shows it
        // The same bytes 0190 return the cached 62.137 mph instead of the km/h a fresh decode
        // would now give.
        update(vss, sample(2, 0, 15, "0190"));
        assertEquals(62.137, (Double) vss.getAppVariable().getValue(), 0.001);
        // The new bytes 00C8 miss the cache and are decoded without a units converter: 200 / 4 =
        // 50 km/h.
        update(vss, sample(3, 0, 15, "00C8"));
        assertEquals(50.0, vss.getAppVariable().getValue());
    }

    @Test
    void liveValueFromProbeSample() throws Exception {
        MMSignal mdl = probe(2);
        ApplicationSignal volts = new ApplicationSignal(mdl);
        GenericSignal ch = channel(2);
        // Channel 2 carries 5000, which is in millivolts per channel(2).
        MeasurementSampleImpl sample = new MeasurementSampleImpl(7).add(ch, 5000);

        // Without a converter the value is taken as is, 5000.0, with the sample time 7 as its
        // timestamp.
        assertTrue(volts.updateSignal((MeasurementSample) sample, ch));
        assertEquals(5000.0, volts.getAppVariable().getValue());
        assertEquals(7, volts.getTimestampMicroSeconds());
        // A HighResMeasurementSample built with 2_500_000 gives a high-res timestamp of 2.5.
        assertTrue(volts.updateSignal(new HighResMeasurementSample(sample, 2_500_000), ch));
        assertEquals(2.5, volts.getHighResTimestampMicroSeconds());

        // With a converter, 5000 mV becomes 5.0 in the probe's raw units of volts.
        volts.setConverter(gcws(mdl));
        assertTrue(volts.updateSignal((MeasurementSample) sample, ch));
        assertEquals(5.0, (Double) volts.getAppVariable().getValue(), 1e-9);
    }

    @Test
    void simulatedProbeSampleGivesItsValue() {
        // With fake.connection set to true, an unconverted probe sample still yields its own value
        // of 5000.0.
        StandInHost.systemProperties.put("fake.connection", "true");
        ApplicationSignal volts = new ApplicationSignal(probe(2));
        GenericSignal ch = channel(2);
        assertTrue(volts.updateSignal((MeasurementSample) new MeasurementSampleImpl(7).add(ch, 5000), ch));
        assertEquals(5000.0, volts.getAppVariable().getValue());
    }

    @Test
    void unitsText() throws Exception {
        // The MDX units for bits 0-15 of 0xF40D on the PCM are km/h.
        StandInHost.mdxHelpers.put(PCM, new MdxHelper("P1").setUnits(0xF40D, 0, 15, Units.KILOMETRES_PER_HOUR));
        StandInHost.imperialUserUnits = true;
        Signal mdl = sig("VSS", 0, 15);
        // getUnits gives the long MDX name, while user and literal format units follow the
        // imperial setting as mph, with or without a converter.
        assertEquals("Kilometres per hour", new ApplicationSignal(mdl).getUnits());
        assertEquals("mph", new ApplicationSignal(mdl).getUserUnits());
        assertEquals("mph", new ApplicationSignal(mdl).getLiteralFormatUnits());
        ApplicationSignal withGcw = new ApplicationSignal(mdl);
        withGcw.setConverter(gcw(mdl));
        assertEquals("mph", withGcw.getLiteralFormatUnits());
    }

    @Test
    void unitsTextRules() {
        // A UNITS_RAW of UNDEFINED gives a single space as the units text.
        assertEquals(" ", new ApplicationSignal(sig("A", 0, 7, param("UNITS_GROUP", "Acceleration"),
                param("UNITS_RAW", "UNDEFINED"))).getLiteralFormatUnits());
        // With no application set, getUnits(null) also gives a single space.
        StandInHost.application = null;
        assertEquals(" ", new ApplicationSignal(sig("VSS", 0, 7)).getUnits(null));
        ApplicationSignal noUnits = new ApplicationSignal(sig("VSS", 0, 7));
        // A wrapper built with null for both of its first two arguments has no units to show, so
        // it again gives a single space.
        noUnits.setConverter(new GenericConverterWrapper<>(null, null, gs(PCM, 0xF40D, 0, 7)));
        assertEquals(" ", noUnits.getLiteralFormatUnits());
    }

    @Test
    void buildsConvertersForSignals() throws Exception {
        StandInHost.imperialUserUnits = true;
        Signal vss = sig("VSS", 0, 15);
        // The converter list follows the order of the signals: index 0 for VSS and 1 for the
        // probe.
        List<Converter<?>> convs = GenericConverterProvider.getConverters(List.of(vss, probe(2)), StandInHost.application);

        GenericConverterWrapper<?> speed = (GenericConverterWrapper<?>) convs.get(0);
        // The speed converter's signal is the DID 0xF40D comms signal, and its user units are mph.
        assertEquals(0xF40D, ((CommsSignal) speed.getSignal()).getDid().getNumber());
        assertEquals("mph", speed.getUserUnitStr());
        assertTrue(speed.isMatchingConverter(new ApplicationSignal(vss)));
        // The probe converter's signal is a MeasurementSignal with id 0x0101 on channel 2.
        MeasurementSignal volts = (MeasurementSignal) convs.get(1).getSignal();
        assertEquals(0x0101, volts.getId());
        assertEquals(2, volts.getChannelConfig().getChannelID().getID());
        // NONE has no registered subfield, and gcw throws MdlServiceException for it.
        assertThrows(MdlServiceException.class, () -> gcw(sig("NONE", 0, 7)));
    }

    @Test
    void converterMatchingAndUnitRules() throws Exception {
        // MDX units are set only for bits 16-23, so ECT below gets degrees Celsius from the MDX.
        StandInHost.mdxHelpers.put(PCM, new MdxHelper("P1").setUnits(0xF40D, 16, 23, Units.DEGREES_CELSIUS));
        GenericConverterWrapper<?> speed = gcw(sig("VSS", 0, 15));
        // A different bit range, or a different id, is enough to make the VSS converter not match.
        assertFalse(speed.isMatchingConverter(new ApplicationSignal(sig("VSS", 0, 7))));
        assertFalse(speed.isMatchingConverter(new ApplicationSignal(sig("RPM", 0, 15))));
        // no vehicle-domain subfield: units from the MDX, the match through the units converter's MDL item
        Signal ect = sig("ECT", 16, 23);
        GenericConverterWrapper<?> temp = gcws(ect);
        assertTrue(temp.isMatchingConverter(new ApplicationSignal(ect)));
        assertEquals("°C", temp.getUserUnitStr());
    }

    @Test
    void decodesEvents() throws Exception {
        StandInHost.imperialUserUnits = true;
        GenericConverterWrapper<?> mph = gcw(sig("VSS", 0, 15));
        // A PacketSignal wrapping the VSS signal decodes like the signal itself: 0x00C8 = 200, and
        // 200 / 4 = 50 km/h = 31.069 mph.
        VehicleCommsSample packet = new VehicleCommsSample(1).add(new PacketSignal(0xF201, gs(PCM, 0xF40D, 0, 15)),
                ByteCollection.parse("0000C8"));
        assertEquals(31.069, (Double) mph.decode(packet), 0.001);
        // A NoResponseEvent for the PCM cannot be decoded and throws DataDecodingException.
        assertThrows(DataDecodingException.class, () -> mph.decode(new NoResponseEvent(1, PCM)));

        GenericConverterWrapper<?> volts = gcws(probe(2));
        // The trigger range converter maps probe volts to channel millivolts, so 5.0 becomes 5000.
        assertEquals(5000.0, volts.getVCMMTriggerRangeConverter(channel(2)).convert(5.0), 1e-9);
        volts.setUnitsConverter(null);
        // Without its units converter, a measurement sample can no longer be decoded.
        assertThrows(DataDecodingException.class, () -> volts.decode(new MeasurementSampleImpl(1).add(channel(2), 5000)));
    }

    @Test
    void decodeByDataType() throws Exception {
        // GEAR is an enumeration on bits 16-23; TXT is text over all three bytes, with space fill.
        subfield("GEAR", 16, 23, DataType.ENUMERATED, new EnumeratedDidParameter(Map.of(0L, "OFF", 1L, "ON")));
        subfield("TXT", 0, 23, DataType.ASCII, new AsciiDidParameter((byte) ' ', false));
        // The enumeration decodes to its raw number, 0xFF = 255, not to a label from its map.
        assertEquals(255, gcw(sig("GEAR", 16, 23)).decode(sample(1, 16, 23, "FF0000")));
        // The text decodes to AB, without the space fill given in its AsciiDidParameter.
        assertEquals("AB", gcw(sig("TXT", 0, 23)).decode(sample(1, 0, 23, "414220")));
    }
}
