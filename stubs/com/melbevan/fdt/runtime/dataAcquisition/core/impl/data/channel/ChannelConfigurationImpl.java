// Stand-in for the data-acquisition runtime's channel configuration bean of a measurement (probe) channel.
package com.melbevan.fdt.runtime.dataAcquisition.core.impl.data.channel;

import com.melbevan.fdt.runtime.dataAcquisition.core.channel.ChannelConfiguration;

import javax.measure.Quantity;
import javax.measure.quantity.Time;

/** A measurement channel: what it measures, its sample period and its channel number. */
public class ChannelConfigurationImpl implements ChannelConfiguration {

    private final String measurementType;
    private final Quantity<Time> samplePeriod;
    private ChannelID channelId;
    private Integer channelHandle;

    /**
     * @param measurementType what the channel measures (the MDL measurement type)
     * @param samplePeriod the sample period
     * @param channelId the channel
     */
    public ChannelConfigurationImpl(String measurementType, Quantity<Time> samplePeriod, ChannelID channelId) {
        this.measurementType = measurementType;
        this.samplePeriod = samplePeriod;
        this.channelId = channelId;
    }

    @Override
    public ChannelID getChannelID() {
        return channelId;
    }

    public void setChannelNumber(ChannelID channelId) {
        this.channelId = channelId;
    }

    @Override
    public boolean isPreconnected() {
        return channelHandle != null;
    }

    @Override
    public Integer getChannelHandle() {
        return channelHandle;
    }

    @Override
    public void setChannelHandle(Integer handle) {
        this.channelHandle = handle;
    }

    @Override
    public String toString() {
        return "Channel[" + channelId + ", type " + measurementType + ", period " + samplePeriod + "]";
    }
}
