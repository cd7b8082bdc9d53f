/*
 * Runs one MASP association with a remote device as a state machine on top of RequestThread. Each
 * state maps an opcode, byte 0 of the packet as computeKey returns it, to a handler that returns
 * the next packet to send, or null for none. From idle it reports UUID and appearance adverts.
 * After an association response it swaps public keys in 8-byte parts, exchanges confirm and random
 * values, and checks the remote confirm. It then sends the encrypted device ID and the encrypted
 * network key in two parts, and reports success with message 102. Every failure goes through
 * complete(), which frees the pending auth and any allocated device ID and reports message 103.
 */
package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

/**
 * StateMachine extension containing the MASP authentication flow.
 *
 * @hide
 */
final class MaspStateMachine extends RequestThread {

    // random number generator
    private static final SecureRandom random = new SecureRandom();
    // First 32 bits of UUID hash. Created during authentication.
    private byte[] uuidHash = null;
    // Shared secret derived from this device's key and the remote devices key
    private byte[] sharedSecret;
    // HMAC value used to challenge the remote device
    private byte[] localConfirm;
    // HMAC value used to confirm the remote device challenge
    private byte[] remoteConfirm;
    // device id encrypted with the shared secret
    private byte[] encryptedDeviceId;
    // current position in local public key data
    private int keyOffset = 0;
    // current position in remote public key data
    private int pubKeyOffset = 0;
    // local public key
    private byte[] localPublicKey = new byte[48];
    // second half of the remote public key
    private byte[] remotePublicKeyPart2 = new byte[24];
    // first half of the remote public key
    private byte[] remotePublicKeyPart1 = new byte[24];

    /**
     * NETKEY after xorWithHmac with the shared secret; nextNetworkKeyPart sends it as two 8-byte
     * parts selected by partIndex.
     */
    private byte[] encryptedNetworkKey;

    // local random nonce
    private byte[] localRandom = new byte[8];
    // authentication key
    private long authKey = 0;
    // number of progress stages
    private final int stageCount;
    // numeric ID assigned to the remote device
    private int deviceId;
    // MASP association type
    private byte associationType;


    // handle advertisements from devices containing a UUID
    private final PacketHandler uuidAdvertHandler = new UuidAdvertHandler();
    // handle advertisements from devices containing an appearance identifier
    private final PacketHandler appearanceHandler = new AppearanceHandler();
    // handle responses to requests for association
    private final PacketHandler assocResponseHandler = new AssocResponseHandler();
    // handle responses to public key requests
    private final PacketHandler publicKeyResponseHandler = new PublicKeyResponseHandler();
    // handle response to a confirm request
    private final PacketHandler confirmResponseHandler = new ConfirmResponseHandler();
    // handle response to a random request
    private final PacketHandler randomResponseHandler = new RandomResponseHandler();

    /**
     * Handles opcode 11, the acknowledgement of the encrypted device ID, and starts network key
     * distribution.
     */
    private final PacketHandler idDistAckHandler = new IdDistAckHandler();

    /**
     * Handles opcode 13, the acknowledgement of each network key part.
     */
    private final PacketHandler keyDistributeAckHandler = new KeyDistributeAckHandler();

    // whether a device id has been allocated for the remote device
    private boolean deviceIdAssigned = false;
    /**
     * Index of the next part to send. It is shared by the public key phase and the network key
     * phase and is reset to 0 before each.
     */
    private byte partIndex;
    /**
     * Number of public key parts expected from the remote device; the last one triggers shared
     * secret derivation.
     */
    private byte keyPartCount = 0;

    /**
     * Set when the association result is 0. It selects the shorter confirm key layout that omits
     * DEFAULT_KEY, the association type and the auth flag.
     */
    private boolean legacyAuth = false;


