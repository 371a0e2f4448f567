/*
 * Builds a Delaunay-style mesh of 2-D or 3-D points by inserting them one at a time into an
 * enclosing simplex, replacing every simplex whose circumsphere contains the new point. main
 * counts and reads points from a text file, calls buildMesh, then writeOutput writes simplex
 * vertex lists and, in one mode, circumcenters with squared radii. traceChain instead builds a 2-D
 * mesh from an array and follows its edges into a chain of point indices. Points share one data
 * matrix whose rows after the first N hold the enclosing simplex, and a simplex row in indices
 * marks itself deleted with -1 in column 0, which every scan over live simplices skips.
 */
package app.imaging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.ArrayList;

public final class Triangulator
{
  /**
   * Used as the starting bound in main and as the squared radius of the enclosing simplex, so the
   * first point always tests inside it.
   */
  static final double HUGE = 1.e37;
  /**
   * Relative jitter size (times the largest span) in buildMesh, and the determinant magnitude
   * writeOutput must exceed before it writes a simplex.
   */
  static final double EPSILON = 1.e-5;
  /**
   * Boundary face capacity is this times R!, e.g. 150 faces in 2-D and 450 in 3-D.
   */
  static final int LIMIT_FACTOR = 75;
  static final double SCALE = 10.;
  static final int UNIT = 1;

  static final double square(double value)
  {
    return value * value;
  }

  /**
   * Throws an Error when condition is false; countPoints uses it to reject input tokens that are
   * not numbers.
   */
  static final void check(boolean condition)
  {
    if(! condition)
    {
      throw new Error(unscramble(""));
    }
  }

  /**
   * Expects an input file, two output file names and a dimension of 2 or 3; any fifth argument
   * switches on writing mode, which both restricts the mesh (include) and makes writeOutput write
   * only the first file. Fewer than four arguments, or any other dimension, prints to standard
   * error and exits with status 1.
   */
  public static final void main(String args[])
  {
    double[][] data;
    double[][] bounds;
    int ii, nSimplices, dimension;
    int jj;
    String fileName, outFileName1, outFileName2;
    boolean writing;

    if(args.length < UNIT + 3)
    {
      System.err.println(unscramble(""));
      System.err.println(unscramble(""));
      System.exit(UNIT);
    }
    fileName = args[0];
    outFileName1 = args[1];
    outFileName2 = args[2];
    dimension = Integer.parseInt(args[3]);
    if(args.length > UNIT + 3)
    {
      writing = true;
      System.err.println(unscramble(""));
    }
    else
    {
      writing = false;
      System.err.println(unscramble(""));
    }
    if(dimension < 2 || dimension > 3)
    {
      System.err.println(unscramble(""));
      System.exit(UNIT);
    }
    // ii becomes the vertex count per simplex, which is also the number of spare rows data needs
    // for the enclosing simplex.
    ii = dimension + UNIT;
    // countPoints reads the file once to size data; readPoints then reads it a second time.
    nSimplices = Triangulator.countPoints(fileName, dimension);
    System.out.println(new StringBuffer(unscramble("")).append(nSimplices).toString());
    data = Triangulator.newDoubleMatrix(nSimplices + ii, dimension);
    // Row 0 collects each axis maximum and row 1 each minimum, so they start at the opposite
    // extremes.
    bounds = Triangulator.newDoubleMatrix(2, dimension);
    for( jj = 0; jj < dimension; jj++)
    {
      bounds[0][jj] = -Triangulator.HUGE;
      bounds[1][jj] = +Triangulator.HUGE;
    }
    readPoints(fileName, data, bounds, dimension, nSimplices);
    Triangulation triangulation = buildMesh(data, bounds, dimension, ii, nSimplices, writing);
    System.out.println(new StringBuffer(unscramble("")).append(triangulation.size).toString());
    writeOutput(outFileName1, outFileName2, writing, triangulation.indices, data, triangulation.coeffs, triangulation.solutions, triangulation.size, triangulation.fixedCount, dimension);
  }

