// Stand-in for the vehicle topology service's checked failure to give topology data.
package com.melbevan.service.vehicle.topology.exceptions;

public class TopologyDataException extends Exception {

    private static final long serialVersionUID = 1L;

    public TopologyDataException(String message) {
        super(message);
    }

    public TopologyDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
