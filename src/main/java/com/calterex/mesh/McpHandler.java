/*
 * Handles MCP packets through MeshDispatcher, as a single shared instance. It holds the local
 * address, a device-ID allocator, a sequence counter with a random 24-bit seed and an 8-bit
 * message-ID counter. createPacket writes the 8-byte header that the model API classes fill after
 * byte 7. getMachineId builds a per-request key from the opcode, the addresses and the last byte,
 * so a response reaches the state machine of the matching request. Packets are encrypted and
 * decrypted with PacketCipher under the "NETKEY" key. A static block registers the field layouts
 * of response messages with McpMessageProcessor when the class is initialised.
 */
package com.calterex.mesh;

import android.util.SparseArray;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

final class McpHandler extends MeshDispatcher {

    private static McpHandler INSTANCE = new McpHandler();
    
    /**
     * Read and written only through the synchronized accessors. It is compared with device IDs as
     * an unsigned 16-bit value through & 0xffff.
     */
    private short localAddress = (short)0x8000;
    /**
     * Starts at the same value as the default local address, so with the defaults the first
     * allocateDeviceId call skips 0x8000 and returns 0x8001.
     */
    private AtomicInteger nextDeviceId = new AtomicInteger(0x8000);
    private AtomicInteger sequenceCounter = new AtomicInteger(0);
    private AtomicInteger messageCounter = new AtomicInteger(0);
    private SparseArray<Long> lastSeen = new SparseArray<Long>();
    
    /**
     * PacketCipher uses this to size and fill part of its 16-byte counter block.
     */
    static final byte[] ZERO_PAD = new byte[8];

    private McpHandler() {
        super(true);
        // Masked to 24 bits so the seed fits the 3-byte sequence field in createPacket.
        sequenceCounter.set(new SecureRandom().nextInt() & 0xffffff);
    }
    
    static McpHandler getInstance() {

        return INSTANCE;
    }
    
    @Override
    RequestThread createThread(int deviceId, long machineId) {

        return new McpStateMachine(deviceId, machineId, workerHandler);
    }

    @Override
    int getDeviceId(Packet packet) {

        // Destination address, bytes 5 to 6 of the header, little-endian.
        return packet.getInt(5, 2, true);
    }

    @Override
    int getRxDeviceId(Packet packet) {

        // Source address, bytes 3 to 4 of the header, little-endian.
        return packet.getInt(3, 2, true);
    }

    @Override
    boolean isFiltered(Packet packet) {

        packet.getInt(5, 2, true);

        return false;
    }
    
    @Override
    long getMachineId(int deviceId, Packet packet) {

        long machineId = 0;
        // Signed byte, so opcodes of 0x80 and above must be matched through a (byte) cast, as at
        // case 0x82.
        byte opcode = packet.getByte(7);

        // Key the state machine by opcode-specific addresses and the trailing byte
        switch (opcode) {

            case (byte)0x82:
                
                // Byte 8 selects the sub-operation. A value other than 0 or 1 leaves the machine
                // ID at 0.
                if (packet.getByte(8) == 0) { // get is big endian

                    machineId = parseBigEndianShort(deviceId, packet);

                } else if (packet.getByte(8) == 1) { // set is little endian

                    machineId = parseLittleEndianShort(deviceId, packet);
                }
                break;

            case 0x20:
            case 0x30:
            case 0x33:
            case 0x22:
            case 0x23:
            case 0x25:
            case 0x27:
                // Keyed by the source address, combined with the packet's last byte.
                machineId = ByteUtils.combineInts(packet.getInt(3, 2, true), getChecksum(packet));
                break;

            case 0x21:
            case 0x24:
            case 0x28:
            case 0x31:
            case 0x34:
                // Keyed by the destination address, combined with the packet's last byte.
                machineId = ByteUtils.combineInts(packet.getInt(5, 2, true), getChecksum(packet));
                break;

            case 0x70:
            case 0x71:
                machineId = parseBigEndianShort(deviceId, packet);
                break;

            case 0x72:
                machineId = parseLittleEndianShort(deviceId, packet);
                break;

            default:
                // Any other opcode is keyed by the given device ID combined with the packet's last
                // byte.
                machineId = ByteUtils.combineInts(deviceId, getChecksum(packet));
                break;
        }

        return machineId;
    }

