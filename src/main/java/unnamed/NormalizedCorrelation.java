/*
 * Accumulates, over the pixel pairs it is given, the sums needed for the normalized cross
 * correlation of the two pyramids' grids at one level.
 */
package unnamed;

import app.imaging.Grid;

public final class NormalizedCorrelation extends NeighborhoodVisitor {
   double n, xy, sx2, sy2;
   PyramidDemo imagesA, imagesB;
   Grid A, B;
   public final double getResult () {  /* normalized cross correlation */
      // A weight that is the same for every pixel scales the numerator and the denominator alike
      // and cancels out. If no pixel was visited, the result is 0/0, which is NaN.
      return xy/(Math.sqrt (sx2)*Math.sqrt (sy2));
   }


   public final void visit (GridSource a0, GridSource a1, int l, int c, int r, int h, int h2) {
      n = 0.0;
      xy = 0.0;
      sx2 = 0.0;
      sy2 = 0.0;
      // The grids for level l are fetched once here, so visitPixel can read values directly from
      // them.
      A = imagesA.getLevel (l);
      B = imagesB.getLevel (l);
   }

   public final void visitPixel (GridSource a, GridSource b, int l, float weight, int c1, int r1, int c2, int r2) {
      n++;
      float df = weight*A.getValue (c1, r1), dg = weight* B.getValue (c2, r2);
      sx2+=df*df;
      sy2+=dg*dg;
      xy +=df*dg;
   }


   NormalizedCorrelation (GridSource a, GridSource b) {
      // Both sources must be PyramidDemo instances, or these casts throw ClassCastException.
      imagesA = (PyramidDemo) a;
      imagesB = (PyramidDemo) b;
      xy = 0;
   }
}
