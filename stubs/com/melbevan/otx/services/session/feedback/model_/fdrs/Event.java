// Stand-in for the host's session feedback event: an application's content stored in the session.
package com.melbevan.otx.services.session.feedback.model_.fdrs;

public class Event {

    private final String applicationId;
    private final Object content;

    public Event(String applicationId, Object content) {
        this.applicationId = applicationId;
        this.content = content;
    }

    @Override
    public String toString() {
        return "Event{applicationId=" + applicationId + ", content=" + content + "}";
    }
}