    /**
     * Moves the low byte of the source into the high byte and ORs it with the destination. For
     * example, src 0x1234 and dst 0x0056 give 0x3400 | 0x0056 = 0x3456. The short cast
     * sign-extends, so a result of 0x9000 returns -28672.
     */
    private long parseBigEndianShort(int deviceId, Packet packet) {
        
        // Inverse the endianness

        long machineId = packet.getInt(3, 2, true);
        machineId &= 0xffff;
        machineId = (machineId << 8) & 0xffff;
        short from = (short)machineId;
        machineId = packet.getInt(5, 2, true);
        machineId &= 0xffff;
        short to = (short)machineId;
        return (short)(from | to);
    }
    
    /**
     * Mirror of parseBigEndianShort: the source stays as read and the destination's low byte moves
     * up. For example, src 0x0012 and dst 0x3456 give 0x0012 | 0x5600 = 0x5612.
     */
    private long parseLittleEndianShort(int deviceId, Packet packet) {
        
        // Inverse the endianness

        long machineId = packet.getInt(3, 2, true);
        machineId &= 0xffff;
        short from = (short)machineId;
        machineId = packet.getInt(5, 2, true);
        machineId &= 0xffff;
        machineId = (machineId << 8) & 0xffff;
        short to = (short)machineId;
        return (short)(from | to);
    }
    
    byte getChecksum(Packet packet) {

        byte[] data = packet.copyData();
        // Reads the last byte. A zero-length packet gives index -1 and throws
        // ArrayIndexOutOfBoundsException.
        return data[packet.getLength() - 1];
    }
    
    @Override
    protected byte[] encryptOutgoing(byte[] packet) throws CryptoException {

        return PacketCipher.encrypt(packet, MeshSecurity.getKey("NETKEY"));
    }

    @Override
    protected void decryptIncoming(byte[] packet) throws CryptoException {

        // The cipher returns a new array of the same length, which is copied back so this method
        // keeps the in-place contract of decryptIncoming.
        System.arraycopy(PacketCipher.decrypt(packet, MeshSecurity.getKey("NETKEY")), 0, packet, 0, packet.length);
    }
    
    /**
     * Skips the local address or 0 only once per call; the ID after the skipped one is not checked
     * again. It is synchronized so the skip test cannot interleave with setNextDeviceId or
     * releaseDeviceId.
     */
    synchronized int allocateDeviceId() {
        
        int id = nextDeviceId.getAndIncrement();

        if (id == (getLocalAddress() & 0xffff)) {
            id = nextDeviceId.getAndIncrement();
        } else if (id == 0) {
            id = nextDeviceId.getAndIncrement();
        }

        return id;
    }
    
    synchronized void releaseDeviceId() {
        
        // Steps the counter back one, and a second time if it lands on the local address, so the
        // skipped value is not handed out later.
        if (nextDeviceId.decrementAndGet() == (getLocalAddress() & 0xffff)) {
            nextDeviceId.decrementAndGet();
        }
    }

    synchronized void setNextDeviceId(int deviceId) {

        // Only the local address is rejected here; a value of 0 is skipped later by
        // allocateDeviceId.
        if (deviceId == (getLocalAddress() & 0xffff)) {
            throw new IllegalArgumentException("Next device ID must be different to the local address");
        }

        nextDeviceId.set(deviceId);
    }

    long nextSequence() {
        
        // The counter keeps growing, and the mask keeps each result within 0 to 0xffffff for the
        // 3-byte field.
        return sequenceCounter.incrementAndGet() & 0xffffff;
    }
    
    byte nextMessageId() {

        // Wraps after 255: the next count, 256 & 0xff, gives 0.
        return (byte)(messageCounter.incrementAndGet() & 0xff);
    }

    synchronized short getLocalAddress() {
        
        return localAddress;
    }

    synchronized void setLocalAddress(short address) {
        
        this.localAddress = address;
    }

    /**
     * The length must be at least 8, or writing the opcode at index 7 throws. Callers fill the
     * body from byte 8 onward.
     */
    Packet createPacket(int length, byte opcode, int source, int destination) {

        Packet p = new Packet(Packet.ProtocolId.MCP, length);
        p.setLong(nextSequence(), 0, 3, true);
        p.setInt(source, 3, 2, true);
        p.setInt(destination, 5, 2, true);
        p.setByte(opcode, 7);

        return p;
    }

