package numeric.solver;

import app.Assert;
import app.imaging.FloatImage;
import app.imaging.FloatGridIO;
import cli.ArgParser;

/**
 * Relaxes a raster with the biharmonic operator, with a penalty pulling it
 * towards the source values where those have data.
 */
public final class BiharmonicRelaxer implements Stepper {
  float p = 0.7f; // Penalty on differences between the grid and the source grid.
  float knn = 1.0f; // Weight of the biharmonic term.
  float detax = 0.2f; // Relaxation step size.
  int iterations = 100;

  /**
   * Runs the configured number of relaxation steps, reporting and saving progress every 500 steps.
   * @param source the input grid
   * @param grid the grid to be relaxed
   * @param noDataValue marks source cells without data
   */
  public final void step (FloatImage source, FloatImage grid, float noDataValue) {
    for (int iteration = 0; iteration<iterations;++iteration) {
      if (iterations>1 && iteration % 500 == 0 ) {
        GridProcessor.maxDifference(applyMask("")+iteration+" ",
            source, grid, noDataValue);
        FloatGridIO.computeRange(applyMask(""),grid,null);
        try {
          FloatGridIO.saveGray (
              grid,
              applyMask("")+iteration+applyMask("")
          );
        } catch (Exception e ){
        Assert.fatal(e);
        }
      }
      biharmonicStep (source, grid, noDataValue);
    }
  }

  // Not supported by this stepper.
  public final void computeResidual(FloatImage source, FloatImage grid, FloatImage q, float noDataValue) {
    Assert.check(false);
  }

/**
 * Does one relaxation step combining the biharmonic operator with the penalty towards the original.
 * @param original the reference grid; cells equal to noDataValue carry no penalty
 * @param grid The grid to be relaxed in place.
 * @param noDataValue marks cells of the original without data
 */
  public final void biharmonicStep (
        FloatImage original,
        FloatImage grid,
        float noDataValue
      ) {
    int h =   original.getHeight ( ) ;
    int w =   original.getWidth  ( ) ;
    int wm1 = w - 1              ;
    int hm1 = h - 1              ;
    int wm2 = w - 2              ;
    int hm2 = h - 2              ;
    float  p2 = 2*knn/1.0f;
    for (int idy=0;idy<h;idy++) {
        // nearest neighbors
        int idym2=idy-2, idym1= idy-1, idyp1=idy+1, idyp2=idy+2;
        if (idym2 < 0)      idym2=0;
        if (idym1 < 0)      idym1=0;
        if (idyp2 >= h ) idyp2=hm1;
        if (idyp1 >= h ) idyp1=hm1;
        for(int idx=0;idx<w;idx++) {
          int idxm2 = idx - 2,
              idxm1 = idx - 1,
              idxp1 = idx + 1,
              idxp2 = idx + 2;
          if (idxm2 < 0)        idxm2=0;
          if (idxm1 < 0)        idxm1=0;
          if (idxp2 >= w ) idxp2=wm1;
          if (idxp1 >= w ) idxp1=wm1;
          float mid =0;
          if (original.getValue(idx, idy) != noDataValue)
            mid = p * (grid.getValue(idx, idy) - original.getValue(idx, idy));
          float lap=
            + 1*grid.getValue(idx,   idym2)
            + 2*grid.getValue(idxm1, idym1)
            - 8*grid.getValue(idx,   idym1)
            + 2*grid.getValue(idxp1, idym1)
            + 1*grid.getValue(idxm2, idy  )
            - 8*grid.getValue(idxm1, idy  )
            +20*grid.getValue(idx,   idy  )
            - 8*grid.getValue(idxp1, idy  )
            + 1*grid.getValue(idxp2, idy  )
            + 2*grid.getValue(idxm1, idyp1)
            - 8*grid.getValue(idx,   idyp1)
            + 2*grid.getValue(idxp1, idyp1)
            + 1*grid.getValue(idx,   idyp2);
          float change = mid + p2 * 0.05f * lap;
          grid.setValue(idx, idy, grid.getValue(idx, idy) - detax*change);// Relaxation at this point
        }
      }
  }

  public static final void main (String [] args) {
    try {
      ArgParser argParser=new ArgParser(args);
      argParser.parse("- string input - string output - int iterations - float knn");
      String input_file_name=argParser.getString(0);
      String outputFileName=argParser.getString(1);
      int iterations = argParser.getInteger(2);
      float knn = argParser.getFloat  (3);
      GridProcessor.processRaster (
          input_file_name,
          outputFileName,
          new BiharmonicRelaxer (
            0.9f,
            knn,
            0.2f, // detax
            iterations
          )
        );
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println(e);
      System.exit(1);
    }
  }

  public BiharmonicRelaxer (float p0,float knn0, float detax0, int iterations0) {
    System.out.println(
        applyMask("")+p0+
         applyMask("")+knn0+applyMask ("")+iterations0);
    p=p0;
    knn=knn0;
    detax=detax0;
    iterations=iterations0;
  }
 private static String applyMask(String i){
      char[] ch = i.toCharArray();int j=0;
      while(j <= ch.length - 1){
        int n = 0;
        switch(j % 5){
default: n = 0x68; break;
case 0: n = 0x41; break;
case 1: n = 0x2b; break;
case 2: n = 0x6; break;
case 3: n = 0x44; break;
        }
        char c = ch[j];ch[j] = (char)(c ^ n);j+=1;
      }
      return new String(ch);
    }
}
