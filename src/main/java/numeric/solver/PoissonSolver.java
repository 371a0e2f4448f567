package numeric.solver;

import Jama.Matrix;

import VisualNumerics.math.DoubleMatrix;
import numeric.MatrixPrinter;

public class PoissonSolver extends RegionLabeler {
  public PoissonSolver() {
    super();
  }

  public PoissonSolver(double[][] _values, int[][] _labels) {
    super(_values, _labels);
  }
  // Solves for the labelled cells, using unlabelled neighbours as fixed boundary values
  public double[][] compute () {
    double[][] outvalues = null;
    if (values == null || labels == null || regionCount == 0) {
      System.err.println ( applyMask("") ) ;
      if ( values == null ) System.err.println ( applyMask("") );
      if ( labels == null ) System.err.println ( applyMask("") );
      if ( regionCount == 0 ) System.err.println ( applyMask("") ) ;
      return null;
    }
    int x_size = labels[0].length;
    int y_size = labels.length;
    double[][] matrix = new double[regionCount][regionCount];
    double[] vals = new double[regionCount];
    // Assemble matrix and vals at border
    for (int y_idx=0; y_idx < y_size; y_idx++) {
      for (int x_idx=0; x_idx < x_size; x_idx++) {
        int l_idx = labels[y_idx][x_idx];
        if ( l_idx >= 0) {
          matrix[l_idx][l_idx] = -4.0;
          // a neighbour beyond the grid's edge is the edge cell itself
          int north = Math.min(y_idx+1, y_size-1), south = Math.max(y_idx-1, 0);
          int east = Math.min(x_idx+1, x_size-1), west = Math.max(x_idx-1, 0);
          if(labels[north][x_idx]>=0) { //NORTH
            matrix[l_idx][labels[north][x_idx]]+= 1.0;
          } else { // OUTSIDE THE REGION OF INTEREST - ADD TO INTERCEPT
            vals      [l_idx]                   -= values[north][x_idx];
          }
          if(labels[south][x_idx]>=0) { //SOUTH
            matrix[l_idx][labels[south][x_idx]]+= 1.0;
          } else { // OUTSIDE THE REGION OF INTEREST - ADD TO INTERCEPT
            vals      [l_idx]                   -= values[south][x_idx];
          }
          if(labels[y_idx][east]>=0) { //EAST
            matrix[l_idx][labels[y_idx][east]]+= 1.0;
          } else {// OUTSIDE THE REGION OF INTEREST - ADD TO INTERCEPT
            vals      [l_idx]                     -= values[y_idx][east];
          }
          if(labels[y_idx][west]>=0) { //WEST
            matrix[l_idx][labels[y_idx][west]]+= 1.0;
          } else { // OUTSIDE THE REGION OF INTEREST - ADD TO INTERCEPT
            vals      [l_idx]                     -= values[y_idx][west];
          }
        }
      }
    }
    long start_time = System.currentTimeMillis();
    Matrix solution = null;
    try {
      // Solve linear system
      double[] coeffs = DoubleMatrix.solve(matrix,vals);
      try {
        MatrixPrinter.save ( applyMask(""), coeffs , "coeffs.txt");
      } catch ( Exception e ) {
        System . err . println ( e ) ;
      }
      solution = new Matrix(coeffs, regionCount);
    } catch (Exception e) {
      System.err.println(e);
    }
    long end_time = System.currentTimeMillis();
    outvalues = new double[y_size][x_size];
    for (int y_idx=0; y_idx < y_size; y_idx++) {
      for (int x_idx=0; x_idx < x_size; x_idx++) {
          try {
            if ( labels[y_idx][x_idx] == -1 ) {
              outvalues[y_idx][x_idx] = values[y_idx][x_idx];// outside region of interest pass through
            } else {
              outvalues[y_idx][x_idx] = solution.get(labels[y_idx][x_idx],0) ;// inside region of interest use the solution
            }
          } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println(e.toString());
            System.out.println("" + solution.getRowDimension() + " " + solution.getColumnDimension() + " " + x_size + " " + y_size + " " + y_idx + " " + x_idx + " " + labels[y_idx][x_idx]);
            System.exit(-1);
          }
        }
    }
    return outvalues;
  }
private static String applyMask(String sz){
    char[] points = sz.toCharArray();
    for(int i=0, n = points.length; i <= n -1; i+=1){
      switch(i % 5){
default: points[i] = (char)((int)points[i] ^ 0x17); break;
case 0: points[i] = (char)((int)points[i] ^ 0x13); break;
case 1: points[i] = (char)((int)points[i] ^ 0x5d); break;
case 2: points[i] = (char)((int)points[i] ^ 0x1b); break;
case 3: points[i] = (char)((int)points[i] ^ 0x76); break;
      }
    }
    return new String(points);
  }
}
