// Stand-in for the host's session feedback event: an application's content stored in the session.
package com.melbevan.otx.services.session.feedback.model_.fdrs;

public class Event {

    private final String applicationId;
    private final Object content;
    private final long timestamp;

    public Event(String applicationId, Object content, long timestamp) {
        this.applicationId = applicationId;
        this.content = content;
        this.timestamp = timestamp;
    }

    /** Creation time, milliseconds since the epoch. */
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "Event{applicationId=" + applicationId + ", content=" + content + "}";
    }
}
