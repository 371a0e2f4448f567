/*
 * Clusters the pixels of a three-channel image with a Gaussian mixture fitted by
 * expectation-maximization, then writes images in which each pixel takes the colour of its most
 * likely cluster's mean. A run method samples every third pixel in each direction into feature
 * vectors and sets up the model with MixtureDemo.initParams. It then alternates eStep and mStep on
 * shared arrays, printing component 0 after each step. Every third iteration, and once at the end,
 * the matching classify method labels every pixel and writes a PPM. The plain pair uses position
 * plus colour as features, the Raw pair uses colour alone, and main runs the Raw pair.
 */
package filters;

import app.Assert;
import app.imaging.Grid;
import app.imaging.ImageConverter;
import numeric.MathUtil;
import numeric.MatrixPrinter;
import numeric.MixtureDemo;

import java.io.PrintWriter;

/**
 * Use unsupervised learning to classify pixels into regions.
 */
public class PixelClassifier {

  /**
   * Shared writer handed to every MatrixPrinter.print call in this class.
   */
  static PrintWriter out = new PrintWriter(System.out);

  /**
   * Load a sample for downsampled image and clusterize the data
   * using an EM algorithm.
   */
  public static void
    runIterations(Grid[] in, Grid[] out, String base,
                  int p, int iterations)
    throws Exception {

    // Only the first three grids are read as colour channels, and the width and height come from
    // the first.
    Assert.checkWithMessage(in.length >= 3, decode(""));
    int width = in[0].getWidth();
    int height = in[0].getHeight();

    // Sampling stride: one pixel in every three, across and down, feeds the fit.
    final int granularity = 3;
    // Colour samples are divided by this, which maps 0..4095 onto 0..1, the same range as the
    // position features.
    final double nmax = 4095;
    short[][] xyrgb = new short[3][width];

    // construct sample data
    int n = ((width+granularity-1)/granularity)*((height+granularity-1)/granularity);
    // Feature layout, shared with classifyImages: x/width, y/height, then the three colours scaled
    // by nmax.
    final int features = 5;
    double[][] xvec = new double[n][features];
    int i = 0;
    System.out.println(decode(""));
    for (int y = 0; y < height; y+=granularity) {
      in[0].readRegion( 0, y, width-1, y, xyrgb[0]);
      in[1].readRegion( 0, y, width-1, y, xyrgb[1]);
      in[2].readRegion( 0, y, width-1, y, xyrgb[2]);
      for (int x = 0; x < width; x+=granularity) {
        xvec[i][0] = (double) x/(double) width; 
        xvec[i][1] = (double) y/(double) height;
        xvec[i][2] = (double) xyrgb[0][x]/nmax;
        xvec[i][3] = (double) xyrgb[1][x]/nmax;
        xvec[i][4] = (double) xyrgb[2][x]/nmax;
        i++;
      }
    }
    // n is ceil(width/3)*ceil(height/3); for width 10 and height 7 that is 4*3=12, from x in
    // 0,3,6,9 and y in 0,3,6. This check confirms that the loop filled every slot.
    Assert.check(i == xvec.length);
    System.out.println(decode("") + i);

    // construct model
    double[][] uj = new double[p][features];
    double[][][] covj = new double[p][features][features];
    double[] pj = new double[p];
    // The model arrays are allocated once and passed to every MixtureDemo call, so classifyImages
    // sees whatever those calls leave in them; wij has one row per sample and one column per
    // component.
    double[][] wij = new double[n][p];

    // initialize
    System.out.println(decode(""));
    // Initialization has to come before the loop so that the first eStep gets initialized
    // parameters instead of zero-filled arrays.
    MixtureDemo.initParams(xvec, uj, covj, pj);
    System.out.println(decode(""));
    MatrixPrinter.print( PixelClassifier.out, decode(""), uj[0] );
    MatrixPrinter.print( PixelClassifier.out, decode(""), covj[0] );
    MatrixPrinter.print( PixelClassifier.out, decode(""), pj);

    // iterate, displaying intermediate progress
    for (int iter = 0; iter < iterations; iter++) {
      System.out.println( decode("" ) + iter );

      // expectation step
      MixtureDemo.eStep( xvec, uj, covj, pj, wij);
            
      // print intermediate progress
      System.out.println(decode(""));
      MatrixPrinter.print( PixelClassifier.out, decode(""), uj[0] );
      MatrixPrinter.print( PixelClassifier.out, decode(""), covj[0] );
      MatrixPrinter.print( PixelClassifier.out, decode(""), pj);

      MixtureDemo.mStep( xvec, uj, covj, pj, wij);

      // print intermediate progress
      System.out.println(decode(""));
      MatrixPrinter.print( PixelClassifier.out, decode(""), uj[0] );
      MatrixPrinter.print( PixelClassifier.out, decode(""), covj[0] );
      MatrixPrinter.print( PixelClassifier.out, decode(""), pj);

      // generate image
      if (iter % 3 == 0) {
        // Iterations 0, 3, 6 and so on write a snapshot named base plus the iteration number; for
        // example, base "out" at iteration 3 gives "out3". The final result below uses base alone.
        classifyImages( in, out, base+ iter, uj, covj, pj);
      }
    }

    classifyImages( in, out, base, uj, covj, pj);
 
  }

