// Stand-in for the data-acquisition runtime's channel configuration of a measurement (probe) channel.
package com.melbevan.fdt.runtime.dataAcquisition.core.channel;

/** The configuration of one measurement channel. */
public interface ChannelConfiguration {

    ChannelID getChannelID();

    /** Whether the channel was connected on the measurement module before the session (it holds a handle). */
    boolean isPreconnected();

    /** The handle of the channel's connection on the measurement module, or null when not connected. */
    Integer getChannelHandle();

    void setChannelHandle(Integer handle);

    /** The identifier of a measurement channel. */
    final class ChannelID {

        private final int id;

        public ChannelID(int id) {
            this.id = id;
        }

        public int getID() {
            return id;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ChannelID && ((ChannelID) other).id == id;
        }

        @Override
        public int hashCode() {
            return id;
        }

        @Override
        public String toString() {
            return "CH" + id;
        }
    }
}
