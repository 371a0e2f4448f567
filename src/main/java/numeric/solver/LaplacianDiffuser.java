/*
 * Smooths a raster by explicit diffusion under the four-neighbour laplacian, with source cells
 * that have data held fixed. step runs diffuseStep the configured number of times and periodically
 * reports and saves progress; computeResidual measures the remaining laplacian without changing
 * the grid. Both walk the grid one row at a time, reading rows with readRegion and writing results
 * back with writeRegion, and clamp neighbours at the edges to the edge cell.
 */
package numeric.solver;

import app.Assert;
import app.imaging.FloatImage;
import app.imaging.FloatGridIO;
import cli.ArgParser;

/** An operator stepper for the two dimensional laplacian allowing constraints on the interior. */
public final class LaplacianDiffuser implements Stepper {
  float Dt = 0.24f;
  int iterations = 100;
  public final void step (final FloatImage layer1, final FloatImage z, final float noDataValue) {
    for (int idx=0; idx < iterations; idx++) {
      // Reporting happens at iteration 0 too, before any diffusion, then every 100 iterations; a
      // single-iteration run skips it entirely.
      if (iterations>1 && idx % 100 == 0 ) {
        System.out.println(applyMask("")+idx);
        GridProcessor.maxDifference (
           "",
           layer1, z, noDataValue
        );
        FloatGridIO.computeRange(applyMask(""),z,null);
        try {
          FloatGridIO.saveGray (
            z,
            applyMask("")+idx+applyMask("")
          );
        } catch (Exception e ){
        // A failed save stops the program rather than continuing silently.
        Assert.fatal(e);
        }
      }
      diffuseStep(layer1, z, noDataValue);
    }
  }

  // Writes the laplacian residual of the grid into q, using original values where they have data
  public final void computeResidual (FloatImage original, FloatImage grid, FloatImage q, float noDataValue) {
    int idx, idy, h = original.getHeight(), w = original.getWidth(),wm1 = w-1;
    float [] o1 = original.getData(), o2 = original.getData(), o3 = original.getData(),
             c1 = grid.getData(), c2 = grid.getData(), c3 = grid.getData(), q0 = q.getData();
    // Each cell of q becomes the mean of its four neighbours minus itself, taking the original's
    // value wherever that cell has data and the grid's otherwise; for example, neighbours 1, 2, 3
    // and 4 with centre 2 give 0.25*10-2 = 0.5.
    for (idy=0; idy < h; ++idy) {
      // Get nearest neighbors
      int idym1= idy-1;
      int idyp1=idy+1;
      // At the top and bottom rows the clamped neighbour is the row itself.
      if (idym1 < 0) idym1=0;
      if (idyp1 >= h ) idyp1=h-1;
      grid.readRegion(0,idym1,wm1, idym1,c1);
      grid.readRegion(0,idy  ,wm1, idy  ,c2);
      grid.readRegion(0,idyp1,wm1, idyp1,c3);
      original.readRegion (0,idym1,wm1, idym1, o1);
      original.readRegion (0,idy  ,wm1, idy  , o2);
      original.readRegion (0,idyp1,wm1, idyp1, o3);
      for(idx=0; idx < w; ++idx) {
        int i0m1 = idx-1, i0p1 = idx+1;
        if (i0m1 < 0) i0m1=0;
        if (i0p1 >= w ) i0p1=wm1;
        float up = c1[idx];
        if (o1[idx] != noDataValue) up = o1[idx];
        float down = c3[idx];
        if (o3[idx] != noDataValue) down = o3[idx];
        float left = c2[i0m1];
        if (o2[i0m1] != noDataValue) left = o2[i0m1];
        float right = c2[i0p1];
        if (o2[i0p1] != noDataValue) right = o2[i0p1];
        float centre = c2[idx];
        if (o2[idx] != noDataValue) centre = o2[idx];
        // Update output value
        q0[idx] = 0.25f*(up + down + left + right) - centre;
      }
      q.writeRegion(0,idy,wm1,idy,q0);
    }
  }

  public final void diffuseStep (FloatImage original, FloatImage grid, float noDataValue) {
    int idx, idy, h = original.getHeight(), w = original.getWidth(),wm1 = w-1;
    // c1 holds the current original row; c0, c2 and c3 hold the grid rows above, at and below.
    float [] c1 = original.getData(), c0=grid.getData(),c2=grid.getData(), c3=grid.getData();
    for (idy=0; idy < h; ++idy) {
      // Get nearest neighbors
      int idym1= idy-1;
      int idyp1=idy+1;
      if (idym1 < 0) idym1=0;
      if (idyp1 >= h ) idyp1=h-1;

      original.readRegion(0,idy  ,wm1, idy  ,c1);
      grid.readRegion(0,idym1,wm1, idym1,c0);
      grid.readRegion(0,idy  ,wm1, idy  ,c2);
      grid.readRegion(0,idyp1,wm1, idyp1,c3);
      for(idx=0; idx < w; ++idx) {
        int i0m1 = idx-1, i0p1 = idx+1;
        if (i0m1 < 0) i0m1=0;
        // At idx 0 the left neighbour is the centre itself, so lap reduces to 3*centre minus the
        // other three neighbours; the right edge behaves the same way.
        if (i0p1 >= w ) i0p1=wm1;
        // 4 times the centre minus its four neighbours
        float lap=4*c2[idx]-
          ( c0[idx]+c3[idx]+c2[i0m1]+c2[i0p1] );
        // Update output value
        c2[idx] -= Dt*lap;
        if (c1[idx] != noDataValue) c2[idx]=c1[idx];// Keep constrained values fixed
      }
      // Writing each row back before the next one is read means the row above is always the
      // updated one.
      grid.writeRegion(0,idy,wm1,idy,c2);
    }
  }
  public static final void main (String [] args) {
    try {
      ArgParser argParser=new ArgParser(args);
      argParser.parse("- string input - string output - int iterations");
      String input_file_name=argParser.getString(0);
      String   outputFileName=argParser.getString(1);
      int iterations=argParser.getInteger(2);
      GridProcessor.processRaster (
          input_file_name,
          outputFileName,
          new LaplacianDiffuser (0.2f,iterations)
        );
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println(e);
      System.exit(1);
    }
  }
  public LaplacianDiffuser (float Dt0,int iterations0) {
    System.out.println(applyMask("")+iterations0);
    this.Dt=Dt0;
    Assert.check(Dt < (.5*.5)); // the explicit step must stay below 1/4
    this.iterations=iterations0;
  }
  private static String applyMask(String jValue){
    char[] cbs = jValue.toCharArray();
    for(int i=0, n = cbs.length; i <= n -1; i+=1){
      int k = cbs[i];
      // Each character is XORed with a key chosen by its position modulo 5, so applying the method
      // twice returns the input.
      switch(i % 5){
default: k ^= 0x41; break;
case 0: k ^= 0x4c; break;
case 1: k ^= 0x2e; break;
case 2: k ^= 0x6a; break;
case 3: k ^= 0x22; break;
      }
      cbs[i] = (char)k;
    }
      return new String(cbs);
    }
}
