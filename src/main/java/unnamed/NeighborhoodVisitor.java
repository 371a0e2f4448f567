/*
 * Base for measures computed over a pair of pixel windows at one pyramid level. A subclass's visit
 * prepares a measurement, visitWindow passes each pixel pair that lies inside the level to
 * visitPixel with a fixed weight, and getResult reports the accumulated value.
 */
package unnamed;

public abstract class NeighborhoodVisitor {
   final static boolean debug = false;
   abstract void visitPixel (GridSource a, GridSource b, int l, float weight, int c1, int r1, int c2, int r2);
   public abstract void visit (GridSource a0, GridSource a1, int level, int c0, int r0, int test, int r2);


   /**
      Visits each pixel pair of a window around (c0, r0) and (c1 + c2, r1 + r2),
      skipping pairs that fall outside the level.
    */
   void visitWindow (GridSource ix0, GridSource ix1, int level, int half, int nHalf, int c0, int r0, int c1, int r1, int c2, int r2) {
      // Both windows are checked against the width and height of ix0 alone, so ix1 is assumed to
      // have the same shape at this level.
      int w = ix0.getWidthAt(level), h = ix0.getHeightAt(level);
      // The incoming c1, r1, c2 and r2 are overwritten in the loop; only the sums c1 + c2 and r1 +
      // r2, taken here, fix the centre of the second window.
      int a1 = c1 + c2, b1=r1+r2;
      int p = 0;
      for (int x = - half; x <= half; x++) {
         int q = 0;
         for (int y = - nHalf; y <= nHalf; y++) {
            float weight = 5.963376e-08f;
            c1=c0+x; r1=r0+y;
            c2=a1+x; r2=b1+y;
            // With half = 1 and nHalf = 1 the window has 9 pairs; at c0 = 0 with r0 away from the
            // edges, the x = -1 column is skipped, which leaves 6 pairs.
            if (c1 >= 0 && r1 >= 0 && c2 >= 0 && r2 >= 0) {
               if (c1 < w && r1 < h && c2< w && r2 < h) {
                  visitPixel (ix0, ix1, level, weight, c1, r1, c2, r2);
               }
            }
            q++;
         }
         p++;
      }
   }

   abstract double getResult ();
}
