/*
 * Moves mesh packets between the bearer and the MCP and MASP handlers through one shared instance.
 * Received packets are put on a bounded queue, and a receive thread drains it into
 * dispatchReceived. That method splits off the trailer, drops message IDs already seen, and checks
 * the tag first under NETKEY (MCP) and then under MASPKEY (MASP) to pick the handler. Outgoing
 * packets go the same way through a send queue and a send thread into encryptAndSend. That method
 * filters the payload through the protocol handler, appends the tag and TTL, and calls LeBearer.
 * Neither queue is drained until start runs. Both threads share seenIds under the instance lock.
 */
package com.calterex.mesh;

import android.util.Log;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * MeshTransport singleton manages receipt and transmission of Mesh packets. It filters received
 * packets, and dispatches them to the appropriate packet handler.
 *
 * @hide
 */
final class MeshTransport {

    // single instance of this object
    private final static MeshTransport instance = new MeshTransport();
    // packet queue holding packets to transmit
    private ArrayBlockingQueue<Packet> sendQueue = new ArrayBlockingQueue<Packet>(10);
    // packet queue holding received packets
    private ArrayBlockingQueue<Packet> receiveQueue = new ArrayBlockingQueue<Packet>(10);
    // timeout for mesh packets
    private long timeoutMillis = 500;
    // number of times a request is sent before it expires
    private int sendCount = 20;
    // whether this object is started
    private AtomicBoolean started = new AtomicBoolean(false);
    // list of message ids recently seen
    private LinkedHashSet<Long> seenIds = new LinkedHashSet<Long>(100);

    /**
     * Used as the TTL byte of every packet sent by encryptAndSend; only the low 8 bits survive the
     * cast.
     */
    private int defaultTtl = 0xFF;
    private int ttlLimit = 0xFF;

    // Runnable which processes received packets
    private Runnable receiveLoop = new Runnable() {
        // Runs on its own thread from start; take blocks until a packet arrives, and an interrupt
        // ends the loop.
        @Override public void run() {
            Packet p;
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    p = receiveQueue.take();
                    MeshTransport.this.dispatchReceived(p);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }
    };

    // Runnable which processes packets to trasmit
    private Runnable sendLoop = new Runnable() {
        // Mirror of receiveLoop for outgoing packets, feeding encryptAndSend one packet at a time
        // in queue order.
        @Override public void run() {
            Packet p;
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    p = sendQueue.take();
                    MeshTransport.this.encryptAndSend(p);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }
    };

    /**
     * private constructor prevents direct instantiation of this object
     */
    private MeshTransport() {
        // Store the MASP key (this is our default key).
        MeshSecurity.storeKey("MASPKEY",
            "",
            "\0MASP");

        // attempt to get NETKEY, use default if unavailable
        try {
            // getKey throws IndexOutOfBoundsException when no NETKEY is stored, which is the only
            // case that reaches the catch below.
            MeshSecurity.getKey("NETKEY");
        } catch (IndexOutOfBoundsException ignored) {
            // Storing a NETKEY here means computeAuthTag("NETKEY", ...) in both send and receive
            // paths always has a key entry to use.
            MeshSecurity.storeKey("NETKEY", "NETWORK_KEY_PLACEHOLDER", "\0MCP");
        }

        // generate the local EC key pair
        MeshSecurity.generateKeyPair();
    }

    /**
     * returns the single instance of MeshTransport
     */
    static MeshTransport getInstance() {
        // The instance is built when the class loads, so the key setup in the constructor runs
        // once per process.
        return instance;
    }

    /**
     * set the timeout used by packet handlers for this transport layer
     *
     * @param timeoutMillis timeout in milliseconds
     */
    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * @return timeout used by packet handlers in milliseconds
     */
    public long getTimeoutMillis() {
        return this.timeoutMillis;
    }

    /**
     * set the number of times a request is resent when no reply comes
     */
    public void setRetryCount(int retries) {
        // Stores one more than the argument, so setRetryCount(5) makes getSendCount return 6.
        this.sendCount = retries + 1;
    }

    /**
     * returns the number of times a request is sent before it expires
     */
    public int getSendCount() {
        return this.sendCount;
    }

    /**
     * prepare the transport layer for receiving packets, starts the internal receive and send
     * threads.
     */
    void start() {
        // compareAndSet lets only the first call start the two threads; later calls do nothing.
        // Nothing stops them.
        if (this.started.compareAndSet(false, true)) {
            new Thread(this.receiveLoop).start();
            new Thread(this.sendLoop).start();
        }
    }