    /**
     * Create a new state-machine to handle Mesh Application Security Provider(MASP).
     *
     * @param rxDeviceId the device this instance exchanges packets with.
     */
    MaspStateMachine(int rxDeviceId, long machineId, Handler handler) {
        // stageCount of 12 is the denominator for notifyProgress, so stage 12 would be 100
        // percent.
        super(2, rxDeviceId, machineId, handler);
        this.stageCount = 12;

        // Idle accepts opcode 1 (UUID advert) and opcode 0 (appearance advert); both handlers
        // finish the request after reporting.
        addState(2, "MASP:IDLE")
            .putHandler((byte) 1, this.uuidAdvertHandler)
            .putHandler((byte) 0, this.appearanceHandler);

        // Each later state accepts only the single response opcode that follows the request sent
        // on entering it: 3, 5, 7, 9, 11 and 13.
        addState(3, "MASP:STATE_ASSOC_REQUEST_SENT")
            .putHandler((byte) 3, this.assocResponseHandler)
            .markReady();

        addState(4, "MASP:STATE_PUB_KEY_REQUEST_SENT")
            .putHandler((byte) 5, this.publicKeyResponseHandler)
            .markReady();

        addState(5, "MASP:STATE_CONFIRM_REQUEST_SENT")
            .putHandler((byte) 7, this.confirmResponseHandler)
            .markReady();

        addState(6, "MASP:STATE_RANDOM_REQUEST_SENT")
            .putHandler((byte) 9, this.randomResponseHandler)
            .markReady();

        addState(7, "MASP:WAIT_ID_DIST_ACK")
            .putHandler((byte) 11, this.idDistAckHandler)
            .markReady();

        addState(8, "MASP:STATE_KEY_DISTRIBUTE_SENT")
            .putHandler((byte) 13, this.keyDistributeAckHandler);

    }

    /**
     * Configures a state machine with new parameters
     */
    @Override void configure(int rxDeviceId, long machineId) {
        super.configure(rxDeviceId, machineId);
        // Cleared on reuse so that onExpired and onCancelled release a device ID only if this run
        // allocated one.
        this.deviceIdAssigned = false;
    }

    @Override protected int computeKey(Packet packet) {
        // States look up handlers by this opcode byte.
        return packet.getByte(0);
    }

    /**
     * Builds the next opcode 4 packet carrying one 8-byte slice of localPublicKey. Bytes 1..4 hold
     * uuidHash, byte 5 the part index, bytes 6..13 the key slice, and byte 14 is the resend
     * counter that onResend increments. The third call sends part 2 with localPublicKey[16..23].
     */
    private Packet nextPublicKeyPart() {
        Packet p = new Packet(Packet.ProtocolId.MASP, 15);

        p.setByte((byte) 4, 0);
        p.setBytes(this.uuidHash, 0, 1, 4, false);
        p.setByte(this.partIndex, 5);
        p.writeBytes(this.localPublicKey, this.keyOffset, 6, 8);
        p.setByte((byte) 0, 14);

        this.partIndex += 1;
        this.keyOffset += 8;

        return p;
    }

    /**
     * Builds an opcode 12 packet with network key part partIndex, taken from encryptedNetworkKey
     * at partIndex * 8. Part 0 reports stage 10, which is ceil(1000 / 12) = 84 percent, and part 1
     * reports stage 11, which is 92 percent.
     */
    private Packet nextNetworkKeyPart() {
        Packet p = new Packet(Packet.ProtocolId.MASP, 15);


        p.setByte((byte) 12, 0);
        p.setBytes(this.uuidHash, 0, 1, 4, false);
        p.setByte(this.partIndex, 5);
        p.setBytes(this.encryptedNetworkKey, this.partIndex * 8, 6, 8, false);
        p.setByte((byte) 0, 14);

        notifyProgress(10 + this.partIndex, "Sending encrypted network key part "
            + (this.partIndex + 1) + "/2");

        this.partIndex += 1;

        return p;
    }

    /**
     * Before a resend, one counter byte in the packet is incremented. Its position is the last
     * byte of each layout: byte 14 in the 15-byte packets, byte 13 in the 14-byte confirm and
     * random packets, and byte 7 in the 8-byte device ID packet.
     */
    @Override protected void onResend(final Packet p) {
        int index;

        // position of the byte incremented on each resend, by opcode
        switch (p.getByte(0)) {
            case 0:
                index = 1;
                break;

            case 2:
            case 4:
            case 12:
                index = 14;
                break;

            case 6:
                index = 13;
                break;

            case 8:
                index = 13;
                break;

            case 10:
                index = 7;
                break;

            default:
                index = 0;
                break;
        }


        // Incrementing wraps within a byte, so a counter at 0xFF becomes 0.
        p.setByte((byte) (p.getByte(index) + 1), index);

    }

