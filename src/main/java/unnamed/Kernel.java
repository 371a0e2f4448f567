/*
 * Declares the operations a solver kernel provides: reporting a size, resetting, computing
 * increments over a batch range at one pyramid level, accumulating increments, and an update step
 * that takes two frame indices. Only the signatures are fixed here.
 */
package unnamed;

import java.io.IOException;

public interface Kernel
{
  /**
   * 1/0f is float division, so it yields positive infinity instead of throwing.
   */
  static final float INFINITY = 1/0f;

  int getSize();

  void reset();

  void compute(int b_start, int b_end, int pyr_level,
        int width, int height, int frame_height,
        float[][][] u0_btx, float[][][] v0_btx, 
        float[][][] u1_btx, float[][][] v1_btx,
        float[][][] u_inc_btx, float[][][] v_inc_btx, 
        float[][][] grad0_btx, float[][][] grad1_btx, 
        float[][] u0_tx, float[][] v0_tx, 
        float[][] u1_tx, float[][] v1_tx, Object context) throws IOException;

  void accumulate(float[][] u_inc_tx, float[][] v_inc_tx, Object context) throws IOException;

  void update(int b_start, int b_end, int height, int width, 
          int frame0_index, int frame1_index, 
          int frame_height, float[][] u0_tx, float[][] v0_tx,
          float[][][] u0_bt, float[][][] v0_bt, float[][][] motif_tw, 
          Object context) throws IOException;
}