    /**
     * appends a packet to the receive queue
     *
     * @param p received packet
     */
    void enqueueReceived(final Packet p) {
        try {
            if (this.receiveQueue != null) {
                // put blocks while 10 packets are already waiting; if the caller is interrupted
                // the packet is dropped without a log.
                this.receiveQueue.put(p);
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * queues a packet to be transmitted
     *
     * @param p transmitted packet
     */
    void enqueueSend(Packet p) {
        try {
            if (this.sendQueue != null) {
                // Same blocking behaviour as enqueueReceived, bounded at 10 pending outgoing
                // packets.
                this.sendQueue.put(p);
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * stores a unique identifier to the set of most recent 100 message IDs.
     *
     * @param id must be a 64 bit unsigned integer.
     */
    private synchronized void rememberId(long id) {
        // this is a circular buffer of 100 entries
        if (this.seenIds.size() >= 100) {
            // NOTE: this is greater than or equal to
            this.seenIds.remove(this.seenIds.iterator().next());
            // LinkedHashSet iterates in insertion order, so the removed entry is the oldest ID and
            // the set never holds more than 100. Adding an ID already present does not move it.
            this.seenIds.add(id);
        } else {
            this.seenIds.add(id);
        }
    }

    /**
     * Processes a received packet. Silently drops packets that failed to decrypt, or packets with
     * message IDs that match recently received packets. Passes packets to correct packet handler
     * according to protocol ID of the packet.
     *
     * @param p received packet
     */
    void dispatchReceived(Packet p) {

        // The trailer is 8 tag bytes plus 1 TTL byte, so a packet must be at least 10 bytes long
        // to carry any payload. For a 20-byte packet the payload is bytes 0..10, the tag is 11..18
        // and the TTL is byte 19.
        if (p.getLength() - 9 > 0) {
            // the decrypted message will be stored here.
            byte[] data = p.getBytes(0, p.getLength() - 9, false);

            // the Message ID is the 8 bytes following the data
            long mid = p.getLong(data.length, 8, false);

            // filter by message ID
            synchronized (this) {
                // The message ID and the auth tag are the same 8 bytes. encryptAndSend remembers
                // the tag of each packet it sends, so copies of this node's own packets are
                // dropped here.
                if (this.seenIds.contains(mid)) {
                    // message fingerprint has been recently received
                    return;
                }
            }

            // remember the message ID
            this.rememberId(mid);

            // get the auth tag bytes for verification
            byte[] authtag = p.getBytes(data.length, 8, false);

            // get the TTL
            byte ttl = p.getByte(data.length + 8);

            // generate temporary digest for the decrypted packet
            byte[] csum = MeshSecurity.computeAuthTag("NETKEY", data);

            // The tag is recomputed over the payload with NETKEY; an exact match of all 8 bytes is
            // what classifies the packet as MCP.
            if ((csum != null) && (Arrays.equals(authtag, csum))) {
                // we've successfully decrypted an MCP packet that should be filtered by MCP

                if (data.length < 8) {
                    Log.e("Mesh:MTL",
                        "Bad MCP packet received. Length is too short (length= " + data.length
                            + ")");
                    return;
                }
                // decryptIncoming works on data in place, and the Packet built below carries
                // the same data array. A CryptoException drops the packet.
                try {
                    McpHandler.getInstance().decryptIncoming(data);
                } catch (CryptoException e) {
                    Log.e("Mesh:MTL", "Failed to decrypt MCP packet. Dropped.");
                    return;
                }
                McpHandler.getInstance()
                    .queueReceive(new Packet(Packet.ProtocolId.MCP, data, p.getRssi(), ttl,
                        p.getPacketId()));

            } else {
                // not an MCP packet - could be MASP.
                csum = MeshSecurity.computeAuthTag("MASPKEY", data);

                // A packet whose tag matches neither NETKEY nor MASPKEY falls through and is
                // dropped without a log, though its ID is already remembered.
                if ((csum != null) && (Arrays.equals(authtag, csum))) {
                    // we've successfully decrypted an MASP packet that should be filtered by
                    // MASP
                    MaspHandler.getInstance().decryptIncoming(data);

                    MaspHandler.getInstance()
                        .queueReceive(new Packet(Packet.ProtocolId.MASP, data, p.getRssi(), ttl,
                            p.getPacketId()));
                }
            }
        }
    }

    /**
     * Encrypts and sends a packet using LeBearer.
     */
    void encryptAndSend(Packet p) {
        final byte[] authtag;
        byte[] data;
        byte[] payload;
        byte ttl = (byte) (this.defaultTtl & 0xFF);

        // Each protocol filters the copied data through its own handler and signs it with its own
        // key: MASPKEY for MASP, NETKEY for MCP.
        if (p.getProtocolId() == Packet.ProtocolId.MASP) {
            payload = MaspHandler.getInstance().encryptOutgoing(p.copyData());

            if (payload == null) {
                authtag = null;
            } else {
                authtag = MeshSecurity.computeAuthTag("MASPKEY", payload);
            }
        } else if (p.getProtocolId() == Packet.ProtocolId.MCP) {
            try {
                payload = McpHandler.getInstance().encryptOutgoing(p.copyData());
            } catch (CryptoException e) {
                // A CryptoException is folded into the null payload case, so it is logged and the
                // packet is not sent.
                payload = null;
            }

            if (payload == null) {
                authtag = null;
            } else {
                authtag = MeshSecurity.computeAuthTag("NETKEY", payload);
            }
        } else {
            // Any other protocol id produces no payload and is never transmitted.
            payload = null;
            authtag = null;
        }

        if (payload == null) {
            Log.e("Mesh:MTL", "Encryption failed! Packet not sent.");
        } else {
            // Frame layout is payload, then the first 8 tag bytes, then one TTL byte;
            // dispatchReceived parses it back the same way.
            data = new byte[payload.length + 9];

            // Remembering the outgoing tag as a message ID makes the receive path ignore this
            // packet if it comes back over the mesh.
            this.rememberId(ByteUtils.readLong(authtag, 0, 8, false));

            System.arraycopy(payload, 0, data, 0, payload.length);
            System.arraycopy(authtag, 0, data, payload.length, 8);

            // add the ttl to the last byte.
            data[data.length - 1] = ttl;

            LeBearer.sendPacket(data);
        }

    }

    public int getDefaultTtl() {
        return defaultTtl;
    }

    public void setDefaultTtl(int defaultTtl) {
        this.defaultTtl = defaultTtl;
    }
}
