// Stand-in for the host's system group: a titled group of sections, each holding modules.
package com.melbevan.otx.services.vehicle.model;

import java.util.ArrayList;
import java.util.List;

public class Group {

    private final String title;
    private final String uid;
    private final List<Section> sections;

    public Group(String title, String uid, List<Section> sections) {
        this.title = title;
        this.uid = uid;
        this.sections = sections == null ? new ArrayList<>() : new ArrayList<>(sections);
    }

    public String getTitle() {
        return title;
    }

    public String getUid() {
        return uid;
    }

    public List<Section> getSections() {
        return sections;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + title + ", " + uid + "}";
    }
}
