// Stand-in for the host's IDS-tools feedback bean: the JAXB elements of a tool's results.
package com.melbevan.otx.services.session.feedback.model_.idsfeedback.idstools;

import com.melbevan.etis.jaxb.beans.JAXBSerialisable;

import javax.xml.bind.JAXBElement;
import java.util.ArrayList;
import java.util.List;

public class IDSTools {

    private final List<JAXBElement<? extends JAXBSerialisable>> contents = new ArrayList<>();

    /** The contents; the list is live. */
    public List<JAXBElement<? extends JAXBSerialisable>> getContents() {
        return contents;
    }

    @Override
    public String toString() {
        return "IDSTools" + contents;
    }
}
