// Stand-in for the VCMM measurement module's API: the connection that GetMeasurementConnection hands out.
package com.bosch.vcmm.measurement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The connection to the measurement module. */
public class JMmApiInterface {

    private static final Logger LOG = LoggerFactory.getLogger(JMmApiInterface.class);

    /**
     * Disconnects a channel of the measurement module.
     *
     * @param channelHandle the handle the channel was connected with
     * @return 0 when disconnected, -1 for no handle
     */
    public int JMMDisconnectChannel(Integer channelHandle) {
        if (channelHandle == null) {
            return -1;
        }
        LOG.info("[stand-in VCMM] channel with handle {} disconnected", channelHandle);
        return 0;
    }
}
