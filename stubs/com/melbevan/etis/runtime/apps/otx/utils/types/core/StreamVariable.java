// Stand-in for the OTX runtime's stream variable: holds the measurement stream the data-buffer reader reads.
package com.melbevan.etis.runtime.apps.otx.utils.types.core;

import com.melbevan.etis.runtime.apps.otx.utils.types.GuardedValue;

/** Holds a measurement stream; callers cast {@link #getValue()} to the stream type. */
public class StreamVariable extends GuardedValue<Object> {

    public StreamVariable(Object stream) {
        super(stream);
    }
}
