/*
 * Stand-in for a mesh lamp (or a mesh remote) behind a mesh bridge, a device this machine lacks.
 * MeshBridge hands it every frame the app writes and sends back, as notifications, the frames it
 * returns. It speaks the packets of com.calterex.mesh with that package's own crypto classes:
 * while unassociated it announces its UUID and appearance (MASP opcodes 1 and 0), runs the device
 * side of association (MaspStateMachine is the controller side: public keys in 8-byte parts, ECDH
 * on prime192v1, confirm and random, then its device id and the network key); once associated it
 * answers MCP power (0x89), light (0x8A) and ping (0x82) requests addressed to its device id under
 * the network key it was given, and the requests of ConfigModelApi (device info 0x0B, reset 0x08),
 * GroupModelApi (group count 0x0D, group id set 0x10), FirmwareModelApi (version 0x78) and
 * DataModelApi (data streams 0x70/0x71, answered with 0x72), with the codes those classes give;
 * one given the two temperature sensors (withTemperatureSensors()) also keeps what SensorModelApi
 * sets and answers what it asks, and an unassociated one shows attention when asked (MASP 0x0f).
 * It keeps a group id in each of 4 slots of each of its models, and takes power (0x89) and light
 * (0x8A) commands sent to a group address held by its power or light model. Its state is readable
 * by tests; each command and change is printed in plain words, e.g.
 * "mesh lamp 0x8001 (RGBW): LIGHT set level 128 -> ON level 128 rgb 255,0,0".
 * changeLocally() is a change made at the lamp itself (its own button), which the lamp reports
 * unsolicited as a block of data (opcode 0x73), the only unsolicited MCP path that reaches the app.
 *
 * Wire values no file of the package gives, chosen here:
 * - the appearance advert (opcode 0) carries the app's Device type number (Type.number) as its
 *   3-byte little-endian appearance code, and Type.shortName, zero-padded to 9 bytes, as its name;
 * - the light state's SUPPORTS byte: bit 0 level, bit 1 RGB, bit 2 colour temperature;
 * - adverts end with one extra counter byte, and each MASP reply mirrors its request (same length,
 *   opcode + 1, the request's hash in bytes 1..4) with a counter in its last byte, so that no two
 *   frames share a tag (MeshTransport drops a tag it has seen among the last 100);
 * - a ping reply reports the rssi at reception as -50;
 * - every model a lamp has holds 4 group ids; a lamp has the power and light models, a remote the
 *   switch model;
 * - data (streamed to the lamp, or sent by it as a block) starts with a code, as ServiceManager
 *   sends and reads it: 0x01 then 1 (switch) or 0 (dimmer) sets a dimmer's mode; 0x02 then the
 *   power state and the level is the lamp's own change; 0x03 then 7 bytes per timer (slot, flags:
 *   enabled 1, on 2, off 4, repeat 8; start hour, minute; end hour, minute; weekdays, bit 0
 *   Sunday) sets a lamp's timers; 0x04 then a button (1 to 4) and a group id (2 bytes,
 *   little-endian; 0x7FFF none) binds a remote's button;
 * - a new lamp's firmware version is 1.0.
 */
package com.calterex.mesh;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.KeyAgreement;

import com.calterex.mesh.sensor.SensorValue;

import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.jce.spec.ECPublicKeySpec;

public class MeshLamp {

    /** Lamp types, with the app's Device type number and name (DataManager.convertTypeStringToInt). */
    public enum Type {
        STDW(1, "STDW", 0x01), DTW(2, "DTW", 0x01), CCT(3, "CCT", 0x05), RGBW(4, "RGBW", 0x03),
        REMOTE(5, "Remote", 0), DIMMER(6, "Dimmer", 0x01), REMOTE2(11, "Remote", 0);

        public final int number;
        public final String shortName;
        /** SUPPORTS bits; 0 means no power or light model at all. */
        final int supports;

        Type(int number, String shortName, int supports) {
            this.number = number;
            this.shortName = shortName;
            this.supports = supports;
        }

        /** The models it has, model n as bit n. */
        long models() {
            return supports == 0 ? 1L << SwitchModelApi.MODEL_NUMBER
                    : 1L << PowerModelApi.MODEL_NUMBER | 1L << LightModelApi.MODEL_NUMBER;
        }
    }

