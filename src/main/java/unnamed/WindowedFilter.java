/*
 * Estimates a two-component motion field per pixel by windowed least squares over per-level
 * products (lxx, lxy, lyy, lxt, lyt) and gradients (gnx, gny, gnt), then smooths the field.
 * compute walks an inclusive rectangle and scores each level with computeMoments by the
 * eigenvalues of its Gaussian-weighted tensor. It picks one level, solves it with computeSolve and
 * may re-solve with computeFitRefine; pixels with no level good enough get
 * Float.POSITIVE_INFINITY. accumulate averages the sums compute builds and reset clears them.
 * update sends uu and vv through runPipeline, which skips the infinity marker while diffusing or
 * relaxing.
 */
package unnamed;

import app.Assert;

import app.imaging.FloatGridIO;
import app.imaging.FloatImage;
import app.imaging.FloatMatrix;
import app.imaging.ImageKernels;
import numeric.MathUtil;
import numeric.solver.Diffuser;
import numeric.solver.GridProcessor;
import numeric.solver.MultigridSolver;
import numeric.solver.RelaxSolver;
import numeric.solver.Stepper;

import java.io.IOException;
import java.util.Properties;

/**
 * Windowed least-squares motion estimator.
 *
 * For each pixel in the inner region, picks the level with the strongest
 * structure-tensor response, solves the regularized normal equations over a
 * Gaussian window, optionally refines the solution by dropping terms with a
 * large residual, and finally smooths the flow components by diffusion or
 * multigrid relaxation.
 */
final class WindowedFilter implements Kernel {

  static final int ENABLED_FLAG = 1;
  static final boolean DEBUG = false;

  final boolean ready;
  float threshold;
  /**
   * When positive, compute stops choosing the largest smaller eigenvalue and instead chooses the
   * best eigenvalue ratio; it is 0 by default.
   */
  float minRatio;
  int windowSize; // must be odd
  int iterations;
  float sigma;
  boolean useIterative;

  /**
   * Fraction trimmed off the largest squared residual when refining; 0 or less turns refinement
   * off.
   */
  float weight;
  /**
   * Added to both diagonal entries before inverting, both in computeSolve and in the refined
   * solve.
   */
  float regularization;
  /**
   * When positive, caps how many levels compute examines. It must not exceed gny.length, because
   * every examined level indexes the per-level arrays directly.
   */
  int maxLabels;

  // per-pass accumulators
  double sumFirst;
  double sumSecond;
  double sumPeak;
  float maxPeak;
  /**
   * Counts the pixels that received a real flow vector; accumulate divides by it.
   */
  int validCount;

  public final int getSize() {
    return windowSize / 2;
  }

  /**
   * compute only adds to these fields and accumulate replaces them with averages, so this must run
   * before each new pass.
   */
  public final void reset() {
    sumFirst = 0;
    sumSecond = 0;
    sumPeak = 0;
    maxPeak = 0;
    validCount = 0;
  }

