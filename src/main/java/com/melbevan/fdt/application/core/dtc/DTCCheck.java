/*
 * Reads stored diagnostic trouble codes from the modules reachable through a ModuleController and
 * tests whether any of them belongs to a fixed code group. Each public check method passes its
 * group to checkForDtcs. That method uses the private getListOfDtcs to send one status-mask
 * request, flatten the records from every response into a single list, and search it. readDtcs
 * returns that same list for callers that want the codes themselves, and it swallows communication
 * failures. When the FAKE_CONNECTION system property is true, neither path contacts the
 * controller: the checks return false and readDtcs returns an empty list.
 */
package com.melbevan.fdt.application.core.dtc;

import com.melbevan.etis.runtime.mdx.Dtc;
import com.melbevan.etis.runtime.services.vehicle.comms.iso14229.storeddata.response.DtcAndStatusRecordListResponse;
import com.melbevan.etis.runtime.services.vehicle.comms.iso14229.storeddata.response.data.DtcAndStatusRecord;
import com.melbevan.etis.runtime.utils.io.ByteCollection;
import com.melbevan.fdt.comms.ModuleController;
import com.melbevan.fdt.comms.exceptions.FdtCommsException;
import com.melbevan.otx.log.utils.Formatters;
import com.melbevan.otx.services.system.SystemProperties;
import com.melbevan.otx.services.system.SystemPropertyType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DTCCheck {

    private static final Logger LOG = LoggerFactory.getLogger(DTCCheck.class);

    /**
     * Every code here also appears in CMP_CKP_DTCS, so for the same stored codes checkCmpCkpDtcs
     * is true whenever checkCmpDtcs is.
     */
    static final long[] CMP_DTCS = {
            0x0340, 0x0341, 0x0342, 0x0343, 0x0344, 0x0345, 0x0346, 0x0347, 0x0348, 0x0349,
            0x0365, 0x0366, 0x0367, 0x0368, 0x0369, 0x0390, 0x0391, 0x0392, 0x0393, 0x0394,
            0x1309, 0x1336, 0x1340, 0x1341
    };

    static final long[] STARTER_DTCS = {0x162F};

    static final long[] CMP_CKP_DTCS = {
            0x0016, 0x0017, 0x0018, 0x0019, 0x0340, 0x0341, 0x0342, 0x0343, 0x0344, 0x0345,
            0x0346, 0x0347, 0x0348, 0x0349, 0x0365, 0x0366, 0x0367, 0x0368, 0x0369, 0x0390,
            0x0391, 0x0392, 0x0393, 0x0394, 0x1309, 0x1336, 0x1340, 0x1341, 0x1345
    };

    static final long[] FT_ERFS_DTCS = {
            0x0201, 0x0202, 0x0203, 0x0204, 0x0205, 0x0206, 0x062D, 0x062E, 0x0230, 0x0231,
            0x0232, 0x025A, 0x025B, 0xC109, 0xE10B, 0x0627, 0x0628, 0x0629, 0x1230, 0x1231,
            0x1232, 0x1233, 0x1234, 0x1235, 0x1236, 0x1237, 0x1238, 0x0087, 0x0088, 0x0148,
            0x00C6, 0x0190, 0x0191, 0x0192, 0x0193, 0x0194
    };

    private static final ByteCollection STATUS_MASK = ByteCollection.parse("8F");
    /**
     * (byte) 0x8F holds -113 as a signed Java byte but keeps the same bit pattern, and this is the
     * value passed in the controller request.
     */
    private static final byte MASK = (byte) 0x8F;


    public static boolean checkCmpDtcs(ModuleController controller) throws FdtCommsException {
        boolean hasCmpDtcs = checkForDtcs(controller, CMP_DTCS);
        if (hasCmpDtcs) {
            LOG.info("CMP DTC Found");
        }

        return hasCmpDtcs;
    }

    public static boolean checkStarterDtcs(ModuleController controller) throws FdtCommsException {
        boolean hasStarterDtcs = checkForDtcs(controller, STARTER_DTCS);
        if (hasStarterDtcs) {
            LOG.info("STARTER DTC Found");
        }

        return hasStarterDtcs;
    }

    public static boolean checkCmpCkpDtcs(ModuleController controller) throws FdtCommsException {
        boolean hasCmpCkpDtcs = checkForDtcs(controller, CMP_CKP_DTCS);
        if (hasCmpCkpDtcs) {
            LOG.info("CMP/CKP DTC Found");
        }

        return hasCmpCkpDtcs;
    }

    /**
     * Unlike the other check methods, this one also logs a line when the result is negative.
     */
    public static boolean checkErfsCmpCkpDtcs(ModuleController controller) throws FdtCommsException {
        boolean hasErfsDtcs = checkForDtcs(controller, FT_ERFS_DTCS);
        if (hasErfsDtcs) {
            LOG.info("ERFS DTC Found.");
        } else {
            LOG.info("ERFS are not found.");
        }
        return hasErfsDtcs;
    }

    /**
     * Returns true at the first DTC read whose number is in dtcNums. The int number is widened to
     * long for ArrayUtils.contains, so a DTC numbered 0x162F matches the STARTER_DTCS entry. A
     * null controller or an empty read gives false, and communication failures propagate to the
     * caller.
     */
    public static boolean checkForDtcs(ModuleController controller, long[] dtcNums) throws FdtCommsException {
        boolean hasDtcs = false;

        // This is checked before the null test, so a fake connection never reaches the controller.
        if (Boolean.parseBoolean(SystemProperties.getProperty(SystemPropertyType.FAKE_CONNECTION))) {
            return false;
        }

        if (controller != null) {
            List<Dtc> dtcList = getListOfDtcs(controller);
            for (Dtc dtc : dtcList) {
                final int dtcNum = dtc.getNumber();
                if (ArrayUtils.contains(dtcNums, dtcNum)) {
                    hasDtcs = true;
                    break;
                }
            }
        }
        return hasDtcs;
    }

    /**
     * Every path returns a non-null list: it is empty on a fake connection, on a null controller,
     * or after an FdtCommsException, which is logged rather than thrown.
     */
    public static List<Dtc> readDtcs(ModuleController controller) {
        List<Dtc> dtcList = new ArrayList<Dtc>();

        try {

            if (Boolean.parseBoolean(SystemProperties.getProperty(SystemPropertyType.FAKE_CONNECTION))) {
                return dtcList;
            }

            if (controller != null) {
                dtcList = getListOfDtcs(controller);
            }

        } catch (FdtCommsException e) {
            LOG.error("readDtcs failed", e);
        }

        return dtcList;
    }

    private static List<Dtc> getListOfDtcs(ModuleController controller) throws FdtCommsException {
        List<Dtc> dtcList = new ArrayList<>();
        // MASK is sent once, and the reply can hold several responses, each carrying its own
        // responder address.
        List<DtcAndStatusRecordListResponse> responseList = controller.reportDTCAndStatusRecordListByStatusMask(MASK);
        for (DtcAndStatusRecordListResponse response : responseList) {
            // For example, a response address of 0x7E8 gives 0x7E0; the value is only used for
            // logging.
            final int nodeAddress = response.getAddress() - 0x08; // node address of the responding module
            LOG.info("Reading/decoding DTCs from module node : {}", Formatters.hex4uc(nodeAddress));
            // Map keys are ignored, records from all entries are merged, and records without a
            // decoded Dtc are skipped.
            for (Map.Entry<?, List<DtcAndStatusRecord>> entry : response.getAllRecords().entrySet()) {
                List<DtcAndStatusRecord> dtcAndStatusRecordList = entry.getValue();
                for (DtcAndStatusRecord singleDTC : dtcAndStatusRecordList) {
                    Dtc dtc = singleDTC.getDtc();
                    if (dtc != null) {
                        dtcList.add(dtc);
                        LOG.info("DTC CODE = {}", Formatters.hex4uc(dtc.getNumber()));
                    }
                }
            }
            // dtcList is shared across responses, so this size is the running total over all
            // responses so far, not the count for this module.
            LOG.info("debugging:  dtcList size= {}", dtcList.size());
        }
        return dtcList;
    }

}
