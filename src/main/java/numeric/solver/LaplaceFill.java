/*
 * Fills every pixel that equals a given background value with a harmonic interpolation of the
 * pixels around it, by building and solving one dense linear system. step copies the source image
 * into a double grid and a 0/1 mask, hands both to solveLaplace, and writes the solved grid to the
 * destination row by row. solveLaplace numbers the masked cells, writes one equation per cell and
 * calls solveLinear, which delegates to DoubleMatrix.solve. Unmasked pixels keep their values and
 * act as fixed boundary values.
 */
package numeric.solver;

import VisualNumerics.math.DoubleMatrix;

import app.Assert;
import app.imaging.FloatGridIO;
import app.imaging.FloatImage;
import numeric.MatrixPrinter;

public class LaplaceFill implements Stepper {

   /**
    * When true, solveLaplace prints the unknown count and saves the system matrix through
    * MatrixPrinter on every call; a failed save is printed and ignored.
    */
   static final boolean DEBUG_ENABLED = true;
   

   /**
    * The mask is 1 only where a pixel compares exactly equal to backgroundColor, so near matches
    * stay fixed, and a NaN background matches nothing because NaN never compares equal. src and
    * dst must have the same size, which checkSameSize checks first.
    */
   public void step( FloatImage src, FloatImage dst, 
                                    float backgroundColor ) {  
      FloatGridIO.checkSameSize(src, dst);
      int width = src.getWidth();
      int height = src.getHeight();
      double[][] grid = FloatGridIO.toDouble2D(src);
      int[][] mask = new int[ height ][ width ];
      float[] srcRow = src.getData();
      for (int y = 0; y < height; ++y) {
          // srcRow is reused as the row buffer, both for reading rows here and for writing solved
          // rows back below.
          src.readRegion(0, y, width - 1, y, srcRow);
          for (int x = 0; x < width; ++x) {
                if (srcRow[x] == backgroundColor)
                   mask[y][x] = 1;
                else
                   mask[y][x] = 0;
          }
      }
      // grid is solved in place: afterwards masked cells hold solved values and all other cells
      // keep their source values.
      solveLaplace( grid, mask );
      for (int y = 0; y < height; ++y) {
          for (int x = 0; x < width; ++x) {
             srcRow[x] = (float)grid[y][x];
          }
          dst.writeRegion(0, y, width - 1, y, srcRow);
      }
      
   } // step

   public final void fillMasked( FloatImage src, FloatImage dst, 
                           FloatImage mask, float ignoreVal ) {
      Assert.check( false );
   } // fillMasked
   
   
   public static void solveLaplace( double[][] grid, int[][] mask ) {
   // Each masked point takes the average of its 4-connected neighbours, so the
   // discrete Laplacian is zero there. The linear system is solved directly.
   
      int width, height;
      int z;

      height = grid.length;
      width = grid[ 0 ].length;
   
    //  assign each variable point a coordinate index
      int[][] var_indices = new int[ height ][ width ];
      // Unknowns are numbered in row-major order. The second pass walks the cells in the same
      // order, so firstIndex equals var_indices for each masked cell, which the assertion after
      // that loop checks.
      int nvar = 0;
      for (int iy = 0; iy < height; ++iy) {
          for (int ix = 0; ix < width; ++ix) {
              if (mask[ iy ][ ix ] > 0) {
                  var_indices[ iy ][ ix ] = nvar;
                  ++nvar;
              } else
                  var_indices[ iy ][ ix ] = -1;
          }
      }
      if( DEBUG_ENABLED )
        System.out.println( nvar + decodeString("") );
   
      // Storage grows with the square of the unknown count; 1,000 masked pixels already need a
      // million doubles.
      double[][] matrix = new double[ nvar ][ nvar ]; // 2-d array is row, col
      double[] rhs = new double[ nvar ]; // Right hand side.
   // we need a reverse translation array for recovering the variables as a 2-d array later
      int[][] coordIndex = new int[ nvar ][ 2 ];
   
   // Set up the system matrix and RHS.  4 Neighbor centered finite difference.
      int firstIndex = 0;
      int dx[] = new int[ 4 ], dy[] = new int[ 4 ]; // 4 connected neighbors
      dx[ 0 ] = -1;
      dy[ 0 ] = 0;
      dx[ 1 ] = 1;
      dy[ 1 ] = 0;
      dx[ 2 ] = 0;
      dy[ 2 ] = -1;
      dx[ 3 ] = 0;
      dy[ 3 ] = 1;
   
      for (int iy = 0; iy < height; ++iy) {
          for (int ix = 0; ix < width; ++ix) {
              if (mask[ iy ][ ix ] != 0) {
                  coordIndex[ firstIndex ][ 0 ] = ix;
                  coordIndex[ firstIndex ][ 1 ] = iy;
                  // Only neighbours inside the grid are counted, so a cell on the image edge
                  // averages 3 neighbours and a corner cell 2.
                  int nFixedAndFree = 0;
                  for (int neighbor = 0; neighbor < 4; ++neighbor) {
                      int jx = ix + dx[ neighbor ];
                      int jy = iy + dy[ neighbor ];
                      if (jx >= 0 && ( jx < width ) && ( jy >= 0 ) && ( jy < height )) {
                          ++nFixedAndFree;
                          if (mask[ jy ][ jx ] > 0) {
                  // free (variable) neighbor

                              int neighb_index = var_indices[ jy ][ jx ];
                              Assert.check( neighb_index >= 0 && neighb_index < nvar );
                              matrix[ firstIndex ][ neighb_index ] = 1;
                          } else
                          { // fixed neighbor
                              // Each row reads: sum of masked neighbours minus n times the cell
                              // equals minus the sum of fixed neighbours. Example: a corner cell
                              // with fixed neighbours 4 and 8 and no masked ones gives -2u = -12,
                              // so u = 6.
                              rhs[ firstIndex ] -= grid[ jy ][ jx ];
                          }
                      }
                  }
                  matrix[ firstIndex ][ firstIndex ] = -nFixedAndFree;
                  ++firstIndex;
              }
          }
      }
      Assert.check( firstIndex == nvar );

      if( DEBUG_ENABLED )
      try {
          MatrixPrinter.save( decodeString(""), matrix, decodeString("") );
      }catch( Exception e ){
         System.err.println( e );
      }


      // coordIndex maps each unknown back to its (x, y) cell so the solution can be scattered into
      // grid.
      double[] vars = solveLinear( matrix, rhs ); // equations defined by the matrix and RHS
      for (z = 0; z < nvar; ++z)
       grid[ coordIndex[ z ][ 1 ] ][coordIndex[ z ][ 0 ] ] = vars[ z ];
   
   } // solveLaplace 

      /**
       * Returns null when DoubleMatrix.solve throws; the exception is only printed to standard
       * error.
       */
      static double[] solveLinear( double[][] mat, double[] rhs){
       double[] vars = null;
         try {
            vars = DoubleMatrix.solve( mat, rhs );
         } catch( Exception e ) {
            System.err.println( e );
         }

         return vars;
      }


      /**
       * XORs each character with a key chosen by its position modulo 5; applying it twice gives
       * back the input.
       */
      private static String decodeString(String s) {
         char[] c = s.toCharArray();
         for (int i = 0, n = c.length; i < n; i++) {
            c[i] ^= switch (i % 5) {
               case 0 -> 87;
               case 1 -> 35;
               case 2 -> 103;
               case 3 -> 7;
               default -> 114;
            };
         }
         return new String(c);
      }
   }
