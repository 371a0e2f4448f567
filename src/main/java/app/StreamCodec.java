package app;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
   Streamwise byte-level serialization/deserialization: Java types to/from
   byte streams.
   <P>
   Generally, all types here are little-endian.  That is, ints and shorts
   transmitted to and received from byte streams will be assumed little-endian.
*/

public class StreamCodec {	

    // read an int from a stream, little endian
    public int readIntLE (DataInputStream in) throws IOException
	{
	    byte b1 = in.readByte ();
	    byte b2 = in.readByte ();
	    byte b3 = in.readByte ();
	    byte b4 = in.readByte ();

	    int rv  = (b1 & 0xff) | (b2 & 0xff) << 8 | (b3 & 0xff) << 16 | (b4 & 0xff) << 24;
	    return rv;
	}

    // read a little-endian short from a stream
    public short readShortLE (DataInputStream in) throws IOException
	{
	    byte b1 = in.readByte ();
	    byte b2 = in.readByte ();
	    short rv = (short) ((b1 & 0xff) | (b2 & 0xff) << 8);
	    return rv;
	}

    // send an int over a stream in little-endian format 
    public void writeIntLE (DataOutputStream out, int x) throws IOException
	{
	    byte b1 = (byte) (x & 0xff);
	    byte b2 = (byte) ((x >>> 8) & 0xff);
	    byte b3 = (byte) ((x >>> 16) & 0xff);
	    byte b4 = (byte) ((x >>> 24) & 0xff);

	    out.write (b1);
	    out.write (b2);
	    out.write (b3);
	    out.write (b4);
	}

    // send a little-endian short over a stream
    public void writeShortLE (DataOutputStream out, short x) throws IOException
	{
	    byte b1 = (byte) (x & 0xff);
	    byte b2 = (byte) ((x >>> 8) & 0xff);
	    out.write (b1);
	    out.write (b2);
	}
}
