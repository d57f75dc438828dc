// Stand-in for one vehicle module (ECU): answers UDS requests from its DIDs, DTCs, session, security and IO state.
package standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * A simulated module. {@link #request(byte[])} takes a UDS request and gives the UDS response: a positive response
 * (service id + 0x40) or a negative one ({@code 7F sid nrc}).
 */
public final class SimulatedModule {

    public static final int SESSION_DEFAULT = 0x01;
    public static final int SESSION_EXTENDED = 0x03;

    /** Routine that gives the SFD unlock challenge, and the one that takes the token. */
    public static final int ROUTINE_SFD_CHALLENGE = 0xC008;
    public static final int ROUTINE_SFD_TOKEN = 0xC004;
    /** Routine that locks an SFD-unlocked module again. */
    public static final int ROUTINE_SFD_LOCK = 0xC005;

    /** DID values by identifier, big-endian bytes. */
    public final Map<Integer, byte[]> dids = new HashMap<>();
    /** A negative response code that a DID, routine or service id answers with, set by a caller. */
    public final Map<Integer, Integer> nrcs = new HashMap<>();
    /** DTCs (3-byte code as an int) with their status byte. */
    public final Map<Integer, Integer> dtcs = new LinkedHashMap<>();
    /** IO-control overrides by DID: the value and the mask last sent with short-term adjustment. */
    public final Map<Integer, byte[][]> ioOverrides = new HashMap<>();
    /** Results that routines answer with, by routine id. */
    public final Map<Integer, byte[]> routineResults = new HashMap<>();
    /** DIDs whose write also sets one byte of another DID (a switch and its status DID): DID -> {status DID, byte}. */
    public final Map<Integer, int[]> writeEffects = new HashMap<>();

    public int session = SESSION_DEFAULT;
    /** The security level unlocked (0 when locked). */
    public int unlockedLevel;
    /** Whether the module is unlocked by an SFD token. */
    public boolean sfdUnlocked;
    public boolean testerPresent;
    /** Response-pending frames (7F sid 78) the module sends before each answer on the raw channel. */
    public int responsePending;
    /** The most DIDs the module takes in one read request (0: no limit); more gets NRC 0x13. */
    public int maxDidsPerRead;

    private final Random random = new Random();
    private byte[] seed;
    private byte[] challenge;

    /** Sets a DID's value. */
    public SimulatedModule did(int did, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        dids.put(did, value);
        return this;
    }

    /** Answers a UDS request; a routine's answer carries a routine-info byte 00 before its result. */
    public byte[] request(byte[] request) {
        int sid = request[0] & 0xFF;
        if (nrcs.containsKey(sid)) {
            return negative(sid, nrcs.get(sid));
        }
        switch (sid) {
            case 0x10:
                session = request[1] & 0x7F;
                if (session == SESSION_DEFAULT) {
                    lock();
                }
                return new byte[] {0x50, (byte) session};
            case 0x11:
                session = SESSION_DEFAULT;
                lock();
                sfdUnlocked = false;
                return new byte[] {0x51, request[1]};
            case 0x14:
                dtcs.clear();
                return new byte[] {0x54};
            case 0x19:
                return readDtcs(request);
            case 0x22:
                return readDids(request);
            case 0x27:
                return securityAccess(request);
            case 0x2E:
                return writeDid(request);
            case 0x2F:
                return ioControl(request);
            case 0x31:
                return routine(request);
            case 0x3E:
                testerPresent = true;
                return new byte[] {0x7E, 0x00};
            default:
                return negative(sid, 0x11);
        }
    }

    private byte[] readDids(byte[] request) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x62);
        if (maxDidsPerRead > 0 && request.length / 2 > maxDidsPerRead) {
            return negative(0x22, 0x13);
        }
        for (int i = 1; i + 1 < request.length; i += 2) {
            int did = ((request[i] & 0xFF) << 8) | (request[i + 1] & 0xFF);
            if (nrcs.containsKey(did)) {
                return negative(0x22, nrcs.get(did));
            }
            byte[] value = dids.get(did);
            if (value == null) {
                return negative(0x22, 0x31);
            }
            out.write(request[i]);
            out.write(request[i + 1]);
            out.writeBytes(value);
        }
        return out.toByteArray();
    }

    private byte[] writeDid(byte[] request) {
        int did = ((request[1] & 0xFF) << 8) | (request[2] & 0xFF);
        if (nrcs.containsKey(did)) {
            return negative(0x2E, nrcs.get(did));
        }
        if (!dids.containsKey(did)) {
            return negative(0x2E, 0x31);
        }
        if (unlockedLevel == 0 && !sfdUnlocked) {
            return negative(0x2E, 0x33);
        }
        dids.put(did, Arrays.copyOfRange(request, 3, request.length));
        int[] effect = writeEffects.get(did);
        if (effect != null) {
            dids.get(effect[0])[effect[1]] = request[3];
        }
        return new byte[] {0x6E, request[1], request[2]};
    }

    private byte[] readDtcs(byte[] request) {
        int mask = request.length > 2 ? request[2] & 0xFF : 0xFF;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {0x59, request[1], (byte) 0xFF});
        dtcs.forEach((code, status) -> {
            if ((status & mask) != 0) {
                out.writeBytes(new byte[] {(byte) (code >> 16), (byte) (code >> 8), (byte) (int) code,
                    (byte) (int) status});
            }
        });
        return out.toByteArray();
    }

    private byte[] securityAccess(byte[] request) {
        int level = request[1] & 0xFF;
        if (session == SESSION_DEFAULT) {
            return negative(0x27, 0x7F);
        }
        if (level % 2 == 1) {
            if (unlockedLevel == level) {
                return new byte[] {0x67, (byte) level, 0, 0, 0, 0};
            }
            seed = new byte[4];
            random.nextBytes(seed);
            byte[] response = new byte[2 + seed.length];
            response[0] = 0x67;
            response[1] = (byte) level;
            System.arraycopy(seed, 0, response, 2, seed.length);
            return response;
        }
        byte[] key = Arrays.copyOfRange(request, 2, request.length);
        if (seed == null) {
            return negative(0x27, 0x24);
        }
        if (!Arrays.equals(key, SimulatedVehicle.keyFromSeed(seed))) {
            seed = null;
            return negative(0x27, 0x35);
        }
        seed = null;
        unlockedLevel = level - 1;
        return new byte[] {0x67, (byte) level};
    }

    private byte[] ioControl(byte[] request) {
        int did = ((request[1] & 0xFF) << 8) | (request[2] & 0xFF);
        if (nrcs.containsKey(did)) {
            return negative(0x2F, nrcs.get(did));
        }
        if (!dids.containsKey(did)) {
            return negative(0x2F, 0x31);
        }
        if (unlockedLevel == 0 && !sfdUnlocked) {
            return negative(0x2F, 0x33);
        }
        int parameter = request[3] & 0xFF;
        if (parameter == 0x00) {
            ioOverrides.remove(did);
        } else if (parameter == 0x03) {
            int length = dids.get(did).length;
            byte[] value = Arrays.copyOfRange(request, 4, 4 + length);
            byte[] mask = Arrays.copyOfRange(request, Math.min(4 + length, request.length), request.length);
            ioOverrides.put(did, new byte[][] {value, mask});
        }
        byte[] state = ioOverrides.containsKey(did) ? ioOverrides.get(did)[0] : dids.get(did);
        byte[] response = new byte[4 + state.length];
        response[0] = 0x6F;
        response[1] = request[1];
        response[2] = request[2];
        response[3] = (byte) parameter;
        System.arraycopy(state, 0, response, 4, state.length);
        return response;
    }

    private byte[] routine(byte[] request) {
        int routineId = ((request[2] & 0xFF) << 8) | (request[3] & 0xFF);
        if (nrcs.containsKey(routineId)) {
            return negative(0x31, nrcs.get(routineId));
        }
        byte[] result;
        if (routineId == ROUTINE_SFD_CHALLENGE) {
            challenge = new byte[16];
            random.nextBytes(challenge);
            result = challenge;
        } else if (routineId == ROUTINE_SFD_TOKEN) {
            byte[] token = Arrays.copyOfRange(request, 4, request.length);
            if (challenge == null || !Arrays.equals(token, SimulatedVehicle.tokenForChallenge(challenge))) {
                challenge = null;
                return negative(0x31, 0x35);
            }
            challenge = null;
            sfdUnlocked = true;
            result = new byte[0];
        } else if (routineId == ROUTINE_SFD_LOCK) {
            sfdUnlocked = false;
            result = new byte[0];
        } else if (routineResults.containsKey(routineId)) {
            result = routineResults.get(routineId);
        } else {
            return negative(0x31, 0x31);
        }
        byte[] response = new byte[5 + result.length];
        response[0] = 0x71;
        response[1] = request[1];
        response[2] = request[2];
        response[3] = request[3];
        System.arraycopy(result, 0, response, 5, result.length);
        return response;
    }

    /** Back in the default session: security access and IO control end; an SFD unlock lasts until locked or reset. */
    private void lock() {
        unlockedLevel = 0;
        ioOverrides.clear();
    }

    private static byte[] negative(int sid, int nrc) {
        return new byte[] {0x7F, (byte) sid, (byte) nrc};
    }
}
