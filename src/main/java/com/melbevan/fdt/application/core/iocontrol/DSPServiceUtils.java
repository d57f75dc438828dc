package com.melbevan.fdt.application.core.iocontrol;

import com.melbevan.dsp.domain.vehicle.comms.api.VehicleNetwork;
import com.melbevan.service.vehicle.topology.node.NetworkType;

/**
 * Maps module names to the protocol strings used by the DSP service, and topology network types to
 * vehicle networks.
 */
public class DSPServiceUtils {

    private static final String GGDS_PROTOCOL = "GGDS-14229";
    private static final String GDS_PROTOCOL = "GDS-CAN";
    private static final String VW_GGDS_PROTOCOL = "VW_GGDS";
    private static final String VW_GGDS_2_PROTOCOL = "VW_GGDS_2";
    private static final String JMC_GGDS_PROTOCOL = "JMC_GGDS";
    private static final String JMC_GGDS_2_PROTOCOL = "JMC_GGDS_2";
    private static final String JMC_GGDS_3_PROTOCOL = "JMC_GGDS_3";
    private static final String JMC_GGDS_4_PROTOCOL = "JMC_GGDS_4";

    /**
     * Returns the protocol for module GGDS or GDS
     *
     * @param moduleName Module name
     * @return GGDS/GDS protocol
     */
    public static String getModuleProtocol(String moduleName) {
        // A null name yields an empty string, not GDS-CAN, so callers can tell a missing name from
        // a plain GDS module.
        String protocol = "";

        if (moduleName != null) {
            // The check is a case-sensitive substring match, so any name containing "GGDS" goes to
            // the exact-name switch and never falls back to GDS-CAN.
            protocol = (moduleName.contains("GGDS")) ? getProtocol(moduleName) : GDS_PROTOCOL;
        }
        return protocol;
    }

    /**
     * Return the protocol defined As per DSP Service definition
     *
     * @param moduleName Module name
     * @return Protocol associated specific to a particular module
     */
    private static String getProtocol(String moduleName) {
        String protocol = "";

        // Only the exact names listed map to a protocol; a GGDS-containing name not listed here
        // yields an empty string. Only "GGDS" is renamed; the others map to a string equal to the
        // name.
        switch (moduleName) {
            case "GGDS":
                protocol = GGDS_PROTOCOL;
                break;
            case "VW_GGDS":
                protocol = VW_GGDS_PROTOCOL;
                break;
            case "VW_GGDS_2":
                protocol = VW_GGDS_2_PROTOCOL;
                break;
            case "JMC_GGDS":
                protocol = JMC_GGDS_PROTOCOL;
                break;
            case "JMC_GGDS_2":
                protocol = JMC_GGDS_2_PROTOCOL;
                break;

            case "JMC_GGDS_3":
                protocol = JMC_GGDS_3_PROTOCOL;
                break;
            case "JMC_GGDS_4":
                protocol = JMC_GGDS_4_PROTOCOL;
                break;
            default:
                break;
        }
        return protocol;

    }

    /**
     * Return whether it is GGDS module
     *
     * @param moduleName Module name
     * @return True if it is GGDS module else False
     */
    public static boolean isGgdsModule(String moduleName) {
        // Anything that does not resolve to GDS-CAN counts as GGDS, including a null name or an
        // unlisted GGDS name, since both resolve to an empty string.
        return !GDS_PROTOCOL.equalsIgnoreCase(getModuleProtocol(moduleName));
    }

    /**
     * Maps the topology network type to the vehicle network
     *
     * @param networkType Topology network type
     * @return Vehicle network, HS when the type is null or not mapped
     */
    public static VehicleNetwork getVehicleNetworkValue(NetworkType networkType) {
        VehicleNetwork vehicleNetwork;

        // A missing network type is treated like the default case and goes to HS.
        if (networkType == null) {
            vehicleNetwork = VehicleNetwork.HS;
        } else {
            switch (networkType) {
                case MS_CAN:
                    vehicleNetwork = VehicleNetwork.MS;
                    break;
                case HS2:
                case HS3:
                case MS1: // HS2 network will contain MS1 module
                    vehicleNetwork = VehicleNetwork.HS2;
                    break;
                case DOIP:
                    vehicleNetwork = VehicleNetwork.DOIP;
                    break;
                // All other network types come under HS category
                default:
                    vehicleNetwork = VehicleNetwork.HS;
                    break;
            }
        }
        return vehicleNetwork;
    }

}
