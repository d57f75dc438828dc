// Stand-in for the host's VW ECU-token web-service command: derives the token from the ECU's challenge.
package com.melbevan.otx.services.rest.client.fdsp.command;

import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.rest.client.fdsp.exception.VWException;
import com.melbevan.otx.services.rest.client.fdsp.vw.webservices_.vwECUDiagnostic.service.BinaryObjectType;
import com.melbevan.otx.services.rest.client.fdsp.vw.webservices_.vwECUDiagnostic.service.IdentifierType;
import com.melbevan.otx.services.rest.client.fdsp.vw.webservices_.vwECUDiagnostic.service.ProcessECUTokenRequestResponseType;
import com.melbevan.otx.services.rest.client.fdsp.vw.webservices_.vwECUDiagnostic.service.ProcessECUTokenRequestType;

import java.util.HexFormat;

import standin.SimulatedVehicle;
import standin.StandInHost;

/**
 * Sends the ECU's challenge (and diagnostic address, optionally the VIN) to the VW ECU-token service. The stand-in
 * service records the request in {@link StandInHost#sent}, refuses with {@link VWException} when
 * {@link StandInHost#refuseEcuToken} is set or the request lacks a challenge or an address, and otherwise answers the
 * token {@link SimulatedVehicle#tokenForChallenge(byte[])}.
 */
public class RequestVWECUToken implements Command<ProcessECUTokenRequestResponseType> {

    private final ProcessECUTokenRequestType request;

    public RequestVWECUToken(ProcessECUTokenRequestType request) {
        this.request = request;
    }

    @Override
    public ProcessECUTokenRequestResponseType execute() throws VWException {
        synchronized (StandInHost.sent) {
            StandInHost.sent.add(this);
        }
        if (StandInHost.refuseEcuToken) {
            throw new VWException("VW ECU-token service refused the request for " + address());
        }
        BinaryObjectType challenge = request == null ? null : request.getECURequestStructure();
        if (challenge == null || challenge.getValue() == null || challenge.getValue().length == 0) {
            throw new VWException("VW ECU-token request without a challenge");
        }
        if (address() == null || address().isEmpty()) {
            throw new VWException("VW ECU-token request without a diagnostic address");
        }
        BinaryObjectType token = new BinaryObjectType();
        token.setValue(SimulatedVehicle.tokenForChallenge(challenge.getValue()));
        ProcessECUTokenRequestResponseType response = new ProcessECUTokenRequestResponseType();
        response.setToken(token);
        return response;
    }

    private String address() {
        IdentifierType address = request == null ? null : request.getDiagnosticAddress();
        return address == null ? null : address.getValue();
    }

    private String vin() {
        if (request == null || request.getVehicleRef() == null || request.getVehicleRef().getVIN() == null) {
            return null;
        }
        return request.getVehicleRef().getVIN().getValue();
    }

    @Override
    public String toString() {
        BinaryObjectType challenge = request == null ? null : request.getECURequestStructure();
        String challengeHex = challenge == null || challenge.getValue() == null ? null
                : HexFormat.of().withUpperCase().formatHex(challenge.getValue());
        return "RequestVWECUToken{address=" + address() + ", vin=" + vin() + ", challenge=" + challengeHex + "}";
    }
}
