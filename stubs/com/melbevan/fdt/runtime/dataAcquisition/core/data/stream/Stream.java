// Stand-in for the data-acquisition runtime's stream: the bounded buffer of DAQ events a session writes and apps read.
package com.melbevan.fdt.runtime.dataAcquisition.core.data.stream;

import com.melbevan.fdt.runtime.dataAcquisition.core.data.events.DaqEvent;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A bounded FIFO of DAQ events. The session writes; when the stream is full, new events are dropped and the next read
 * throws {@link BufferOverflowException} once. Reading from an empty stream throws {@link IOException}.
 */
public class Stream {

    private final int capacity;
    private final Deque<DaqEvent> events = new ArrayDeque<>();
    private int dropped;

    /** @param capacity the number of events the stream holds */
    public Stream(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("stream capacity must be positive: " + capacity);
        }
        this.capacity = capacity;
    }

    /** Writes an event; false (and the event dropped) when the stream is full. */
    public synchronized boolean write(DaqEvent event) {
        if (events.size() >= capacity) {
            dropped++;
            return false;
        }
        events.addLast(event);
        return true;
    }

    /** The number of events ready to read. */
    public synchronized int getAvailable() throws IOException {
        return events.size();
    }

    /** Reads the oldest event. */
    public synchronized DaqEvent read() throws IOException {
        checkOverflow();
        DaqEvent event = events.pollFirst();
        if (event == null) {
            throw new IOException("stream is empty");
        }
        return event;
    }

    /** Reads up to count events into buffer from offset; the number read. */
    public synchronized int read(DaqEvent[] buffer, int offset, int count) throws IOException {
        if (offset < 0 || count < 0 || offset + count > buffer.length) {
            throw new IndexOutOfBoundsException("offset " + offset + ", count " + count + ", length " + buffer.length);
        }
        checkOverflow();
        if (count > 0 && events.isEmpty()) {
            throw new IOException("stream is empty");
        }
        int read = 0;
        while (read < count && !events.isEmpty()) {
            buffer[offset + read] = events.pollFirst();
            read++;
        }
        return read;
    }

    /** Drops every event in the stream. */
    public synchronized void clear() {
        events.clear();
        dropped = 0;
    }

    private void checkOverflow() throws BufferOverflowException {
        if (dropped > 0) {
            int lost = dropped;
            dropped = 0;
            throw new BufferOverflowException(lost + " events dropped: stream full (" + capacity + ")");
        }
    }
}