    private static final String SYMBOLS = "BbCDdFfGgHhKLMmNnPpRrTtUVWX45689";
    private static final SecureRandom random = new SecureRandom();

    public final Type type;
    public final UUID uuid;
    public final int uuidHash;
    private final long authCode;

    /** State, readable by tests. */
    public volatile boolean associated;
    public volatile boolean switchMode;
    public volatile int deviceId;
    public volatile PowerModelApi.PowerState power = PowerModelApi.PowerState.OFF;
    public volatile int level;
    public volatile int red = 255, green = 255, blue = 255;
    public volatile int colourTemperature;
    /** The group ids in the slots of each model the lamp has, by model number (0: empty slot). */
    public final Map<Integer, int[]> groups = new TreeMap<>();
    public final Timer[] timers = {new Timer(), new Timer(), new Timer()};
    /** A remote's buttons 1 to 4: the group id each is bound to. */
    public final int[] buttons = {0x7FFF, 0x7FFF, 0x7FFF, 0x7FFF};
    public volatile int firmwareMajor = 1, firmwareMinor = 0;
    /** Whether it is signalling for attention (MASP 0x0f, sent before association). */
    public volatile boolean attention;
    /** Its sensors (none unless withTemperatureSensors()): raw value (kelvin x 32) and repeat interval by type. */
    public final Map<SensorValue.SensorType, Integer> sensorValues = new EnumMap<>(SensorValue.SensorType.class);
    public final Map<SensorValue.SensorType, Integer> sensorIntervals = new EnumMap<>(SensorValue.SensorType.class);
    /** Its bootloader and over-the-air upgrade services, with its Bluetooth address. */
    public final MeshLampBootloader bootloader;

    /** A timer as the lamp keeps it. */
    public static class Timer {
        public boolean enabled, onAtStart, offAtEnd, repeat;
        public int startHour, startMinute, endHour, endMinute, days;

        @Override
        public String toString() {
            StringBuilder weekdays = new StringBuilder();
            for (int day = 0; day < 7; day++) {
                weekdays.append((days >> day & 1) == 1 ? " " + "Sun Mon Tue Wed Thu Fri Sat".split(" ")[day] : "");
            }
            return String.format("%s, on at %02d:%02d%s, off at %02d:%02d%s, %s, on%s", enabled ? "enabled" : "disabled",
                    startHour, startMinute, onAtStart ? "" : " (unused)", endHour, endMinute, offAtEnd ? "" : " (unused)",
                    repeat ? "repeats" : "once", weekdays);
        }
    }

    private byte[] netKey;
    /** Shared by every lamp of the run: MeshTransport's memory of tags outlives a test's lamps. */
    private static int counter;
    private byte[] stream = new byte[0];
    /** "group 0x...: " while a group-addressed packet is handled, for the printout. */
    private String via = "";
    MeshBridge bridge;

    // association in progress
    private KeyPair keyPair;
    private byte[] ownKey, remoteKey, secret, remoteConfirm, ownRandom, encryptedNetKey;
    private boolean confirmed;

    public MeshLamp(Type type, UUID uuid) {
        this(type, uuid, 0);
    }

    /** A lamp that asks for the given authorisation code when it is associated (0: none). */
    public MeshLamp(Type type, UUID uuid, long authCode) {
        this.type = type;
        this.uuid = uuid;
        this.authCode = authCode;
        uuidHash = MeshService.getDeviceHashFromUuid(uuid);
        bootloader = new MeshLampBootloader(this);
        for (int model = 0; model < 64; model++) {
            if ((type.models() >> model & 1) == 1) {
                groups.put(model, new int[4]);
            }
        }
    }

