/*
 * Routes packets between callers and a pool of RequestThread workers, on its own looper thread.
 * queueSend, queueRequest and queueReceive post messages to the worker handler. Its ReplyHandler
 * maps each packet to a machine ID through the subclass and hands the packet to the active thread
 * for that ID, to an idle or new thread, or to the pending queue. Threads report completion with
 * message 3, which returns them to the idle list and dispatches one pending request; any other
 * message code is passed on to the reply handler. attachReplyHandler must come first, because it
 * starts the worker thread that the queue methods wait on.
 */
package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class allows for the sending of packet and background processing to a bearer.
 */
abstract class MeshDispatcher extends Thread
{
    private enum Direction
    {
        SEND, RECEIVE
    }

    /**
     * Shared by all dispatchers; it starts at 1, and nextRequestId skips 0.
     */
    private static AtomicInteger requestCounter = new AtomicInteger( 1 );

    /**
     * Set in run on the worker thread; getWorkerHandler waits until it exists.
     */
    Handler workerHandler;

    /**
     * Receives every message that ReplyHandler does not handle itself.
     */
    Handler replyHandler = null;

    /**
     * When true, a packet for a machine ID with no active thread always gets a thread. When false,
     * it gets one only while no thread at all is active; a send waits in pendingQueue until then.
     */
    private boolean allowUnmatched = false;

    /**
     * Threads that have reported finished; dispatch reuses them first, starting from the front of
     * the list.
     */
    private ArrayList<RequestThread> idleThreads;
    /**
     * Keyed by machine ID, with one active thread per machine ID.
     */
    private HashMap<Long, RequestThread> activeThreads;

    /**
     * Requests that could not be dispatched yet: sends for a machine that already has an active
     * thread or that allowUnmatched does not admit, and anything that arrives while ten threads
     * are in use.
     */
    private ArrayList<PendingRequest> pendingQueue;

    /**
     * Counts the threads created so far. dispatch caps it at 10, and nothing lowers
     * it.
     */
    private int threadCount = 0;

    /**
     * Ensures start is called only once, since a second call on the same Thread throws.
     */
    private AtomicBoolean started = new AtomicBoolean(false);

    private class PendingRequest
    {
        Direction direction;
        int deviceId;
        Packet packet;
        int stateId;
        int expectedRsp;
        int clientRsp;
        int requestId;
        Bundle stateData;

        public PendingRequest(Direction direction, int deviceId, Packet packet, int stateId,
                              int expectedRsp, int clientRsp, int requestId, Bundle stateData )
        {
            super();
            this.direction = direction;
            this.deviceId = deviceId;
            this.packet = packet;
            this.stateId = stateId;
            this.expectedRsp = expectedRsp;
            this.clientRsp = clientRsp;
            this.requestId = requestId;
            // A null bundle leaves stateData null.
            if( stateData != null )
            {
                this.stateData = stateData;
            }
        }
    }

    /**
     * Create a new instance of base mesh dispatcher for used in the association of work and
     * delegation.
     *
     * @param allowUnmatched If true, then any unsolicited messages will generate new request
     *                       transactions, otherwise, the packet is discarded.
     */
    MeshDispatcher( boolean allowUnmatched )
    {
        // These are only initial capacities; the pool limit is enforced through threadCount.
        idleThreads = new ArrayList<RequestThread>( 10 );
        activeThreads = new HashMap<Long, RequestThread>( 10 );
        pendingQueue = new ArrayList<PendingRequest>();
        this.allowUnmatched = allowUnmatched;
    }

    /**
     * Returns the data unchanged unless a subclass overrides it.
     */
    byte[] encryptOutgoing( byte[] data ) throws CryptoException
    {
        return data;
    }

    /**
     * Does nothing unless a subclass overrides it.
     */
    void decryptIncoming( byte[] data ) throws CryptoException
    {
    }

