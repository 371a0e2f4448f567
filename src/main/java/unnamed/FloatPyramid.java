/*
 * Stores float[][] frames in a multi-level pyramid and exports them as images. Every level keeps
 * its frames in the same order, so one frame index, optionally found by name through the inherited
 * name cache, picks the same frame on every level. addFrame fills level 0 from the caller's array
 * and builds each higher level from the level below, either by nearest-sample resampling or by
 * blurring and then resampling. exportFrames finds one value range across all levels of a frame,
 * so that every level's image uses the same grey mapping.
 */
package unnamed;

import app.Assert;
import app.imaging.FloatGrids;
import numeric.BeamPropagation;

import java.io.IOException;

/**
    Maintains a Pyramid, as a 2D array of level, frame float [][]
    element.
 */
public class FloatPyramid extends Pyramid {


   public String toString () {
      return new String (""+ name + " " + getWidth () +""
                         + getHeight () +"" + getLevelCountValue () +""
                         + getFrameCount () + "");
   }

   float [] [] getFrame (int level, int frame) {
      return (float [] []) levels [level].entries.get (frame);
   }

   /**
    * Looks up the index registered for the name, so the assertion in lookupIndex fails for a name
    * never passed to addFrame.
    */
   float [] [] getNamedFrame (int level, String name) {
      int n = lookupIndex (name);
      return (float [] []) levels [level].entries.get (n);
   }

   /**
         Adds a pyramid frame to the list of frame levels, given
         an array for level 0. Also lets you register a name for the
         frame.  If Anti-aliasing is requested, each level above 0 is
         made by blurring the previous level and resampling it;
         else by resampling the previous level.
    */
   public void addFrame (float [] [] x, String name, boolean useAntiAliasing) {
      // The input must have exactly level 0's shape: x.length is its height and x[0].length its
      // width.
      Assert.check (x.length == levels [0].getHeight ());
      Assert.check (x [0].length == levels [0].getWidth ());
      // Each level holds n entries before this call, so the new frame gets index n on every level.
      int n = levels [0].entries.size ();  // remember the frame number
      for (int j = 0; j < levelCount; j++) {
         PyramidLevel pl = levels [j];
         float [] [] dest = new float [pl.getHeight ()][ pl.getWidth ()];
         // The same name and index n are registered once per level; register allows this repeat,
         // but fails if the name already belongs to a different frame.
         register (name, pl.entries.size ());
         pl.entries.add (dest);
         // Checks that this level had exactly n entries before, which keeps frame indices aligned
         // across levels.
         Assert.check (getEntry (j, n) == dest);
         if (j == 0) {
            FloatGrids.copyInto (x, dest);
         }
         if (j > 0) {
            // Level j-1 already received frame n earlier in this loop, so levels must be filled in
            // ascending order.
            float[][] p = (float [] []) getEntry (j-1, n);
            // Without anti-aliasing the previous level's array is read directly; blurCopy blurs a
            // clone, so the stored level j-1 data is not changed.
            float [] [] blurred = useAntiAliasing ? blurCopy (p, scale) : p;

            resampleInto (blurred, dest);

         }
      }
   }

   /**
    * Clones x so that the blur runs on the copy; the pyramid's scale is passed in as the blur
    * width.
    */
   private   static final float[][] blurCopy (float [] []x, double sigma) {
      float [] [] y = FloatGrids.cloneGrid (x);
      float sigma0 = (float) sigma;
      BeamPropagation.processArray (y, BeamPropagation.window, sigma0);
      return y;
   }

   /**
    * Nearest-sample downsampling: destination cell (j, i) reads source row (int)(j/scale + 0.5)
    * and column (int)(i/scale + 0.5). With scale 0.5, j = 3 reads source row 6.
    */
   private final void resampleInto (float [] [] a,  float [] [] b) {
      int cols = b[0].length, rows = b.length;
      int inputRows = a[0].length, inputCols = a.length;
      // The source must have more rows than the destination, which holds when scale is below 1.
      Assert.check (inputCols > rows);
      float s = (float) (1.0/scale);
      for (int j = 0; j < rows; j++) {
         int y = (int) ((s*j + 0.5f));
         // Rounding can land one past the last source index: with scale 0.7 (s about 1.4286), a
         // 100-row source gives 70 destination rows, and j = 69 maps to (int)99.07 = 99, still in
         // range. Only an index equal to the length is pulled back by one.
         if (y == inputCols) {
            y--;
         }
         float [] dst = b[j];
         for (int i = 0; i < cols; i++) {
            int x = (int) ((s*i + 0.5f));
            if (x == inputRows) {
               x--;
            }
            dst[i] = a[y][x];
         }
      }
   }


   /**
    * Resamples x into w by the factor 1/s0, then multiplies every value in w by the same factor.
    * With s0 = 0.5, the factor is 2, and a value of 3 becomes 6.
    */
   public static void normalizeBy (float [] [] x, float [] [] w, double s0) {
      float s = (float) (1.0/s0);
      FloatGrids.resampleScaled (x, w, s);
      int rows = w.length, cols = w[0].length;
      for (int i =0;i<rows;i++) {
         float [] row = w[i];
         for (int j=0;j <cols;j++) {
            row[j] *= s;
         }
      }

   }

   /**
    * Passes every frame of every level to FloatGrids.clearGrid; the frame count comes from level
    * 0.
    */
   public void saveAll () {
      for (int i = 0; i < getFrameCount (); i++) {
         for (int k = 0; k < levelCount; k++) {
            FloatGrids.clearGrid (getFrame (k, i));
         }
      }
   }

   public void exportFrames (String name, String prefix) throws IOException {
      int index = lookupIndex (name);
      // a and b start at the infinities so that the first level's minimum and maximum always
      // replace them.
      float a = Float.POSITIVE_INFINITY, b = Float.NEGATIVE_INFINITY;
      for (int level = 0; level < levelCount; level++) {
         float a0 = FloatGrids.minValue (getFrame (level, index));
         float b0 = FloatGrids.maxValue (getFrame (level, index));
         if (a0 < a) {
            a = a0;
         }
         if (b0 > b) {
            b = b0;
         }
      }
      // This local scale hides the pyramid's scale field inside this method.
      float scale = 1f;
      // A constant frame (b == a) keeps a scale of 1 and avoids dividing by zero; otherwise a
      // range of -1 to 3 gives 255 / 4 = 63.75.
      if (b > a) {
         scale = (255.0f/(b-a));
      }
      for (int level = 0; level < levelCount; level++) {
         FloatGrids.writePgm (getFrame (level, index),
                              prefix + "" + level  + "", scale, a);
      }
   }

   public FloatPyramid (String ns, int rows, int cols, double s) {
      init (ns, rows, cols, s);
   }
}