  public final void compute(int pass, int frame, int xFrom, int xTo, int yFrom, int yTo,
                            float[][][] gny, float[][][] gnx, float[][][] gnt,
                            float[][][] lxx, float[][][] lxy, float[][][] lyy,
                            float[][][] lxt, float[][][] lyt,
                            float[][] uu, float[][] vv, float[][] result, float[][] level, Object context)
      throws IOException {

    final int h = uu.length;
    final int w = uu[0].length;
    // Number of available levels, taken from the first dimension of gny.
    final int lvL = gny.length;

    int lvLevel = lvL;
    if (maxLabels > 0) {
      lvLevel = maxLabels;
    }
    System.out.println(decryptString("") + lvLevel);

    // Scratch pair filled by computeMoments with the larger eigenvalue at index 0 and the smaller
    // at 1, as the check below enforces. computeFitRefine also overwrites it.
    final float[] cvMoments = new float[2];

    // the window needs a centre pixel
    Assert.check((windowSize & 1) == 1);
    final int ws = windowSize / 2;

    // One-dimensional weights of length windowSize. The window weight at offset (i, j) is the
    // product of entries i+ws and j+ws, so the 2D kernel is separable.
    final float[] gaussianWeight = ImageKernels.createGaussianWeights(windowSize);
    // Allocated once and reused for every pixel: residualMat receives the inverse matrix and imvec
    // the flow vector from the solvers.
    final float[][] residualMat = new float[2][2];
    final float[] lmx = new float[lvLevel];
    final float[] lmm = new float[lvLevel];
    final float[] imvec = new float[2];

    final float sentinelValue = Float.POSITIVE_INFINITY;

    System.out.println(decryptString("") + pass);

    // Both bounds are inclusive, so row yTo and column xTo are processed; uu and vv outside this
    // rectangle stay untouched.
    for (int cy = yFrom; cy <= yTo; cy++) {
      for (int cx = xFrom; cx <= xTo; cx++) {

        for (int lvCur = 0; lvCur < lvLevel; lvCur++) {
          computeMoments(cx, cy, w, h, lvCur, windowSize, lxx, lxy, lyy, lxt, lyt, gaussianWeight, cvMoments);
          lmx[lvCur] = cvMoments[0];
          lmm[lvCur] = cvMoments[1];
          Assert.check(lmx[lvCur] >= lmm[lvCur]);
        }

        int bestLabel = -1;
        float maxCurDelta = Float.NEGATIVE_INFINITY;
        float thrRatio = Float.NEGATIVE_INFINITY;
        boolean doCompute = false;

        // Ratio mode example: lmm = 0.01 and lmx = 0.04 give 0.25, which passes a minRatio of 0.2
        // as long as 0.01 also exceeds threshold. If no level exceeds threshold, bestLabel stays
        // -1, result gets negative infinity and no solve happens.
        if (minRatio > 0) {
          // among the levels above the threshold, select the best eigenvalue ratio
          for (int lv = 0; lv < lvLevel; lv++) {
            if (lmm[lv] > threshold) {
              maxCurDelta = lmm[lv];
              final float ratio = lmm[lv] / lmx[lv];
              if (ratio > thrRatio) {
                thrRatio = ratio;
                bestLabel = lv;
              }
            }
          }

          // result keeps the per-pixel score that drove the choice: the ratio in this mode, the
          // smaller eigenvalue in the other.
          result[cy][cx] = thrRatio;

          if (maxCurDelta > threshold && thrRatio > minRatio) {
            doCompute = true;
          }
        } else {
          // select the level with the largest smaller eigenvalue
          for (int lv = 0; lv < lvLevel; lv++) {
            // Example with threshold 0.002: lmm = {0.001, 0.005, 0.003} picks level 1 with 0.005,
            // which passes. The strict comparison keeps the earlier level on ties.
            if (lmm[lv] > maxCurDelta) {
              maxCurDelta = lmm[lv];
              bestLabel = lv;
            }
          }

          result[cy][cx] = maxCurDelta;
          doCompute = maxCurDelta > threshold;
        }

        // Reached only after some level beat the threshold, so bestLabel names that level.
        if (doCompute) {
          computeSolve(cx, cy, w, h, bestLabel, windowSize, lxx, lxy, lyy, lxt, lyt, gaussianWeight, regularization, residualMat, imvec);

          // refine the solution for the best label
          if (weight > 0) {
            // Starts from the imvec that computeSolve produced and may leave it unchanged; it
            // reuses residualMat and overwrites cvMoments.
            computeFitRefine(cx, cy, w, h, bestLabel, windowSize, gny, gnx, gnt, lxx, lxy, lyy, lxt, lyt, gaussianWeight, residualMat, imvec, cvMoments);
          }

          uu[cy][cx] = imvec[0];
          vv[cy][cx] = imvec[1];

          if (level != null) level[cy][cx] = 0;

          // Only valid pixels feed the sums, so the infinity marker never enters the averages.
          sumFirst += uu[cy][cx];
          sumSecond += vv[cy][cx];
          sumPeak += maxCurDelta;

          if (maxCurDelta > maxPeak) {
            maxPeak = maxCurDelta;
          }

          // valid flow
          validCount++;
        } else {
          // Float.POSITIVE_INFINITY marks a pixel with no estimate; runPipeline passes the same
          // value as the one to skip.
          uu[cy][cx] = sentinelValue;
          vv[cy][cx] = sentinelValue;
        }
      }
    }
  }

  public final void accumulate(float[][] grdX, float[][] grdY, Object context) throws IOException {
    // average the per-pass accumulators and print them
    sumFirst = sumFirst / validCount;
    sumSecond = sumSecond / validCount;
    sumPeak = sumPeak / validCount;
    System.out.println(decryptString("") + sumFirst + decryptString("") + sumSecond);
    System.out.println(decryptString("") + sumPeak + decryptString("") + maxPeak);
  }