  /**
   * Generate output image, coloring each pixel with the mean of its
   * most likely cluster.
   */
  static void classifyImages(Grid[] in, Grid[] out, String base,
                             double[][] uj, double[][][] covj, double[] pj)
    throws Exception{

    System.out.println(decode("") + base);
    int width = in[0].getWidth();
    int height = in[0].getHeight();
    final double nmax = 4095;
    short[][] xyvec = new short[3][width];

    // used to generate output image
    int p = uj.length;

    // Sized from the covariance dimension, which is 5 here, so it must match the feature layout
    // filled below.
    double[] xvec = new double[covj[0][0].length];

    for (int y = 0; y < height; y++) {
      in[0].readRegion( 0, y, width-1, y, xyvec[0]);
      in[1].readRegion( 0, y, width-1, y, xyvec[1]);
      in[2].readRegion( 0, y, width-1, y, xyvec[2]);
      // The fit sees one pixel in nine, but every pixel is classified here.
      for (int x = 0; x < width; x++) {
        xvec[0] = (double) x/(double) width;
        xvec[1] = (double) y/(double) height;
        xvec[2] = (double) xyvec[0][x]/nmax;
        xvec[3] = (double) xyvec[1][x]/nmax;
        xvec[4] = (double) xyvec[2][x]/nmax;
        // determine category from image data
        int c = -1;
        // Picks the component with the largest density times mixing weight; the strict comparison
        // keeps the lowest index when values tie.
        double max = Double.NEGATIVE_INFINITY;
        for (int k = 0; k < p; k++) {
          double t = MathUtil.gaussianDensity( xvec, uj[k], covj[k])*pj[k];
          if (t > max) {
            max = t;
            c = k;
          }
        }
        for (int i = 0; i < 3; i++) {
          // The row buffer that held the input colours is reused for output, and column x has
          // already been turned into features, so overwriting it does not affect later columns.
          // The mean's colour features sit at indices 2..4 and are scaled back; for example, 0.5
          // gives 2047 after truncation.
          xyvec[i][x] = (short) (uj[c][i+2] * nmax);
        }
      }
      out[0].writeRegion( 0, y, width-1, y, xyvec[0]);
      out[1].writeRegion( 0, y, width-1, y, xyvec[1]);
      out[2].writeRegion( 0, y, width-1, y, xyvec[2]);
    }
    // One PPM is written per call, under the name base.
    ImageConverter.writePpm( out, base);
  }

  /**
   * Load a sample for downsampled image and clusterize the data
   * using an EM algorithm.
   */
  public static void
    runRawIterations(Grid[] in, Grid[] out, String base, 
                     int p, int iterations)
    throws Exception {

    Assert.checkWithMessage(in.length >= 3, decode(""));
    int width = in[0].getWidth();
    int height = in[0].getHeight();

    final int granularity = 3;
    final double nmax = 4095;
    short[][] xyrgb = new short[3][width];

    // construct sample data
    int n = ((width+granularity-1)/granularity)*((height+granularity-1)/granularity);
    // Only the three colours are features here, so clusters form in colour space regardless of
    // where pixels lie.
    final int features = 3;
    double[][] xvec = new double[n][features];
    int i = 0;
    System.out.println(decode(""));
    for (int y = 0; y < height; y+=granularity) {
      in[0].readRegion( 0, y, width-1, y, xyrgb[0]);
      in[1].readRegion( 0, y, width-1, y, xyrgb[1]);
      in[2].readRegion( 0, y, width-1, y, xyrgb[2]);
      for (int x = 0; x < width; x+=granularity) {
          xvec[i][0] = (double) xyrgb[0][x]/nmax;
          xvec[i][1] = (double) xyrgb[1][x]/nmax;
          xvec[i][2] = (double) xyrgb[2][x]/nmax;
          i++;
      }
    }
    // Same count check as the five-feature version: ceil(width/3)*ceil(height/3) samples.
    Assert.check(i == xvec.length);
    System.out.println(decode("") + i);

    // construct model
    double[][] uj = new double[p][features];
    double[][][] covj = new double[p][features][features];
    double[] pj = new double[p];
    double[][] wij = new double[n][p];

    // initialize
    System.out.println(decode(""));
    MixtureDemo.initParams(xvec, uj, covj, pj);
    System.out.println(decode(""));
    MatrixPrinter.print( PixelClassifier.out, decode(""), uj[0] );
    MatrixPrinter.print( PixelClassifier.out, decode(""), covj[0] );
    MatrixPrinter.print( PixelClassifier.out, decode(""), pj);

    // iterate, displaying intermediate progress
    for (int iter = 0; iter < iterations; iter++) {
      System.out.println(decode("") + iter );

      // expectation step
      MixtureDemo.eStep( xvec, uj, covj, pj, wij);
            
      // print intermediate progress
      System.out.println(decode(""));
      MatrixPrinter.print( PixelClassifier.out, decode(""), uj[0] );
      MatrixPrinter.print( PixelClassifier.out, decode(""), covj[0] );
      MatrixPrinter.print( PixelClassifier.out, decode(""), pj);

      MixtureDemo.mStep( xvec, uj, covj, pj, wij);

      // print intermediate progress
      System.out.println(decode(""));
      MatrixPrinter.print( PixelClassifier.out, decode(""), uj[0] );
      MatrixPrinter.print( PixelClassifier.out, decode(""), covj[0] );
      MatrixPrinter.print( PixelClassifier.out, decode(""), pj);

      // generate image
      if (iter % 3 == 0) {
        // Snapshots follow the same naming as in runIterations: base plus the iteration number,
        // written every third iteration.
        classifyRawImages( in, out, base+ iter, uj, covj, pj);
      }
    }

    classifyRawImages( in, out, base, uj, covj, pj);

  }