    /**
     * Set the reply handler for this instance.
     *
     * @param handler The handler to attach.
     */
    void attachReplyHandler( Handler handler )
    {
        replyHandler = handler;

        // The worker thread starts the first time a handler is attached; later calls only replace
        // the handler.
        if(started.compareAndSet(false, true)) {
            super.start();
        }
    }

    @Override
    public void run()
    {
        Looper.prepare();

        synchronized( this )
        {
            workerHandler = new ReplyHandler( this );
            notifyAll();
        }

        Looper.loop();
    }

    /**
     * Blocks until run has created the handler, and swallows interrupts. Every queue method calls
     * this, so a call made before attachReplyHandler waits until the worker starts.
     */
    private synchronized Handler getWorkerHandler()
    {
        while( workerHandler == null )
            try
            {
                wait();
            }
            catch( InterruptedException ie )
            {
            }
        return workerHandler;
    }

    /**
     * Receive the packet structure <code>pkt</code> and queue it to be handled.
     *
     * @param p The packet to queue.
     */
    void queueReceive( Packet p )
    {
        Message msg = Message.obtain( getWorkerHandler(), 1 );
        Bundle b = new Bundle();
        // RXDEVICEID is the sender as computed by getRxDeviceId; case 1 combines it with the
        // packet to get the machine ID.
        b.putInt( "RXDEVICEID", getRxDeviceId( p ) );
        b.putParcelable( "PACKET", p );
        msg.setData( b );
        msg.sendToTarget();
    }

    /**
     * Store a packet for forwarding.
     *
     * @param packet The packet to forward.
     */
    void storePacket( Packet packet )
    {
        // Bypasses the request threads entirely: no state machine, no retries and no request ID.
        MeshTransport.getInstance().enqueueSend( packet );
    }

    /**
     * Queue the packet for sending over the air.
     *
     * @param p                      The packet to queue.
     * @param state                  The state to set.
     * @param stateDataBundle        The statemachine data to set
     * @param expectedClientResponse The expected client response op
     * @return The request ID for the message.
     */
    int queueSend( Packet p, int state, Bundle stateDataBundle, int expectedClientResponse )
    {
        Message msg = Message.obtain( getWorkerHandler(), 2 );
        Bundle b = new Bundle();
        int rxDeviceId = getDeviceId( p );
        // The ID is generated on the caller's thread and returned before the worker has seen the
        // message, so the caller can use it to cancel straight away.
        int requestId = nextRequestId();
        b.putInt( "RXDEVICEID", rxDeviceId );
        b.putParcelable( "PACKET", p );
        b.putInt( "STATEID", state );
        b.putInt( "UNIQUEREQUESTID", requestId );
        // The key must match, letter for letter, the one that case 2 reads.
        b.putInt( "EXPECTEDCLIENTRESPONSED", expectedClientResponse );
        b.putBundle( "STATEDATA", stateDataBundle );
        msg.setData( b );
        msg.sendToTarget();
        return requestId;

    }

    /**
     * Queue the packet for sending over the air. This method allows the processor to queue a
     * message to retrieve a unique request ID.
     *
     * @param p                 The packet to queue.
     * @param expectedProcesorRsp The expected response op.
     * @return The request ID for the message.
     */
    int queueRequest( Packet p, int expectedProcesorRsp )
    {
        Message msg = Message.obtain( getWorkerHandler(), 2 );
        Bundle b = new Bundle();
        int rxDeviceId = getDeviceId( p );
        int requestId = nextRequestId();
        b.putInt( "RXDEVICEID", rxDeviceId );
        b.putParcelable( "PACKET", p );
        b.putInt( "UNIQUEREQUESTID", requestId );
        // state 1: waiting for a processor response
        b.putInt( "STATEID", 1 );
        // Case 2 reads this back only when STATEID is 1.
        b.putInt( "EXPECTEDPROCESSORRSP", expectedProcesorRsp );
        msg.setData( b );
        msg.sendToTarget();
        return requestId;
    }

