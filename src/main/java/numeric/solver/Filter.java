package numeric.solver;

import app.imaging.FloatGridIO;
import app.imaging.FloatImage;

/** One in-place averaging pass over the masked pixels of an image. */
class Filter {

   /**
    * Replaces each pixel whose mask value is set (above half of the 12 bit
    * range, as ImageTests.thresholdToMask marks them) by the mean of its
    * 4 neighbours, the edges clamped.
    */
   static void apply(FloatImage image, FloatImage mask) {
      FloatGridIO.checkSameSize(image, mask);
      float[][] v = FloatGridIO.toFloat2D(image);
      float[][] m = FloatGridIO.toFloat2D(mask);
      int height = v.length;
      int width = v[0].length;
      for (int y = 0; y < height; y++) {
         int up = Math.max(y - 1, 0), down = Math.min(y + 1, height - 1);
         for (int x = 0; x < width; x++) {
            if (m[y][x] > 2047.5f) {
               int left = Math.max(x - 1, 0), right = Math.min(x + 1, width - 1);
               v[y][x] = 0.25f * (v[up][x] + v[down][x] + v[y][left] + v[y][right]);
            }
         }
         image.writeRegion(0, y, width - 1, y, v[y]);
      }
   }
}
