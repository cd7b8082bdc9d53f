/*
 * Builds and routes MASP packets through the shared MeshDispatcher machinery, as a single shared
 * instance. It builds the association and attention request packets and reads a device ID from the
 * first byte of each packet. Pending authorisation codes are kept per device ID in a concurrent
 * map: requestAssociation adds one, and getPendingAuthCode and removePendingAuth read or clear it.
 * Outgoing and incoming bytes pass through the same XOR step with XOR_KEY.
 */
package com.calterex.mesh;

import java.util.concurrent.ConcurrentHashMap;

final class MaspHandler extends MeshDispatcher {

    /**
     * Copied reversed into bytes 6 to 13 of every association request, the networkKey field.
     */
    static final byte[] DEFAULT_KEY = new byte[] {0, 0, 0, 0, 0, 0, 0, 1};
    // The 25-byte key that MASP packets are XORed with (all zero)
    private static final byte[] XOR_KEY = new byte[25];
    static final byte[] ZERO_BLOCK = new byte[8];

    /**
     * Created eagerly when the class is initialised, so getInstance never returns null.
     */
    private static MaspHandler INSTANCE = new MaspHandler();
    /**
     * Keyed by device ID, so putIfAbsent allows at most one pending code per device until
     * removePendingAuth clears it.
     */
    private ConcurrentHashMap<Integer, Long> pendingAuthCodes = new ConcurrentHashMap<Integer, Long>();
    
    private MaspHandler() {
        super(false);
    }
    
    static MaspHandler getInstance() {

        return INSTANCE;
    }
    
    @Override
    RequestThread createThread(int deviceId, long machineId) {

        return new MaspStateMachine(deviceId, machineId, workerHandler);
    }
    
    @Override
    int getDeviceId(Packet packet) {

        return parseDeviceId(packet);
    }

    @Override
    int getRxDeviceId(Packet packet) {

        return parseDeviceId(packet);
    }

    @Override
    boolean isFiltered(Packet packet) {

        return false;
    }

    @Override
    long getMachineId(int deviceId, Packet packet) {

        // The machine ID is the device ID itself, so all MASP requests to one device share one
        // state machine.
        return deviceId;
    }
    
    /**
     * Fills a 15-byte packet: opcode at 0, device ID little-endian at 1 to 4, a code-length flag
     * at 5, the key at 6 to 13 and flags at 14. The authCode is only recorded in the map and is
     * not written into the packet.
     */
    int requestAssociation(int deviceId, long authCode, boolean authCodeKnown)
            throws AssociationFailedException {
        
        Packet p = new Packet(Packet.ProtocolId.MASP, 15);
        p.setByte((byte)0x02, 0); // opcode
        p.setInt(deviceId, 1, 4, true); // Associating device ID
        
        if (authCodeKnown) {
            
            // Store the pending authorisation code
            if (pendingAuthCodes.putIfAbsent(deviceId, authCode) != null) {
                
                // Thrown before anything is queued, so the code already stored for this device
                // stays in place.
                throw new AssociationFailedException("Association already in progress " +
                    "with a device with the same authorisation code");
            }
            
            p.setByte((byte)0x01, 5); // authenticationCodeLength (1 octet)
        } else {
            
            p.setByte((byte)0x00, 5); // authenticationCodeLength (1 octet)
        }
        
        p.setBytes(DEFAULT_KEY, 0, 6, 8, true); // networkKey
        p.setByte((byte)0x00, 14); // networkFlags

        return queueSend(p, 3, null, MeshService.MESSAGE_DEVICE_ASSOCIATED);
    }
    
    void sendAttentionRequest(int deviceId, boolean attractAttention, int duration) {
    
        Packet p = new Packet(Packet.ProtocolId.MASP, 9);
        p.setByte((byte)0x0f, 0); // opcode
        p.setInt(deviceId, 1, 4, true); // Associating device ID
        p.setByte(attractAttention ? (byte)0x01 : (byte)0x00, 5); // attract attention or not
        p.setInt(duration, 6, 2, true); // duration
        p.setByte((byte)0x00, 8); //nwkIdJunk
        
        // Stored with storePacket rather than queueSend, so no sequence number comes back to the
        // caller.
        storePacket(p);
    }
    
    long getPendingAuthCode(int deviceId) {
        
        Long code = pendingAuthCodes.get(deviceId);
        
        // Returns 0 when nothing is pending, so a stored code of 0 looks the same as no code.
        return code == null ? 0 : code;
    }
    
    void removePendingAuth(int deviceId) {
        
        pendingAuthCodes.remove(deviceId);
    }
    
    @Override
    byte[] encryptOutgoing(byte[] packet) {
        
        // Works on a copy so the caller's buffer is left as it was. decryptIncoming instead
        // changes its argument in place.
        byte[] copy = new byte[packet.length];
        System.arraycopy(packet, 0, copy, 0, copy.length);
        xorWithKey(copy);
        
        return copy;
    }

    @Override
    void decryptIncoming(byte[] packet) {
        
        xorWithKey(packet);
    }
    
    private int parseDeviceId(Packet p) {

        int deviceId = 0;

        // The first byte picks the ID format. A 0 gives ID 0. A 1 gives a digest of bytes 1 to 16,
        // read in reversed order. Any other value reads bytes 1 to 4 as a big-endian int.
        switch (p.getByte(0)) {

            case 0:
                break;

            case 1: // The device ID is the digest of the 16 octets that follow
                deviceId = MeshSecurity.digestToInt(p.getBytes(1, 16, false), true);
            	break;

            default:
                deviceId = p.getInt(1, 4, false);
                break;
        }

        return deviceId;
    }
    
    private void xorWithKey(byte[] packet) {
        
        for (int i = 0; i < packet.length; ++i) {
            
            // Math.min clamps the key index, so every byte from index 24 onward uses the last key
            // byte; byte 30, for example, uses XOR_KEY[24].
            packet[i] ^= XOR_KEY[Math.min(i, XOR_KEY.length - 1)];
        }
    }
}