  /**
   * Expects data to hold the 2-D points followed by exactly three spare rows, which buildMesh
   * fills with the enclosing triangle; the points are jittered in place. Builds the mesh in
   * include mode, prints every collected edge and each step of the walk to standard output, and
   * returns the chain as Integer point indices.
   */
  public static final ArrayList traceChain(double[][] data)
  {
    int ii, D, R, U, N, n, j;
    Triangulation triangulation;
    ArrayList chain;
    int[][] L;
    int k;

    R = 2;
    U = R + UNIT;
    D = data.length - U;
    check(data.length == D + U);
    N = D;
    // computeBounds gives row 0 as maxima and row 1 as minima, the same layout readPoints produces
    // for main.
    double[][] bounds = computeBounds(data, D, R);
    triangulation = buildMesh(data, bounds, R, U, N, true);
    n = triangulation.size;
    L = new int[n][2];
    k = -1;
    j = 0;
    // Collect the edges that join two input points
    for(ii = 0; ii < n; ii++)
    {
      do
      {
        k++;
      }
      while(triangulation.indices[k][0] < 0);
      // In include mode every live triangle is stored as enclosing vertex, face vertex, new point,
      // so columns 1 and 2 form an edge; it is kept only when column 1 is an input point and the
      // two ends differ.
      if((triangulation.indices[k][1]) < N && (triangulation.indices[k][1]) != (triangulation.indices[k][2]))
      {
        L[j][0] = triangulation.indices[k][1];
        L[j][1] = triangulation.indices[k][2];
        j++;
      }
    }
    n = j;
    for(ii = 0; ii < n; ii++)
    {
      System.out.println(new StringBuffer().append(L[ii][0]).append(" ").append(L[ii][1]).toString());
    }
    // Follow the edges from the first one until the chain returns to its start or no edge goes on
    chain = new ArrayList();
    // The first edge seeds the chain: its first end is the start and its second end the tip to
    // extend from; setting it to -1 keeps later passes from matching it, since point indices are
    // non-negative.
    int anchor = L[0][0];
    chain.add(new Integer(anchor));
    int tip = L[0][1];
    System.out.println(new StringBuffer().append(unscramble("")).append(chain.get(chain.size() - UNIT)).append(unscramble("")).append(tip).toString());
    L[0][1] = L[0][0] = -1;
    int found;
    // One pass may follow several edges: with edges (4,7), (7,2), (2,4) in that order, the start
    // is 4 with tip 7, and one pass appends 7 then 2 and sets tip to 4, ending the loop with chain
    // [4, 7, 2].
    do
    {
      found = chain.size();
      for(ii = 1; ii < n; ii++)
      {
        if(L[ii][0] == tip)
        {
          chain.add(new Integer(tip));
          tip = L[ii][1];
          System.out.println(new StringBuffer().append(unscramble("")).append(chain.get(chain.size() - UNIT)).append(unscramble("")).append(tip).toString());
          L[ii][1] = L[ii][0] = -1;
        }
        else
        if(L[ii][1] == tip)
        {
          chain.add(new Integer(tip));
          tip = L[ii][0];
          System.out.println(new StringBuffer().append(unscramble("")).append(chain.get(chain.size() - UNIT)).append(unscramble("")).append(tip).toString());
          L[ii][1] = L[ii][0] = -1;
        }
      }
    }
    while(tip != anchor && chain.size() > found);
    return chain;
  }

