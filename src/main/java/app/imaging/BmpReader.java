/*
 * Reads little-endian ints and shorts by assembling unsigned bytes lowest first, on top of
 * DataInputStream, whose own readInt and readShort are big-endian.
 */
package app.imaging;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

class BmpReader extends DataInputStream 
{
	public int readIntLittleEndian() throws IOException
	{
		int b0, b1, b2, b3;
		b0 = readUnsignedByte();
		b1 = readUnsignedByte();
		b2 = readUnsignedByte();
		b3 = readUnsignedByte();
		// b3 << 24 fills the sign bit: bytes 00 00 00 80 give Integer.MIN_VALUE.
		return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
	}
	
	public short readShortLittleEndian() throws IOException
	{
		int b0, b1;
		b0 = readUnsignedByte();
		b1 = readUnsignedByte();
		return (short)(b0 | (b1 << 8));
	}

	public BmpReader(InputStream in) 
	{
		super(in);
	}
};
