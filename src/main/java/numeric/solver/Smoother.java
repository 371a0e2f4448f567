package numeric.solver;

/**
@see MultigridSolver

*/

public interface Smoother
{

  /**

  On each pass, makes a single smoothing pass on the approximation
  @param rhs The equation to approximate, or null if Laplace equation
  @param approx The approximation grid, and also the final result
  @param mask The mask grid, or null
  @param maskVal If the rhs grid matches this value at any given
  pixel, it can't be trusted (or it may represent reality if you wish).
  @return the maximum absolute difference applied to the grid.

  */

  public float
  smooth(float[][] rhs,
         float[][] approx,
         float[][] mask,
         float maskVal);

  /**

  Smooths to a second grid
  @param approx The approximation grid
  @param mask The mask grid, or null
  @param result The smoothed function

  */

  public void
  smoothInto(float[][] approx,
             float[][] mask,
             float[][] result);

}
