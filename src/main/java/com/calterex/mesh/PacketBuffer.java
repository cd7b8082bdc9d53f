/*
 * Holds a header buffer and a data buffer together with counters for sending them in parts;
 * isComplete reports true once phase reaches 2.
 */
package com.calterex.mesh;

/**
 * Holds two buffers and the progress counters of a packet transmitted in parts.
 */
final class PacketBuffer
{
    public byte[][] buffers;
    public int successes;
    public int failures;
    public int phase;
    public int retries;

    public PacketBuffer( byte[] header, byte[] data )
    {
        buffers = new byte[2][];
        buffers[0] = header;
        buffers[1] = data;
        phase = 0;
        successes = 0;
        failures = 0;
        retries = 0;
    }

    public boolean isComplete()
    {
        return phase == 2;
    }
}
