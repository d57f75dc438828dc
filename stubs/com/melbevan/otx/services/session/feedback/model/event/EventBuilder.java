// Stand-in for the host's builder of session feedback events.
package com.melbevan.otx.services.session.feedback.model.event;

import com.melbevan.otx.services.session.feedback.model_.fdrs.Event;

public class EventBuilder {

    private Object content;
    private String applicationId;

    public EventBuilder setContent(Object content) {
        this.content = content;
        return this;
    }

    public EventBuilder setApplicationId(String applicationId) {
        this.applicationId = applicationId;
        return this;
    }

    public Event createEvent() {
        return new Event(applicationId, content);
    }
}