  /**
   * Inserts points 0..N-1 of data one by one into a mesh that starts as one enclosing simplex
   * written to rows N..N+R of data; R is the dimension and U = R+1 the vertices per simplex. Each
   * simplex owns one row of indices (its vertex rows, the inserted point in column R) and the same
   * row of solutions (circumcenter, then squared radius). bounds must hold maxima in row 0 and
   * minima in row 1 and is overwritten.
   */
  static final Triangulation buildMesh(double[][] data, double[][] bounds, int R, int U, int N, boolean include)
  {
    double[][] coeffs;
    double[][] solutions;
    int[][] indices, simplices;
    int[] freeMap, tempOrder;
    double epsilon;
    int internals, leaf;
    int ii, jj, mm;
    tempOrder = new int[3];
    // These place the enclosing simplex: for R = 2 the diagonal is 50 and the rest -10, so vertex
    // 0 lies at min + (50, -10) times the spans, vertex 1 at min + (-10, 50) and vertex 2 at min +
    // (-10, -10).
    coeffs = Triangulator.newDoubleMatrix(R, U);
    for(ii = 0; ii < R; ii++)
    {
      for(mm = 0; mm < U; mm++)
      {
        coeffs[ii][mm] = -10.;
      }
    }
    for(ii = 0; ii < R; ii++)
    {
      coeffs[ii][ii] = 10. * (3 * R - UNIT);
    }
    double width = 0.;
    for(ii = 0; ii < R; ii++)
    {
      // Turns row 0 into the span per axis (max minus min) while row 1 keeps the minimum; width
      // becomes the largest span.
      bounds[0][ii] -= bounds[1][ii];
      if(width < bounds[0][ii])
      {
        width = bounds[0][ii];
      }
    }
    // Jitter the points slightly to avoid degenerate configurations
    epsilon = width * Triangulator.EPSILON;
    for(ii = 0; ii < N; ii++)
    {
      for(mm = 0; mm < R; mm++)
      {
        data[ii][mm] += epsilon * (0.5 - Math.random());
      }
    }
    // Vertices of an enclosing simplex are stored after the input points
    for(ii = 0; ii < U; ii++)
    {
      for(mm = 0; mm < R; mm++)
      {
        data[N + ii][mm] = bounds[1][mm] + coeffs[mm][ii] * bounds[0][mm];
      }
    }
    // factorial ends as R!: 2 for R = 2 and 6 for R = 3.
    int factorial = 1;
    for(mm = 2; mm < U; mm++)
    {
      factorial *= mm;
    }
    int maxSimplices = Triangulator.LIMIT_FACTOR * factorial;
    simplices = Triangulator.newIntMatrix(maxSimplices + UNIT, R);
    // Row capacity for simplices, e.g. 24 rows for R = 2 and 10 points (2 * (10 + 2)); freeMap
    // starts as the identity list of rows.
    internals = factorial * (N + factorial);
    freeMap = Triangulator.allocInts(internals);
    for(ii = 0; ii < internals; ii++)
    {
      freeMap[ii] = ii;
    }
    indices = Triangulator.newIntMatrix(internals, U);
    solutions = Triangulator.newDoubleMatrix(internals, U);
    // Row 0 is the enclosing simplex, vertices N..N+R, centred at the origin with a huge squared
    // radius.
    indices[0][0] = N;
    for(ii = 1; ii < U; ii++)
    {
      indices[0][ii] = indices[0][ii - UNIT] + UNIT;
    }
    solutions[0][R] = Triangulator.HUGE;
    for(ii = 0; ii < R; ii++)
    {
      solutions[0][ii] = 0.;
    }
    // Entries of freeMap from nTentative on are free rows, the next new simplex taking
    // freeMap[nTentative]. nSimplices counts live simplices, and matches tracks the net change for
    // the current point.
    int nTentative = 1, matches, nSimplices = UNIT;
    for(ii = 0; ii < N; ii++)
    {
      // maxIndex is the last used slot of the boundary face list simplices, and last walks the
      // rows of indices.
      int maxIndex = -1, last = -UNIT;
      matches = 0;
      for(jj = 0; jj < nSimplices; jj++)
      {
        try
        {
          last++;
          // Rows with -1 in column 0 are passed over, so jj counts only rows not marked deleted.
          while(indices[last][0] < 0)
          {
            last++;
          }
          // Skip simplices whose circumsphere does not contain the point
          double sum = solutions[last][R];
          // The squared distance is subtracted axis by axis and the test stops early: with squared
          // radius 4 and centre (0,0), point (1,1) leaves 2 and is inside, while (3,0) goes
          // negative at once.
          for(mm = 0; mm < R; mm++)
          {
            sum -= Triangulator.square(data[ii][mm] - solutions[last][mm]);
            if(sum < 0.)
            {
              // Thrown and caught within this loop only to move on to the next simplex.
              throw new ProcessException();
            }
          }
          // The containing simplex is removed: its row goes back onto the free part of freeMap and
          // its faces enter the boundary list.
          matches--;
          nTentative--;
          freeMap[nTentative] = last;
          for(leaf = 0; leaf < U; leaf++)
          {
            try
            {
              // tempOrder lists the R vertex columns other than leaf in ascending order; for R =
              // 2, leaf 0 gives {1, 2} and leaf 1 gives {0, 2}.
              tempOrder[0] = 0;
              if(tempOrder[0] == leaf)
              {
                tempOrder[0]++;
              }
              for(mm = 1; mm < R; mm++)
              {
                tempOrder[mm] = tempOrder[mm - UNIT] + UNIT;
                if(tempOrder[mm] == leaf)
                {
                  tempOrder[mm]++;
                }
              }
              // A face shared by two removed simplices is dropped from the boundary
              if(maxIndex > R - UNIT)
              {
                // A face matches only if its vertices appear in the same order; a match is removed
                // by moving the last entry into its slot, and RenderException skips adding the
                // current face. The search runs only once maxIndex is at least R.
                for(mm = 0; mm <= maxIndex; mm++)
                {
                  try
                  {
                    for(int kk = 0; kk < R; kk++)
                    {
                      if(indices[last][tempOrder[kk]] != simplices[mm][kk])
                      {
                        throw new SetupException();
                      }
                    }
                    for(int kk = 0; kk < R; kk++)
                    {
                      simplices[mm][kk] = simplices[maxIndex][kk];
                    }
                    maxIndex--;
                    throw new RenderException();
                  }
                  catch(SetupException exc)
                  {
                  }
                }
              }
              maxIndex++;
              // More faces than the list holds prints to standard error and ends the process with
              // status 1.
              if(maxIndex > maxSimplices)
              {
                System.err.println(unscramble(""));
                System.exit(UNIT);
              }
              for(mm = 0; mm < R; mm++)
              {
                simplices[maxIndex][mm] = indices[last][tempOrder[mm]];
              }
            }
            catch(RenderException exc)
            {
            }
          }
          // Marks the removed simplex deleted; a later new simplex can reuse its row through
          // freeMap.
          indices[last][0] = -1;
        }
        catch(ProcessException exc)
        {
        }
      }
      // Join each boundary face to the new point and compute its circumsphere
      for(jj = 0; jj <= maxIndex; jj++)
      {
        // In include mode a face whose first vertex is an input point gets no new simplex and
        // leaves matches unchanged.
        if((! include) || simplices[jj][0] >= N)
        {
          for(mm = 0; mm < R; mm++)
          {
            coeffs[mm][R] = 0.;
            for(int kk = 0; kk < R; kk++)
            {
              coeffs[mm][kk] = data[simplices[jj][mm]][kk] - data[ii][kk];
              coeffs[mm][R] += coeffs[mm][kk] * (data[simplices[jj][mm]][kk] + data[ii][kk]) / 2.;
            }
          }
          // Example for R = 2: p = (0,0) with vertices (2,0) and (0,2) gives rows (2, 0 | 2) and
          // (0, 2 | 2), denom 4 and centre (1, 1); the squared radius computed below is then 2.
          if(R < 3)
          {
            double denom = coeffs[0][0] * coeffs[1][1] - coeffs[1][0] * coeffs[0][1];
            solutions[freeMap[nTentative]][0] = (coeffs[0][2] * coeffs[1][1] - coeffs[1][2] * coeffs[0][1]) / denom;
            solutions[freeMap[nTentative]][1] = (coeffs[0][0] * coeffs[1][2] - coeffs[1][0] * coeffs[0][2]) / denom;
          }
          else
          {
            double denom = coeffs[0][0] * (coeffs[1][1] * coeffs[2][2] - coeffs[2][1] * coeffs[1][2]) - coeffs[0][1] * (coeffs[1][0] * coeffs[2][2] - coeffs[2][0] * coeffs[1][2]) + coeffs[0][2] * (coeffs[1][0] * coeffs[2][1] - coeffs[2][0] * coeffs[1][1]);
            solutions[freeMap[nTentative]][0] = (coeffs[0][3] * (coeffs[1][1] * coeffs[2][2] - coeffs[2][1] * coeffs[1][2]) - coeffs[0][1] * (coeffs[1][3] * coeffs[2][2] - coeffs[2][3] * coeffs[1][2]) + coeffs[0][2] * (coeffs[1][3] * coeffs[2][1] - coeffs[2][3] * coeffs[1][1])) / denom;
            solutions[freeMap[nTentative]][1] = (coeffs[0][0] * (coeffs[1][3] * coeffs[2][2] - coeffs[2][3] * coeffs[1][2]) - coeffs[0][3] * (coeffs[1][0] * coeffs[2][2] - coeffs[2][0] * coeffs[1][2]) + coeffs[0][2] * (coeffs[1][0] * coeffs[2][3] - coeffs[2][0] * coeffs[1][3])) / denom;
            solutions[freeMap[nTentative]][2] = (coeffs[0][0] * (coeffs[1][1] * coeffs[2][3] - coeffs[2][1] * coeffs[1][3]) - coeffs[0][1] * (coeffs[1][0] * coeffs[2][3] - coeffs[2][0] * coeffs[1][3]) + coeffs[0][3] * (coeffs[1][0] * coeffs[2][1] - coeffs[2][0] * coeffs[1][1])) / denom;
          }
          // Squared radius is measured from the new point, which lies on the circumsphere.
          solutions[freeMap[nTentative]][R] = 0.;
          for(mm = 0; mm < R; mm++)
          {
            solutions[freeMap[nTentative]][R] += Triangulator.square(data[ii][mm] - solutions[freeMap[nTentative]][mm]);
            // Face vertices fill columns 0..R-1 and the new point column R, the layout traceChain
            // and writeOutput read.
            indices[freeMap[nTentative]][mm] = simplices[jj][mm];
          }
          indices[freeMap[nTentative]][R] = ii;
          nTentative++;
          matches++;
        }
      }
      // nSimplices changes by the new simplices minus the removed ones.
      nSimplices += matches;
    }
    // coeffs is returned holding whatever scratch values the last solve left; fixedCount is N, the
    // first row index of the enclosing vertices.
    Triangulation triangulation = new Triangulation();
    triangulation.coeffs = coeffs;
    triangulation.solutions = solutions;
    triangulation.indices = indices;
    triangulation.size = nSimplices;
    triangulation.fixedCount = N;
    triangulation.dimension = R;
    return triangulation;
  }

