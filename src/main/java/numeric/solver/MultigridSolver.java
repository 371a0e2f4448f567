package numeric.solver;

import app.Assert;
import app.imaging.FloatGrids;
import app.imaging.FloatImage;
import app.imaging.FloatMatrix;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

/**

Multigrid method for solving PDEs. The smoothing itself
is done by the Smoother instance.

*/

public final class MultigridSolver implements Stepper
{
  static final int
    ZERO = (int)0;

  Smoother
    smoother;

  int
    preSweeps,
    postSweeps,
    coarseSweeps,
    cycles;

  HashMap
    pool;

  /**

  Takes the FloatImage input arguments and casts them
  as FloatMatrices.  Does three multigrid cycles and then the configured
  number of extra smoothing passes with the Smoother instance;
  all of the work is done with float[][] arrays.

  */

  public final void
  step(FloatImage out1,
       FloatImage out2,
       float maskVal)
  {
    Assert.check(maskVal != ZERO);
    //non-zero mask values is a HACK!

    float[][]
      data1 = ((FloatMatrix)out1).getData2(),
      data2 = ((FloatMatrix)out2).getData2();

    try
    {
      vCycle(smoother, data1, data2, null, maskVal,
             preSweeps, postSweeps, coarseSweeps);

      vCycle(smoother, data1, data2, null, maskVal,
             preSweeps, postSweeps, coarseSweeps);

      vCycle(smoother, data1, data2, null, maskVal,
             preSweeps, postSweeps, coarseSweeps);
    }
    catch (Exception ex)
    {
      Assert.fatal(ex);
    }

    for (int i = 0; i < cycles; i++)
    {
      smoother.smooth(data1, data2, null, maskVal);
    }
  }

  /**

  Does a single multigrid step at the current level. arrays must all be the same size and must not intersect.
  If the grid is smaller than 8 in both directions, or under 2 in one, it is only smoothed.
  @param sm Smoother implementation
  @param rhs the RHS of the equation to be solved, or null if Laplace equation
  @param approx source/accumulate the final result
  @param mask the mask grid, or null if not needed
  @param maskVal the "no data" value in the rhs grid
  @param preSweeps the number of smoothing sweeps to perform before coarsening
  @param postSweeps the number of smoothing sweeps on the coarsest level
  @param coarseSweeps the number of smoothing sweeps after the coarse grid correction,
  doubled on each coarser level
  @return the result of the last smoothing pass

  */

  final float
  vCycle(Smoother sm,
         float[][] rhs,
         float[][] approx,
         float[][] mask,
         float maskVal,
         int preSweeps,
         int postSweeps,
         int coarseSweeps)
    throws IOException
  {
    if (rhs != null)
    {
      FloatGrids.checkSameShape(approx, rhs);
    }

    if (mask != null)
    {
      FloatGrids.checkSameShape(approx, mask);
    }

    int
      rows = approx.length,
      cols = approx[0].length,
      scale = rows > cols ? rows : cols;

    float
      stepDiff = (float)ZERO;

    if (scale < 8 || rows < 2 || cols < 2)
    {
      for (int i = 0; i < postSweeps; i++)
      {
        stepDiff = sm.smooth(rhs, approx, mask, maskVal);
      }

      return stepDiff; //out
    }

    for (int i = 0; i < preSweeps; i++)
    {
      stepDiff = sm.smooth(rhs, approx, mask, maskVal);
    }

    float[][]
      newMask = allocateLike(approx);
    sm.smoothInto(approx, mask, newMask);

    float[][]
      halfSizeMask = acquire(rows/2, cols/2);
    downsample(newMask, halfSizeMask, false);

    float[][]
      halfSizeApproximation = allocateLike(halfSizeMask),
      halfSizeRHS = allocateLike(halfSizeMask);
    restrict(FloatMatrix.fromData("", rhs),
             FloatMatrix.fromData(decode(""), halfSizeRHS),
             maskVal);

    vCycle(sm,
           halfSizeRHS,
           halfSizeApproximation,
           halfSizeMask,
           maskVal,
           preSweeps,
           postSweeps,
           coarseSweeps*2);

    vCycle(sm,
           halfSizeRHS,
           halfSizeApproximation,
           halfSizeMask,
           maskVal,
           preSweeps,
           postSweeps,
           coarseSweeps*2);

    GridProcessor.addUpscaled(approx, halfSizeApproximation);

    release(newMask); newMask = null;
    release(halfSizeMask); halfSizeMask = null;
    release(halfSizeApproximation); halfSizeApproximation = null;
    release(halfSizeRHS); halfSizeRHS = null;

    for (int i = 0; i < coarseSweeps; i++)
    {
      stepDiff = sm.smooth(rhs, approx, mask, maskVal);
    }

    return stepDiff;
  }