    /**
     * Queue the packet for sending over the air. This method allows the processor to queue a
     * message to retrieve a unique request ID.
     *
     * @param p       The packet to queue.
     * @param expectedProcesorRsp The high byte of the expected response key.
     * @param handle  The low byte of the expected response key.
     * @return The request ID for the message.
     */
    int queueRequestKey( Packet p, byte expectedProcesorRsp, byte handle )
    {
        // Bytes 0x12 and 0x34 give key 0x1234. The masks stop negative bytes from sign-extending,
        // so (byte) 0xFF and 0x01 give 0xFF01.
        int key = (expectedProcesorRsp & 0xff) << 8 | handle & 0xff;
        return queueRequest( p, key );
    }

    public static int nextRequestId()
    {
        // getAndIncrement wraps past Integer.MAX_VALUE into negative values. 0 is skipped because
        // it is the request ID of unsolicited receives and the reset value of a RequestThread
        // handle.
        int id = requestCounter.getAndIncrement();
        if( id == 0 )
        {
            id = requestCounter.getAndIncrement();
        }
        return id;
    }

    private void enqueuePending( Direction d, int rxDeviceId, Packet p, int stateId,
                                 int expectedRsp, int clientRsp, int requestId,
                                 Bundle initialBundle )
    {
        pendingQueue.add( new PendingRequest( d, rxDeviceId, p, stateId, expectedRsp, clientRsp,
                requestId, initialBundle ) );
    }

    private void dispatch( Direction d, int rxDeviceId, Packet p, int stateId, int expectedRsp,
                           int clientRsp, int requestId, Bundle bundle )
    {
        RequestThread thread;

        long machineId = getMachineId( rxDeviceId, p );

        // Idle threads are reused before new ones are created, and configure resets them for the
        // new machine.
        if( !idleThreads.isEmpty() )
        {
            thread = idleThreads.get( 0 );
            idleThreads.remove( 0 );
            thread.configure( rxDeviceId, machineId );
        }
        else
        {
            // At most 10 threads ever exist; beyond that the request waits in pendingQueue until a
            // thread finishes.
            if( threadCount < 10 )
            {
                thread = createThread( rxDeviceId, machineId );
                // The new thread starts before sendRequest or dispatchPacket, whose awaitHandler
                // calls wait for its looper to be ready.
                thread.start();
                threadCount++;
            }
            else
            {
                // we store it to be processed later
                enqueuePending( d, rxDeviceId, p, stateId, expectedRsp, clientRsp, requestId,
                        bundle );
                return;
            }

        }
        // The thread is registered before the message is posted, so later packets for this machine
        // ID go to the same thread.
        activeThreads.put( getMachineId( rxDeviceId, p ), thread );
        if( d == Direction.SEND )
        {
            thread.sendRequest( p, stateId, expectedRsp, clientRsp, requestId, bundle );
        }
        else if( d == Direction.RECEIVE )
        {
            thread.dispatchPacket( p );
        }
    }

    /**
     * Used for cancelling any pending or active message requests.
     *
     * @param requestID   The unique id of the request.
     * @param forceCancel True will force a cancel even for completed requests.
     * @return True for cancelled.
     */
    boolean cancelRequest( int requestID, boolean forceCancel )
    {
        // Called on the caller's thread: the worker's handler is locked, as while it handles a
        // message, so the lists are not walked while they change.
        synchronized( getWorkerHandler() )
        {
            // A request found here never reached a thread and is dropped without notice. The
            // removal inside the loop is followed at once by return, so iteration does not
            // continue after it.
            for( PendingRequest pr : pendingQueue )
            {
                if( pr.requestId == requestID )
                {
                    pendingQueue.remove( pr );
                    return true;
                }
            }
            return cancelActive( requestID, forceCancel );
        }
    }

