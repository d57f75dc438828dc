// Stand-in for the vehicle topology's network types (the physical network a node sits on).
package com.melbevan.service.vehicle.topology.node;

public enum NetworkType {
    HS,
    HS2,
    HS3,
    MS_CAN,
    MS1,
    DOIP
}