    /** The 24-character short code printed on the lamp: its UUID hash and authorisation code. */
    public String shortCode() {
        int[] s = new int[20];
        for (int i = 0; i < 6; i++) {
            s[i] = (uuidHash >> (26 - 5 * i)) & 31;
        }
        s[6] = ((uuidHash & 1) << 4) | (int) (authCode >>> 60);
        int sum = 0;
        for (int i = 0; i < 19; i++) {
            if (i > 6) {
                s[i] = (int) (authCode >>> (55 - 5 * (i - 7))) & 31;
            }
            sum += s[i];
        }
        s[19] = (32 - sum % 32) % 32;
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            code.append(i > 0 && i % 4 == 0 ? "-" : "").append(SYMBOLS.charAt(s[i]));
        }
        return code.toString();
    }

    /** The UUID advert and the appearance advert, as frames; none once associated. */
    synchronized List<byte[]> adverts() {
        List<byte[]> frames = new ArrayList<>();
        if (!associated) {
            byte[] advert = new byte[18];
            ByteUtils.writeLong(uuid.getMostSignificantBits(), advert, 1, 8, false);
            ByteUtils.writeLong(uuid.getLeastSignificantBits(), advert, 9, 8, false);
            ByteUtils.copyBytes(advert.clone(), 1, advert, 1, 16, true);
            advert[0] = 1;
            advert[17] = (byte) ++counter;
            frames.add(maspFrame(advert));
            byte[] appearance = new byte[18];
            ByteUtils.writeInt(uuidHash, appearance, 1, 4, true);
            ByteUtils.writeInt(type.number, appearance, 5, 3, true);
            byte[] name = type.shortName.getBytes();
            System.arraycopy(name, 0, appearance, 8, name.length);
            appearance[17] = (byte) ++counter;
            frames.add(maspFrame(appearance));
        }
        return frames;
    }

    /** Takes one frame off the mesh and returns the frames it answers with (possibly none). */
    synchronized List<byte[]> receive(byte[] frame) {
        List<byte[]> replies = new ArrayList<>();
        if (frame.length < 10) {
            return replies;
        }
        byte[] payload = Arrays.copyOf(frame, frame.length - 9);
        byte[] tag = Arrays.copyOfRange(frame, frame.length - 9, frame.length - 1);
        try {
            if (Arrays.equals(tag, MeshSecurity.computeAuthTag("MASPKEY", payload))) {
                MaspHandler.getInstance().decryptIncoming(payload);
                byte[] reply = masp(payload);
                if (reply != null) {
                    reply[reply.length - 1] = (byte) ++counter;
                    replies.add(maspFrame(reply));
                }
            } else if (netKey != null && Arrays.equals(tag, mcpTag(payload))) {
                byte[] reply = mcp(PacketCipher.decrypt(payload, netKey), frame[frame.length - 1]);
                if (reply != null) {
                    byte[] encrypted = PacketCipher.encrypt(reply, netKey);
                    replies.add(frame(encrypted, mcpTag(encrypted)));
                }
            }
        } catch (Exception e) {
            say("could not handle a frame: " + e);
        }
        return replies;
    }

    /** Device side of MASP; returns the reply (its last byte is set by the caller) or null. */
    private byte[] masp(byte[] p) throws Exception {
        if (p[0] < 2 || p.length < 8 || ByteUtils.readInt(p, 1, 4, true) != uuidHash) {
            return null;
        }
        byte[] r = new byte[p.length];
        r[0] = (byte) (p[0] + 1);
        System.arraycopy(p, 1, r, 1, 4);
        switch (p[0]) {
            case 2:
                if (associated) {
                    say("association request ignored: already associated");
                    return null;
                }
                KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDH", "SC");
                generator.initialize(new ECGenParameterSpec("prime192v1"), random);
                keyPair = generator.generateKeyPair();
                byte[] encoded = keyPair.getPublic().getEncoded();
                ownKey = new byte[48];
                // Y then X, each little-endian, as MaspStateMachine lays out its own key
                ByteUtils.copyBytes(encoded, encoded.length - 24, ownKey, 0, 24, true);
                ByteUtils.copyBytes(encoded, encoded.length - 48, ownKey, 24, 24, true);
                remoteKey = new byte[48];
                encryptedNetKey = new byte[16];
                confirmed = false;
                r[5] = 1;
                say("association requested: exchanging public keys");
                return r;
            case 4:
                int part = p[5];
                System.arraycopy(p, 6, remoteKey, part * 8, 8);
                r[5] = p[5];
                System.arraycopy(ownKey, part * 8, r, 6, 8);
                if (part == 5) {
                    secret = sharedSecret();
                }
                return r;
            case 6:
                remoteConfirm = Arrays.copyOfRange(p, 5, 13);
                ownRandom = new byte[8];
                random.nextBytes(ownRandom);
                System.arraycopy(MeshSecurity.hmacTruncated(confirmKey(ownKey), ownRandom, 8), 0, r, 5, 8);
                return r;
            case 8:
                confirmed = Arrays.equals(remoteConfirm,
                        MeshSecurity.hmacTruncated(confirmKey(remoteKey), Arrays.copyOfRange(p, 5, 13), 8));
                if (!confirmed) {
                    say("association refused: wrong authorisation code");
                }
                System.arraycopy(ownRandom, 0, r, 5, 8);
                return r;
            case 10:
                if (!confirmed) {
                    return null;
                }
                byte[] id = MeshSecurity.xorWithHmac(Arrays.copyOfRange(p, 5, 7), secret, "DeviceID");
                deviceId = ByteUtils.readInt(id, 0, 2, true);
                say(String.format("given device id 0x%04X", deviceId));
                return r;
            case 0x0f:
                attention = p[5] != 0;
                say(attention ? "signals for attention, duration " + ByteUtils.readInt(p, 6, 2, true) : "stops signalling");
                return null;
            case 12:
                if (!confirmed) {
                    return null;
                }
                System.arraycopy(p, 6, encryptedNetKey, p[5] * 8, 8);
                r[5] = p[5];
                if (p[5] == 1) {
                    netKey = MeshSecurity.xorWithHmac(encryptedNetKey, secret, "NetworkKey");
                    associated = true;
                    say("given the network key: associated");
                }
                return r;
            default:
                return null;
        }
    }

    /** DEFAULT_KEY, association type 1, auth flag, a public key and the auth code, as MaspStateMachine builds it. */
    private byte[] confirmKey(byte[] publicKey) {
        byte[] key = new byte[8 + 1 + 1 + 48 + 8];
        ByteUtils.copyBytes(MaspHandler.DEFAULT_KEY, 0, key, 0, 8, true);
        key[8] = 1;
        key[9] = (byte) (authCode == 0 ? 0 : 1);
        System.arraycopy(publicKey, 0, key, 10, 48);
        ByteUtils.writeLong(authCode, key, 58, 8, true);
        return key;
    }

    /** ECDH with the controller's key (Y then X, little-endian); the secret little-endian like MeshSecurity's. */
    private byte[] sharedSecret() throws Exception {
        byte[] x = new byte[24];
        byte[] y = new byte[24];
        ByteUtils.copyBytes(remoteKey, 24, x, 0, 24, true);
        ByteUtils.copyBytes(remoteKey, 0, y, 0, 24, true);
        ECParameterSpec curve = ECNamedCurveTable.getParameterSpec("prime192v1");
        ECPublicKeySpec spec = new ECPublicKeySpec(
                curve.getCurve().createPoint(new BigInteger(1, x), new BigInteger(1, y)), curve);
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH", "SC");
        agreement.init(keyPair.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("ECDH", "SC").generatePublic(spec), true);
        byte[] result = agreement.generateSecret();
        ByteUtils.reverseBytes(result);
        return result;
    }

    /** Gives the lamp the two temperature sensors of SensorValue, both reading 20 °C until set; returns it. */
    public MeshLamp withTemperatureSensors() {
        sensorValues.put(SensorValue.SensorType.INTERNAL_AIR_TEMPERATURE, 9380);
        sensorValues.put(SensorValue.SensorType.DESIRED_AIR_TEMPERATURE, 9380);
        return this;
    }

    /**
     * A change made at the lamp itself: its new state, reported to the app through the bridge as a
     * block of data.
     */
    public synchronized void changeLocally(PowerModelApi.PowerState power, int level) {
        this.power = power;
        this.level = level;
        say("changed at the lamp" + state());
        byte[] report = mcpReply(new byte[5], (byte) 0x73, new byte[] {2, (byte) power.ordinal(), (byte) level});
        try {
            byte[] encrypted = PacketCipher.encrypt(report, netKey);
            bridge.send(frame(encrypted, mcpTag(encrypted)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Answers one decrypted MCP packet addressed to this lamp, or a power or light command to a
     * group its power or light model is in; returns the reply packet or null.
     */
    private byte[] mcp(byte[] p, byte ttl) {
        int to = p.length < 8 ? 0 : ByteUtils.readInt(p, 5, 2, true);
        if (p.length < 8 || to != deviceId && !inGroup(to, p[7] == (byte) 0x89 ? PowerModelApi.MODEL_NUMBER
                : p[7] == (byte) 0x8A ? LightModelApi.MODEL_NUMBER : -1)) {
            return null;
        }
        via = to == deviceId ? "" : String.format("group 0x%04X: ", to);
        try {
            return command(p, ttl);
        } finally {
            via = "";
        }
    }

    private boolean inGroup(int address, int model) {
        int[] slots = groups.get(model);
        for (int slot = 0; slots != null && address != 0 && slot < slots.length; slot++) {
            if (slots[slot] == address) {
                return true;
            }
        }
        return false;
    }

    private String groupSlots() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<Integer, int[]> model : groups.entrySet()) {
            text.append(text.length() > 0 ? ", " : "").append("model ").append(model.getKey()).append(":");
            for (int id : model.getValue()) {
                text.append(String.format(" 0x%04X", id));
            }
        }
        return text.toString();
    }

    private byte[] command(byte[] p, byte ttl) {
        int sub = p.length > 8 ? p[8] : 0;
        if (p[7] == 0x08) {
            say("RESET: forgets the network");
            associated = false;
            deviceId = 0;
            netKey = null;
            return null;
        } else if (p[7] == 0x0B) {
            long info = sub == ConfigModelApi.DeviceInfo.APPEARANCE.ordinal() ? type.number : type.models();
            say("INFO get " + ConfigModelApi.DeviceInfo.values()[sub] + String.format(": 0x%x", info));
            byte[] body = new byte[10];
            body[0] = (byte) sub;
            ByteUtils.writeLong(info, body, 1, 8, true);
            body[9] = p[9];
            return mcpReply(p, (byte) 0x0C, body);
        } else if (p[7] == 0x0D) {
            int groups = (type.models() >> sub & 1) == 1 ? 4 : 0;
            say("GROUP count get, model " + sub + ": " + groups);
            return mcpReply(p, (byte) 0x0E, new byte[] {(byte) sub, (byte) groups, p[9]});
        } else if (p[7] == 0x10) {
            int[] slots = groups.get(sub);
            if (slots == null || p[9] >= slots.length) {
                say("GROUP set ignored: no slot " + p[9] + " in model " + sub);
                return null;
            }
            slots[p[9]] = ByteUtils.readInt(p, 11, 2, true);
            say("GROUP set model " + sub + " slot " + p[9] + " -> groups " + groupSlots());
            return mcpReply(p, (byte) 0x11, Arrays.copyOfRange(p, 8, 14));
        } else if (p[7] == 0x78) {
            say("FIRMWARE version get: " + firmwareMajor + "." + firmwareMinor);
            return mcpReply(p, (byte) 0x79, new byte[] {(byte) firmwareMajor, (byte) (firmwareMajor >> 8),
                    (byte) firmwareMinor, (byte) (firmwareMinor >> 8), p[8]});
        } else if (p[7] == 0x70 || p[7] == 0x71) {
            return streamed(p);
        } else if (p[7] == (byte) 0x82 && sub == 0) {
            say(String.format("PING from 0x%04X", ByteUtils.readInt(p, 3, 2, true)));
            return mcpReply(p, (byte) 0x82, new byte[] {1, p[9], p[10], p[11], p[12], ttl, -50});
        } else if (type.supports == 0 && (p[7] == (byte) 0x89 || p[7] == (byte) 0x8A)) {
            say(String.format("command 0x%02X ignored: a %s has no power or light model", p[7], type.shortName));
            return null;
        } else if (p[7] == (byte) 0x89 && sub != 4) {
            power = PowerModelApi.PowerState.values()[p[9]];
            say("POWER set " + power + state());
            return sub == 1 ? powerState(p) : null;
        } else if (p[7] == (byte) 0x89) {
            say("POWER get" + state());
            return powerState(p);
        } else if (p[7] == (byte) 0x8A && (sub == 0 || sub == 1)) {
            level = p[9] & 0xff;
            say("LIGHT set level " + level + state());
            return sub == 1 ? lightState(p) : null;
        } else if (p[7] == (byte) 0x8A && (sub == 2 || sub == 3)) {
            level = p[9] & 0xff;
            if ((type.supports & 2) != 0) {
                red = p[10] & 0xff;
                green = p[11] & 0xff;
                blue = p[12] & 0xff;
            }
            say("LIGHT set level " + level + " rgb " + (p[10] & 0xff) + "," + (p[11] & 0xff) + "," + (p[12] & 0xff)
                    + ((type.supports & 2) != 0 ? "" : " (colour ignored: not an RGBW lamp)") + state());
            return sub == 3 ? lightState(p) : null;
        } else if (p[7] == (byte) 0x8A && sub == 6) {
            int kelvin = ByteUtils.readInt(p, 9, 2, true);
            if ((type.supports & 4) != 0) {
                colourTemperature = kelvin;
            }
            say("LIGHT set colour temperature " + kelvin
                    + ((type.supports & 4) != 0 ? "" : " (ignored: not a CCT lamp)") + state());
            return lightState(p);
        } else if (p[7] == (byte) 0x8A && sub == 7) {
            say("LIGHT get" + state());
            return lightState(p);
        } else if (p[7] >= 0x20 && p[7] <= 0x27 && !sensorValues.isEmpty()) {
            return sensor(p);
        }
        say(String.format("MCP opcode 0x%02X %d ignored: unknown to this lamp", p[7], sub));
        return null;
    }

    /**
     * A sensor model request (0x20 types from the given one on, 0x22 set and 0x23 get a repeat
     * interval, 0x25 set values with an answer, 0x26 without, 0x27 get values), each value 2 bytes as
     * the temperature sensors have; the answer (0x21, 0x24 or 0x28) ends with the request's message id.
     */
    private byte[] sensor(byte[] p) {
        byte id = p[p.length - 1];
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (p[7] == 0x20) {
            for (SensorValue.SensorType type : sensorValues.keySet()) {
                if (type.ordinal() >= ByteUtils.readInt(p, 8, 2, true)) {
                    body.write(type.ordinal());
                    body.write(0);
                }
            }
            say("SENSOR types get: " + sensorValues.keySet());
        } else if (p[7] == 0x22 || p[7] == 0x23) {
            SensorValue.SensorType type = sensorType(p, 8);
            if (p[7] == 0x22) {
                sensorIntervals.put(type, p[10] & 0xff);
            }
            int interval = sensorIntervals.containsKey(type) ? sensorIntervals.get(type) : 0;
            say("SENSOR " + type + " repeat interval " + (p[7] == 0x22 ? "set " : "get ") + interval);
            body.write(p[8]);
            body.write(p[9]);
            body.write(interval);
        } else {
            int step = p[7] == 0x27 ? 2 : 4;
            for (int at = 8; at + step <= (p[7] == 0x26 ? p.length : p.length - 1); at += step) {
                SensorValue.SensorType type = sensorType(p, at);
                if (sensorValues.containsKey(type)) {
                    if (step == 4) {
                        sensorValues.put(type, ByteUtils.readInt(p, at + 2, 2, true));
                    }
                    int raw = sensorValues.get(type);
                    say("SENSOR " + type + (step == 4 ? " set " : " get ") + raw / 32.0 + " K");
                    body.write(p[at]);
                    body.write(p[at + 1]);
                    body.write(raw);
                    body.write(raw >> 8);
                }
            }
        }
        body.write(id);
        return p[7] == 0x26 ? null : mcpReply(p, p[7] == 0x20 ? (byte) 0x21 : p[7] < 0x24 ? (byte) 0x24 : (byte) 0x28,
                body.toByteArray());
    }

    private static SensorValue.SensorType sensorType(byte[] p, int at) {
        int ordinal = ByteUtils.readInt(p, at, 2, true);
        return ordinal < SensorValue.SensorType.values().length ? SensorValue.SensorType.values()[ordinal] : null;
    }

    /** One packet of a data stream to this lamp (0x70 length, 0x71 data); the answer is 0x72. */
    private byte[] streamed(byte[] p) {
        int length = ByteUtils.readInt(p, 8, 2, true);
        if (p[7] == 0x70 && length == 0) {
            stream = new byte[0];
        } else if (p[7] == 0x71 && length == stream.length) {
            stream = Arrays.copyOf(stream, length + p.length - 10);
            System.arraycopy(p, 10, stream, length, p.length - 10);
        } else if (p[7] == 0x70 && length == stream.length) {
            say("DATA received " + Arrays.toString(stream));
            if (stream[0] == 1 && type == Type.DIMMER) {
                switchMode = stream[1] == 1;
                say("mode set: " + (switchMode ? "switch" : "dimmer"));
            } else if (stream[0] == 3 && type.supports != 0) {
                for (int at = 1; at + 7 <= stream.length; at += 7) {
                    Timer timer = timers[stream[at]];
                    timer.enabled = (stream[at + 1] & 1) != 0;
                    timer.onAtStart = (stream[at + 1] & 2) != 0;
                    timer.offAtEnd = (stream[at + 1] & 4) != 0;
                    timer.repeat = (stream[at + 1] & 8) != 0;
                    timer.startHour = stream[at + 2];
                    timer.startMinute = stream[at + 3];
                    timer.endHour = stream[at + 4];
                    timer.endMinute = stream[at + 5];
                    timer.days = stream[at + 6];
                    say("TIMER " + stream[at] + " set: " + timer);
                }
            } else if (stream[0] == 4 && type.supports == 0) {
                buttons[stream[1] - 1] = ByteUtils.readInt(stream, 2, 2, true);
                say("BUTTON " + stream[1] + (buttons[stream[1] - 1] == 0x7FFF ? " forgotten"
                        : " bound to group " + buttons[stream[1] - 1]) + " -> buttons " + Arrays.toString(buttons));
            }
        }
        return mcpReply(p, (byte) 0x72, new byte[] {(byte) stream.length, (byte) (stream.length >> 8)});
    }

    private byte[] powerState(byte[] request) {
        return mcpReply(request, (byte) 0x89, new byte[] {5, (byte) power.ordinal(), request[request.length - 1]});
    }

    private byte[] lightState(byte[] request) {
        return mcpReply(request, (byte) 0x8A, new byte[] {8, (byte) power.ordinal(), (byte) level,
                (byte) red, (byte) green, (byte) blue, (byte) colourTemperature, (byte) (colourTemperature >> 8),
                (byte) type.supports, request[request.length - 1]});
    }

    /** Header (sequence, this lamp as source, the requester as destination, opcode) and body from byte 8. */
    private byte[] mcpReply(byte[] request, byte opcode, byte[] body) {
        byte[] p = new byte[8 + body.length];
        ByteUtils.writeLong(++counter, p, 0, 3, true);
        ByteUtils.writeInt(deviceId, p, 3, 2, true);
        System.arraycopy(request, 3, p, 5, 2);
        p[7] = opcode;
        System.arraycopy(body, 0, p, 8, body.length);
        return p;
    }

    /** The 8-byte tag MeshSecurity.computeAuthTag("NETKEY", ...) gives, under this lamp's own network key. */
    private byte[] mcpTag(byte[] payload) throws InvalidKeyException {
        byte[] data = new byte[8 + payload.length];
        System.arraycopy(McpHandler.ZERO_PAD, 0, data, 0, 8);
        System.arraycopy(payload, 0, data, 8, payload.length);
        return MeshSecurity.hmacTruncated(data, netKey, 8);
    }

    private static byte[] maspFrame(byte[] packet) {
        byte[] payload = MaspHandler.getInstance().encryptOutgoing(packet);
        return frame(payload, MeshSecurity.computeAuthTag("MASPKEY", payload));
    }

    /** payload, 8-byte tag, TTL */
    private static byte[] frame(byte[] payload, byte[] tag) {
        byte[] frame = new byte[payload.length + 9];
        System.arraycopy(payload, 0, frame, 0, payload.length);
        System.arraycopy(tag, 0, frame, payload.length, 8);
        frame[frame.length - 1] = (byte) 0xff;
        return frame;
    }

    private String state() {
        return " -> " + power + " level " + level + ((type.supports & 2) != 0 ? " rgb " + red + "," + green + "," + blue : "")
                + ((type.supports & 4) != 0 ? " colour temperature " + colourTemperature : "");
    }

    private void say(String what) {
        System.out.println((associated || deviceId != 0 ? String.format("mesh lamp 0x%04X", deviceId)
                : String.format("mesh lamp %08x", uuidHash)) + " (" + type.shortName + "): " + via + what);
    }
}
