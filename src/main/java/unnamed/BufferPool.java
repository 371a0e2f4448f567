/*
 * Keeps a pool of float arrays that all share one fixed length, so buffers can be reused instead
 * of allocated again. acquire hands out a pooled array, or a new one when the pool is empty;
 * releaseAll returns whole sets of per-level, per-image buffers. recycle pushes onto the front and
 * acquire takes from the front, so the most recently released array is reused first.
 */
package unnamed;

import app.Assert;

import java.util.LinkedList;

final class BufferPool
{
  final float[] acquire(int size)
  {
    // A mismatched request is printed before the check, so both lengths show in the output.
    if( size != this.size ) System.out.println(decode("") + size + decode("") + this.size);
    Assert.check(size == this.size);
    float[] ret = null;
    if( pool.size() > 0 ) {
      ret = (float[]) pool.removeFirst();
      Assert.check(size == ret.length);
    } else {
      ret = new float[size];
    }

    return ret;
  }

  // Must pass in all buffers to release
  final void releaseAll(int b_start, int b_end, int pyramid_height,
                        float[][][] u0, float[][][] v0, 
                        float[][][] u1, float[][][] v1,
                        float[][][] u_inc) 
  {
    // Images b_start through b_end are inclusive, and every visited slot must hold a non-null
    // array; each slot is nulled after recycling so the caller cannot keep using a buffer that may
    // be handed out again.
    for (int level = 0; level < pyramid_height; level++) {
      for (int image = b_start; image <= b_end; image++) {
        recycle(u0[level][image]); u0[level][image] = null;
        recycle(v0[level][image]); v0[level][image] = null;
        recycle(u1[level][image]); u1[level][image] = null;
        recycle(v1[level][image]); v1[level][image] = null;
        recycle(u_inc[level][image]); u_inc[level][image] = null;
      }
    }
  }

  private final void recycle(float[] buffer) 
  {
    Assert.check(buffer != null);
    pool.add(0, buffer);
  }

  BufferPool(int size)
  {
    this.size = size;
    pool = new LinkedList();
  }
  int size;
  LinkedList pool;

  /**
   * XORs each character with a key picked by its index modulo 5, so applying it twice gives back
   * the input.
   */
  private static String decode (String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 6; break;
        case 1: key = 70; break;
        case 2: key = 78; break;
        case 3: key = 53; break;
        default: key = 29; break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }
}
