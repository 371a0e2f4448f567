/*
 * Loads a native library when the class initializes and hands the per-pixel flow estimate to it
 * through the native compute method, while the statistics and the smoothing stay in Java. The
 * constructor starts from fixed defaults and overrides them from a Properties object. reset zeroes
 * the per-pass sums, accumulate turns them into averages and prints them, and update smooths the
 * uu and vv fields one after the other through runPipeline. The smoothing treats
 * Float.POSITIVE_INFINITY as the marker for entries to skip.
 */
package unnamed;

import numeric.solver.Diffuser;
import numeric.solver.GridProcessor;
import numeric.solver.MultigridSolver;
import numeric.solver.RelaxSolver;
import numeric.solver.Stepper;

import app.imaging.FloatGridIO;
import app.imaging.FloatImage;
import app.imaging.FloatMatrix;

import java.io.IOException;
import java.util.Properties;

/**
 * Variant of {@link WindowedFilter} whose per-pixel {@code compute} step is
 * implemented in a native library loaded at class initialization. Statistics
 * and the smoothing of the flow components run in Java.
 */
final class NativeWindowedFilter implements Kernel {

  static final int ENABLED_FLAG = 1;

  final boolean ready;
  float threshold;
  int windowSize; // must be odd
  int iterations;
  float sigma;
  boolean useIterative;

  float weight;
  int maxLabels;

  float edgeWeight;
  float smoothness;
  float damping;

  // per-pass accumulators
  double sumFirst;
  double sumSecond;
  double sumPeak;
  float maxPeak;
  int validCount;

  /**
   * Half-width of the window, the offset from the centre to its edge: the default 15 gives 7. An
   * even size such as 14 also gives 7 but has no centre pixel.
   */
  public final int getSize() {
    return windowSize / 2;
  }

  /**
   * Call before a new pass: accumulate replaces these sums with averages, so without a reset the
   * earlier totals would carry into the next pass.
   */
  public final void reset() {
    sumFirst = 0;
    sumSecond = 0;
    sumPeak = 0;
    maxPeak = 0;
    validCount = 0;
  }

  /**
   * Declared native, so its body comes from the library loaded by the static initializer; a
   * library without this symbol makes the call throw UnsatisfiedLinkError. It takes the same
   * arguments as WindowedFilter.compute.
   */
  public final native void compute(int pass, int frame, int xFrom, int xTo, int yFrom, int yTo,
                                   float[][][] gny, float[][][] gnx, float[][][] gnt,
                                   float[][][] lxx, float[][][] lxy, float[][][] lyy,
                                   float[][][] lxt, float[][][] lyt,
                                   float[][] uu, float[][] vv, float[][] result, float[][] level, Object context);

  public final void accumulate(float[][] grdX, float[][] grdY, Object context) throws IOException {
    // average the per-pass accumulators and print them
    sumFirst = sumFirst / validCount;
    sumSecond = sumSecond / validCount;
    sumPeak = sumPeak / validCount;
    System.out.println(decryptString("") + sumFirst + decryptString("") + sumSecond);
    System.out.println(decryptString("") + sumPeak + decryptString("") + maxPeak);
  }

  public final void update(int pass, int xFrom, int xTo, int yFrom, int yTo, int t,
                           int level, float[][] uu, float[][] vv, float[][][] grd, float[][][] gnx, float[][][] gny, Object context) throws IOException {
    // smooth both flow components, sharing one output image
    int h = uu.length;
    // The size comes from uu alone; vv is smoothed into the same outImg, so it needs the same
    // shape.
    int w = uu[0].length;

    FloatMatrix outImg = new FloatMatrix(decryptString(""), w, h);

    runPipeline(pass, "", outImg, uu, context);
    // vv reuses outImg after the uu call, so the two components run strictly in sequence and one
    // buffer serves both.
    runPipeline(pass, "", outImg, vv, context);
  }

