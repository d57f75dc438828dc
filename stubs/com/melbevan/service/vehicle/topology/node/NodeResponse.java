// Stand-in for the vehicle topology's record of one node: the node and the DIDs it answered at identification.
package com.melbevan.service.vehicle.topology.node;

import com.melbevan.service.vehicle.topology.did.DidResponse;

import java.util.ArrayList;
import java.util.List;

public class NodeResponse {

    private final Node node;
    private final List<DidResponse> didResponses;

    public NodeResponse(Node node, List<DidResponse> didResponses) {
        this.node = node;
        this.didResponses = didResponses == null ? new ArrayList<>() : new ArrayList<>(didResponses);
    }

    public Node getNode() {
        return node;
    }

    public List<DidResponse> getDidResponses() {
        return didResponses;
    }

    /** A topology node: its address and the MDX reference of its module data. */
    public static class Node {

        private final int address;
        private final String mdxRef;

        public Node(int address, String mdxRef) {
            this.address = address;
            this.mdxRef = mdxRef;
        }

        public int getAddress() {
            return address;
        }

        public String getMdxRef() {
            return mdxRef;
        }
    }
}
