/*
 * Smooths and fills float grids with Gauss–Seidel sweeps of the five-point Laplacian, and computes
 * residuals for the same operator. sweepSor updates the grid in place and returns the largest
 * change, which a caller can use as a stopping test; applyLaplacian writes b minus the scaled
 * Laplacian into a separate array. Both treat a neighbour past the edge as the edge cell itself.
 * main reads an input path, an output path and a fill indicator and passes them with a new
 * instance to GridProcessor.processKriging.
 */
package numeric.solver;

import app.imaging.FloatGrids;
import cli.ArgParser;

public class RelaxSolver
      implements Smoother  {

   final int offset;


   /**
    * Visits rows top to bottom and columns left to right, so the above and left neighbours already
    * hold this sweep's values. With knownVals, only cells equal to fillIndicator are updated,
    * known cells are copied in from knownVals, and neighbours take known values wherever they
    * exist; with null, every cell is updated. Returns the largest absolute change, or 0 if nothing
    * moved.
    */
   public float sweepSor( float[][] knownVals, float[][]currentVals,
                           float[][] rhs, float fillIndicator ) {
      float result = 0;
      int rows = currentVals.length;
      int cols = currentVals[0].length;
      if( knownVals != null )
         FloatGrids.checkSameShape( currentVals, knownVals );
      if( rhs != null )
         FloatGrids.checkSameShape( currentVals, rhs );
      // t plays the role of h² = 1 / (rows * cols), divided by 4 for the update. Example: 50 rows
      // and 100 columns give t = 1/5000 and factor = 1/20000.
      float t = 1.0f/cols * (1.0f/rows);
      float factor =  t / 4;
      int above;
      int below;
      int right;
      int left;
      float oldValue;
      float currentDiff;
      float newValue;
      for (int row = 0; row < rows; ++row) {
         // Clamping makes a missing neighbour the cell itself, so edge cells take part in their
         // own average; at row 0, above is 0.
         above = row - 1;
         if (above < 0)
            above =  0;
         below = row + 1;
         if (below >= rows)
            below = rows - 1;
         for (int col = 0; col < cols; ++col) {
            left = col - 1;
            if (left < 0)
               left =  0;
            right = col + 1;
            if( right >= cols )
               right = cols - 1;
            if( knownVals != null ) {
               if( knownVals[ row ][ col ] == fillIndicator ) {
                  float up = currentVals[ above ][ col ];
                  if( knownVals[ above ][ col ] != fillIndicator )
                     up = knownVals[ above ][ col ];
                  float down = currentVals[ below ][ col ];
                  if( knownVals[ below ][ col ] != fillIndicator )
                     down = knownVals[ below ][ col ];
                  float ll = currentVals[ row ][ left ];
                  if( knownVals[ row ][ left ] != fillIndicator )
                     ll = knownVals[ row ][ left ];
                  float rr = currentVals[ row ][ right ];
                  if( knownVals[ row ][ right ] != fillIndicator )
                     rr = knownVals[ row ][ right ];
                  oldValue = currentVals[ row ][ col ];
                  // Solves up + down + left + right - 4u = t * rhs for u; a null rhs counts as
                  // zero.
                  newValue = 0.25f * ( up + down + rr + ll ) -
                                  factor * ( rhs == null ? 0f : rhs[ row ][ col ] );
                  currentVals[ row ][ col ] = newValue;
                  currentDiff = newValue - oldValue;
                  if( currentDiff < 0 )
                     currentDiff = -currentDiff;
                  if( currentDiff > result ) result = currentDiff;
               } else // we have no new value to assign
                  currentVals[ row ][ col ] = knownVals[ row ][ col ];
            }
            else { // do every point
               float up = currentVals[ above ][ col ];
               float down = currentVals[ below ][ col ];
               float ll = currentVals[ row ][ left ];
               float rr = currentVals[ row ][ right ];
               oldValue = currentVals[ row ][ col ];
               newValue = 0.25f * ( up + down + rr + ll ) -
                               factor * ( rhs == null ? 0f : rhs[ row ][ col ] );
               currentVals[ row ][ col ] = newValue;
               currentDiff = newValue - oldValue;
               if( currentDiff < 0 )
                  currentDiff = -currentDiff;
               if( currentDiff > result ) result = currentDiff;
            } // do every point
         }
      }
      return result;
   } // sweepSor

   /**
    * Passes its first argument on as knownVals and its third as the right-hand side of sweepSor.
    */
   public float smooth( float[][] rhs, float[][] approx, float[][] mask, float maskVal ) {
      return sweepSor( rhs, approx, mask, maskVal );
   }

   /**
    * mask is passed through as the rhs of applyLaplacian.
    */
   public void smoothInto( float[][] approx, float[][] mask, float[][] result ) {
      applyLaplacian( approx, mask, result );
   }


    /**
     * factor = rows * cols is the inverse of t in sweepSor, so at a cell that a sweep without
     * knownVals leaves unchanged, the residual here is zero.
     */
    public void applyLaplacian(
                        float[][]currentVals, float[][] rhs,
                        float[][] residual ) {


      int rows = currentVals.length;
      int cols = currentVals[0].length;
      FloatGrids.checkSameShape( currentVals, residual );
      if( rhs != null )
        FloatGrids.checkSameShape( currentVals, rhs );
      float factor = cols * rows;
      int above;
      int below;
      int right;
      int left;
        float up,down,ll,cc,rr;
        for (int row = 0; row < rows; ++row) {
         above = row - 1;
         if (above < 0)
            above =  0;
         below = row + 1;
         if (below >= rows)
            below = rows - 1;
         for (int col = 0; col < cols; ++col) {
            left = col - 1;
            if (left < 0)
               left =  0;
            right = col + 1;
            if( right >= cols )
               right = cols - 1;
            up = currentVals[ above ][ col ];
            down = currentVals[ below ][ col ];
            ll = currentVals[ row ][ left ];
            rr = currentVals[ row ][ right ];
            cc = currentVals[ row ][ col ];
            float lapl =  ( up + down + ll + rr  - 4.0f* cc );
            float b = 0;
            if( rhs != null )
               b = rhs[ row ][ col ];
            residual[ row ][ col ] = b - factor * lapl;
         }
      }

   } // applyLaplacian

   /**
    * Debug print of the negated, scaled Laplacian at one cell; it reads all four neighbours
    * without clamping, so row and col must be inner cells.
    */
   private static final void logPointUpdate(int row, int col, float[][] grid,
                                            float[][] rhs,
                                            float factor) {
      float c =    0.0f;
      if( rhs != null ) {
         c = -factor *
                                 (grid[row + 1][col] + grid[row - 1][col] +
                                  grid[row][col + 1] + grid[row][col - 1] -
                                  4.0f * grid[row][col] + rhs[row][col]);
         System.out.println(decodeString("") + row + ("") + col + (" ") +
                            -factor + decodeString("") + grid[row + 1][col] + (" ") + grid[row - 1][col] + (" ") +
                            grid[row][col + 1] + (" ") + grid[row][col - 1] + (" ") + decodeString("") +
                            grid[row][col] + decodeString("") + rhs[row][col] + decodeString("") + c);
      } else {
         c =  -factor *
                                 (grid[row + 1][col] + grid[row - 1][col] +
                                  grid[row][col + 1] + grid[row][col - 1] -
                                  4.0f * grid[row][col] );
         System.out.println(decodeString("") + row + ("") + col + (" ") +
                            -factor + decodeString("") + grid[row + 1][col] + (" ") + grid[row - 1][col] + (" ") +
                            grid[row][col + 1] + (" ") + grid[row][col - 1] + (" ") + decodeString("") +
                            grid[row][col] + decodeString("") + decodeString("") + c);
      }
   }

   /**
    * Expects three positional arguments in order: input file, output file and an integer fill
    * indicator. Any exception prints a stack trace and the message, then exits with status 1.
    */
   public static void main( String[] args ) {
      try {
         ArgParser argParser = new ArgParser( args );
         argParser.parse("- string input - string output - int factor");
         String fileIn = argParser.getString( 0 );
         String fileKrigged = argParser.getString( 1 );
         int fillIndicator = argParser.getInteger( 2 );
         GridProcessor.processKriging( fileIn, fileKrigged, new RelaxSolver(),
                                fillIndicator );

      } catch (Exception e) {
         e.printStackTrace();
         System.out.println(e);
         System.exit(1);
      }

   }

     /**
      * offset is set to 0 here.
      */
     public RelaxSolver() {
      offset = 0;
   }


      /**
       * XORs each character with a key chosen by its position modulo 5; applying it twice gives
       * back the input.
       */
      private static String decodeString(String s) {
         char[] c = s.toCharArray();
         for (int i = 0, n = c.length; i < n; i++) {
            c[i] ^= switch (i % 5) {
               case 0 -> 78;
               case 1 -> 68;
               case 2 -> 64;
               case 3 -> 58;
               default -> 76;
            };
         }
         return new String(c);
      }
   }
