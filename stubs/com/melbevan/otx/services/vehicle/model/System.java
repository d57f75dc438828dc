// Stand-in for the host's vehicle system: a system group that can be selected (a Group).
package com.melbevan.otx.services.vehicle.model;

import java.util.List;

public class System extends Group {

    public System(String title, String uid, List<Section> sections) {
        super(title, uid, sections);
    }
}
