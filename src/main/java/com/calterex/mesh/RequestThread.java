/*
 * Runs one request and response exchange with a mesh device on its own looper thread, driven by a
 * small state machine whose states and packet handlers a subclass registers with addState. Other
 * threads post messages to it through awaitHandler: 1 to send, 2 for a received packet, 3 to
 * cancel. MessageHandler applies each message on this thread. A send records the packet as
 * pending, enters the given state and arms a retransmit timer. Each received packet rearms the
 * timer and goes either to the expected-response check of state 1 or to the current state's
 * handler. When the response matches, retries run out or a cancel is honoured, notifyFinished
 * resets to the initial state, stops any scan this thread started and reports the machine and
 * device IDs to the reply handler so the thread can be reused.
 */
package com.calterex.mesh;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * A request thread associated to a group of messages and allows the sending of requests and
 * reponses to a bearer. This class also does retries when a timeout has occurred waiting for a response.
 */
abstract class RequestThread extends Thread
{
    /**
     * Created in run on this thread's looper and null until then, which is why callers on other
     * threads go through awaitHandler.
     */
    private Handler handler;
    private int rxDeviceId;
    private long machineId;

    /**
     * Cleared through setRunning; when false, the retransmit task ends the request instead of
     * resending.
     */
    private boolean running;
    /**
     * True while this thread has asked LeBearer to scan, so notifyFinished stops only a scan that
     * this thread started.
     */
    private boolean bearerActive;

    /**
     * Key that a reply in state 1 must equal in handleMatched; it is compared with computeKey of
     * the received packet.
     */
    private int expectedOp;
    private int clientResponse;
    /**
     * Request ID handed in by the dispatcher; MeshDispatcher.cancelActive finds the thread by it.
     * configure resets it to 0.
     */
    private int uniqueHandle;
    /**
     * The last sent packet still waiting for a reply; its sendsLeft counts down the remaining
     * retries.
     */
    private Packet pendingPacket;

    /**
     * Bundle given to state listeners and packet handlers; it is replaced on every sendRequest,
     * including the thread's own resends.
     */
    private Bundle stateData;

    private long lastPacketId;

    /**
     * State that notifyFinished returns to; an unhandled packet in this state ends the request.
     */
    private int initialState;

    private int stateId;

    /**
     * Copied from the entered state's isReady; handleCancel lets an unforced cancel through only
     * when this is true.
     */
    private boolean stateComplete;

    private Handler replyHandler;
    /**
     * Maps state ID to state; filled by addState before packets arrive, then read by setState and
     * processPacket.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, MeshState> states;

    /**
     * Creates a request thread.
     *
     * @param initState    The initial start up state.
     * @param rxDeviceId   The ID of the receiving device.
     * @param machineId    A unique state machine ID to assign to this thread.
     * @param replyHandler The handler to send any replies to.
     */
    RequestThread(int initState, int rxDeviceId, long machineId,Handler replyHandler )
    {
        stateComplete = false;
        this.machineId = 0;
        expectedOp = 0;
        clientResponse = 0;
        uniqueHandle = 0;
        lastPacketId = 0;
        states = new HashMap<Integer, MeshState>();
        initialState = initState;
        this.replyHandler = replyHandler;
        // configure sets the machine ID, the device ID and the initial state again, so the thread
        // is ready before start is called.
        configure( rxDeviceId, machineId);
    }

    /**
     * Cancels a request and terminates the thread if currently running.
     *
     * @param forceCancel True for cancel request even if it is already handled.
     */
    void cancelRequest( boolean forceCancel )
    {
        // Posts message 3 and blocks until run has created the handler; whether the cancel is
        // honoured is decided later, on this thread, by handleCancel.
        Message msg = Message.obtain( awaitHandler(), 3 );
        Bundle b = new Bundle();
        b.putBoolean("FORCECANCEL", forceCancel);
        msg.setData(b);
        msg.sendToTarget();
    }