  /**
   * Counts points as groups of two numbers, or three when dimension is 3 or more, by reading the
   * file through once; a non-numeric token or a group cut short by the end of file throws an Error
   * via check, and an I/O failure prints the exception and exits with status 1.
   */
  private static final int countPoints(String fileName, int dimension)
  {
    int nSimplices = 0;
    StreamTokenizer parser;
    BufferedReader in;
    try
    {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
      parser = new StreamTokenizer(in);
      parser.parseNumbers();
      nSimplices = 0;
      for(int token = parser.nextToken(); token != StreamTokenizer.TT_EOF; token = parser.nextToken())
      {
        check(token == StreamTokenizer.TT_NUMBER);
        check(parser.nextToken() == StreamTokenizer.TT_NUMBER);
        if(dimension >= 3)
        {
          check(parser.nextToken() == StreamTokenizer.TT_NUMBER);
        }
        nSimplices++;
      }
      in.close();
      in = null;
    }
    catch(IOException e)
    {
      System.err.println(e);
      System.exit(UNIT);
    }
    return nSimplices;
  }

  /**
   * Reads the file again into rows 0..nSimplices-1 of data, relying on countPoints having checked
   * every token, and widens bounds so row 0 holds each axis maximum and row 1 each minimum.
   */
  static final void readPoints(String fileName, double[][] data, double[][] bounds, int dimension, int nSimplices)
  {
    BufferedReader in;
    StreamTokenizer parser;
    try
    {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
      parser = new StreamTokenizer(in);
      parser.parseNumbers();
      for(int ii = 0; ii < nSimplices; ii++)
      {
        parser.nextToken();
        data[ii][0] = parser.nval;
        parser.nextToken();
        data[ii][1] = parser.nval;
        if(dimension >= 3)
        {
          parser.nextToken();
          data[ii][2] = parser.nval;
        }
        for(int mm = 0; mm < dimension; mm++)
        {
          if(bounds[0][mm] < data[ii][mm])
          {
            bounds[0][mm] = data[ii][mm];
          }
          if(bounds[1][mm] > data[ii][mm])
          {
            bounds[1][mm] = data[ii][mm];
          }
        }
      }
      in.close();
    }
    catch(IOException e)
    {
      System.err.println(e);
      System.exit(UNIT);
    }
  }

