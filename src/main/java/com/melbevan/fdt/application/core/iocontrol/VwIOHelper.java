package com.melbevan.fdt.application.core.iocontrol;

import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.otx.services.vehicle.model.MDLItem;
import com.melbevan.otx.services.vehicle.model.Parameter;
import com.melbevan.otx.services.vehicle.model.Signal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class used to handle IOControl transfer-function needs.
 *
 * The IOControl data is read from the "DATALOGGER_IO_DATA" parameter, delimited by "~".
 */

public class VwIOHelper {

    /**
     * Stores the signal id and IOTypeSignal in order to perform
     * computeMask function
     */
    private static Map<String, IOTypeSignal> mapIOSignalType = new HashMap<String, IOTypeSignal>();

    /**
     * Stores the signal id and IOTypeSignal in order to perform computeMask
     * function
     */
    private static Map<String, IOTypeSignal> storedValues = new HashMap<String, IOTypeSignal>();

    /**
     * List of fields parsed from the Signal IOControl infos.
     */
    private static List<String> dataList = new ArrayList<String>();

    /**
     * Reads DATALOGGER_IO_DATA from each item and keys the parsed record by signal id. The first
     * field selects the type, and each type needs a minimum number of fields: type 0 needs 10,
     * type 1 needs 9, type 2 needs 4. Extra fields are ignored. Items with too few fields or
     * another type value are skipped. Entries build up across calls because the map is static.
     */
    public static void storeDataOfIOtype(List<MDLItem> mdlItemList) {

        int fieldCount = 0;
        for (MDLItem mdlItem : mdlItemList) {
            Parameter ioControlParameter = mdlItem.getParameter("DATALOGGER_IO_DATA");
            if (ioControlParameter != null) {
                // A limit of 0 drops trailing empty fields, so "2~a~~" splits into 2 fields, not
                // 4, and falls below the type 2 minimum.
                dataList = Arrays.asList(ioControlParameter.getValue().split("~", 0));

                fieldCount = dataList.size();

                // IOtype 0
                if (fieldCount >= 10 && dataList.get(0).equals("0")) {
                    IOTypeSignal ioTypeSignal = new IOTypeSignal(dataList.get(0), dataList.get(1), dataList.get(2), dataList.get(3),
                            dataList.get(4), dataList.get(5), dataList.get(6), dataList.get(7), dataList.get(8),
                            dataList.get(9));
                    // A later item with the same signal id replaces the earlier record.
                    mapIOSignalType.put(mdlItem.getSignalId(), ioTypeSignal);
                }

                // IOtype 1
                else if (fieldCount >= 9 && dataList.get(0).equals("1")) {
                    IOTypeSignal ioTypeSignal = new IOTypeSignal(dataList.get(0), dataList.get(1), dataList.get(2), dataList.get(3),
                            dataList.get(4), dataList.get(5), dataList.get(6), dataList.get(7), dataList.get(8));

                    mapIOSignalType.put(mdlItem.getSignalId(), ioTypeSignal);
                }

                // IOtype 2
                else if (fieldCount >= 4 && dataList.get(0).equals("2")) {
                    IOTypeSignal ioTypeSignal = new IOTypeSignal(dataList.get(0), dataList.get(1), dataList.get(2), dataList.get(3));
                    mapIOSignalType.put(mdlItem.getSignalId(), ioTypeSignal);

                }
            }

        }

        // When nothing has been parsed, storedValues keeps its previous map. After this call both
        // fields refer to the same map, so later puts also show up in storedValues.
        if (mapIOSignalType.size() > 0) {
            setStoredValues(mapIOSignalType);
        }
    }

    /**
     * @param storedValues the storedValues to set
     */
    public static void setStoredValues(Map<String, IOTypeSignal> storedValues) {
        VwIOHelper.storedValues = storedValues;
    }

    /**
     * @return the storedValues
     */
    public static Map<String, IOTypeSignal> getStoredValues() {
        return storedValues;
    }

    /**
     * helper method to calculate the transfer-function specific mask
     * 
     * @param signal - signal object
     * @return ByteCollection - mask in byte format.
     */
    public static ByteCollection computeMask(Signal signal) {
        byte[] mask = null;

        // Size is the mask length in bytes and lsb is the bit to set. For example, size 4 and lsb
        // 13 give byte 1, bit 5, which is {0x00, 0x20, 0x00, 0x00}. Only that one bit is set, and
        // lsb must be below size * 8. With no stored record, or a null size or lsb, an empty
        // collection is returned.
        IOTypeSignal ioTypeSignal = storedValues.get(signal.getSignalId());

        if (ioTypeSignal != null && ioTypeSignal.getSize() != null && ioTypeSignal.getLsb() != null) {
            mask = new byte[Integer.parseInt(ioTypeSignal.getSize())];
            int lsb = Integer.parseInt(ioTypeSignal.getLsb());
            int byteIndex = lsb / 8;
            int bitIndex = lsb % 8;
            mask[byteIndex] |= 1 << bitIndex;
        }
        ByteCollection maskCollection = null;
        if (mask != null) {
            maskCollection = ByteCollection.createWrap(mask);
        } else {
            maskCollection = new ByteCollection();
        }
        return maskCollection;
    }

}
