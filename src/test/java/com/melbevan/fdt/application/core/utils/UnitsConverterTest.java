/*
 * Checks UnitsConverter against fixed numbers, for a plain unit literal and for a Signal whose
 * unit comes from an MdxHelper. Each test starts from HostFixture.setUp, which resets the host and
 * returns the PCM module, and then clears the MDX helper cache so no helper from an earlier test
 * is reused. A test sets the host state it needs, such as the imperial flag or a helper per node,
 * before it builds a converter.
 */
package com.melbevan.fdt.application.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melbevan.etis.runtime.mdx.Units;
import com.melbevan.otx.services.mdx.MdxHelper;
import com.melbevan.otx.services.vehicle.model.Module;
import com.melbevan.otx.services.vehicle.model.Parameter;
import com.melbevan.otx.services.vehicle.model.Signal;

import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.HostFixture;
import standin.StandInHost;

/** Values and unit names in the user's units, for a unit literal and for a signal with MDX units. */
class UnitsConverterTest {

    private Module pcm;

    @BeforeEach
    void setUp() {
        pcm = HostFixture.setUp();
        Common.clearMdxHelperCache();
    }

    @Test
    void valueInTheUsersUnit() {
        // With imperial units on, km/h becomes mph: 100 × 0.621371 ≈ 62.137, within the 0.001
        // tolerance.
        StandInHost.imperialUserUnits = true;
        UnitsConverter speed = new UnitsConverter("km/h");
        assertEquals(62.137, speed.convertToUserUnits(100), 0.001);
        // With false, the call maps 62.137 back to about 100, the inverse of the line above.
        assertEquals(100, speed.convertValueMdxToUserUnits(62.137, false), 0.001);
        assertEquals("mph", speed.getUserUnitName());
        assertEquals("mph", speed.getUserLiteralName());

        // The helper gives DID 0xF40D, bits 0 to 15 on the PCM node, the unit L/100 km; the signal
        // below uses that same node, DID and bit range.
        StandInHost.mdxHelpers.put(HostFixture.PCM,
                new MdxHelper("MDX-PCM").setUnits(0xF40D, 0, 15, Units.LITRES_PER_100_KILOMETRES));
        Signal economy = new Signal(1, 0xF40D, "FUEL", 0, 15, "GGDS", pcm, null, "Fuel economy", null);
        UnitsConverter fuel = new UnitsConverter(economy, StandInHost.application);
        // This conversion is inverse, not linear: mpg ≈ 235.215 / (L/100 km), so 10 gives 23.521.
        assertEquals(23.521, fuel.convertToUserUnits(10), 0.001);
        assertEquals(10, fuel.convertValueMdxToUserUnits(23.521, false), 0.001);
        assertEquals("mpg", fuel.getUserUnitName());
    }

    @Test
    void valueStaysWhenThereIsNoOtherUnitToConvertTo() {
        // This test sets no imperial preference, so km/h keeps both its value and its name.
        UnitsConverter metric = new UnitsConverter("km/h");
        assertEquals(100, metric.convertToUserUnits(100));
        assertEquals("km/h", metric.getUserUnitName());
        // A literal the converter does not know leaves the value unchanged and gives empty names.
        UnitsConverter unknown = new UnitsConverter("furlong");
        assertEquals(100, unknown.convertToUserUnits(100));
        assertEquals("", unknown.getUserUnitName());
        assertEquals("", unknown.getUserLiteralName());
        // This literal gives "Undefined" as the unit name but a single space as the literal name.
        UnitsConverter undefined = new UnitsConverter("Undefined / Not Used");
        assertEquals("Undefined", undefined.getUserUnitName());
        assertEquals(" ", undefined.getUserLiteralName());
        // No MdxHelper is registered for the PCM in this test, so 7 passes through unchanged.
        Signal noMdx = new Signal(1, 0xF40D, "FUEL", 0, 15, "GGDS", pcm, null, "Fuel economy", null);
        assertEquals(7, new UnitsConverter(noMdx, StandInHost.application).convertToUserUnits(7));
    }

    @Test
    void aTargetUnitSetLaterConvertsFromTheOriginalUnit() {
        UnitsConverter speed = new UnitsConverter("km/h");
        // The target is set after construction, yet the source is still km/h: 100 becomes 62.137.
        speed.setTargetUnit(Units.MILES_PER_HOUR);
        assertEquals(62.137, speed.convertToUserUnits(100), 0.001);
        UnitsConverter unknown = new UnitsConverter("furlong");
        unknown.setTargetUnit(null);
        assertEquals(100, unknown.convertToUserUnits(100));
    }

    @Test
    void withoutAUserUnitTheNameIsTheOriginalUnits() {
        // The MDX unit is m/s², while the signal's UNITS_RAW says "g"; the reported name follows
        // the MDX unit.
        StandInHost.mdxHelpers.put(HostFixture.PCM,
                new MdxHelper("MDX-PCM").setUnits(0xF40D, 0, 15, Units.METRES_PER_SECOND_SQUARED));
        Signal lateral = new Signal(1, 0xF40D, "LAT", 0, 15, "GGDS", pcm, Set.of(new Parameter("UNITS_GROUP",
                "STRING", "Acceleration"), new Parameter("UNITS_RAW", "STRING", "g")), "Lateral", null);
        UnitsConverter converter = new UnitsConverter(lateral, StandInHost.application);
        assertEquals("m/s²", converter.getUserUnitName());
        assertEquals("m/s²", converter.getUserLiteralName());
    }
}