  /**
   * Same bounds layout as readPoints, started from infinities, over rows 0..nSimplices-1; for zero
   * rows the infinities come back unchanged.
   */
  private static final double[][] computeBounds(double[][] data, int nSimplices, int dimension)
  {
    double[][] bounds = new double[2][dimension];
    for(int mm = 0; mm < dimension; mm++)
    {
      bounds[0][mm] = Double.NEGATIVE_INFINITY;
      bounds[1][mm] = Double.POSITIVE_INFINITY;
    }
    for(int ii = 0; ii < nSimplices; ii++)
    {
      for(int mm = 0; mm < dimension; mm++)
      {
        if(bounds[0][mm] < data[ii][mm])
        {
          bounds[0][mm] = data[ii][mm];
        }
        if(bounds[1][mm] > data[ii][mm])
        {
          bounds[1][mm] = data[ii][mm];
        }
      }
    }
    return bounds;
  }

  /**
   * When weights is true only output1 is written: one line per live simplex whose column 1 is an
   * input point, giving columns 1 and 2 and, in 3-D, column 3. Otherwise simplices whose column 0
   * is an input point and whose determinant magnitude exceeds EPSILON go to output1 with positive
   * orientation, and the matching row of weight (circumcenter, then squared radius) to output2.
   * nSimplices here is the input point count N.
   */
  private static final void writeOutput(String output1, String output2, boolean weights, int[][] indices, double[][] data, double[][] coeffs, double[][] weight, int itemsWritten, int nSimplices, int dimension)
  {
    PrintWriter outSimplices, outWeights;
    int ii;
    try
    {
      int mm, i;
      outSimplices = new PrintWriter(new BufferedWriter(new FileWriter(output1)));
      outWeights = null;
      if(! weights)
      {
        outWeights = new PrintWriter(new BufferedWriter(new FileWriter(output2)));
      }
      if(weights)
      {
        i = -1;
        // itemsWritten is the live simplex count; i skips rows marked deleted.
        for(ii = 0; ii < itemsWritten; ii++)
        {
          do
          {
            i++;
          }
          while(indices[i][0] < 0);
          if(indices[i][1] < nSimplices)
          {
            outSimplices.print(indices[i][1]);
            outSimplices.print(" ");
            outSimplices.print(indices[i][2]);
            outSimplices.print(" ");
            if(dimension >= 3)
            {
              outSimplices.print(indices[i][3]);
            }
            outSimplices.print("\n");
          }
        }
      }
      else
      {
        i = -1;
        for(ii = 0; ii < itemsWritten; ii++)
        {
          do
          {
            i++;
          }
          while(indices[i][0] < 0);
          if(indices[i][0] < nSimplices)
          {
            for(mm = 0; mm < dimension; mm++)
            {
              for(int jj = 0; jj < dimension; jj++)
              {
                // coeffs is reused as scratch: row mm is vertex mm minus the vertex in column
                // dimension.
                coeffs[mm][jj] = data[indices[i][mm]][jj] - data[indices[i][dimension]][jj];
              }
            }
            // The sign of the determinant gives the orientation of the simplex
            if(dimension < 3)
            {
              double d = coeffs[0][0] * coeffs[1][1] - coeffs[0][1] * coeffs[1][0];
              // Near-flat simplices, with |d| at most EPSILON, are left out of both files.
              if(Math.abs(d) > Triangulator.EPSILON)
              {
                // A negative determinant is flipped by swapping the last two written vertices,
                // e.g. 2-D vertices 5, 8, 3 with d < 0 are written as 5 3 8.
                if(d < 0.)
                {
                  outSimplices.print(indices[i][0]);
                  outSimplices.print(" ");
                  outSimplices.print(indices[i][2]);
                  outSimplices.print(" ");
                  outSimplices.print(indices[i][1]);
                  outSimplices.print("\n");
                }
                else
                {
                  outSimplices.print(indices[i][0]);
                  outSimplices.print(" ");
                  outSimplices.print(indices[i][1]);
                  outSimplices.print(" ");
                  outSimplices.print(indices[i][2]);
                  outSimplices.print("\n");
                }
                outWeights.print(weight[i][0]);
                outWeights.print(" ");
                outWeights.print(weight[i][1]);
                outWeights.print(" ");
                outWeights.print(weight[i][2]);
                outWeights.print("\n");
              }
            }
            else
            {
              double d = coeffs[0][0] * (coeffs[1][1] * coeffs[2][2] - coeffs[2][1] * coeffs[1][2]) - coeffs[0][1] * (coeffs[1][0] * coeffs[2][2] - coeffs[2][0] * coeffs[1][2]) + coeffs[0][2] * (coeffs[1][0] * coeffs[2][1] - coeffs[2][0] * coeffs[1][1]);
              if(Math.abs(d) > Triangulator.EPSILON)
              {
                if(d < 0.)
                {
                  outSimplices.print(indices[i][0]);
                  outSimplices.print(" ");
                  outSimplices.print(indices[i][1]);
                  outSimplices.print(" ");
                  outSimplices.print(indices[i][3]);
                  outSimplices.print(" ");
                  outSimplices.print(indices[i][2]);
                  outSimplices.print("\n");
                }
                else
                {
                  outSimplices.print(indices[i][0]);
                  outSimplices.print(" ");
                  outSimplices.print(indices[i][1]);
                  outSimplices.print(" ");
                  outSimplices.print(indices[i][2]);
                  outSimplices.print(" ");
                  outSimplices.print(indices[i][3]);
                  outSimplices.print("\n");
                }
                outWeights.print(weight[i][0]);
                outWeights.print(" ");
                outWeights.print(weight[i][1]);
                outWeights.print(" ");
                outWeights.print(weight[i][2]);
                outWeights.print(" ");
                outWeights.print(weight[i][3]);
                outWeights.print("\n");
              }
            }
          }
        }
      }
      // output2 is opened and closed only when weights is false.
      outSimplices.close();
      if(! weights)
      {
        outWeights.close();
      }
    }
    catch(IOException e)
    {
      e.printStackTrace();
      System.exit(UNIT);
    }
  }

