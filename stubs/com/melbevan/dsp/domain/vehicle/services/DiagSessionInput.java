// Stand-in for the data-neutral (DSP) service input for a diagnostic session change of one module.
package com.melbevan.dsp.domain.vehicle.services;

public class DiagSessionInput {

    /** UDS diagnostic sessions (service 0x10). */
    public enum Session {
        DEFAULT(0x01),
        PROGRAMMING(0x02),
        EXTENDED(0x03);

        private final int code;

        Session(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private final int requestAddress;
    private final Session session;

    public DiagSessionInput(int requestAddress, Session session) {
        this.requestAddress = requestAddress;
        this.session = session;
    }

    public int getRequestAddress() {
        return requestAddress;
    }

    public Session getSession() {
        return session;
    }
}