    private boolean cancelActive( int requestID, boolean forceCancel )
    {
        // Matches on the thread's current handle and returns true once the cancel is posted, even
        // though the thread may still decline it in handleCancel.
        for( RequestThread t : activeThreads.values() )
        {
            if( t.getUniqueHandle() == requestID )
            {
                t.cancelRequest( forceCancel );
                return true;
            }
        }
        return false;
    }

    /**
     * This method must be found overridden by any inheriting class.
     * <p/>
     * This is an abstract method used in the creation of managed threads.
     *
     * @param rxId      The rx id.
     * @param machineId A unique machine id.
     * @return A request thread object or its derivative.
     */
    abstract RequestThread createThread( int rxId, long machineId );

    /**
     * This abstract method allows any inheriting class to calculate a unique state machine ID for
     * the message packet.
     *
     * @param rxDeviceId The targetted device (rx source device if receiving).
     * @param p          The packet being handled.
     * @return The machine id.
     */
    abstract long getMachineId( int rxDeviceId, Packet p );

    /**
     * This abstract method allows any inheriting class to calculate the targetted device within the
     * send operation.
     *
     * @param p The packet being handled.
     * @return The target device id.
     */
    abstract int getDeviceId( Packet p );

    /**
     * This abstract method allows any inheriting class to calculate the sending device of a
     * received message.
     *
     * @param p The packet being handled.
     * @return The sending device id.
     */
    abstract int getRxDeviceId( Packet p );

    /**
     * This abstract method allows any inheriting class to intercept and drop incoming packets.
     *
     * @param p The packet being handled.
     * @return True to drop the packet.
     */
    abstract boolean isFiltered( Packet p );

    /**
     * Handles events as messages send to this handler.
     */
    private static class ReplyHandler extends Handler
    {
        private final WeakReference<MeshDispatcher> owner;

        ReplyHandler( MeshDispatcher host )
        {
            owner = new WeakReference<MeshDispatcher>( host );
        }

