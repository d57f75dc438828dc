// Stand-in for the host's MDX helper: a module's MDX data (DIDs, units, ranges, rapid-data limits), filled by a caller.
package com.melbevan.otx.services.mdx;

import com.melbevan.etis.runtime.mdx.DidType;
import com.melbevan.etis.runtime.mdx.NumericRanges;
import com.melbevan.etis.runtime.mdx.TransmissionModeSupported;
import com.melbevan.etis.runtime.mdx.Units;
import com.melbevan.etis.runtime.mdx.resolver.MdxResolutionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The MDX data of one module. A test or the example fills it and puts it in
 * {@code standin.StandInHost.mdxHelpers} under the module's node address; what it was not given is not in the
 * MDX, and asking for it throws {@link MdxResolutionException}.
 */
public class MdxHelper {

    private final String procUID;
    private Long maxElementsInRequest;
    private Long bytesPerRapidPacket;
    private Long numberOfRapidPackets;
    private final List<TransmissionModeSupported> rapidDataSpeed = new ArrayList<>();
    private final Map<Integer, Long> didSizes = new HashMap<>();
    private final Map<Integer, DidType> didTypes = new HashMap<>();
    private final Map<String, Units> units = new HashMap<>();
    private final Map<String, NumericRanges> numericRanges = new HashMap<>();

    /** @param procUID the id of the MDX file */
    public MdxHelper(String procUID) {
        this.procUID = procUID;
    }

    /** Declares a DID of the module: its size in bytes and its type. */
    public MdxHelper addDid(int did, long sizeInBytes, DidType type) {
        didSizes.put(did, sizeInBytes);
        didTypes.put(did, type);
        return this;
    }

    /** The units of the subfield LSB..MSB of a DID. */
    public MdxHelper setUnits(int did, int lsb, int msb, Units mdxUnits) {
        units.put(did + ":" + lsb + ":" + msb, mdxUnits);
        return this;
    }

    public MdxHelper setNumericRanges(int did, String subFieldName, NumericRanges ranges) {
        numericRanges.put(did + ":" + subFieldName, ranges);
        return this;
    }

    public MdxHelper setMaxElementsInRequest(long maxElements) {
        maxElementsInRequest = maxElements;
        return this;
    }

    public MdxHelper setRapidPackets(long bytesPerPacket, long numberOfPackets) {
        bytesPerRapidPacket = bytesPerPacket;
        numberOfRapidPackets = numberOfPackets;
        return this;
    }

    public MdxHelper addRapidDataSpeed(TransmissionModeSupported mode) {
        rapidDataSpeed.add(mode);
        return this;
    }

    public String getProcUID() {
        return procUID;
    }

    public long getDidSize(int did) throws MdxResolutionException {
        return found(didSizes.get(did), String.format("DID %04X", did));
    }

    public DidType getDidType(int did) throws MdxResolutionException {
        return found(didTypes.get(did), String.format("DID %04X", did));
    }

    public Units getMdxUnits(int did, int lsb, int msb) throws MdxResolutionException {
        return found(units.get(did + ":" + lsb + ":" + msb),
                String.format("units of DID %04X bits %d..%d", did, msb, lsb));
    }

    public NumericRanges getNumericRangesForDid(int did, String subFieldName) throws MdxResolutionException {
        return found(numericRanges.get(did + ":" + subFieldName),
                String.format("numeric ranges of DID %04X subfield %s", did, subFieldName));
    }

    public long getMaxElementsInRequest() throws MdxResolutionException {
        return found(maxElementsInRequest, "max elements in request");
    }

    public long getNumberOfBytesPerRapidPacket() throws MdxResolutionException {
        return found(bytesPerRapidPacket, "bytes per rapid packet");
    }

    public long getNumberOfRapidPackets() throws MdxResolutionException {
        return found(numberOfRapidPackets, "number of rapid packets");
    }

    /** The rapid-data rates the module supports (empty when the MDX names none). */
    public List<TransmissionModeSupported> getRapidDataSpeed() throws MdxResolutionException {
        return rapidDataSpeed;
    }

    private <V> V found(V value, String what) throws MdxResolutionException {
        if (value == null) {
            throw new MdxResolutionException("Not in MDX " + procUID + ": " + what);
        }
        return value;
    }
}