  /**

  Fills the coarse grid with the threshold value (typically the NODATA value),
  then sets to zero every coarse point onto which a fine point
  that differs from the threshold maps.
  @param fine the fine grid
  @param coarse the coarse grid to fill in
  @param threshold the "no data" value

  */

  public static final void
  restrict(FloatImage fine,
           FloatImage coarse,
           float threshold)
  {
    Assert.check(threshold != ZERO);

    coarse.fillRegion(0, 0,
                      coarse.getWidth()-1,
                      coarse.getHeight()-1,
                      threshold);

    int
      fWidth = fine.getWidth(),
      fHeight = fine.getHeight();

    float
      fVals[] = fine.getData();

    float
      vertScale = (float)(coarse.getHeight() - 1)/(fine.getHeight() - 1),
      horzScale = (float)(coarse.getWidth() - 1)/(fine.getWidth() - 1);

    int
      cRow;

    for (int y = 0; y < fHeight; y++)
    {
      fine.readRegion(0, y, fWidth-1, y, fVals);

      cRow = (int)(0.5f + vertScale*(float)y);

      for (int x = 0; x < fWidth; x++)
      {
        if (fVals[x] != threshold)
        {
          coarse.setValue((int)(0.5f + horzScale*(float)x),
                          cRow,
                          ZERO);
        }
      }
    }
  }

  /**

  Multigrid transfer operator.
  @param fine the input grid
  @param result the coarse grid to fill in
  @param stradleCorner true to map the corner points of both grids onto each other,
  false to scale by the plain ratio of the grid sizes

  */

  public static final void
  downsample(float[][] fine,
             float[][] result,
             boolean stradleCorner)
  {
    int
      oh = result[0].length,
      ov = result.length,
      ih = fine[0].length,
      iv = fine.length,
      hPortion = ih-1,
      fineRow, fineCol,
      upRow, downRow,
      leftCol, rightCol;

    float
      vScale = (float)(iv-1)/(ov-1),
      hScale = (float)(ih-1)/(oh-1),
      up, md, dn;

    if (!stradleCorner)
    {
      vScale = (float)iv/ov;
      hScale = (float)ih/oh;
    }

    /*
    Stencil, in sixteenths

    1 2 1
    2 4 2
    1 2 1
    */

    float
      negFour = 0.0625f,
      negTwo = 0.125f,
      negOne = 0.25f;

    for (int row = 0; row < ov; row++)
    {
      fineRow = (int)(0.5f + (float)row*vScale);

      upRow = fineRow - 1;

      if (upRow < 0)
      {
        upRow = 0;
      }

      downRow = fineRow + 1;

      if (downRow >= iv)
      {
        downRow = iv - 1;
      }

      for (int col = 0; col < oh; col++)
      {
        fineCol = (int)(0.5f + (float)col*hScale);

        leftCol = fineCol - 1;

        if (leftCol < 0)
        {
          leftCol = 0;
        }

        rightCol = fineCol + 1;

        if (rightCol > hPortion)
        {
          rightCol = hPortion;
        }

        up = negFour*fine[upRow][leftCol] +
             negTwo*fine[upRow][fineCol] +
             negFour*fine[upRow][rightCol];
        md = negTwo*fine[fineRow][leftCol] +
             negOne*fine[fineRow][fineCol] +
             negTwo*fine[fineRow][rightCol];
        dn = negFour*fine[downRow][leftCol] +
             negTwo*fine[downRow][fineCol] +
             negFour*fine[downRow][rightCol];

        result[row][col] = up + md + dn;
      }
    }
  }

