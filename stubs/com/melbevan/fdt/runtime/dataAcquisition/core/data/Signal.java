// Stand-in for the data-acquisition runtime's signal: the common parent of comms and measurement signals.
package com.melbevan.fdt.runtime.dataAcquisition.core.data;

/** A signal that a data-acquisition session samples. */
public interface Signal {
}
