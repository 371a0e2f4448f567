package app;

/** 
 * Byte-level serialization/deserialization: Java types into byte arrays, and back.
 */

public class ByteCodec {

    //////////////////////////////////////////////////////////////    
    //////////////////////////////////////////////////////////////
    // Well-known-length types
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////    

    //////////////////////////////////////////////////////////////    
    // Fixed-size primitives
    //////////////////////////////////////////////////////////////    

    public static void writeShort (short x, byte[] b, int offset)
    {
	b[offset++] = (byte) (x >>> 8);
	b[offset]   = (byte) (x);
    }

    public static short readShort (byte[] b, int offset)
    {
	return (short) ((b[offset++] << 8) | (b[offset] & 0xff));
    }

    public static void writeInt (int x, byte[] b, int offset)
    {
	b[offset++] = (byte) (x >>> 24);
	b[offset++] = (byte) (x >>> 16);
	b[offset++] = (byte) (x >>> 8);
	b[offset]   = (byte) (x & 0xff);
    }

    public static int readInt (byte[] b, int offset)
    {
	return ((b[offset++] & 0xff) << 24) | ((b[offset++] & 0xff) << 16) | ((b[offset++] & 0xff) << 8) | (b[offset] & 0xff);
    }

    public static void writeLong (long x, byte[] b, int offset)
    {
	b[offset++] = (byte) (x >>> 56);
	b[offset++] = (byte) (x >>> 48);
	b[offset++] = (byte) (x >>> 40);
	b[offset++] = (byte) (x >>> 32);
	b[offset++] = (byte) (x >>> 24);
	b[offset++] = (byte) (x >>> 16);
	b[offset++] = (byte) (x >>> 8);
	b[offset]   = (byte) (x);
    }

    public static long readLong (byte[] b, int offset)
    {
	return ((b[offset++] & 0xffL) << 56) |
	    ((b[offset++] & 0xffL) << 48) |
	    ((b[offset++] & 0xffL) << 40) |
	    ((b[offset++] & 0xffL) << 32) |
	    ((b[offset++] & 0xffL) << 24) |
	    ((b[offset++] & 0xffL) << 16) |
	    ((b[offset++] & 0xffL) << 8)  |
	    (b[offset] & 0xffL);
    }

    public static void writeFloat (float x, byte[] b, int offset)
    {
	writeInt (Float.floatToIntBits (x), b, offset);
    }

    public static float readFloat (byte[] b, int offset)
    {
	return Float.intBitsToFloat (readInt (b, offset));
    }
    

    //////////////////////////////////////////////////////////////    
    // Variable-size primitives
    //////////////////////////////////////////////////////////////    
    
    // writes a null-terminated string
    // PRECONDITION: b.length >= offset + s.getBytes ().length + 1
    public static void writeString (String s, byte[] b, int offset)
    {
	byte[] x = s.getBytes ();
	for (int i = 0; i < x.length; i++)	// write data
	    b[offset++] = x[i];
	b[offset] = (byte) 0;			// write NULL terminator
    }

    // Reads out an arbitrary length string
    public static String readString (byte[] b, int offset)
    {
	// run off end of string, looking for NULL
	int endOffset = offset;
	while (b[endOffset] != 0)
	    endOffset++;
	// grab the payload (not counting the NULL byte)
	int nBytes = endOffset - offset;
	byte[] str = new byte[nBytes];
	for (int i = 0; i < nBytes; i++)
	    str[i] = b[offset + i];
	return new String (str);
    }

    // Reads a string of bounded size
    public static String readBoundedString (int nMax, byte[] b, int offset)
    {
	// run off end of string, looking for NULL or the size bound
	int nBytes = 0;
	while (nBytes < nMax && b[offset + nBytes] != 0)
	    nBytes++;

	// grab the payload
	byte[] str = new byte[nBytes];
	for (int i = 0; i < nBytes; i++)
	    str[i] = b[offset + i];

	return new String (str);
    }

    // Writes a string as a fixed-length block.
    // The char[] bytes are zero-padded
    public static void writeFixedString (String x, int length, byte[] b, int offset)
    {
	byte[] str = x.getBytes ();
	final int strLen = (str.length <= length)? str.length : length;

	int i;
	// string payload
	for (i = 0; i < strLen; i++)
	    b[offset++] = str[i];
	// trailing zeroes
	for (i = strLen; i < length; i++)
	    b[offset++] = 0;
    }

    // Reads a fixed-length string of bounded size.
    // The string is not null-terminated.  If we run into NULL bytes,
    // they become part of the string.  Exactly >length< characters
    // are read, as determined by the method caller.
    public static String readRawString (int length, byte[] b, int offset)
    {
	// grab the payload
	byte[] str = new byte[length];
	for (int i = 0; i < length; i++)
	    str[i] = b[offset++];
	return new String (str);
    }

    //////////////////////////////////////////////////////////////    
    // ByteBuffer operations
    //////////////////////////////////////////////////////////////    

    // reset a byte range
    public static void zeroRange (byte[] b, int offset, int nBytes)
    {
	while (nBytes-- != 0)
	    b[offset++] = 0;
    }

    // reset a byte array
    public static void zeroAll (byte[] b)
    {
	zeroRange (b, 0, b.length);
    }


}
