// Stand-in for the vehicle topology's module specification categories (diagnostic protocol families).
package com.melbevan.service.vehicle.topology.node;

public enum SpecificationCategory {
    GGDS,
    GDS,
    JMC_GGDS_2,
    JMC_GGDS_3,
    JMC_GGDS_4,
    VW_GGDS,
    VW_GGDS_2
}
