// Stand-in for the ETIS runtime's MDX kind of DID (how its subfields share its bytes).
package com.melbevan.etis.runtime.mdx;

public enum DidType {
    NUMERIC("Numeric"),
    STATE_ENCODED("State Encoded"),
    BITMAPPED("Bitmapped"),
    PACKETED("Packeted");

    private final String literal;

    DidType(String literal) {
        this.literal = literal;
    }

    public String getLiteral() {
        return literal;
    }
}
