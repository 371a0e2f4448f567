/*
 * Static helpers that reduce one line or plane taken from multi-dimensional float or double arrays
 * to a seven-value summary, and save a one-dimensional cut through a 3D array to a file. Each
 * summary holds the minimum, the maximum, four corner samples in clockwise order from the first
 * corner, and a sample near the centre. The save helpers gather the values along the first index
 * at a fixed row and column, write them, and then check the array; any exception ends the program
 * through Assert.fatal.
 */
package unnamed;

import app.ArrayChecks;
import app.Assert;
import numeric.MatrixPrinter;

class CompositeWrapper {
   /*
   returns the minimum, maximum value, and the corner and centre sample points.
    */
   public static float [] summarizeSlice (float [][][][] x, int r, int c) {
      // Fixes the last two indices at (r, c) and scans the plane formed by the first two; x must
      // be rectangular in those dimensions.
      float [] result = new float [7];
      int r2 = x[0].length, r3 = x.length, r2m = r2/2, r3m = r3/2;
      // low[0] holds the running minimum and low[1] the running maximum.
      float low[] = new float[2];
      low[0] = Float.POSITIVE_INFINITY;
      low[1] = Float.NEGATIVE_INFINITY;
      //////////////////////// compute extrema ////////////////////////
      for (int t = 0; t< r3; t++) {
         for (int c3 = 0; c3 < r2; c3++) {
            float a = x[t][c3][r][c];
            if (a < low[0]) {
               low[0] = a;
            }
            if (a > low [1]) {
               low[1] = a;
            }
         }
      }
      //////////////////////// assign values ////////////////////////
      int j=0;
      result[j++] = low[0];
      result[j++] = low[1];
      result[j++] = x [0][0][r][c];
      result[j++] = x [0][r2-1][r][c];
      result[j++] = x [r3-1][r2-1][r][c];
      result[j++] = x [r3-1][0][r][c];
      // The centre sample is x[r3/2 - 1][r2/2 - 1]; for r3 = 5 and r2 = 4 it is x[1][1]. Both
      // dimensions must be at least 2, or the index is -1.
      result[j++] = x [r3m-1][r2m-1][r][c];
      return result;
   }

   public static float [] summarizeFrame (float [][][] x, int row ) {
      float [] result = new float [7];
      // Sizes come from x[0], so every x[row] must have the same shape. r3m is half the second
      // dimension and r2m half the third.
      int r2 = x [0].length, r3 = x [0][0].length, r2m = r3/2, r3m = r2/2;
      float low[] = new float[2];
      low[0] = Float.POSITIVE_INFINITY;
      low[1] = Float.NEGATIVE_INFINITY;
      //////////////////////// compute extrema ////////////////////////
      for (int c3 = 0; c3 < r2; c3++) {
         for (int c2 = 0; c2 < r3; c2++) {
            float a = x[row][c3][c2];
            if (a < low[0]) {
               low[0] = a;
            }
            if (a > low [1]) {
               low[1] = a;
            }
         }
      }
      //////////////////////// assign values ////////////////////////
      int j=0;
      result[j++] = low[0];
      result[j++] = low[1];
      result[j++] = x [row][0][0];
      result[j++] = x [row][0][r3-1];
      result[j++] = x [row][r2-1][r3-1];
      result[j++] = x [row][r2-1][0];
      // For a 6 x 10 plane (r2 = 6, r3 = 10) the centre sample is x[row][2][4].
      result[j++] = x [row][r3m-1][r2m-1];
      return result;
   }

   /**
    * Same summary as summarizeFrame, except each double is cast to float before it is compared, so
    * the minimum and maximum are float-rounded.
    */
   public static float [] summarizeDoubleFrame (double [][][] x, int row ) {
      float [] result = new float [7];
      int r2 = x [0].length, r3 = x [0][0].length, r2m = r3/2, r3m = r2/2;
      float low[] = new float[2];
      low[0] = Float.POSITIVE_INFINITY;
      low[1] = Float.NEGATIVE_INFINITY;
      //////////////////////// compute extrema ////////////////////////
      for (int c3 = 0; c3 < r2; c3++) {
         for (int c2 = 0; c2 < r3; c2++) {
            float a = (float) x[row][c3][c2];
            if (a < low[0]) {
               low[0] = a;
            }
            if (a > low [1]) {
               low[1] = a;
            }
         }
      }
      //////////////////////// assign values ////////////////////////
      int j=0;
      result[j++] = low[0];
      result[j++] = low[1];
      result[j++] = (float) x [row][0][0];
      result[j++] = (float) x [row][0][r3-1];
      result[j++] = (float) x [row][r2-1][r3-1];
      result[j++] = (float) x [row][r2-1][0];
      result[j++] = (float) x [row][r3m-1][r2m-1];
      return result;
   }

   /**
    * Collects x[i][row][col] for every i along the first dimension, saves that vector under a name
    * built from the prefix, row and column, and then checks it.
    */
   static void saveFloatSlice (String prefix, float [][][] x, int row, int col) {
      int d1 = x.length;
      try {
         float [] rep = new float[d1];
         for (int i=0;i<d1;i++) {
            rep[i] = x[i][row][col];
         }
         MatrixPrinter.save (prefix + "" + row+ "" + col+"" , rep, "");
         // The check runs after saving, so the file is written even if the check then fails.
         ArrayChecks.checkFloatArray (rep);
      } catch (Exception e) {
         Assert.fatal (e);
      }
   }

   /**
    * Double version of saveFloatSlice, with the same gather, save and check order.
    */
   static void saveDoubleSlice (String prefix, double [][][] x, int row, int col) {
      int d1 = x.length;
      try {
         double [] rep = new double[d1];
         for (int i=0;i<d1;i++) {
            rep[i] = x[i][row][col];
         }
         MatrixPrinter.save (prefix + "" + row+ "" + col+"" , rep, "");
         ArrayChecks.checkDoubleArray (rep);
      } catch (Exception e) {
         Assert.fatal (e);
      }
   }


}
