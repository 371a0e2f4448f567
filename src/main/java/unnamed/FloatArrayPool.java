/*
 * Recycles float rows of one fixed length for the striped computation. acquire returns the most
 * recently released row or allocates a new one. release walks a range of rows in five per-channel
 * row tables, pushes each row back and nulls its slot, so that only rows handed out for a stripe
 * can be returned.
 */
package unnamed;

import app.Assert;

import java.util.LinkedList;

/** Pool for temporary buffers. */

final class FloatArrayPool
{
    int capacity;
    /**
     * Stack of returned rows; new ones go to the front and acquire takes from the front, last in
     * first out.
     */
    LinkedList freeBuffers;

    final float[] acquire (int length)
    {
        if (length != capacity)
            System.out.println (new StringBuffer ().append (decryptString("")).append (length).append (decryptString("")).append (capacity).toString());

        // Requests for any length other than capacity fail the check; the message above shows both
        // lengths first.
        Assert.check (length == capacity);
        float[] buffer = null;

        if (freeBuffers.size() > 0)
        {
            buffer = (float[]) freeBuffers.removeFirst();
            Assert.check (length == buffer.length);
        }
        else
            buffer = new float [length];

        return buffer;
    }

    /**
     * Every slot in rows rFirst..rLast of the first channelNo channels must hold a row, because
     * recycle checks for null.
     */
    final void release (int rFirst, int rLast, int channelNo, float[][][] p0, float[][][] p1, float[][][] p2, float[][][] p3, float[][][] p4)
    {
        for (int j = 0; j < channelNo; ++ j)
        {
            for (int i = rFirst; i <= rLast; ++ i)
            {
                recycle (p0 [j][i]);
                p0 [j][i] = null;
                recycle (p1 [j][i]);
                p1 [j][i] = null;
                recycle (p2 [j][i]);
                p2 [j][i] = null;
                recycle (p3 [j][i]);
                p3 [j][i] = null;
                recycle (p4 [j][i]);
                p4 [j][i] = null;
            }
        }
    }

    private final void recycle (float[] buffer)
    {
        Assert.check (buffer != null);
        freeBuffers.add (0, buffer);
    }

    FloatArrayPool (int capacity)
    {
        this.capacity = capacity;
        freeBuffers = new LinkedList ();
    }
    /**
     * Returns a same-length string in which each character is XORed with one of five constants
     * picked by its index modulo 5.
     */
    private static String decryptString(String str) {
    String result = str;
    char[] chars = result.toCharArray();
    for (int i=0;i<chars.length;i++) {
        switch (i%5) {
            case 0:
                chars[i] = (char)(chars[i] ^ 61);
                break;
            case 1:
                chars[i] = (char)(chars[i] ^ 67);
                break;
            case 2:
                chars[i] = (char)(chars[i] ^ 56);
                break;
            case 3:
                chars[i] = (char)(chars[i] ^ 107);
                break;
            default:
                chars[i] = (char)(chars[i] ^ 37);
        }
    }
    result = new String(chars);
    return result;
}
}