    @Override protected void onExpired() {
        Bundle b = new Bundle();
        // The request's hash (bytes 1..4, little-endian), which the dispatcher read big-endian as
        // this machine's device id; known even when no association response came.
        int uuidHash31 = Integer.reverseBytes(this.getRxDeviceId());

        // throw away pending UUID
        MaspHandler.getInstance().removePendingAuth(uuidHash31);
        b.putInt("UUIDHASH31", uuidHash31);

        if (this.deviceIdAssigned) {
            // Only a device ID allocated by PublicKeyResponseHandler during this run is given
            // back.
            McpHandler.getInstance().releaseDeviceId();
        }

        // Message 103 carries the request id and UUIDHASH31.
        Message m = Message.obtain(this.getReplyHandler(), 103);

        b.putInt("MESHREQUESTID", this.getUniqueHandle());

        m.setData(b);

        m.sendToTarget();
    }

    @Override protected void onCancelled() {
        Bundle b = new Bundle();

        // throw away pending UUID, read from the request as in onExpired
        MaspHandler.getInstance().removePendingAuth(Integer.reverseBytes(this.getRxDeviceId()));

        if (this.deviceIdAssigned) {
            McpHandler.getInstance().releaseDeviceId();
        }

        // Unlike onExpired, the cancel message 224 carries only the request id, even when a hash
        // is known.
        Message m = Message.obtain(this.getReplyHandler(), MeshService.MESSAGE_ASSOCIATION_CANCELLED);

        b.putInt("MESHREQUESTID", this.getUniqueHandle());

        m.setData(b);

        m.sendToTarget();
    }

    /**
     * Shared failure path: the reply handler gets the expiry message 103 before notifyFinished
     * ends the request.
     */
    private void complete() {
        onExpired();
        this.notifyFinished();
    }


    /**
     * inner class implementation of PacketHandler for advertisement from UUID / UUID Hash
     * packets.
     */
    private class UuidAdvertHandler extends PacketHandler {

        /**
         * Bytes 1..16 are read twice, with the flag false for the hash and true for the UUID.
         * digestToInt reduces the hash to the int reported as UUIDHASH31. The request ends at once
         * and reports message 101 with RSSI, TTL, hash and UUID; no reply packet is sent.
         */
        @Override Packet handle(Packet p, Bundle ignored) {

            // pointer to decrypted data
            final byte[] hash, uuidData;
            int rssi = p.getRssi();

            // transmitted time-to-live
            final int ttl = p.getTtl();
            // transmitted UUID hash
            hash = p.getBytes(1, 16, false);
            uuidData = p.getBytes(1, 16, true);
            // get first 4 bytes of UUID
            final int uuidHash31 = MeshSecurity.digestToInt(hash, false);
            // get UUID in most significant bit format
            final UUID uuidFull = new UUID(ByteUtils.readLong(uuidData, 0, 8, false),
                ByteUtils.readLong(uuidData, 8, 8, false));

            MaspStateMachine.this.notifyFinished();

            // construct notification bundle containing UUID hash and full UUID
            Bundle b = new Bundle();

            b.putInt("RSSI", rssi);

            b.putInt("TTL", ttl);

            b.putInt("UUIDHASH31", uuidHash31);

            // create the message
            Message m = Message.obtain(
                MaspStateMachine.this.getReplyHandler(),
                MeshService.MESSAGE_DEVICE_DISCOVERED);

            // add data containing notification information
            b.putParcelable("UUID", new ParcelUuid(uuidFull));

            m.setData(b);

            // publish
            m.sendToTarget();

            return null;
        }
    }

    /**
     * inner class implementation of PacketHandler for advertisement from device appearance
     * packets.
     */
    private class AppearanceHandler extends PacketHandler {

        /**
         * Bytes 1..4 are the hash, bytes 5..7 the appearance and bytes 8..16 a 9-byte short name
         * decoded with the platform default charset. The request ends and message 100 reports
         * them.
         */
        @Override Packet handle(Packet p, Bundle ignored) {
            int uuidHash31 = p.getInt(1, 4, true);

            final byte[] appearance, name;
            appearance = p.getBytes(5, 3, true);
            name = p.getBytes(8, 9, false);

            MaspStateMachine.this.notifyFinished();

            // construct notification bundle
            Bundle b = new Bundle();
            Message m = Message.obtain(
                MaspStateMachine.this.getReplyHandler(),
                MeshService.MESSAGE_DEVICE_APPEARANCE);

            b.putByteArray("APPEARANCE", appearance);
            b.putString("SHORTNAME", new String(name));
            b.putInt("UUIDHASH31", uuidHash31);

            m.setData(b);

            m.sendToTarget();

            return null;
        }
    }