  public final void update(int pass, int xFrom, int xTo, int yFrom, int yTo, int t,
                           int level, float[][] uu, float[][] vv, float[][][] grd, float[][][] gnx, float[][][] gny, Object context)
      throws IOException {
    // smooth both flow components, sharing one output image
    int h = uu.length;
    int w = uu[0].length;

    FloatMatrix outImg = new FloatMatrix(decryptString(""), w, h);

    runPipeline(pass, "", outImg, uu, context);
    // vv reuses outImg after uu has finished with it, so one buffer serves both components in
    // sequence.
    runPipeline(pass, "", outImg, vv, context);
  }

  /* ***********************************************************************
   * Smooth one field by diffusion or multigrid relaxation, ignoring
   * entries that hold the empty marker, and copy the result back.
   ***********************************************************************
   */
  public final void runPipeline(int pass, String name, FloatImage outimg, float[][] inimg, Object context)
      throws IOException {

    // Must equal the value compute writes for pixels without an estimate, since this is the value
    // every solver call is told to skip.
    final float EMPTY = Float.POSITIVE_INFINITY;

    // prepare pipeline
    Stepper iterator = null;
    // The Diffuser is created only on the iterative path; iterator stays null otherwise and is
    // never used there.
    if (useIterative) {
      iterator = new Diffuser(sigma, 1.5f);
    }

    int maxbase = 2;
    int minlim = 10;
    int cycles = 10;

    FloatImage last = FloatMatrix.fromData(decryptString(""), inimg);

    FloatImage currimg = outimg;

    // copy input to result
    GridProcessor.copyExcludingValue(last, currimg, EMPTY);

    // process pipeline
    if (useIterative) {
      for (int t = 0; t < iterations; t++) {
        // Runs exactly iterations steps, 200 by default; zero leaves currimg as copied from the
        // input.
        iterator.step(last, currimg, EMPTY);
      }
    } else {
      RelaxSolver relaxation = new RelaxSolver();
      // maxbase, minlim, 2 and cycles go to the multigrid solver positionally, followed by a
      // single step call.
      MultigridSolver stepper = new MultigridSolver(relaxation, maxbase, minlim, 2, cycles);
      stepper.step(last, currimg, EMPTY);
    }

    // print out the largest difference between input and result
    GridProcessor.maxDifference(name + decryptString(""), last, currimg, EMPTY);

    // compute image range for display
    FloatGridIO.computeRange(decryptString("") + name + decryptString(""), currimg, null);
    FloatGridIO.computeRange(decryptString(""), last, null);

    // Copies the smoothed currimg into last, the image built from inimg.
    FloatGridIO.copyData(currimg, last);
  }

  /* ***********************************************************************
   * Compute the eigenvalues of the windowed structure tensor at (atx, aty).
   ***********************************************************************
   */
  static final void computeMoments(int atx, int aty, int w, int h, int lv, int wsize,
                                   float[][][] lxx, float[][][] lxy, float[][][] lyy,
                                   float[][][] lxt, float[][][] lyt,
                                   float[] gaussian, float[] result) {
    // Visits offsets -ws..ws on both axes: a size of 15 gives ws = 7 and 225 samples away from the
    // borders.
    final int ws = wsize / 2;

    float mx = 0f, mm = 0f, ef = 0f;
    float ex = 0f, ey = 0f;

    // integrate over the surrounding window
    for (int j = -ws; j <= ws; j++) {
      int yy = aty + j;
      // Rows and columns outside the image are skipped, so windows at the border sum fewer
      // weighted samples and are not renormalized.
      if (yy < 0 || yy >= h) continue;

      final float[] predXX = lxx[lv][yy];
      final float[] predXY = lxy[lv][yy];
      final float[] predYY = lyy[lv][yy];
      final float[] predXT = lxt[lv][yy];
      final float[] predYT = lyt[lv][yy];
      for (int i = -ws; i <= ws; i++) {
        int xx = atx + i;
        if (xx < 0 || xx >= w) continue;

        float weight = gaussian[i + ws] * gaussian[j + ws];

        mx += weight * predXX[xx];
        mm += weight * predXY[xx];
        ef += weight * predYY[xx];
        ex += weight * predXT[xx];
        ey += weight * predYT[xx];
      }
    }

    // The eigenvalues come from the symmetric tensor [[mx, mm], [mm, ef]].
    MathUtil.eigenvalues2x2(mx, mm, ef, result);
  }