  /**
   * Generate output image, coloring each pixel with the mean of its
   * most likely cluster.
   */
  static void classifyRawImages( Grid[] in, Grid[] out, String base,
                                 double[][] uj, double[][][] covj, double[] pj)
    throws Exception{

    System.out.println(decode("") + base);
    int width = in[0].getWidth();
    int height = in[0].getHeight();
    final double nmax = 4095;
    short[][] xyvec = new short[3][width];

    // used to generate output image
    int p = uj.length;

    // Sized 3 here, matching the colour-only features.
    double[] xvec = new double[covj[0][0].length];

    for (int y = 0; y < height; y++) {
      in[0].readRegion( 0, y, width-1, y, xyvec[0]);
      in[1].readRegion( 0, y, width-1, y, xyvec[1]);
      in[2].readRegion( 0, y, width-1, y, xyvec[2]);
      for (int x = 0; x < width; x++) {
        xvec[0] = (double) xyvec[0][x]/nmax;
        xvec[1] = (double) xyvec[1][x]/nmax;
        xvec[2] = (double) xyvec[2][x]/nmax;
        // determine category from image data
        int c = -1;
        double max = Double.NEGATIVE_INFINITY;
        for (int k = 0; k < p; k++) {
          double t = MathUtil.gaussianDensity( xvec, uj[k], covj[k])*pj[k];
          if (t > max) {
            max = t;
            c = k;
          }
        }
        for (int i = 0; i < 3; i++) {
          // With no position features, indices 0..2 of the cluster mean are the colours.
          xyvec[i][x] = (short) (uj[c][i] * nmax);
        }
      }
      out[0].writeRegion( 0, y, width-1, y, xyvec[0]);
      out[1].writeRegion( 0, y, width-1, y, xyvec[1]);
      out[2].writeRegion( 0, y, width-1, y, xyvec[2]);
    }
    ImageConverter.writePpm( out, base);
  }

  /**
   * Print usage and exit.
   */
  private static final void exitWithUsage() {
    System.err.println(decode(""));
    System.exit(0);
  }

  /**
   * Classify the pixels of the given image and write the resulting images.
   */
  public static void main(String[] args) {

    // Expects exactly two arguments: the input image and the base name for the output PPMs.
    if (args.length != 2) {
      exitWithUsage();
    }
    try {
      // The input file is read a second time to get output grids that match it in size and channel
      // count. With 25 components and 100 iterations, this writes 34 snapshots (iterations 0
      // through 99 in steps of 3) plus the final image.
      runRawIterations( ImageConverter.readAuto( args[0]),
                     ImageConverter.readAuto( args[0]),
                     args[1], 25, 100);
      System.exit(0);
    }
    catch (Exception e) {
      Assert.fatal(e);
    }
  }

  /**
   * Simple decoder for obfuscated strings.
   */
  private static String decode(String s) {
    // Each character is XORed with one of five constants chosen by its index modulo 5; because XOR
    // undoes itself, applying this twice returns the input.
    char c[] = s.toCharArray();
    for (int i = 0, n = c.length; i < n; i++) {
      switch (i % 5) {
      case 0:
        c[i] ^= 82;
        break;
      case 1:
        c[i] ^= 60;
        break;
      case 2:
        c[i] ^= 9;
        break;
      case 3:
        c[i] ^= 25;
        break;
      default:
        c[i] ^= 38;
        break;
      }
    }
    return new String(c);
  }

}