    /**
     * inner class implementation of PacketHandler for association response packets.
     */
    private class AssocResponseHandler extends PacketHandler {

        /**
         * Keeps the 4-byte hash for all later packets and looks up the auth code of the pending
         * authentication with that id. The result in byte 5 decides the path: 0 or 1 continue with
         * 6 key parts, and any other value ends the request through complete().
         */
        @Override Packet handle(final Packet p, Bundle ignored) {
            MaspStateMachine.this.uuidHash = p.getBytes(1, 4, false);

            notifyProgress(1, "Got association response");
            final int identifier = p.getInt(1, 4, true);

            // acquire 'secret' authentication key
            MaspStateMachine.this.authKey = MaspHandler
                .getInstance()
                .getPendingAuthCode(identifier);

            // determine success or failure code
            final byte result = p.getByte(5);

            // check result
            if (result == 3) {
                // Result 3 records 8 parts and association type 3, but complete() ends the request
                // right away.
                MaspStateMachine.this.keyPartCount = 8;
                MaspStateMachine.this.associationType = 3;
                MaspStateMachine.this.complete();
                return null;
            } else if (result == 1 || result == 0) {
                MaspStateMachine.this.associationType = 1;
                MaspStateMachine.this.keyPartCount = 6;
                if (result == 0) {
                    MaspStateMachine.this.legacyAuth = true;
                } else {
                    MaspStateMachine.this.legacyAuth = false;
                }
            } else {
                // 'unknown' failure code, this association will fail.
                MaspStateMachine.this.complete();
                return null;
            }

            // The local key is laid out Y first, then X, in 24-byte halves; nextPublicKeyPart
            // sends it in that order.
            System.arraycopy(MeshSecurity.getPublicKeyY(), 0,
                MaspStateMachine.this.localPublicKey, 0, 24);

            System.arraycopy(MeshSecurity.getPublicKeyX(), 0,
                MaspStateMachine.this.localPublicKey, 24, 24);

            // Resetting the offsets lets a reused machine start both key transfers from part 0.
            MaspStateMachine.this.partIndex = 0;
            MaspStateMachine.this.keyOffset = 0;
            MaspStateMachine.this.pubKeyOffset = 0;
            MaspStateMachine.this.setState(4);

            return MaspStateMachine.this.nextPublicKeyPart();

        }
    }

    private class PublicKeyResponseHandler extends PacketHandler {

