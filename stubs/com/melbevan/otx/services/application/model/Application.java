// Stand-in for the host's application model: the ids and title of a running application (tool).
package com.melbevan.otx.services.application.model;

import java.util.ArrayList;
import java.util.List;

public class Application {

    private final String moidref;
    private final String procUid;
    private final String uid;
    private final String title;
    private final List<String> issueNodes = new ArrayList<>();

    public Application(String moidref, String procUid, String uid, String title) {
        this.moidref = moidref;
        this.procUid = procUid;
        this.uid = uid;
        this.title = title;
    }

    public String getMoidref() {
        return moidref;
    }

    public String getProcUid() {
        return procUid;
    }

    public String getUid() {
        return uid;
    }

    public String getTitle() {
        return title;
    }

    /** Nodes with known data issues, as "NAME[hexaddress]"; the list is live. */
    public List<String> getIssueNodes() {
        return issueNodes;
    }

    @Override
    public String toString() {
        return title + " (" + procUid + ")";
    }
}
