// Stand-in for the data-acquisition runtime's stream overflow: events were lost because the stream was full.
package com.melbevan.fdt.runtime.dataAcquisition.core.data.stream;

import java.io.IOException;

/** The stream was full and events were dropped. */
public class BufferOverflowException extends IOException {

    private static final long serialVersionUID = 1L;

    public BufferOverflowException(String message) {
        super(message);
    }
}