        @Override Packet handle(Packet p, Bundle ignored) {

            // Byte 5 is the part number. Only the part expected next (pubKeyOffset / 8) is
            // accepted; repeats and out-of-order parts are ignored without a reply.
            final byte partReceived = p.getByte(5);

            if (partReceived != (byte) (MaspStateMachine.this.pubKeyOffset / 8)) {
                return null;
            }

            // Parts 0..2 fill remotePublicKeyPart1 and parts 3..5 fill remotePublicKeyPart2. Part
            // 4 arrives with pubKeyOffset 32 and lands at Part2[8..15].
            if (MaspStateMachine.this.pubKeyOffset < 24) {
                p.readBytes(6, MaspStateMachine.this.remotePublicKeyPart1,
                    MaspStateMachine.this.pubKeyOffset, 8);
            } else {
                p.readBytes(6, MaspStateMachine.this.remotePublicKeyPart2,
                    MaspStateMachine.this.pubKeyOffset - 24, 8);
            }

            MaspStateMachine.this.pubKeyOffset += 8;
            // Stage is part + 2, so after part 1 the progress is ceil(300 / 12) = 25 percent.
            MaspStateMachine.this.notifyProgress(partReceived + 1 + 1,
                "Public key response received (" + (partReceived + 1)
                    + "/" + MaspStateMachine.this.keyPartCount + ")");

            // Received all parts?
            if (partReceived == (MaspStateMachine.this.keyPartCount - 1)) {
                // Generate shared secret
                MaspStateMachine.this.sharedSecret =
                    MeshSecurity.deriveSharedSecret(
                        MaspStateMachine.this.remotePublicKeyPart2,
                        MaspStateMachine.this.remotePublicKeyPart1
                    );

                // Both halves are complete here; deriveSharedSecret takes Part2 first and Part1
                // second. A null secret ends the request.
                if (MaspStateMachine.this.sharedSecret != null) {
                    // Calculate Device ID HMAC and encrypt
                    MaspStateMachine.this.deviceId = McpHandler.getInstance().allocateDeviceId();
                    MaspStateMachine.this.deviceIdAssigned = true;

                    final byte[] dId = new byte[2];

                    // The device ID is packed low byte first: 0x8001 becomes {0x01, 0x80}.
                    dId[1] = (byte) ((MaspStateMachine.this.deviceId >> 8) & 0xFF);
                    dId[0] = (byte) (MaspStateMachine.this.deviceId & 0xFF);

                    try {
                        MaspStateMachine.this.encryptedDeviceId = MeshSecurity.xorWithHmac(
                            dId,
                            MaspStateMachine.this.sharedSecret,
                            "DeviceID"
                        );
                    } catch (InvalidKeyException ex) {
                        Log.e("Mesh:MaspStateMachine",
                            "Invalid key when generating encrypted device id.");
                        MaspStateMachine.this.complete();
                        return null;
                    }


                    // Encrypt NetworkKey
                    try {
                        MaspStateMachine.this.encryptedNetworkKey =
                            MeshSecurity.xorWithHmac(
                                MeshSecurity.getKey("NETKEY"),
                                MaspStateMachine.this.sharedSecret,
                                "NetworkKey"
                            );
                    } catch (InvalidKeyException ex) {
                        Log.e("Mesh:MaspStateMachine",
                            "Invalid key when generating encrypted network key.");
                        MaspStateMachine.this.complete();
                        return null;
                    }

                    // Calculate local confirm HMAC
                    MaspStateMachine.random.nextBytes(MaspStateMachine.this.localRandom);

                    byte[] localConfirmKeyL;

                    if (MaspStateMachine.this.legacyAuth) {
                        // Legacy layout: the 48-byte local public key followed by the 8-byte auth
                        // code, 56 bytes in all.
                        localConfirmKeyL = new byte[MaspStateMachine.this.localPublicKey.length + 8];

                        ByteUtils.copyBytes(MaspStateMachine.this.localPublicKey, 0,
                            localConfirmKeyL,
                            0, MaspStateMachine.this.localPublicKey.length, false);

                        ByteUtils.writeLong(MaspStateMachine.this.authKey, localConfirmKeyL,
                            MaspStateMachine.this.localPublicKey.length, 8, true);
                    } else {
                        // Non-legacy layout: DEFAULT_KEY, the association type byte, an auth flag
                        // byte, the 48-byte local key and the 8-byte auth code.
                        localConfirmKeyL = new byte[MaspHandler.DEFAULT_KEY.length + 1 + 1 +
                            MaspStateMachine.this.localPublicKey.length + 8];

                        ByteUtils.copyBytes(MaspHandler.DEFAULT_KEY, 0, localConfirmKeyL, 0,
                            MaspHandler.DEFAULT_KEY.length, true);

                        int iciOffset = MaspHandler.DEFAULT_KEY.length;

                        localConfirmKeyL[iciOffset] = MaspStateMachine.this.associationType;

                        iciOffset += 1;

                        // The flag is 0 when no auth code was found (authKey 0) and 1 otherwise;
                        // RandomResponseHandler builds the same flag.
                        if (MaspStateMachine.this.authKey == 0) {
                            localConfirmKeyL[iciOffset] = 0;
                        } else {
                            localConfirmKeyL[iciOffset] = 1;
                        }

                        iciOffset += 1;

                        ByteUtils.copyBytes(MaspStateMachine.this.localPublicKey, 0,
                            localConfirmKeyL,
                            iciOffset, MaspStateMachine.this.localPublicKey.length, false);

                        iciOffset += MaspStateMachine.this.localPublicKey.length;


                        ByteUtils.writeLong(MaspStateMachine.this.authKey, localConfirmKeyL,
                            iciOffset, 8, true);
                    }

                    try {
                        MaspStateMachine.this.localConfirm =
                            MeshSecurity.hmacTruncated(
                                localConfirmKeyL,
                                MaspStateMachine.this.localRandom,
                                8
                            );
                    } catch (InvalidKeyException ex) {
                        Log.e("Mesh:MaspStateMachine",
                            "Invalid key when generating local confirmation value.");
                        MaspStateMachine.this.complete();
                        return null;
                    }

                    // The 14-byte confirm packet has opcode 6 in byte 0, the hash in bytes 1..4,
                    // the confirm in bytes 5..12 and the resend counter in byte 13.
                    Packet r = new Packet(Packet.ProtocolId.MASP, 14);
                    r.setByte((byte) 6, 0);
                    r.setBytes(MaspStateMachine.this.uuidHash, 0, 1, 4, false);
                    r.setByte((byte) 0, 13);
                    r.setBytes(MaspStateMachine.this.localConfirm, 0, 5, 8, false);

                    MaspStateMachine.this.setState(5);

                    return r;
                } else {
                    MaspStateMachine.this.complete();
                    return null;
                }
            } else {
                // More parts are due, so the next local part goes out as the reply, alternating
                // one part each way.
                MaspStateMachine.this.setState(4);
                return MaspStateMachine.this.nextPublicKeyPart();
            }
        }
    }

