/*
 * Adds little-endian writers to DataOutputStream, whose own writeInt and writeShort put the high
 * byte first.
 */
package app.imaging;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class LittleEndianOutputStream extends DataOutputStream 
{
	public void writeIntLittleEndian(int i) throws IOException
	{
		byte b0, b1, b2, b3;
		// Emits the lowest byte first, so 0x12345678 is written as 78 56 34 12.
		b0 = (byte)( i        & 0xff);
		b1 = (byte)((i >>> 8) & 0xff);
		b2 = (byte)((i >>>16) & 0xff);
		b3 = (byte)((i >>>24) & 0xff);
		write(b0);
		write(b1);
		write(b2);
		write(b3);
	}
	
	public void writeShortLittleEndian(short s) throws IOException
	{
		byte b0, b1;
		// The short is sign-extended before the shift, but masking with 0xff keeps only the wanted
		// byte.
		b0 = (byte)( s       & 0xff);
		b1 = (byte)((s >>> 8) & 0xff);
		write(b0);
		write(b1);
	}

	public LittleEndianOutputStream(OutputStream out) 
	{
		super(out);
	}
};
