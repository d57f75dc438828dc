// Stand-in for the ETIS runtime's MDX units: the engineering units a module's MDX data gives a value in.
package com.melbevan.etis.runtime.mdx;

/** An MDX unit: a name ("Kilometres per hour") and a literal ("km/h"). */
public enum Units {
    UNDEFINED("Undefined", "Undefined / Not Used"),
    PERCENT("Percent", "%"),
    KILOMETRES_PER_HOUR("Kilometres per hour", "km/h"),
    MILES_PER_HOUR("Miles per hour", "mph"),
    METRES_PER_SECOND_SQUARED("Metres per second squared", "m/s²"),
    FEET_PER_SECOND_SQUARED("Feet per second squared", "ft/s²"),
    REVOLUTIONS_PER_MINUTE("Revolutions per minute", "rpm"),
    DEGREES_CELSIUS("Degrees Celsius", "°C"),
    DEGREES_FAHRENHEIT("Degrees Fahrenheit", "°F"),
    VOLTS("Volts", "V"),
    MILLIVOLTS("Millivolts", "mV"),
    AMPERES("Amperes", "A"),
    MILLIAMPERES("Milliamperes", "mA"),
    OHMS("Ohms", "Ω"),
    KILOPASCALS("Kilopascals", "kPa"),
    POUNDS_PER_SQUARE_INCH("Pounds per square inch", "psi"),
    SECONDS("Seconds", "s"),
    MILLISECONDS("Milliseconds", "ms"),
    KILOMETRES("Kilometres", "km"),
    MILES("Miles", "mi"),
    METRES("Metres", "m"),
    FEET("Feet", "ft"),
    LITRES("Litres", "L"),
    GALLONS_US("US gallons", "gal"),
    LITRES_PER_100_KILOMETRES("Litres per 100 kilometres", "L/100km"),
    MILES_PER_GALLON_US("Miles per US gallon", "mpg"),
    GRAMS_PER_SECOND("Grams per second", "g/s"),
    POUNDS_PER_MINUTE("Pounds per minute", "lb/min"),
    NEWTON_METRES("Newton metres", "Nm"),
    POUND_FEET("Pound feet", "lb-ft"),
    DEGREES("Degrees", "°");

    private final String name;
    private final String literal;

    Units(String name, String literal) {
        this.name = name;
        this.literal = literal;
    }

    /** The unit whose literal (or else name) is the given text, or null when there is none. */
    public static Units get(String literal) {
        for (Units units : values()) {
            if (units.literal.equals(literal)) {
                return units;
            }
        }
        for (Units units : values()) {
            if (units.name.equals(literal)) {
                return units;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public String getLiteral() {
        return literal;
    }

    @Override
    public String toString() {
        return literal;
    }
}