    private class ConfirmResponseHandler extends PacketHandler {

        @Override Packet handle(Packet p, Bundle ignored) {

            // Stage 8 reports ceil(800 / 12) = 67 percent.
            notifyProgress(8, "Got confirm rsp");
            // Bytes 5..12 hold the remote confirm; it is checked only after the remote random
            // arrives.
            MaspStateMachine.this.remoteConfirm = p.getBytes(5, 8, false);

            Packet r = new Packet(Packet.ProtocolId.MASP, 14);
            r.setByte((byte) 8, 0);
            r.setBytes(MaspStateMachine.this.uuidHash, 0, 1, 4, false);
            // The local random lets the remote side recompute localConfirm.
            r.setBytes(MaspStateMachine.this.localRandom, 0, 5, 8, false);
            r.setByte((byte) 0, 13);

            MaspStateMachine.this.setState(6);

            return r;
        }
    }

    private class RandomResponseHandler extends PacketHandler {

        @Override Packet handle(Packet p, Bundle ignored) {

            byte[] remoteConfirmKeyL, confirm;

            Packet r;

            // The remote confirm key mirrors the local layouts, built from the remote key halves
            // in the order Part1 then Part2. It uses the same auth code and association type.
            if (MaspStateMachine.this.legacyAuth) {
                remoteConfirmKeyL =
                    new byte[MaspStateMachine.this.remotePublicKeyPart2.length +
                        MaspStateMachine.this.remotePublicKeyPart1.length + 8];

                ByteUtils.copyBytes(MaspStateMachine.this.remotePublicKeyPart1, 0,
                    remoteConfirmKeyL,
                    0, MaspStateMachine.this.remotePublicKeyPart1.length, false);

                ByteUtils.copyBytes(MaspStateMachine.this.remotePublicKeyPart2, 0,
                    remoteConfirmKeyL,
                    MaspStateMachine.this.remotePublicKeyPart1.length,
                    MaspStateMachine.this.remotePublicKeyPart2.length, false);

                ByteUtils.writeLong(MaspStateMachine.this.authKey, remoteConfirmKeyL,
                    remoteConfirmKeyL.length - 8, 8, true);
            } else {
                remoteConfirmKeyL = new byte[MaspHandler.DEFAULT_KEY.length + 1 + 1
                    + MaspStateMachine.this.remotePublicKeyPart2.length
                    + MaspStateMachine.this.remotePublicKeyPart1.length + 8];

                ByteUtils.copyBytes(MaspHandler.DEFAULT_KEY, 0, remoteConfirmKeyL, 0,
                    MaspHandler.DEFAULT_KEY.length, true);

                int iciOffset = MaspHandler.DEFAULT_KEY.length;

                remoteConfirmKeyL[iciOffset] = MaspStateMachine.this.associationType;

                iciOffset += 1;

                if (MaspStateMachine.this.authKey == 0) {
                    remoteConfirmKeyL[iciOffset] = 0;
                } else {
                    remoteConfirmKeyL[iciOffset] = 1;
                }

                iciOffset += 1;

                ByteUtils.copyBytes(MaspStateMachine.this.remotePublicKeyPart1, 0,
                    remoteConfirmKeyL,
                    iciOffset, MaspStateMachine.this.remotePublicKeyPart1.length, false);

                iciOffset += MaspStateMachine.this.remotePublicKeyPart1.length;

                ByteUtils.copyBytes(MaspStateMachine.this.remotePublicKeyPart2, 0,
                    remoteConfirmKeyL,
                    iciOffset, MaspStateMachine.this.remotePublicKeyPart2.length, false);

                iciOffset += MaspStateMachine.this.remotePublicKeyPart2.length;

                ByteUtils.writeLong(MaspStateMachine.this.authKey, remoteConfirmKeyL, iciOffset, 8, true);
            }

            // The remote random in bytes 5..12 is combined with the key through the same 8-byte
            // hmacTruncated as the local confirm.
            final byte[] rand = p.getBytes(5, 8, false);

            try {
                confirm = MeshSecurity.hmacTruncated(
                    remoteConfirmKeyL,
                    rand,
                    8
                );
            } catch (InvalidKeyException ex) {
                Log.e("Mesh:MaspStateMachine",
                    "Invalid key when generating remote confirmation.");
                MaspStateMachine.this.complete();
                return null;
            }

            // check the confirm against what was calculated earlier
            if (Arrays.equals(MaspStateMachine.this.remoteConfirm, confirm)) {
                r = new Packet(Packet.ProtocolId.MASP, 8);
                r.setByte((byte) 10, 0);
                r.setBytes(MaspStateMachine.this.uuidHash, 0, 1, 4, false);
                // The 8-byte device ID packet has opcode 10, the hash, the 2 encrypted device ID
                // bytes in 5..6 and the resend counter in byte 7.
                r.setBytes(MaspStateMachine.this.encryptedDeviceId, 0, 5, 2, false);
                r.setByte((byte) 0, 7);
                MaspStateMachine.this.notifyProgress(9,"Sending encrypted device id");
                MaspStateMachine.this.setState(7);
            } else {
                MaspStateMachine.this.complete();
                return null;
            }

            return r;
        }
    }

