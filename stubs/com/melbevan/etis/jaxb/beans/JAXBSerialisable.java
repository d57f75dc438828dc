// Stand-in for the ETIS marker of JAXB-serialisable result beans.
package com.melbevan.etis.jaxb.beans;

public interface JAXBSerialisable {
}