    private void handleCancel( boolean forceCancel )
    {
        // An unforced cancel while the current state is not marked ready is not carried out.
        // Instead, message 226 with the request ID goes to the reply handler and the request keeps
        // running.
        if( !stateComplete && !forceCancel )
        {
            Message sendMsg = Message.obtain(getReplyHandler(), MeshService.MESSAGE_TRANSACTION_NOT_CANCELLED);
            Bundle sendbdl = new Bundle();
            sendbdl.putInt("MESHREQUESTID", getUniqueHandle());
            sendMsg.setData(sendbdl);
            sendMsg.sendToTarget();
        }
        else
        {
            // The subclass is told first, then the thread resets and reports itself finished.
            onCancelled();
            notifyFinished();
        }
    }

    /**
     * Configures the attributes for this thread to operate.
     *
     * @param rxDevice  The ID of the receiving device.
     * @param machineId A unique state machine ID to assign to this thread.
     */
    void configure( int rxDevice, long machineId )
    {
        // MeshDispatcher calls this again when it reuses an idle thread, so per-request fields are
        // reset here. expectedOp, clientResponse and stateData keep their old values until the
        // next send replaces them.
        stateId = initialState;
        stateComplete = false;
        this.machineId = machineId;
        uniqueHandle = 0;
        rxDeviceId = rxDevice;
        running = true;
        bearerActive = false;
        pendingPacket = null;
    }

    long getMachineId()
    {
        return machineId;
    }

    int getRxDeviceId()
    {
        return rxDeviceId;
    }

    int getUniqueHandle()
    {
        return uniqueHandle;
    }

    /**
     * Adds a state to the state machine.
     *
     * @param id   The ID of the new state.
     * @param name The name of the new state.
     */
    MeshState addState( int id, String name )
    {
        // A state added under an existing ID replaces the earlier one.
        MeshState state = new MeshState( name );
        states.put( id, state );
        return state;
    }

    MeshState addStateWithProcessor( int id, String name, int processorId )
    {
        // Same as addState, but records processorId as the state's processor ID.
        MeshState state = new MeshState( name, processorId );
        states.put( id, state );
        return state;
    }

    Handler getReplyHandler() {
        return replyHandler;
    }

    void setRunning( boolean running ) {
        this.running = running;
    }

