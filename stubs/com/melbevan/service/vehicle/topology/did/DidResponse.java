// Stand-in for the vehicle topology's record of one DID read at identification: the DID and its response bytes.
package com.melbevan.service.vehicle.topology.did;

import java.util.HexFormat;

public class DidResponse {

    private final Did did;
    private final Response response;

    /**
     * @param identifier the DID as upper-case hex, e.g. "F163"
     * @param responseBytes the bytes it answered, or null when it gave no response
     */
    public DidResponse(String identifier, byte[] responseBytes) {
        this.did = new Did(identifier);
        this.response = responseBytes == null ? null : new Response(responseBytes);
    }

    public Did getDid() {
        return did;
    }

    /** The response, or null when the DID gave none. */
    public Response getResponse() {
        return response;
    }

    /** The DID descriptor. */
    public static class Did {

        private final String identifier;

        public Did(String identifier) {
            this.identifier = identifier;
        }

        public String getIdentifier() {
            return identifier;
        }
    }

    /** The DID's response bytes. */
    public static class Response {

        private final byte[] bytes;

        public Response(byte[] bytes) {
            this.bytes = bytes.clone();
        }

        /** The bytes as upper-case hex without separators, e.g. "04". */
        public String getResponseAsString() {
            return HexFormat.of().withUpperCase().formatHex(bytes);
        }
    }
}
