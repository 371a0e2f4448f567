package numeric.solver;

import app.imaging.FloatGrids;
import cli.ArgParser;

/**
 * Relaxation and residual computation for the biharmonic operator on float grids.
 */
public final class BiharmonicSolver implements Smoother {
  /**
   * Does one Gauss-Seidel sweep for the biharmonic equation.
   * @param mask fixed values; cells equal to mask_value are free. May be null.
   * @param grid The grid to be relaxed in place.
   * @param rhs right-hand side, may be null
   * @param mask_value value marking free cells in the mask
   * @return the largest change of a free cell
   */
  public final float smoothStep(float [][] mask, float [][] grid, float [][] rhs, float mask_value) {
    int h = grid.length;
    int w = grid[0].length;
    int hm1 = h-1, wm1 = w-1;
    int hm2 = h-2, wm2 = w-2;
    float max_change = 0;
    // Stencil: 20 at the centre, -8 direct neighbours, 2 diagonals, 1 at distance two
    if ( mask != null )  FloatGrids.checkSameShape (grid,mask) ;
    if ( rhs != null )   FloatGrids.checkSameShape (grid,rhs ) ;
    float hx2 = 1/((float)w);
    float hy2 = 1/((float)h);
    hx2 *= hy2;
    hx2 *= hx2;
    final float Dt = 0.05f; // inverse of the centre coefficient
    for (int idy = 0; idy < h; ++idy) {
      int idym2=idy-2, idym1= idy-1, idyp1=idy+1, idyp2=idy+2;
      if (idym2 < 0) idym2=0;
      if (idym1 < 0) idym1=0;
      if (idyp2 >= h) idyp2=hm1;
      if (idyp1 >= h) idyp1=hm1;
      float
        grid_m2[] = grid[idym2],
        grid_m1[] = grid[idym1],
        grid_c[]  = grid[idy],
        grid_p1[] = grid[idyp1],
        grid_p2[] = grid[idyp2];
      for (int idx = 0; idx < w; ++idx) {
        if ( mask != null && mask[idy][idx] != mask_value ) {
          // Point is not free
          grid[idy][idx] = mask[idy][idx];
        } else {
          // Compute linear term
          int idxm2=idx-2, idxm1=idx-1, idxp1 = idx+1, idxp2 = idx+2;
          if (idxm2 < 0) idxm2=0;
          if (idxm1 < 0) idxm1=0;
          if (idxp2 >= w) idxp2=wm1;
          if (idxp1 >= w) idxp1=wm1;
          float b,nw,n,ne,w2,w1,c,e1,e2,sw,s1,se,s2;
          b  = grid_m2 [idx  ];
          nw = grid_m1 [idxm1];    n  = grid_m1 [idx  ];    ne = grid_m1 [idxp1];
          w2 = grid_c  [idxm2];    w1 = grid_c  [idxm1];    c  = grid_c  [idx  ];e1 = grid_c  [idxp1];e2 = grid_c  [idxp2];
          sw = grid_p1 [idxm1];    s1 = grid_p1 [idx  ];    se = grid_p1 [idxp1];
                                   s2 = grid_p2 [idx  ];
          float old = grid_c[idx];
          if ( mask != null && mask[idy][idx] == mask_value ) {
            // Constrained neighbours take their fixed values from the mask
            if (mask [idym2][idx ]!=mask_value) b=mask[idym2][idx];
            if (mask [idym1][idxm1]!=mask_value) nw=mask[idym1][idxm1]; if (mask [idym1][idx ]!=mask_value) n=mask[idym1][idx]; if (mask [idym1][idxp1]!=mask_value) ne=mask[idym1][idxp1];
            if (mask [idy  ][idxm2]!=mask_value) w2=mask[idy  ][idxm2];
            if (mask [idy  ][idxm1]!=mask_value) w1=mask[idy  ][idxm1];
            if (mask [idy  ][idx ]!=mask_value) c=mask[idy  ][idx];
            if (mask [idy  ][idxp1]!=mask_value) e1=mask[idy  ][idxp1];
            if (mask [idy  ][idxp2]!=mask_value) e2=mask[idy  ][idxp2];
            if (mask [idyp1][idxm1]!=mask_value) sw=mask[idyp1][idxm1]; if (mask [idyp1][idx ]!=mask_value) s1=mask[idyp1][idx]; if (mask [idyp1][idxp1]!=mask_value) se=mask[idyp1][idxp1];
                                              if (mask [idyp2][idx ]!=mask_value) s2=mask[idyp2][idx];
          }
          // The centre term is left out: the update solves for it
          float linear = b + 2*nw - 8*n + 2*ne
                        + w2 - 8*w1 + 0 - 8*e1 + e2
                        + 2*sw - 8*s1 + 2*se
                        + s2;
          float r = hx2 * ((rhs!=null)?rhs[idy][idx]:0) - linear;
          float change = Dt * r;
          grid[idy][idx] = change;
          // update max difference.
          change = Math.abs(change - old);
          if (change > max_change) max_change = change;
        }
      }
    }
    return max_change;
  }