  private static final int[] allocInts(int length)
  {
    return new int[length]; 
  }

  private static final void ignoreArray(int[] array)
  {
    
  }

  /**
   * Both dimensions are raised to at least 2, so a 2 x 1 request yields 2 x 2.
   */
  private static final int[][] newIntMatrix(int rows, int cols)
  {
    if(rows < 2)
    {
      rows = 2;
    } 
    if(cols < 2)
    {
      cols = 2;
    }
    return new int[rows][cols];
  }

  /**
   * Same minimum of 2 rows and 2 columns as newIntMatrix.
   */
  private static final double[][] newDoubleMatrix(int rows, int cols)
  {
    if(rows < 2)
    {
      rows = 2;
    }
    if(cols < 2)
    {
      cols = 2;
    }
    return new double[rows][cols];
  }

  // XORs each character with a key that repeats every five characters
  private static String unscramble(String input)
  {
    char chars[] = input.toCharArray(), c;
    int key;
    for(int ii = 0, len = chars.length; ii < len; ++ii)
    {
      c = chars[ii];
      // Position modulo 5 picks the key, and XOR is its own inverse, so applying this twice
      // returns the input.
      switch(ii % 0x5)
      {
        case 0x0:
          key = 0x0d;
          break;
        case 0x1:
          key = 0x7a;
          break;
        case 0x2:
          key = 0x7b;
          break;
        case 0x3:
          key = 0x19;
          break;
        default:
          key = 0x69;
          break;
      }
      chars[ii] = (char)(c ^ key);
    }
    return new String(chars);
  }
}
