// Stand-in for the ETIS vehicle bean: its VIN and its topology (the nodes found and the DIDs they answered).
package com.melbevan.etis.vehicle.beans;

import com.melbevan.service.vehicle.topology.exceptions.TopologyDataException;
import com.melbevan.service.vehicle.topology.node.NodeResponse;

import java.util.ArrayList;
import java.util.List;

public class Vehicle {

    private final Vin vin;
    private final Topology topology = new Topology();

    public Vehicle(Vin vin) {
        this.vin = vin;
    }

    public Vin getVin() {
        return vin;
    }

    public Topology getTopology() {
        return topology;
    }

    /** The vehicle's topology. Until it has been read ({@link #setCurrentDidList}) it cannot be given. */
    public static class Topology {

        private List<NodeResponse> currentDidList;

        public void setCurrentDidList(List<NodeResponse> nodeResponses) {
            this.currentDidList = nodeResponses == null ? null : new ArrayList<>(nodeResponses);
        }

        public List<NodeResponse> getCurrentDidList() throws TopologyDataException {
            if (currentDidList == null) {
                throw new TopologyDataException("No topology data read for this vehicle");
            }
            return currentDidList;
        }
    }
}