    static {

        // sub_opcode 0x0a
        McpMessageProcessor.registerOneByte((byte)0x0a, MeshService.MESSAGE_DEVICE_ID)
            .addField(McpMessageProcessor.FieldType.LONG, 8, 8, "UUIDHASH64");

        // sub_opcode 0x0e
        McpMessageProcessor.registerOneByte((byte)0x0e, MeshService.MESSAGE_GROUP_NUM_GROUPIDS)
            .addField(McpMessageProcessor.FieldType.BYTE, 8, 1, "MODELNO")
            .addField(McpMessageProcessor.FieldType.BYTE, 9, 1, "NUMGROUPIDS");

        // sub_opcode 0x11
        McpMessageProcessor.registerOneByte((byte)0x11, MeshService.MESSAGE_GROUP_MODEL_GROUPID)
            .addField(McpMessageProcessor.FieldType.BYTE, 8, 1, "MODELNO")
            .addField(McpMessageProcessor.FieldType.BYTE, 9, 1, "GROUPINDEX")
            .addField(McpMessageProcessor.FieldType.INT, 11, 2, "GROUPID");

        // sub_opcode 0x79
        McpMessageProcessor.registerOneByte((byte)0x79, MeshService.MESSAGE_FIRMWARE_VERSION)
            .addField(McpMessageProcessor.FieldType.INT, 8, 2, "FWVERMAJ")
            .addField(McpMessageProcessor.FieldType.INT, 10, 2, "FWVERMIN");

        // opcode 0x89
        McpMessageProcessor.registerTwoByte((byte)0x89, (byte)5, MeshService.MESSAGE_POWER_STATE)
            .addField(McpMessageProcessor.FieldType.BYTE, 9, 1, "POWERSTATE");

        // opcode 0x8a
        McpMessageProcessor.registerTwoByte((byte)0x8a, (byte)8, MeshService.MESSAGE_LIGHT_STATE)
            .addField(McpMessageProcessor.FieldType.BYTE, 9, 1, "POWERSTATE")
            .addField(McpMessageProcessor.FieldType.BYTE, 10, 1, "LEVEL")
            .addField(McpMessageProcessor.FieldType.BYTE, 11, 1, "RED")
            .addField(McpMessageProcessor.FieldType.BYTE, 12, 1, "GREEN")
            .addField(McpMessageProcessor.FieldType.BYTE, 13, 1, "BLUE")
            .addField(McpMessageProcessor.FieldType.INT, 14, 2, "COLORTEMP")
            .addField(McpMessageProcessor.FieldType.BYTE, 16, 1, "SUPPORTS");

        // opcode 0x82
        McpMessageProcessor.registerTwoByte((byte)0x82, (byte)1, MeshService.MESSAGE_PING_RESPONSE)
            .addField(McpMessageProcessor.FieldType.INT, 9, 4, "PINGAB")
            .addField(McpMessageProcessor.FieldType.BYTE, 13, 1, "PINGTTL")
            .addField(McpMessageProcessor.FieldType.BYTE, 14, 1, "PINGRSSI");

        // opcode 0x84
        McpMessageProcessor.registerTwoByte((byte)0x84, (byte)1, MeshService.MESSAGE_ATTENTION_STATE)
            .addField(McpMessageProcessor.FieldType.BOOLEAN, 9, 1, "ATTRACTATT");

        // opcode 0x81
        McpMessageProcessor.registerTwoByte((byte)0x81, (byte)2, MeshService.MESSAGE_BEARER_STATE)
            .addField(McpMessageProcessor.FieldType.INT, 9, 2, "RELAYENABLED")
            .addField(McpMessageProcessor.FieldType.INT, 11, 2, "BEARERENABLED")
            .addField(McpMessageProcessor.FieldType.INT, 13, 2, "PROMISCUOUS");

        // opcode 0x83
        McpMessageProcessor.registerTwoByte((byte)0x83, (byte)1, MeshService.MESSAGE_BATTERY_STATE)
            .addField(McpMessageProcessor.FieldType.BYTE, 9, 1, "BATTERYLEVEL")
            .addField(McpMessageProcessor.FieldType.BYTE, 10, 1, "BATTERYSTATE");

        // sub_opcode 0x24
        McpMessageProcessor.registerOneByte((byte)0x24, MeshService.MESSAGE_SENSOR_STATE)
            .addField(McpMessageProcessor.FieldType.INT, 8, 2, "TYPE")
            .addField(McpMessageProcessor.FieldType.INT, 10, 1, "REPEAT_INTERVAL");
    }
}