  /* ***********************************************************************
   * Compute the flow vector as least-squares solution of the windowed
   * normal equations.
   ***********************************************************************
   */
  static final void computeSolve(int atx, int aty, int w, int h, int lv, int wsize,
                                 float[][][] lxx, float[][][] lxy, float[][][] lyy,
                                 float[][][] lxt, float[][][] lyt,
                                 float[] gaussian, float regularization, float[][] mat, float[] imvec) {

    // Same windowed sums as computeMoments; the time terms ex and ey form the right-hand side.
    final int ws = wsize / 2;

    float mx = 0f, mm = 0f, ef = 0f;
    float ex = 0f, ey = 0f;

    // integrate over the surrounding window
    for (int j = -ws; j <= ws; j++) {
      int yy = aty + j;
      if (yy < 0 || yy >= h) continue;

      final float[] predXX = lxx[lv][yy];
      final float[] predXY = lxy[lv][yy];
      final float[] predYY = lyy[lv][yy];
      final float[] predXT = lxt[lv][yy];
      final float[] predYT = lyt[lv][yy];
      for (int i = -ws; i <= ws; i++) {
        int xx = atx + i;
        if (xx < 0 || xx >= w) continue;

        float weight = gaussian[i + ws] * gaussian[j + ws];

        mx += weight * predXX[xx];
        mm += weight * predXY[xx];
        ef += weight * predYY[xx];
        ex += weight * predXT[xx];
        ey += weight * predYT[xx];
      }
    }

    float mm2 = mm; // symmetric off-diagonal term

    // Adding r to both diagonal entries raises both eigenvalues by r, which keeps the matrix
    // invertible where the window holds little structure. r ≤ 0 leaves the matrix unchanged.
    if (regularization > 0) {
      // add regularization to the diagonal
      mx += regularization;
      ef += regularization;
    }

    MathUtil.invert2x2(mx, mm, mm2, ef, mat);

    // flow vector = -(inverse matrix * time terms)
    imvec[0] = -(mat[0][0] * ex + mat[0][1] * ey);
    imvec[1] = -(mat[1][0] * ex + mat[1][1] * ey);
  }

  /* ***********************************************************************
   * Re-compute normal equations again, excluding terms with a large residual.
   ***********************************************************************
   */
  final void computeFitRefine(int atx, int aty, int w, int h, int lv, int wsize,
                              float[][][] gny, float[][][] gnx, float[][][] gnt,
                              float[][][] lxx, float[][][] lxy, float[][][] lyy,
                              float[][][] lxt, float[][][] lyt,
                              float[] gaussian, float[][] mat, float[] imvec, float[] mm) {

    final int ws = wsize / 2;

    // uu and vv hold the first solution; each sample's residual is measured against it.
    float uu = imvec[0];
    float vv = imvec[1];

    // first pass: find the largest squared residual in the neighborhood
    float valnt = 0;
    float valmaxnt = Float.NEGATIVE_INFINITY;

    for (int j = -ws; j <= ws; j++) {
      int yy = aty + j;
      if (yy < 0 || yy >= h) continue;
      for (int i = -ws; i <= ws; i++) {
        int xx = atx + i;
        if (xx < 0 || xx >= w) continue;

        // Residual of the gradient constraint gnx*u + gny*v + gnt at this sample on the chosen
        // level; its square is compared with the window maximum.
        valnt = gny[lv][yy][xx] * vv + gnx[lv][yy][xx] * uu + gnt[lv][yy][xx];

        float valmnt = valnt * valnt;

        if (valmnt > valmaxnt) {
          valmaxnt = valmnt;
        }
      }
    }

    // second pass: rebuild the normal equations from the terms below the cutoff
    float cutoff = valmaxnt * (1.0f - this.weight);

    // Cutoff example: a largest squared residual of 4 with weight 0.1 gives 3.6, so only samples
    // whose squared residual is at most 3.6 rebuild the sums. A weight of 1 keeps only samples
    // with zero residual.
    float mx = 0f, mmm = 0f, ef = 0f;
    float ex = 0f, ey = 0f;

    for (int j = -ws; j <= ws; j++) {
      int yy = aty + j;
      if (yy < 0 || yy >= h) continue;

      final float[] predXX = lxx[lv][yy];
      final float[] predXY = lxy[lv][yy];
      final float[] predYY = lyy[lv][yy];
      final float[] predXT = lxt[lv][yy];
      final float[] predYT = lyt[lv][yy];
      for (int i = -ws; i <= ws; i++) {
        int xx = atx + i;
        if (xx < 0 || xx >= w) continue;
        float weight = gaussian[i + ws] * gaussian[j + ws];

        valnt = gny[lv][yy][xx] * vv + gnx[lv][yy][xx] * uu + gnt[lv][yy][xx];

        // Samples above the cutoff drop out of both the tensor and the time terms.
        if (valnt * valnt <= cutoff) {
          mx += weight * predXX[xx];
          mmm += weight * predXY[xx];
          ef += weight * predYY[xx];
          ex += weight * predXT[xx];
          ey += weight * predYT[xx];
        }
      }
    }

    float mm2 = mmm;

    // Writes the reduced tensor's eigenvalues into mm, which is the caller's cvMoments buffer,
    // larger value first.
    MathUtil.eigenvalues2x2(mx, mmm, ef, mm);

    // keep the first solution when the reduced system is too weak
    if (mm[1] < 0.5f * threshold) {
      // With the default threshold of 0.002 the bar is 0.001. Below it, imvec and mat keep the
      // first solve's values and only a message is printed.
      System.out.println(decryptString(""));
    } else {

      // solve best-fit flow vector for refined params

      if (regularization > 0) {
        // Same regularization as computeSolve, applied only when the reduced system is actually
        // solved.
        mx += regularization;
        ef += regularization;
      }

      MathUtil.invert2x2(mx, mmm, mm2, ef, mat);

      imvec[0] = -(mat[0][0] * ex + mat[0][1] * ey);
      imvec[1] = -(mat[1][0] * ex + mat[1][1] * ey);
    }
  }