        /**
         * Synchronized on this handler, as cancelRequest is, so the lists and the map change on one
         * thread at a time.
         */
        @Override
        public synchronized void handleMessage( Message msg )
        {
            Bundle b;
            Packet p;
            int rxId, expectedProcessorRsp, expectedClientRsp, uniqueId, stateId;
            switch( msg.what )
            {
                case 1:
                    b = msg.getData();
                    rxId = b.getInt( "RXDEVICEID" );
                    p = b.getParcelable( "PACKET" );

                    // The machine ID is computed before the null check, so getMachineId must
                    // accept a null packet.
                    long machineId = owner.get().getMachineId( rxId, p );
                    // here we just we forward the requests
                    if( p != null && !owner.get().isFiltered( p ) )
                    {
                        // A packet for an active machine is queued to that thread as message 2.
                        if( owner.get().activeThreads.containsKey( machineId ) )
                        {
                            owner.get().activeThreads.get( machineId ).dispatchPacket( p );
                        }
                        else
                        {
                            // With allowUnmatched false and one thread busy on another machine, an
                            // unrelated packet is dropped. With no active thread, the packet
                            // starts a new RECEIVE request with state 0 and request ID 0.
                            if( owner.get().allowUnmatched || owner.get().activeThreads.isEmpty() )
                            {
                                owner.get().dispatch( Direction.RECEIVE, rxId, p, 0, 0, 0, 0, null );
                            }
                            else
                            {
                                // no thread handles this packet; it is dropped
                            }
                        }
                    }
                    break;
                case 2:

                    b = msg.getData();
                    rxId = b.getInt( "RXDEVICEID" );
                    p = b.getParcelable( "PACKET" );
                    stateId = b.getInt( "STATEID" );
                    machineId = owner.get().getMachineId( rxId, p );
                    uniqueId = b.getInt( "UNIQUEREQUESTID" );
                    expectedProcessorRsp = 0;
                    expectedClientRsp = 0;
                    // state 1: waiting for a processor response
                    if( stateId == 1 )
                    {
                        expectedProcessorRsp = b.getInt( "EXPECTEDPROCESSORRSP" );
                    }
                    else
                    {
                        expectedClientRsp = b.getInt( "EXPECTEDCLIENTRESPONSED" );
                    }
                    Bundle initBundle = null;
                    // Only queueSend puts STATEDATA, so requests from
                    // queueRequest carry a null bundle.
                    if( b.containsKey( "STATEDATA" ) )
                    {
                        initBundle = b.getBundle( "STATEDATA" );
                    }
                    if( p != null )
                    {
                        // A second send for a machine that already has an active thread is queued,
                        // not interleaved with the running exchange.
                        if( owner.get().activeThreads.containsKey( machineId ) )
                        {
                            owner.get().enqueuePending( Direction.SEND, rxId, p, stateId,
                                    expectedProcessorRsp, expectedClientRsp, uniqueId, initBundle );
                        }
                        else
                        {
                            // Same admission rule as for received packets in case 1, but a send
                            // that is not admitted waits until a thread finishes.
                            if( owner.get().allowUnmatched || owner.get().activeThreads.isEmpty() )
                            {
                                owner.get().dispatch( Direction.SEND, rxId, p, stateId,
                                        expectedProcessorRsp, expectedClientRsp, uniqueId,
                                        initBundle );
                            }
                            else
                            {
                                owner.get().enqueuePending( Direction.SEND, rxId, p, stateId,
                                        expectedProcessorRsp, expectedClientRsp, uniqueId, initBundle );
                            }
                        }
                    }
                    break;
                case 3:
                    // a request thread has finished
                    b = msg.getData();
                    machineId = b.getLong( "MACHINEID" );
                    rxId = b.getInt( "RXDEVICEID" );
                    // The containsKey check means a repeated finish message for the same machine
                    // does not add the thread to the idle list twice.
                    if( owner.get().activeThreads.containsKey( machineId ) )
                    {
                        RequestThread thread = owner.get().activeThreads.remove( machineId );
                        owner.get().idleThreads.add( thread );
                    }
                    if( !owner.get().pendingQueue.isEmpty() )
                    {
                        // itemId tracks the loop position so that remove(int) deletes the entry
                        // being visited. The break right after each removal keeps the for-each
                        // loop from touching the changed list.
                        int itemId = 0;
                        for( PendingRequest pr : owner.get().pendingQueue )
                        {
                            // A pending send is taken only if its machine has no active thread;
                            // a pending receive is taken without any check. At most one pending
                            // request is dispatched per finish message.
                            if( pr.direction == Direction.SEND )
                            {
                                if( !owner.get().activeThreads.containsKey( owner.get().getMachineId( pr.deviceId, pr.packet ) ) )
                                {
                                    owner.get().pendingQueue.remove( itemId );
                                    // If dispatch again finds no thread available, the request is
                                    // re-added at the end of pendingQueue.
                                    owner.get().dispatch( Direction.SEND, pr.deviceId, pr.packet,
                                            pr.stateId, pr.expectedRsp, pr.clientRsp, pr.requestId,
                                            pr.stateData );
                                    break;
                                }
                            }
                            else if( pr.direction == Direction.RECEIVE )
                            {
                                owner.get().pendingQueue.remove( itemId );
                                owner.get().dispatch( Direction.RECEIVE, pr.deviceId, pr.packet, pr.stateId,
                                        pr.expectedRsp, pr.clientRsp, pr.requestId, pr.stateData );
                                break;
                            }
                            itemId++;
                        }
                    }
                    break;
                default:
                    // here we delegate everything else away
                    Message dmsg = Message.obtain( owner.get().replyHandler, msg.what );
                    dmsg.setData( msg.getData() );
                    dmsg.sendToTarget();
                    break;
            }
        }
    }

}
