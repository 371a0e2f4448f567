/*
 * Static helpers that copy primitives and strings into and out of a byte array at a given offset,
 * most significant byte first. Callers own the array and the offset, and no method checks bounds,
 * so reaching past the end raises ArrayIndexOutOfBoundsException. Strings use the platform default
 * charset in both directions.
 */
package app.packing;

/**
   BigEndianCodec methods provide binary encoding/decoding of primitive
   data types to bytes in big-endian order.
*/

public class BigEndianCodec {
   public static void writeShort(short v, byte[] b, int offset) {
      // High byte first: 0x1234 is written as 0x12 then 0x34.
      b[offset++] = (byte) (v >>> 8);
      b[offset] = (byte) v;
   }

   public static short readShort(byte[] b, int offset) {
      // The high byte is left signed, but the short cast drops the sign-extended upper bits. The
      // low byte is masked so a value like 0xF0 does not become a negative int that wipes out the
      // high byte in the OR.
      return (short) ((b[offset++] << 8) | (b[offset] & 0xff));
   }

   public static void writeInt(int v, byte[] b, int offset) {
      b[offset++] = (byte) (v >>> 24);
      b[offset++] = (byte) (v >>> 16);
      b[offset++] = (byte) (v >>> 8);
      b[offset] = (byte) (v & 0xff);
   }

   public static int readInt(byte[] b, int offset) {
      // Each byte is masked to 0..255 before shifting. Without the mask, byte 0x80 would
      // sign-extend to 0xFFFFFF80 and corrupt the higher bytes.
      return ((b[offset++] & 0xff) << 24) | ((b[offset++] & 0xff) << 16) | ((b[offset++] & 0xff) << 8) | (b[offset] & 0xff);
   }

   public static void writeLong(long v, byte[] b, int offset) {
      b[offset++] = (byte) (v >>> 56);
      b[offset++] = (byte) (v >>> 48);
      b[offset++] = (byte) (v >>> 40);
      b[offset++] = (byte) (v >>> 32);
      b[offset++] = (byte) (v >>> 24);
      b[offset++] = (byte) (v >>> 16);
      b[offset++] = (byte) (v >>> 8);
      b[offset] = (byte) v;
   }

   public static long readLong(byte[] b, int offset) {
      // Each byte is widened to long before shifting. An int shift uses only the low five bits of
      // the count, so << 56 on an int would act as << 24.
      return ((long) (b[offset++] & 0xff) << 56) | ((long) (b[offset++] & 0xff) << 48) | ((long) (b[offset++] & 0xff) << 40)
            | ((long) (b[offset++] & 0xff) << 32) | ((long) (b[offset++] & 0xff) << 24) | ((long) (b[offset++] & 0xff) << 16)
            | ((long) (b[offset++] & 0xff) << 8) | ((long) (b[offset] & 0xff));
   }

   public static void writeFloat(float v, byte[] b, int offset) {
      // Stores the IEEE 754 bit pattern through writeInt, so values such as -0.0 come back
      // unchanged.
      int i = Float.floatToIntBits(v);
      writeInt(i, b, offset);
   }

   public static float readFloat(byte[] b, int offset) {
      int i = readInt(b, offset);
      return Float.intBitsToFloat(i);
   }

   public static void writeCString(String v, byte[] b, int offset) {
      // Writes bytes.length + 1 bytes, with the terminating zero at offset + bytes.length. A
      // string containing U+0000 would read back cut short.
      byte[] bytes = v.getBytes();
      for (int i = 0; i < bytes.length; i++)
         b[offset++] = bytes[i];
      b[offset] = (byte) 0;
   }

   public static String readCString(byte[] b, int offset) {
      int length = 0;
      // Scans to the first zero byte. If there is none, the scan runs off the array and throws.
      while (b[offset + length] != 0)
         ++length;
      byte bytes[] = new byte[length];
      for (int i = 0; i < length; i++) {
         bytes[i] = b[offset + i];
      }
      return new String(bytes);
   }

   public static String readBoundedCString(int limit, byte[] b, int offset) {
      int length = 0;
      // The zero test runs before the limit test, so the byte at offset + limit is read when the
      // limit is reached first. The result has at most limit bytes.
      while (b[offset + length] != 0 && length < limit)
         ++length;
      byte bytes[] = new byte[length];
      for (int i = 0; i < length; i++) {
         bytes[i] = b[offset + i];
      }
      return new String(bytes);
   }

   public static void writeFixedString(String s, int length, byte[] b, int offset) {
      byte[] rawBytes = s.getBytes();
      int n = rawBytes.length;
      // Longer strings are cut to length bytes and shorter ones are padded with zero bytes, so the
      // field always fills exactly length bytes.
      if (n > length)
         n = length;
      for (int i = 0; i < n; i++)
         b[offset++] = rawBytes[i];
      int nUnused = length - n;
      for (int i = 0; i < nUnused; i++)
         b[offset++] = (byte) 0;
   }

   public static String readFixedString(int length, byte[] b, int offset) {
      // Keeps all length bytes, padding included, so "AB" written into a 4-byte field reads back
      // as "AB" followed by two U+0000 characters.
      byte bytes[] = new byte[length];
      for (int i = 0; i < length; i++) {
         bytes[i] = b[offset++];
      }
      return new String(bytes);
   }

   public static void zeroFill(byte[] b, int offset, int length) {
      // A length of 0 writes nothing.
      while (length-- != 0)
         b[offset++] = (byte) 0;
   }

   public static void zeroFill(byte[] b) {
      BigEndianCodec.zeroFill(b, 0, b.length);
   }
}