  /**
   * Starts from fixed defaults and then overrides them from p. A missing key keeps its default,
   * and a value that fails to parse throws NumberFormatException out of the constructor.
   */
  public WindowedFilter(Properties p) {
    ready = true;
    threshold = 0.002f;
    minRatio = 0f;
    windowSize = 15;
    iterations = 200;
    sigma = 1.5f;
    useIterative = false;

    weight = 0.1f;
    regularization = 0.2f;
    maxLabels = -1;

    // per-pass accumulators
    sumFirst = 0;
    sumSecond = 0;
    sumPeak = 0;
    maxPeak = 0;
    validCount = 0;

    System.out.println(decryptString(""));

    String cvsvalue;

    if ((cvsvalue = (String) p.get("windowed.threshold")) != null) {
      threshold = Float.parseFloat(cvsvalue);
      System.out.println(decryptString("") + threshold);
    }

    // threshold and minRatio are echoed only when set; the remaining settings are echoed either
    // way.
    if ((cvsvalue = (String) p.get("windowed.ratio")) != null) {
      minRatio = Float.parseFloat(cvsvalue);
      System.out.println(decryptString("") + minRatio);
    }

    if ((cvsvalue = (String) p.get("windowed.sigma")) != null) {
      sigma = Float.parseFloat(cvsvalue);
    }
    System.out.println(decryptString("") + sigma);

    if ((cvsvalue = (String) p.get("windowed.weight")) != null) {
      weight = Float.parseFloat(cvsvalue);
    }
    System.out.println(decryptString("") + weight);

    if ((cvsvalue = (String) p.get("windowed.regularization")) != null) {
      regularization = Float.parseFloat(cvsvalue);
    }
    System.out.println(decryptString("") + regularization);

    if ((cvsvalue = (String) p.get("windowed.labels")) != null) {
      maxLabels = Integer.parseInt(cvsvalue);
    }
    System.out.println(decryptString("") + maxLabels);

    if ((cvsvalue = (String) p.get("windowed.window")) != null) {
      windowSize = Integer.parseInt(cvsvalue);
    }
    System.out.println(decryptString("") + windowSize);

    if ((cvsvalue = (String) p.get("windowed.iterations")) != null) {
      iterations = Integer.parseInt(cvsvalue);
    }
    System.out.println(decryptString("") + iterations);

    if ((cvsvalue = (String) p.get("windowed.iterative")) != null) {
      // Boolean.valueOf gives true only for the text true in any letter case, so any other value
      // selects multigrid relaxation.
      useIterative = Boolean.valueOf(cvsvalue);
    }
    System.out.println(decryptString("") + useIterative);
    System.out.println("");

  }

  /**
   * XORs each character with one of five key values chosen by index mod 5, a different set from
   * NativeWindowedFilter's. For example, index 3 uses 88, and applying the method twice returns
   * the input.
   */
  private static String decryptString(String value) {
    char[] chars = value.toCharArray();
    for (int i = 0, len = chars.length; i < len; i++) {
      int offset = switch (i % 5) {
        case 0 -> 32;
        case 1 -> 31;
        case 2 -> 31;
        case 3 -> 88;
        default -> 6;
      };
      chars[i] ^= offset;
    }
    return new String(chars);
  }

}