  /** Smooths one field by diffusion or multigrid relaxation and copies the result back. */
  public final void runPipeline(int pass, String name, FloatImage outimg, float[][] inimg, Object context)
      throws IOException {

    // prepare pipeline
    Stepper iterator = null;
    // The Diffuser is built only for the iterative branch; otherwise iterator stays null and only
    // the multigrid branch runs.
    if (useIterative) {
      iterator = new Diffuser(sigma, 1.5f);
    }

    int maxbase = 2;
    int minlim = 10;
    int cycles = 10;

    // last wraps inimg as a FloatImage; it is both the source for smoothing and the target of the
    // final copyData.
    FloatImage last = FloatMatrix.fromData(decryptString(""), inimg);

    FloatImage currimg = outimg;

    // copy input to result
    GridProcessor.copyExcludingValue(last, currimg, Float.POSITIVE_INFINITY);

    // process pipeline
    if (useIterative) {
      for (int t = 0; t < iterations; t++) {
        // Runs exactly iterations diffusion steps, 200 by default; with zero iterations currimg
        // keeps the values copied from the input.
        iterator.step(last, currimg, Float.POSITIVE_INFINITY);
      }
    } else {
      RelaxSolver relaxation = new RelaxSolver();
      // maxbase, minlim, 2 and cycles are passed positionally to the multigrid solver, which then
      // does a single step call.
      MultigridSolver stepper = new MultigridSolver(relaxation, maxbase, minlim, 2, cycles);
      stepper.step(last, currimg, Float.POSITIVE_INFINITY);
    }

    // print out the largest difference between input and result
    GridProcessor.maxDifference(name + decryptString(""), last, currimg, Float.POSITIVE_INFINITY);

    // compute image range for display
    FloatGridIO.computeRange(decryptString("") + name + decryptString(""), currimg, null);
    FloatGridIO.computeRange(decryptString(""), last, null);

    // Copies the smoothed currimg into last, so the result lands in the image built from inimg.
    FloatGridIO.copyData(currimg, last);
  }

  /**
   * Each key comes from decryptString, and a missing key keeps its default. A value that does not
   * parse makes Float.parseFloat or Integer.parseInt throw NumberFormatException out of the
   * constructor.
   */
  public NativeWindowedFilter(Properties p) {
    ready = true;
    threshold = 0.002f;
    windowSize = 15;
    iterations = 200;
    sigma = 1.5f;
    useIterative = false;

    weight = 0.1f;
    maxLabels = -1;

    edgeWeight = 0.08f;
    smoothness = 1.0f;
    damping = 2.0f;

    // per-pass accumulators
    sumFirst = 0;
    sumSecond = 0;
    sumPeak = 0;
    maxPeak = 0;
    validCount = 0;

    System.out.println(decryptString(""));

    String cvsvalue;

    // threshold is echoed only when present, whereas the later settings are echoed whether or not
    // they were overridden.
    if ((cvsvalue = (String) p.get(decryptString(""))) != null) {
      threshold = Float.parseFloat(cvsvalue);
      System.out.println(decryptString("") + threshold);
    }

    if ((cvsvalue = (String) p.get(decryptString(""))) != null) {
      sigma = Float.parseFloat(cvsvalue);
    }
    System.out.println(decryptString("") + sigma);

    if ((cvsvalue = (String) p.get(decryptString(""))) != null) {
      weight = Float.parseFloat(cvsvalue);
    }
    System.out.println(decryptString("") + weight);

    if ((cvsvalue = (String) p.get(decryptString(""))) != null) {
      maxLabels = Integer.parseInt(cvsvalue);
    }
    System.out.println(decryptString("") + maxLabels);

    if ((cvsvalue = (String) p.get(decryptString(""))) != null) {
      windowSize = Integer.parseInt(cvsvalue);
    }
    System.out.println(decryptString("") + windowSize);

    if ((cvsvalue = (String) p.get(decryptString(""))) != null) {
      iterations = Integer.parseInt(cvsvalue);
    }
    System.out.println(decryptString("") + iterations);

    if ((cvsvalue = (String) p.get(decryptString(""))) != null) {
      // Boolean.valueOf gives true only for the text true in any letter case; any other value
      // turns the iterative path off.
      useIterative = Boolean.valueOf(cvsvalue);
    }
    System.out.println(decryptString("") + useIterative);
    System.out.println("");

  }

  /**
   * XORs each character with one of five key values chosen by its index mod 5. For example, index
   * 7 uses the key for 7 % 5 = 2, which is 28. Because XOR undoes itself, applying the method
   * twice returns the input.
   */
  private static String decryptString(String value) {
    char[] chars = value.toCharArray();
    for (int i = 0, len = chars.length; i < len; i++) {
      int offset = switch (i % 5) {
        case 0 -> 67;
        case 1 -> 108;
        case 2 -> 28;
        case 3 -> 109;
        default -> 39;
      };
      chars[i] ^= offset;
    }
    return new String(chars);
  }

  static {
    // Runs once at class initialization. System.loadLibrary must find the named library on the
    // library path, or initialization fails with UnsatisfiedLinkError and compute cannot be used.
    System.out.println(decryptString(""));
    System.loadLibrary(decryptString(""));
    System.out.println(decryptString(""));
  }
}
