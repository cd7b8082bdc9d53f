/*
 * Holds one state of a RequestThread state machine: a display name, a table of packet handlers
 * keyed by opcode, an optional listener run on entry, and a ready flag. RequestThread.setState
 * reads isReady and the listener when it enters the state, and processPacket looks up handlers
 * with getHandler. The setters return this, so registration can be chained after addState.
 */
package com.calterex.mesh;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Represents a specific state in the state machine.
 */
final class MeshState
{
    // human readable method for identifying this object
    private String name;

    // Each state contains a collection of packet handlers keyed by op code.
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, PacketHandler> handlers = new HashMap<Integer, PacketHandler>();

    // Defines if a state is ready to have a response processed
    private AtomicBoolean ready = new AtomicBoolean(false);

    //Defines the processor ID of the state
    private int processorId = -1;

    // Each state can have a listener attached to be notified
    // when entering a new state
    private BundleHandler listener;

    /**
     * Creates a state.
     *
     * @param name The name of the state.
     */
    MeshState( String name )
    {
        // processorId stays at -1 when this constructor is used.
        this.name = name;
    }

    /**
     * Creates a state with the ID of its processor.
     *
     * @param name        The name of the state.
     * @param processorId The processor ID.
     */
    MeshState( String name, int processorId )
    {
        this.name = name;
        this.processorId = processorId;
    }

    @Override
    public String toString()
    {
        return name;
    }

    /**
     * Places a callback listener to be activated when the state is entered.
     * 
     * @param listner The listener.
     */
    MeshState setListener( BundleHandler listner )
    {
        // Replaces any earlier listener; null removes it, since setState skips a null listener.
        this.listener = listner;
        return this;
    }

    BundleHandler getListener()
    {
        return listener;
    }



    /**
     * Place a handler for a specific op code.
     *
     * @param opCode  The op code to handle.
     * @param handler The handler to insert.
     * @return The state.
     */
    MeshState putHandler( byte opCode, PacketHandler handler )
    {
        // The byte is widened with its sign, so opcode (byte) 0x90 is stored under key -112. A
        // later put for the same opcode replaces the earlier handler.
        handlers.put( ( int ) opCode, handler );
        return this;
    }

    /**
     * Look up and return a handler.
     *
     * @param key The index of a handler.
     * @return The handler, or null if one was not found.
     */
    PacketHandler getHandler( int key )
    {
        return handlers.get( key );
    }

    /**
     * Is this state ready to have a response processed? If currently processing, then its not
     * ready.
     *
     * @return True for ready, false otherwise.
     */
    public boolean isReady()
    {
        // Atomic, so a flag set by markReady on one thread is seen by setState on another.
        return ready.get();
    }

    /**
     * Mark this state as having finished any processing.
     */
    public void markReady()
    {
        // RequestThread.setState copies this flag into stateComplete the next time the state is
        // entered, which then lets an unforced cancel through.
        ready.set(true);
    }


}