  /**

  Runs 4000 plain smoothing passes without coarsening to check the
  convergence, printing the step difference and exporting the grid
  every 100 passes.
  @param rhs the right hand side of the equation
  @param approx the 2d grid containing the initial guess and the final result
  @param mask only checked for its shape
  @return always zero

  */

  static final float
  relaxLoop(Smoother sm,
            float[][] rhs,
            float[][] approx,
            float[][] mask,
            float maskVal,
            int preSweeps,
            int postSweeps,
            int coarseSweeps)
    throws IOException
  {
    if (rhs != null)
    {
      FloatGrids.checkSameShape(approx, rhs);
    }

    if (mask != null)
    {
      FloatGrids.checkSameShape(approx, mask);
    }

    int
      rows = approx.length,
      cols = approx[0].length,
      scale = rows > cols ? rows : cols;

    float
      stepDiff = (float)ZERO;

    System.out.println(new StringBuffer(decode("")).append(scale).toString());

    for (int i = 0; i < 4000; i++)
    {
      stepDiff = sm.smooth(rhs, approx, null, maskVal);

      if (i%100 == 0)
      {
        System.out.println(new StringBuffer(decode("")).append(i).
                           append(decode("")).append(stepDiff).toString());

        try {
          FloatGrids.exportPgm(approx, new StringBuffer(decode("")).
                               append(i).append(decode("")).toString());
        } catch (Exception ex) { Assert.fatal(ex); }
      }
    }

    return ZERO;
  }

  /**

  Debugging version of vCycle() that prints the grid ranges and
  exports the intermediate grids at each level.

  */

  final static float
  solveDebug(Smoother sm,
             float[][] rhs,
             float[][] approx,
             float[][] mask,
             float maskVal,
             int preSweeps,
             int postSweeps,
             int coarseSweeps)
    throws IOException
  {
    if (rhs != null)
    {
      FloatGrids.checkSameShape(approx, rhs);
    }

    if (mask != null)
    {
      FloatGrids.checkSameShape(approx, mask);
    }

    int
      rows = approx.length,
      cols = approx[0].length,
      scale = rows > cols ? rows : cols;

    System.out.println
    (new StringBuffer(decode(""))
      .append(scale).append(decode(""))
      .append(preSweeps).append(decode(""))
      .append(postSweeps).append(decode(""))
      .append(coarseSweeps).toString());

    float
      stepDiff = (float)ZERO;

    System.out.println(new StringBuffer(decode("")).
                       append(scale).toString());
    FloatGrids.getRange(decode(""), approx, null);

    if (rhs != null)
    {
      FloatGrids.getRange(decode(""), rhs, null);
    }

    if (mask != null)
    {
      FloatGrids.getRange(decode(""), mask, null);
    }

    FloatGrids.exportPgm(approx,
                         new StringBuffer(decode("")).
                         append(scale).append(decode("")).toString());

    if (rhs != null)
    {
      FloatGrids.exportPgm(rhs,
                           new StringBuffer(decode("")).
                           append(scale).append(decode("")).toString());
    }

    if (mask != null)
    {
      FloatGrids.exportPgm(mask,
                           new StringBuffer(decode("")).
                           append(scale).append(decode("")).toString());
    }

    if (scale < 8 || rows < 2 || cols < 2)
    {
      for (int i = 0; i < postSweeps; i++)
      {
        stepDiff = sm.smooth(rhs, approx, mask, maskVal);
      }

      return stepDiff; //out
    }

    System.out.println(new StringBuffer(decode("")).
                       append(preSweeps).toString());

    for (int i = 0; i < preSweeps; i++)
    {
      stepDiff = sm.smooth(rhs, approx, mask, maskVal);
    }

    System.out.println(new StringBuffer(decode("")).
                       append(scale).toString());
    FloatGrids.getRange(decode(""), approx, null);

    if (rhs != null)
    {
      FloatGrids.getRange(decode(""), rhs, null);
    }

    if (mask != null)
    {
      FloatGrids.getRange(decode(""), mask, null);
    }

    FloatGrids.exportPgm(approx,
                         new StringBuffer(decode("")).
                         append(scale).append(decode("")).toString());

    float[][]
      newMask = FloatGrids.newGridLike(approx);
    sm.smoothInto(approx, mask, newMask);

    FloatGrids.exportPgm(newMask,
                         new StringBuffer(decode("")).
                         append(scale).append(decode("")).toString());

    float[][]
      halfSizeMask = FloatGrids.halfSize(newMask, false);

    FloatGrids.exportPgm(halfSizeMask,
                         new StringBuffer(decode("")).
                         append(scale).append(decode("")).toString());

    float[][]
      halfSizeApproximation = FloatGrids.newGridLike(halfSizeMask),
      halfSizeRHS = FloatGrids.newGridLike(halfSizeMask);
    restrict(FloatMatrix.fromData("", rhs),
             FloatMatrix.fromData(decode(""), halfSizeRHS),
             maskVal);

    solveDebug(sm,
               halfSizeRHS,
               halfSizeApproximation,
               halfSizeMask,
               maskVal,
               preSweeps,
               postSweeps,
               coarseSweeps);

    solveDebug(sm,
               halfSizeRHS,
               halfSizeApproximation,
               halfSizeMask,
               maskVal,
               preSweeps,
               postSweeps,
               coarseSweeps);

    FloatGrids.exportPgm(halfSizeApproximation,
                         new StringBuffer(decode("")).
                         append(scale).append(decode("")).toString());

    float[][]
      accumulator = FloatGrids.newGridLike(approx);
    FloatGrids.resampleToSize(halfSizeApproximation, accumulator);

    FloatGrids.exportPgm(accumulator,
                         new StringBuffer(decode("")).
                         append(scale).append(decode("")).toString());

    FloatGrids.addGrids(approx, accumulator, approx);

    FloatGrids.exportPgm(approx,
                         new StringBuffer(decode("")).
                         append(scale).append(decode("")).toString());
    FloatGrids.getRange(decode(""), approx, null);

    if (rhs != null)
    {
      FloatGrids.getRange(decode(""), rhs, null);
    }

    System.out.println(new StringBuffer(decode("")).append(scale).
                       append(decode("")).append(coarseSweeps).toString());

    for (int i = 0; i < coarseSweeps; i++)
    {
      if (i%500 == 0)
      {
        FloatGrids.exportPgm(approx, new StringBuffer(decode("")).append(scale).
                             append(decode("")).append(i).append(decode("")).toString());

        FloatGrids.getRange(decode(""), approx, null);
      }

      stepDiff = sm.smooth(rhs, approx, mask, maskVal);
    }

    FloatGrids.exportPgm(approx,
                         new StringBuffer(decode("")).
                         append(scale).append(decode("")).toString());

    return stepDiff;
  }

