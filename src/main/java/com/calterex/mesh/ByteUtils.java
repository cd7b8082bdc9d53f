/*
 * Reads and writes unsigned multi-byte integers of 0 to 8 bytes at an offset in a byte array, in
 * either byte order. It also copies or reverses byte ranges and packs two ints into a long. The
 * read methods build the result by shifting each masked byte into place; the write methods extract
 * each byte by masking and shifting. A length beyond the type's width throws
 * IndexOutOfBoundsException, while offsets are checked only by normal array bounds.
 */
package com.calterex.mesh;

/**
 * Utility methods for operating upon byte data
 */
final class ByteUtils
{

    static short readShort( byte[] data, int offset, int length, boolean littleEndian )
    {
        short ret = 0;
        // The non-short-circuit | evaluates both sides. A length of 0 passes the check and returns
        // 0, because the loops do not run.
        if( ( length < 0 ) | ( length > 2 ) )
        {
            throw new IndexOutOfBoundsException( "Length must be between 0 and 2" );
        }
        else
        {
            // Starts at the shift of the most significant byte; for length 2 that is 8.
            int shiftFactor = ( length - 1 ) * 8;
            if( littleEndian )
            {
                // In little-endian order the last byte is the most significant, so {0x34, 0x12}
                // reads as 0x1234.
                for( int i = offset + length - 1; i >= offset; i-- )
                {
                    // The compound assignment narrows back to short, so a length-2 value whose top
                    // byte is 0x80 or above comes out negative.
                    ret |= ( data[i] & 0xff ) << shiftFactor;
                    shiftFactor -= 8;
                }
            }
            else
            {
                // Big endian
                for( int i = offset; i < offset + length; i++ )
                {
                    // Big endian: {0x12, 0x34} reads as 0x1234.
                    ret |= ( data[i] & 0xff ) << shiftFactor;
                    shiftFactor -= 8;
                }
            }
        }
        return ret;
    }

    static int readInt( byte[] data, int offset, int length, boolean littleEndian )
    {
        int ret = 0;
        if( ( length < 0 ) | ( length > 4 ) )
        {
            throw new IndexOutOfBoundsException( "Length must be between 0 and 4" );
        }
        else
        {
            int shiftFactor = ( length - 1 ) * 8;
            if( littleEndian )
            {
                for( int i = offset + length - 1; i >= offset; i-- )
                {
                    // For length 4, a top byte of 0x80 or above gives a negative int.
                    ret |= ( data[i] & 0xff ) << shiftFactor;
                    shiftFactor -= 8;
                }
            }
            else
            {
                // Big endian
                for( int i = offset; i < offset + length; i++ )
                {
                    ret |= ( data[i] & 0xff ) << shiftFactor;
                    shiftFactor -= 8;
                }
            }
        }
        return ret;
    }

    static long readLong( byte[] data, int offset, int length, boolean littleEndian )
    {
        long ret = 0;
        if( ( length < 0 ) | ( length > 8 ) )
        {
            throw new IndexOutOfBoundsException( "Length must be between 0 and 8" );
        }
        else
        {
            int shiftFactor = ( length - 1 ) * 8;
            if( littleEndian )
            {
                for( int i = offset + length - 1; i >= offset; i-- )
                {
                    // The byte is cast to long before shifting, since an int shift would wrap at
                    // 32 bits for bytes 4 to 7.
                    ret |= ( ( long ) ( data[i] & 0xff ) ) << shiftFactor;
                    shiftFactor -= 8;
                }
            }
            else
            {
                // Big endian
                for( int i = offset; i < offset + length; i++ )
                {
                    ret |= ( ( long ) ( data[i] & 0xff ) << shiftFactor );
                    shiftFactor -= 8;
                }
            }
        }
        return ret;
    }

    static void writeLong( long value, byte[] dest, int offset, int length, boolean littleEndian )
    {
        long mask = 0xff;
        int shiftFactor = 0;
        if( ( length < 0 ) | ( length > 8 ) )
        {
            throw new IndexOutOfBoundsException( "Length must be between 0 and 8" );
        }
        else
        {
            if( littleEndian )
            {
                int byteIndex = 0;
                for( int i = length - 1; i >= 0; i-- )
                {
                    // Little endian writes the lowest byte first: writeLong(0x1234, d, 0, 2, true)
                    // gives d[0] = 0x34 and d[1] = 0x12. Bytes above length are dropped.
                    dest[byteIndex + offset] = ( byte ) ( ( value & ( mask << shiftFactor ) ) >> shiftFactor );
                    shiftFactor += 8;
                    byteIndex++;
                }
            }
            else
            {
                shiftFactor = ( length - 1 ) * 8;
                for( int i = 0; i < length; i++ )
                {
                    // Big endian starts at the highest requested byte, so the same call with false
                    // gives 0x12, 0x34.
                    dest[i + offset] = ( byte ) ( ( value & ( mask << shiftFactor ) ) >> shiftFactor );
                    shiftFactor -= 8;
                }
            }
        }
    }

    static void writeInt( int value, byte[] dest, int offset, int length, boolean littleEndian )
    {
        int mask = 0xff;
        int shiftFactor = 0;
        if( ( length < 0 ) | ( length > 4 ) )
        {
            throw new IndexOutOfBoundsException( "Length must be between 0 and 4" );
        }
        else
        {
            if( littleEndian )
            {
                int byteIndex = 0;
                for( int i = length - 1; i >= 0; i-- )
                {
                    // For length 4, mask << 24 is negative and >> sign-extends, but the byte cast
                    // keeps only the low eight bits, so the result is unaffected.
                    dest[byteIndex + offset] = ( byte ) ( ( value & ( mask << shiftFactor ) ) >> shiftFactor );
                    shiftFactor += 8;
                    byteIndex++;
                }
            }
            else
            {
                shiftFactor = ( length - 1 ) * 8;
                for( int i = 0; i < length; i++ )
                {
                    dest[i + offset] = ( byte ) ( ( value & ( mask << shiftFactor ) ) >> shiftFactor );
                    shiftFactor -= 8;
                }
            }
        }
    }

    static void copyBytes( byte[] from, int fromOffs, byte[] to, int toOffs, int length,
                           boolean reverse )
    {
        if( reverse )
        {
            // A reversed copy reads backward from the end of the source range: {1, 2, 3} with
            // length 3 gives {3, 2, 1}.
            int index = fromOffs + length - 1;
            for( int i = toOffs; i < toOffs + length; i++ )
            {
                to[i] = from[index];
                index--;
            }
        }
        else
        {
            // System.arraycopy handles overlapping ranges within the same array.
            System.arraycopy( from, fromOffs, to, toOffs, length );
        }
    }

    static void reverseBytes( byte[] data )
    {
        // null is ignored. The swaps stop at the middle, so an odd length leaves the centre byte
        // in place.
        if( data != null )
        {
            int left = 0;
            int right = data.length - 1;
            while( right > left )
            {
                byte tmp = data[right];
                data[right] = data[left];
                data[left] = tmp;
                left++;
                right--;
            }
        }
    }

    static long combineInts( int upper, int lower )
    {
        // lower is masked so its sign bit does not spread over upper: combineInts(1, -1) is
        // 0x1FFFFFFFF.
        return ( ( ( long ) upper ) << 32 ) | ( lower & 0xFFFFFFFFL );
    }

}