  public final float smooth(float [][] rhs, float [][] approx, float [][] mask, float maskVal) {
    return smoothStep(rhs, approx, mask, maskVal);
  }

  public final void smoothInto(float [][] approx, float [][] mask, float [][] result) {
    applyBiharmonic(approx, mask, result);
  }

  /**
   * Apply the biharmonic operator to a grid. Used in computing residuals.
   * @param rhs right-hand side, may be null
   * @param output receives rhs minus the scaled biharmonic of the grid.
   */
  public final void applyBiharmonic(float [][] grid, float [][] rhs, float [][] output) {
    int h = grid.length;
    int w = grid[0].length;
    int hm1 = h-1, wm1 = w-1;
    int hm2 = h-2, wm2 = w-2;
    FloatGrids.checkSameShape (grid,output);
    if ( rhs != null ) FloatGrids.checkSameShape (grid, rhs);
    float hx2 = w*h;
    hx2 *= hx2;
    for (int idy = 0; idy < h; ++idy) {
      int idym2=idy-2, idym1= idy-1, idyp1=idy+1, idyp2=idy+2;
      if (idym2 < 0) idym2=0;
      if (idym1 < 0) idym1=0;
      if (idyp2 >= h) idyp2=hm1;
      if (idyp1 >= h) idyp1=hm1;
      for (int idx = 0; idx < w; ++idx) {
        int idxm2=idx-2, idxm1=idx-1, idxp1 = idx+1, idxp2 = idx+2;
        if (idxm2 < 0) idxm2=0;
        if (idxm1 < 0) idxm1=0;
        if (idxp2 >= w) idxp2=wm1;
        if (idxp1 >= w) idxp1=wm1;
        float linear = 
          + 1*grid [idym2][idx  ]
          + 2*grid [idym1][idxm1]
          - 8*grid [idym1][idx  ]
          + 2*grid [idym1][idxp1]
          + 1*grid [idy  ][idxm2]
          - 8*grid [idy  ][idxm1]
          + 20*grid[idy  ][idx  ]
          - 8*grid [idy  ][idxp1]
          + 1*grid [idy  ][idxp2]
          + 2*grid [idyp1][idxm1]
          - 8*grid [idyp1][idx  ]
          + 2*grid [idyp1][idxp1]
          + 1*grid [idyp2][idx  ];
        float b = ((rhs!=null)?rhs[idy][idx]:0);
        float r = b - hx2 * linear;
        output[idy][idx] = r;
      }
    }
  }
  public static final void main (String[] args) {
    try {
      ArgParser argParser = new ArgParser(args);
      argParser.parse("- string input - string output - int factor");
      String fromFileName = argParser.getString(0);
      String   toFileName = argParser.getString(1);
      int   max_path_length   = argParser.getInteger(2);
      GridProcessor.processKriging(fromFileName, toFileName, new BiharmonicSolver(),max_path_length );
    } catch (Exception e) {
      e.printStackTrace ( ) ;
      System.out.println (e);
      System.exit (1);
    }
  }
private static String applyMask(String xuD){
      char[] value = xuD.toCharArray();
      for(int i=0, n = value.length; i <= n -1; i+=1){
        switch(i % 5){
case 0: value[i] = (char)((int)value[i] ^ 0x5f); break;
case 1: value[i] = (char)((int)value[i] ^ 0x14); break;
case 2: value[i] = (char)((int)value[i] ^ 0x7d); break;
case 3: value[i] = (char)((int)value[i] ^ 0x76); break;
default: value[i] = (char)((int)value[i] ^ 0x69); break;
        }
      }
      return new String(value);
    }
}