    private class IdDistAckHandler extends PacketHandler {

        @Override Packet handle(Packet p, Bundle ignored) {

            // partIndex restarts at 0 so nextNetworkKeyPart sends network key part 0 first.
            MaspStateMachine.this.partIndex = 0;
            MaspStateMachine.this.setState(8);

            return MaspStateMachine.this.nextNetworkKeyPart();
        }
    }

    private class KeyDistributeAckHandler extends PacketHandler {

        @Override Packet handle(Packet p, Bundle ignored) {

            byte seq = p.getByte(5);
            Packet r = null;

            // Byte 5 must name the part just sent (partIndex - 1); other acks are ignored.
            if (seq == MaspStateMachine.this.partIndex - 1) {
                // partIndex 2 means part 1 was acknowledged and both parts were delivered.
                if (MaspStateMachine.this.partIndex == 2) {

                    int uuidHash31 = ByteUtils.readInt(MaspStateMachine.this.uuidHash, 0, 4, true);

                    // we don't need this pending authentication anymore
                    MaspHandler.getInstance().removePendingAuth(uuidHash31);

                    // On success the device ID stays allocated and is reported as DEVICEID in
                    // message 102.
                    MaspStateMachine.this.notifyFinished();

                    Bundle b = new Bundle();
                    Message m = Message.obtain(
                        MaspStateMachine.this.getReplyHandler(),
                        MeshService.MESSAGE_DEVICE_ASSOCIATED
                    );

                    b.putInt("UUIDHASH31", uuidHash31);
                    b.putInt("DEVICEID", MaspStateMachine.this.deviceId);
                    b.putInt("MESHREQUESTID", MaspStateMachine.this.getUniqueHandle());
                    m.setData(b);

                    m.sendToTarget();
                } else {
                    MaspStateMachine.this.setState(8);
                    // Part 0 was acknowledged, so part 1 is sent next.
                    r = MaspStateMachine.this.nextNetworkKeyPart();
                }
            }

            return r;
        }
    }

    private void notifyProgress(int stage, String msg) {
        // Percent is ceil(stage * 100 / 12); stage 9 gives 75 and stage 1 gives 9.
        final int progress =
            (int) Math.ceil((double) (stage * 100) / this.stageCount);
        Bundle b = new Bundle();
        Message m = Message.obtain(this.getReplyHandler(), MeshService.MESSAGE_ASSOCIATING_DEVICE);
        b.putInt("PROGRESSINFO", progress);
        b.putString("PROGRESSMESSAGE", msg);
        // All callers run after AssocResponseHandler has stored the 4-byte hash, so the hash is
        // added to every progress message.
        if (this.uuidHash != null & this.uuidHash.length >= 4) {
            b.putInt("UUIDHASH31", ByteUtils.readInt(this.uuidHash, 0, 4, true));
        }
        m.setData(b);
        m.sendToTarget();
    }

}
