// Stand-in for the vehicle behind the diagnostic device: its modules by node address, its VIN and battery.
package standin;

import java.util.Map;
import java.util.TreeMap;

/** The simulated vehicle. Modules answer UDS requests; an absent node gives no response (null). */
public final class SimulatedVehicle {

    /** The VIN the vehicle answers to a Mode 9 request. */
    public String vin = "";
    /** Battery voltage the device measures; -1 when it cannot be read. */
    public double batteryVoltage = 12.6;
    /** Whether the diagnostic device is connected. */
    public boolean deviceConnected = true;

    private final Map<Integer, SimulatedModule> modules = new TreeMap<>();

    /** Adds (or returns the present) module at a node address. */
    public SimulatedModule module(int nodeAddress) {
        return modules.computeIfAbsent(nodeAddress, address -> new SimulatedModule());
    }

    /** The module at a node address, or null when no module is there. */
    public SimulatedModule find(int nodeAddress) {
        return modules.get(nodeAddress);
    }

    public Map<Integer, SimulatedModule> modules() {
        return modules;
    }

    /** Sends a UDS request to a node; the module's response, or null for no response. */
    public byte[] request(int nodeAddress, byte[] request) {
        SimulatedModule module = modules.get(nodeAddress);
        return module == null ? null : module.request(request);
    }

    /** The key the key-from-seed service computes and the modules check: each seed byte XOR 0x5A plus its index. */
    public static byte[] keyFromSeed(byte[] seed) {
        byte[] key = new byte[seed.length];
        for (int i = 0; i < seed.length; i++) {
            key[i] = (byte) ((seed[i] ^ 0x5A) + i);
        }
        return key;
    }

    /** The token the VW ECU-token service derives from a challenge and the modules check: reversed, XOR 0xC3. */
    public static byte[] tokenForChallenge(byte[] challenge) {
        byte[] token = new byte[challenge.length];
        for (int i = 0; i < challenge.length; i++) {
            token[i] = (byte) (challenge[challenge.length - 1 - i] ^ 0xC3);
        }
        return token;
    }

    void reset() {
        vin = "";
        batteryVoltage = 12.6;
        deviceConnected = true;
        modules.clear();
    }
}
