// Stand-in for the data-acquisition runtime's error event: an exception raised while sampling.
package com.melbevan.fdt.runtime.dataAcquisition.core.data.events;

/** An error while sampling (type ERROR, or MEASUREMENT_ERROR for the measurement module). */
public class ErrorEvent implements DaqEvent {

    private final EventType type;
    private final long timestamp;
    private final String className;
    private final String message;

    /**
     * @param type ERROR or MEASUREMENT_ERROR
     * @param timestamp microseconds
     * @param error the exception raised
     */
    public ErrorEvent(EventType type, long timestamp, Throwable error) {
        this.type = type;
        this.timestamp = timestamp;
        this.className = error.getClass().getName();
        this.message = error.getMessage();
    }

    @Override
    public EventType getType() {
        return type;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    /** The class name of the exception raised. */
    public String getClassName() {
        return className;
    }

    @Override
    public String toString() {
        return type + "@" + timestamp + "[" + className + ": " + message + "]";
    }
}