    /**
     * Sends a message to this request.
     *
     * @param p               The send packet.
     * @param state           The state machine state to move to after sending the packet.
     * @param expectedRspOp   The response value expected.
     * @param clientRsp       The client response to send.
     * @param uniqueId        A unique handle used for the request.
     * @param stateDataBundle The data available in the message to state machine mapping.
     */
    void sendRequest( Packet p, int state, int expectedRspOp, int clientRsp, int uniqueId, Bundle stateDataBundle )
    {
        // stateData is assigned on the caller's thread before the message is posted, so the bundle
        // is already in place when message 1 enters the new state.
        stateData = stateDataBundle;
        // Handled by MessageHandler case 1. It transmits the packet and, for a non-zero state,
        // waits for the reply.
        Message msg = Message.obtain( awaitHandler(), 1 );
        Bundle b = new Bundle();
        b.putParcelable( "PACKET", p );
        b.putInt( "STATEID", state );
        b.putInt("EXPECTEDRSPOP", expectedRspOp);
        b.putInt("UNIQUEHANDLE", uniqueId);
        b.putInt("CLIENTRESPONSE", clientRsp);
        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * This method will insert the supplied packet into the request thread's queue for handling.
     *
     * @param packet The packet to handle.
     */
    void dispatchPacket( Packet packet )
    {
        // Handled by MessageHandler case 2, which rearms the retry timer and passes the packet to
        // processPacket.
        Message msg = Message.obtain( awaitHandler(), 2 );
        Bundle b = new Bundle();
        b.putParcelable( "PACKET", packet );
        msg.setData( b );
        msg.sendToTarget();
    }

    /**
     * This method sets the supplied state id to be the next active state.
     *
     * @param newState The state id.
     */
    void setState( int newState )
    {
        // Re-entering the current state does nothing: no listener runs and stateComplete keeps its
        // value.
        if( stateId != newState )
        {
            stateId = newState;
            stateComplete = false;
            // An ID with no registered state leaves stateComplete false and runs no listener.
            MeshState state = states.get( stateId );
            if( state != null )
            {
                // Notify any listeners that a state change has occurred.
                stateComplete = state.isReady();
                // The listener receives the same bundle that the packet handlers receive.
                BundleHandler listner = state.getListener();
                if( listner != null )
                {
                    listner.handle( stateData );
                }
            }
        }
    }

    /**
     * Returns the current state ID for the state machine associated with this thread.
     *
     * @return The active state.
     */
    int getStateId()
    {
        return stateId;
    }

    int getExpectedOp()
    {
        return expectedOp;
    }

    int getClientResponse()
    {
        return clientResponse;
    }

    /**
     * Abstract method to calculate the matching lookup into a state handler map. This key should
     * be the result of calculating a unique key for a packet opcode.
     *
     * @param p The packet to calculate a key for.
     * @return The unique processor key for the packet.
     */
    abstract int computeKey( Packet p );

    /**
     * Ends the current period of activity for this thread and notifies the reply handler that
     * this thread has finished.
     */
    void notifyFinished()
    {
        // - make sure any retries are cancelled
        // - reset the state back to our initial state
        // - stop the bearer scan if we started it
        // - send a message back to the handler
        cancelRetransmit();
        // Returning to the initial state runs its listener, unless the machine is already in that
        // state.
        setState( initialState );
        if( bearerActive )
        {
            LeBearer.requestScan( false );
            bearerActive = false;
        }
        // Message 3 with MACHINEID and RXDEVICEID is the form that MeshDispatcher's worker treats
        // as a finished thread, moving it to its idle list.
        Message msg = Message.obtain( replyHandler, 3 );
        Bundle b = new Bundle();
        b.putLong( "MACHINEID", getMachineId() );
        b.putInt( "RXDEVICEID", getRxDeviceId() );
        msg.setData( b );
        msg.sendToTarget();
    }

    private void processPacket( Packet p )
    {
        // look up the index into the packet handler array
        int index = computeKey( p );

        // state 1: waiting for the response to a processor request
        if( stateId == 1 )
        {
            handleMatched( p, index );
        }
        else
        {
            // look up the handler from the state machine
            MeshState state = states.get( stateId );
            // Masking keeps the low 16 bits: key 0x12345 looks up handler 0x2345. A state must be
            // registered for the current ID.
            PacketHandler handler = state.getHandler( index & 0xffff );
            if( handler != null )
            {
                // invoke the handler, which may return a packet to send in the current state
                Packet newPacket = handler.handle( p, stateData );

                if( newPacket != null )
                {
                    // The handler's packet is posted as message 1 to this same thread, so it is
                    // sent after the current message returns. An expected op of 0 means no state-1
                    // match is awaited.
                    sendRequest( newPacket, stateId, 0, clientResponse, uniqueHandle, stateData );
                }
            }
            else if( stateId == initialState )
            {
                // an unhandled packet in the initial state ends the request
                notifyFinished();
            }
        }
    }

    private void handleMatched( Packet p, int index )
    {
        // the expected response is passed on to its processor; the request finishes once it
        // has been handled
        if( index == expectedOp )
        {
            // The return value of dispatch decides the outcome: true ends the request, false keeps
            // waiting with the timer still armed. A key different from expectedOp is ignored.
            if( McpMessageProcessor.dispatch( expectedOp, replyHandler, uniqueHandle, p ) )
            {
                notifyFinished();
            }
        }
    }

    @Override
    public void run() {
        // The looper is prepared before the handler is created, so the handler binds to this
        // thread's queue.
        Looper.prepare();

        // Creating the handler and calling notifyAll under the same monitor wakes any awaitHandler
        // callers waiting on this object.
        synchronized (this) {
            handler = new MessageHandler(this);
            notifyAll();
        }

        Looper.loop();
    }

    /**
     * Blocks the caller until run has created the handler. An interrupt is swallowed and the wait
     * resumes, so a call made before start waits until the thread starts.
     */
    private synchronized Handler awaitHandler() {
        while (handler == null)
            try {
                wait();
            } catch (InterruptedException ie) {
            }
        return handler;
    }

    private static class MessageHandler extends Handler
    {
        /**
         * A weak reference, so queued messages do not keep the thread object reachable;
         * handleMessage assumes the reference is still set.
         */
        private final WeakReference<RequestThread> owner;

        MessageHandler(RequestThread host)
        {
            owner = new WeakReference<RequestThread>(host);
        }

        @Override
        public void handleMessage( Message msg )
        {
            Bundle b;
            Packet p;
            int stateId, expectedOperation, clientResponse, uniqueHandle;
            switch( msg.what )
            {
                case 1:

                    b = msg.getData();
                    p = b.getParcelable( "PACKET" );
                    stateId = b.getInt( "STATEID" );
                    expectedOperation = b.getInt( "EXPECTEDRSPOP" );
                    clientResponse = b.getInt( "CLIENTRESPONSE" );
                    uniqueHandle = b.getInt( "UNIQUEHANDLE" );

                    // A message without a packet is ignored.
                    if( p != null )
                    {
                        // store the id
                        owner.get().lastPacketId = p.getPacketId();

                        // inform the send queue
                        MeshTransport.getInstance().enqueueSend( p );

                        // State 0 marks a send that expects nothing back: the packet is sent and
                        // the request finishes at once.
                        if( stateId != 0 )
                        {
                            if( !owner.get().bearerActive )
                            {
                                // Scanning is switched on once per request so that replies can be
                                // received.
                                LeBearer.requestScan( true );
                                owner.get().bearerActive = true;
                            }
                            // just needs to be handled internally
                            p.decrementSendsLeft();

                            // The stored packet, already decremented, is what retransmitTask
                            // resends. Each resend passes through this case again, so sendsLeft
                            // counts down the retries left.
                            owner.get().pendingPacket = p;
                            owner.get().expectedOp = expectedOperation;
                            owner.get().clientResponse = clientResponse;
                            owner.get().uniqueHandle = uniqueHandle;
                            // setState runs the new state's listener before the timer is armed.
                            owner.get().setState( stateId );
                            owner.get().scheduleRetransmit();
                        }
                        else
                        {
                            owner.get().notifyFinished();
                        }
                    }
                    break;
                case 2:
                    b = msg.getData();
                    p = b.getParcelable( "PACKET" );
                    if( p != null )
                    {
                        owner.get().lastPacketId = p.getPacketId();
                        // Any incoming packet restarts the timeout, even one that turns out not to
                        // be the awaited reply.
                        owner.get().scheduleRetransmit();
                        owner.get().processPacket( p );
                    }
                    break;
                case 3:
                    b = msg.getData();
                    // handleCancel decides on this thread whether the cancel is honoured.
                    owner.get().handleCancel( b.getBoolean( "FORCECANCEL" ) );
                    break;
            }
        }
    }

    private void scheduleRetransmit()
    {
        // Removing first keeps at most one timer pending for the request.
        cancelRetransmit();
        if( pendingPacket != null )
        {
            // Nothing is scheduled when no packet is pending. postDelayed takes the value returned
            // by pendingPacket.getTimeoutMillis() as the delay in milliseconds.
            handler.postDelayed( retransmitTask, pendingPacket.getTimeoutMillis() );
        }
    }

    private void cancelRetransmit()
    {
        handler.removeCallbacks( retransmitTask );
    }

    abstract void onExpired();

    abstract void onResend( Packet packet );

    abstract void onCancelled();

    private final Runnable retransmitTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Each resend goes through message 1, which decrements sendsLeft again, so retries
            // stop once it reaches 0 and the request then expires.
            if( running && pendingPacket != null && pendingPacket.getSendsLeft() > 0 )
            {
                onResend( pendingPacket );
                sendRequest( pendingPacket, stateId, expectedOp, clientResponse, uniqueHandle, stateData );
            }
            else
            {
                // Also reached when running is false or no packet is pending, so a stopped thread
                // ends its request at the next timeout.
                onExpired();
                notifyFinished();
            }
        }

    };



}
