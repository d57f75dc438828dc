// Stand-in for the host security service's key-from-seed command: computes the module's key from its seed.
package com.melbevan.otx.services.security.command;

import com.melbevan.otx.command.Command;
import com.melbevan.otx.services.security.exception.SecurityServiceException;

import java.util.HexFormat;

import standin.SimulatedVehicle;
import standin.StandInHost;

/**
 * Asks the security back end for the key that unlocks a module. The stand-in service records the request in
 * {@link StandInHost#sent}, refuses with {@link SecurityServiceException} when {@link StandInHost#refuseKeyFromSeed}
 * is set or the seed is not hex bytes, and otherwise answers {@link SimulatedVehicle#keyFromSeed(byte[])} as hex.
 */
public class KeyFromSeedRequest implements Command<KeyFromSeedResponse> {

    private final String vin;
    private final String ecuAddress;
    private final String partNumber;
    private final int securityLevel;
    private final String seed;

    /**
     * @param vin the vehicle's VIN
     * @param ecuAddress the module's address, lower-case hex
     * @param partNumber the module's part number (may be null)
     * @param securityLevel the security level id
     * @param seed the seed the module gave, hex
     */
    public KeyFromSeedRequest(String vin, String ecuAddress, String partNumber, int securityLevel, String seed) {
        this.vin = vin;
        this.ecuAddress = ecuAddress;
        this.partNumber = partNumber;
        this.securityLevel = securityLevel;
        this.seed = seed;
    }

    @Override
    public KeyFromSeedResponse execute() {
        synchronized (StandInHost.sent) {
            StandInHost.sent.add(this);
        }
        if (StandInHost.refuseKeyFromSeed) {
            throw new SecurityServiceException("Security service refused a key for module " + ecuAddress);
        }
        byte[] seedBytes;
        try {
            seedBytes = HexFormat.of().parseHex(seed == null ? "" : seed);
        } catch (IllegalArgumentException e) {
            throw new SecurityServiceException("Seed is not hex bytes: " + seed, e);
        }
        if (seedBytes.length == 0) {
            throw new SecurityServiceException("No seed for module " + ecuAddress);
        }
        return new KeyFromSeedResponse(HexFormat.of().withUpperCase().formatHex(SimulatedVehicle.keyFromSeed(seedBytes)));
    }

    @Override
    public String toString() {
        return "KeyFromSeedRequest{vin=" + vin + ", ecuAddress=" + ecuAddress + ", partNumber=" + partNumber
                + ", level=" + securityLevel + ", seed=" + seed + "}";
    }
}
