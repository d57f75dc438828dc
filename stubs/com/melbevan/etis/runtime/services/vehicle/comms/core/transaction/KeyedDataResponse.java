// Stand-in for the comms core's response whose data is keyed (DID -> value, routine parameter -> value).
package com.melbevan.etis.runtime.services.vehicle.comms.core.transaction;

import com.melbevan.etis.runtime.services.vehicle.comms.core.exception.NoSuchDataException;
import com.melbevan.etis.runtime.utils.io.ByteCollection;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One module's response. The raw data is the response address (4 bytes, big-endian) followed by the UDS response
 * bytes; a negative response has no data keys.
 */
public class KeyedDataResponse<K, V> {

    private final int address;
    private final boolean positive;
    private final ByteCollection rawData;
    private final Map<K, V> data;

    public KeyedDataResponse(int address, boolean positive, ByteCollection rawData, Map<K, V> data) {
        this.address = address;
        this.positive = positive;
        this.rawData = rawData;
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    /** The address the module answered from (its node address + 8). */
    public int getAddress() {
        return address;
    }

    public boolean isPositive() {
        return positive;
    }

    public ByteCollection getRawData() {
        return rawData;
    }

    public Set<K> getDataKeys() {
        return data.keySet();
    }

    public V getData(K key) throws NoSuchDataException {
        if (!data.containsKey(key)) {
            throw new NoSuchDataException("No data for " + key + " in the response from address "
                    + String.format("0x%X", address));
        }
        return data.get(key);
    }

    @Override
    public String toString() {
        return "KeyedDataResponse[address=" + String.format("0x%X", address) + ", positive=" + positive
                + ", data=" + data + "]";
    }
}