  private final float[][]
  allocateLike(float[][] input)
  {
    return acquire(input.length, input[0].length);
  }

  private final float[][]
  acquire(int rows, int cols)
  {
    Long
      key = new Long(((long)rows << 32) + cols);

    LinkedList
      bucket = (LinkedList)pool.get(key);

    if (bucket != null)
    {
      float[][]
        grid = (float[][])bucket.removeFirst();

      Assert.check(grid.length == rows);
      Assert.check(grid[0].length == cols);

      FloatGrids.clearGrid(grid);

      return grid; //out
    }

    return new float[rows][cols]; //out
  }

  private final void
  release(float[][] grid)
  {
    int
      rows = grid.length,
      cols = grid[0].length;

    Long
      key = new Long(((long)rows << 32) + cols);

    LinkedList
      bucket = (LinkedList)pool.get(key);

    if (bucket == null)
    {
      bucket = new LinkedList();
      pool.put(key, bucket);
    }

    bucket.add(0, grid);
  }

  public MultigridSolver(Smoother sm,
                         int preSweeps,
                         int postSweeps,
                         int coarseSweeps,
                         int cycles)
  {
    smoother = sm;
    this.preSweeps = preSweeps;
    this.postSweeps = postSweeps;
    this.coarseSweeps = coarseSweeps;
    this.cycles = cycles;
    pool = new HashMap();
  }

  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i=0, j=chars.length; i<j; ++i) {
      int mask = '\005';
      switch(i%5) {
        case 0: mask = '='; break;
        case 1: mask = '<'; break;
        case 2: mask = 'v'; break;
        case 3: mask = '{'; break;
      }
      chars[i] = (char)(chars[i] ^ mask);
    }
    return new String(chars);
  }

}
