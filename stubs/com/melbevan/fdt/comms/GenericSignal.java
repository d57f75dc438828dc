// Stand-in for the FDT comms layer's generic signal: a module DID subfield usable as a comms or measurement signal.
package com.melbevan.fdt.comms;

import com.melbevan.etis.runtime.mdx.Did;
import com.melbevan.etis.runtime.mdx.SubField;
import com.melbevan.fdt.runtime.dataAcquisition.core.channel.ChannelConfiguration;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.CommsSignal;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.MeasurementSignal;
import com.melbevan.fdt.runtime.dataAcquisition.core.data.SignalType;
import com.melbevan.otx.services.vehicle.model.Signal;

import javax.measure.Unit;

/**
 * The bits LSB..MSB of a DID of the module at a node address. Used as a comms signal (sampled from the DID), or,
 * once given a channel configuration, as a measurement signal of a probe channel.
 */
public class GenericSignal implements CommsSignal, MeasurementSignal {

    private final int nodeAddress;
    private final String signalId;
    private final int didId;
    private final int lsb;
    private final int msb;
    private final Unit<?> javaUnit;
    private int id;
    private ChannelConfiguration channelConfiguration;
    private Signal nakedSignal;

    public GenericSignal(int nodeAddress, String signalId, int didId, int lsb, int msb, Unit<?> javaUnit) {
        this.nodeAddress = nodeAddress;
        this.signalId = signalId;
        this.didId = didId;
        this.lsb = lsb;
        this.msb = msb;
        this.javaUnit = javaUnit;
        this.id = didId;
    }

    public int getNodeAddress() {
        return nodeAddress;
    }

    public int getDidID() {
        return didId;
    }

    public int getLsb() {
        return lsb;
    }

    public int getMsb() {
        return msb;
    }

    public String getSignalId() {
        return signalId;
    }

    /** The host signal this one was made from. */
    public Signal getNakedSignal() {
        return nakedSignal;
    }

    public void setNakedSignal(Signal nakedSignal) {
        this.nakedSignal = nakedSignal;
    }

    /** A measurement signal when it has a channel configuration, else a DID signal. */
    @Override
    public SignalType getType() {
        return channelConfiguration != null ? SignalType.MEASUREMENT : SignalType.DID;
    }

    @Override
    public SubField getSubField() {
        return new SubField(signalId, lsb, msb);
    }

    @Override
    public long getNodeId() {
        return nodeAddress;
    }

    /** The DID, sized to hold the MSB. */
    @Override
    public Did getDid() {
        return new Did(didId, msb / 8 + 1);
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public ChannelConfiguration getChannelConfig() {
        return channelConfiguration;
    }

    public void setChannelConfiguration(ChannelConfiguration channelConfiguration) {
        this.channelConfiguration = channelConfiguration;
    }

    @Override
    public Unit<?> getJavaUnit() {
        return javaUnit;
    }

    @Override
    public String toString() {
        return String.format("GenericSignal[%s, node 0x%X, DID 0x%04X, bits %d..%d]", signalId, nodeAddress, didId,
                msb, lsb);
    }
}
