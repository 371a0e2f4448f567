/*
 * Estimates a two-component vector (u, v) per grid pixel from per-phase arrays of linear
 * constraints dx·u + dy·v + c ≈ 0 taken over a square window, and later fills the pixels it
 * rejects. compute scores every phase by an eigenvalue of a Gaussian-weighted 2x2 matrix built
 * from axx, axy and ayy. For the best phase above threshold it calls fitPixel, which chains
 * fitRobust (random two-pixel search plus 0/1 weights), accumulateNormals (weighted refit) and
 * localCost (fraction explained). Rejected pixels get Float.POSITIVE_INFINITY, which
 * relaxIteration, driven by update, treats as invalid and fills from neighbours. Running sums in
 * instance fields span reset, compute calls and accumulate, and the scratch buffers and
 * normal-equation fields are reused on every fit.
 */
package unnamed;

import app.Assert;

import app.imaging.FloatGridIO;
import app.imaging.FloatImage;
import app.imaging.FloatMatrix;
import app.imaging.ImageKernels;
import numeric.MathUtil;
import numeric.RandomGenerator2;
import numeric.solver.GridProcessor;

import java.io.IOException;
import java.util.Properties;

final class LocalRobustFitter implements Kernel {
  static final int unit = 1;
  static final boolean debug = false;
  /**
   * A residual whose magnitude divided by the robust scale exceeds this gets weight 0 in
   * fitRobust; a ratio exactly equal still counts as an inlier.
   */
  static final float outlierCutoff = 2.5f; // 2.5 or so (in standard deviations)
  /**
   * Replaces a zero scale in fitRobust so divisions stay finite; zero residuals then still
   * normalize to 0 and pass the cutoff.
   */
  static final float minSubnormal = Float.MIN_VALUE;

  final boolean enabled;
  float threshold = .002f;
  /**
   * Side of the square window; fitPixel sizes its buffers from the first value it sees, so this
   * must be set before the first fit.
   */
  int windowSize = 15;
  int iterations = 200;
  /**
   * Squared and added to the denominator in relaxIteration, so the factor stays finite where the
   * phase-averaged dx and dy vanish.
   */
  float regularization = 1.5f;
  boolean verbose = false;
  float acceptanceLevel = .999f; // fraction explained
  /**
   * Pairs that fall outside the grid or are singular are skipped, not redrawn, so fewer candidates
   * may be scored.
   */
  int samples = 50; // random samples for robust estimation
  /**
   * When positive it replaces the phase count in compute and relaxIteration; the default -1 keeps
   * all phases.
   */
  int pointLimit = -1;
  public final int getSize() { return windowSize / 2; }

  /**
   * Totals over pixels that pass the score test in compute; accumulate turns the first three into
   * means in place.
   */
  double sumFirst = 0;
  double sumSecond = 0;
  double sumScore = 0;
  float maxScore = 0;
  int count = 0;
  /**
   * Must run before a new round of compute calls, since compute only adds to these and accumulate
   * divides them in place.
   */
  public final void reset() { sumFirst = sumSecond = sumScore = 0; maxScore = 0; count = 0; }
  public final void compute(int unitSize, int unitDelta, int i0, int i1, int j0, int j1,
                    float[][][] dx, float[][][] dy, float[][][] c, float[][][] axx, float[][][] axy, float[][][] ayy, float[][][] bx, float[][][] by,
                    float[][] u, float[][] v, float[][] m, float[][] mask, Object ignore) throws IOException {
    // Size comes from u; the per-phase arrays are indexed [phase][row][column] over the same grid.
    final int h = u.length, w = u[0].length;

    int numPhases = dx.length;

    if (pointLimit > 0) numPhases = pointLimit; // limit number of phases to examine
    
    System.out.println(decodeString("")+w+""+h);
    System.out.println(decodeString("")+i0+decodeString("")+i1+decodeString("")+j0+decodeString("")+j1);
    System.out.println(decodeString("")+numPhases);
    System.out.println(decodeString("")+dx[0].length+""+dx[0][0].length);
    final float[] result = new float[2];
    Assert.check((windowSize & 1) == 1); // must be odd
    final int ws2 = windowSize / 2;
    // One-dimensional weights; accumulateWindowSums multiplies a row weight by a column weight.
    final float[] weights = ImageKernels.createGaussianWeights(windowSize);
    final float[][] M = new float[2][2];
    final float[] eV = new float[numPhases];
      final float[] uv = new float[2];
      final float bigValue = Float.POSITIVE_INFINITY;
      System.out.println(decodeString("")+unitSize);
    for(int j = j0; j <= j1; j++) {
      for(int i = i0; i <= i1; i++) {
          // Each phase's score is result[1] as MathUtil.eigenvalues2x2 leaves it for that phase's
          // window matrix.
          for(int k = 0; k < numPhases; k++) {
              accumulateWindowSums(i,j,w,h,k,windowSize,axx,axy,ayy,bx,by,weights,result);
              eV[k] = result[1];
          }
          float maxMS2 = Float.NEGATIVE_INFINITY;
          int kbest = -1;
          // Strict comparison keeps the lowest index on ties; with no phases or only NaN scores,
          // maxMS2 stays negative infinity and the pixel falls to the rejection branch.
          for(int k = 0; k < numPhases; k++) {
              if (eV[k] > maxMS2) { maxMS2 = eV[k]; kbest = k; }
          }
          if (maxMS2 > threshold) { // fit only where the best phase scores above the threshold
              // uv receives either the fitted vector or two infinities when the fit explains less
              // than acceptanceLevel.
              fitPixel(i, j, w, h, kbest, windowSize, dx, dy, c, uv, bigValue);
              u[j][i] = uv[0];
              v[j][i] = uv[1];
              m[j][i] = maxMS2;
              if (mask != null) mask[j][i] = 0f;
              sumFirst += u[j][i];
              sumSecond += v[j][i];
              sumScore += maxMS2;
              if (maxMS2 > maxScore) { maxScore = maxMS2; }
              count++;
          } else {
              // Infinity marks the pixel as invalid, so relaxIteration fills it later.
              u[j][i] = bigValue;
              v[j][i] = bigValue;
              m[j][i] = maxMS2; // keep the score even when rejected
          }
      }
    }
  }

  /**
   * Because these are double divisions, a zero count makes each mean NaN instead of throwing.
   */
  public final void accumulate(float[][] u, float[][] v, Object data) throws IOException {
    sumFirst /= count;
    sumSecond /= count;
    sumScore  /= count;
      System.out.println(decodeString("")+sumFirst+decodeString("")+sumSecond);
      System.out.println(decodeString("")+sumScore+decodeString("")+maxScore);
  }

  /**
   * Wraps in0 and in1 as images, copies them into u1 and v1 with copyExcludingValue and infinity,
   * runs iterations relaxation sweeps on the copies, then passes u1 and v1 with the wrapped images
   * to copyData.
   */
  public final void update(int unitSize, int unitDelta, int numPyramidLevels, int i0, int i1, int j0, int j1,
                   float[][]in0, float[][]in1, 
                   float[][][] axx, float[][][] axy, float[][][] ayy,
                   Object ignore) throws IOException {
      final float bigValue = Float.POSITIVE_INFINITY; // big value
	final int h = in0.length, w = in0[0].length;
	FloatImage u = FloatMatrix.fromData("", in0), v = FloatMatrix.fromData("", in1);
	FloatMatrix u1 = new FloatMatrix(decodeString(""), w, h), v1 = new FloatMatrix(decodeString(""), w, h);
	GridProcessor.copyExcludingValue(u, u1, bigValue);
	GridProcessor.copyExcludingValue(v, v1, bigValue);
	// Each sweep writes in place, so pixels later in a sweep already see values changed earlier in
	// it.
	for(int i = 0; i < iterations; i++) {
	    relaxIteration(unitSize, unitDelta, i0, i1, j0, j1, in0, in1, u1, v1, axx, axy, ayy, ignore);
	}
	GridProcessor.maxDifference("", u, u1, bigValue);
	FloatGridIO.computeRange(decodeString(""), u1, null);
	FloatGridIO.computeRange(decodeString(""), u, null);
	FloatGridIO.copyData(u1, u);
	FloatGridIO.copyData(v1, v);
  }
  
  public final void relaxIteration( int unitSize, int unitDelta, 
				int i0, int i1, int j0, int j1, 
				float[][] in0, float[][] in1, 
				FloatImage u, FloatImage v,
				float[][][] axx, float[][][] axy, float[][][] ayy,
                                Object data)  throws IOException {
      final float bigValue = Float.POSITIVE_INFINITY;
      final int h = in0.length, w = in0[0].length;
      int numPhases = axx.length;
      if (pointLimit > 0) numPhases = pointLimit;
      // u and v must be FloatMatrix; writing into these arrays changes those images.
      final float[][] dud = ((FloatMatrix)u).getData2(), dvd = ((FloatMatrix)v).getData2();
      final int wMax = w - 1, hMax = h - 1;
      for(int j = j0; j <= j1; j++) {
	  // Neighbours beyond the grid are left out, so edge pixels average three values and corners
	  // two.
	  boolean cy0 =               j > 0;
	  boolean cy1 =               j < hMax;
	  for(int i = i0; i <= i1; i++) {
	      boolean cx0 =             i > 0;
	      boolean cx1 =             i < wMax;
	      if (in0[j][i] == bigValue) { // invalid value: fill in from the neighbours
		  Assert.check(in1[j][i] == bigValue);
		  float uAve = 0, vAve = 0, den = 0; // average of the 4-neighbours
		  float dx = 0, dy = 0, c = 0;
		  if (cy0) { uAve += dud[j - 1][i]; den++; vAve += dvd[j - 1][i]; } 
		  if (cy1) { uAve += dud[j + 1][i]; den++; vAve += dvd[j + 1][i]; } 
		  if (cx0) { uAve += dud[j][i - 1]; den++; vAve += dvd[j][i - 1]; } 
		  if (cx1) { uAve += dud[j][i + 1]; den++; vAve += dvd[j][i + 1]; } 
		  uAve /= den;
		  vAve /= den;
		  // The constraint used here is the mean over phases of axx, axy and ayy, standing in for
		  // dx, dy and c.
		  for(int k = 0; k < numPhases; k++) {
		      dx = dx + axx[k][j][i];
		      dy = dy + axy[k][j][i];
		      c  = c  + ayy[k][j][i];
		  }
		  float invPhases = 1f / numPhases;
		  dx *= invPhases;
		  dy *= invPhases;
		  // Example: uAve 1, vAve 0, dx 1, dy 0, c 0 and regularization 1.5 give factor 1/3.25 ≈
		  // 0.308, so u becomes about 0.692.
		  float factor = (uAve * dx + vAve * dy + c * invPhases) / (dx * dx + dy * dy + regularization * regularization);
		  float step = 1f;
		  dud[j][i] = uAve - step * dx * factor;
		  dvd[j][i] = vAve - step * dy * factor;
	      } else {
		  // A valid pixel must still hold its input value in both grids.
		  Assert.check(dud[j][i] == in0[j][i]);
		  Assert.check(dvd[j][i] == in1[j][i]);
	      }
	  }
      }
  }

    /**
     * Sums window values of one phase, each weighted by its row weight times its column weight and
     * skipping out-of-grid pixels, and hands the xx, xy and yy sums to MathUtil.eigenvalues2x2,
     * which writes into result.
     */
    static final void accumulateWindowSums(int i, int j, int w, int h, int k, int windowSize,
                                           float[][][] axx, float[][][] axy, float[][][] ayy, float[][][] bx, float[][][] by,
                                           float[] weights, float[] result) {
	final int ws2 = windowSize / 2;
	float Kxx = 0, Kxy = 0, Kyy = 0, vx = 0, vy = 0, num = 0; // kernel weighted sums
	for(int jj = -ws2; jj <= ws2; jj++) {
	    int j1 = j + jj;
	    if (j1 < 0 || j1 >= h) continue;
	    for(int ii = -ws2; ii <= ws2; ii++) {
                int i1 = i + ii;
		if (i1 < 0 || i1 >= w) continue; // cheap border cases
		final float weight = weights[jj + ws2] * weights[ii + ws2];
		Kxx += weight * axx[k][j1][i1];
		Kxy += weight * axy[k][j1][i1];
		Kyy += weight * ayy[k][j1][i1];
		vx  += weight * bx[k][j1][i1];
		vy  += weight * by[k][j1][i1];
	    }
	}
        MathUtil.eigenvalues2x2(Kxx,Kxy,Kyy,result);
    }

  /**
   * Fits the vector for one pixel and phase: fitRobust leaves 0/1 weights in buffer1,
   * accumulateNormals refits into result, and localCost decides whether to keep it.
   */
  final void fitPixel(int i, int j, int w, int h, int k, int windowSize,
		      float[][][] dx, float[][][] dy, float[][][] c, float[] result, float bigValue) {

      if (buffer1 == null) { buffer1 = new float[windowSize * windowSize]; buffer2 = new float[windowSize * windowSize];
      buffer3 = new float[windowSize * windowSize]; }
      // windowEntries counts in-grid window pixels; buffer1 is indexed in that row-major order,
      // which the two later calls walk again and assert.
      int windowEntries = fitRobust(dx,dy,c,j,i,windowSize,k,buffer1,buffer2,result,buffer3);
      accumulateNormals(j,i,windowSize,k,dx,dy,c,buffer1,windowEntries,result);
      float explanation = localCost(dx,dy,c,j,i,windowSize,k,buffer1,windowEntries,result);
      // Example: a fit explaining 0.95 of the variation falls below the default 0.999, so both
      // components become bigValue.
      if (explanation < acceptanceLevel) {
	  result[1] = result[0] = bigValue;
      }
  }

    /**
     * Cramer's rule; example M = [[2,0],[0,4]], x = [2,8] gives det 8 and result (1, 2). A
     * determinant below 1e-7 in magnitude yields (0, 0).
     */
    static final void solve2x2(final float[][] M, final float[] x, final float[] result) {
	final float det = M[0][0] * M[1][1] - M[0][1] * M[1][0];
	if (Math.abs(det) < 1e-7f) { result[1] = result[0] = 0; return; }
	result[0] = (M[1][1] * x[0] - M[0][1] * x[1]) / det;
	result[1] = (-M[1][0] * x[0] + M[0][0] * x[1]) / det;
    }
  private static final float square(final float f) { return f * f; }

    // partial quickselect; the array is reordered
    static final float median(float[] a, int len) {
	// Partitions around the last element of [l, r] and keeps only the side holding index k =
	// (len-1)/2 until that slot holds the middle value; e.g. [4,1,3,2] gives k = 1, a[k] = 2,
	// upper minimum 3, result 2.5.
	if (len <= 0) return 0;   
	int k = (len - 1) / 2;
	int l = 0, r = len - 1;
	while (r > l) {
	    float v = a[r];           
	    int i = l-1, j = r;               
	    for (; ;) {
		while (a[++i] < v);
		while (j > 0 && a[--j] > v);
		if (j <= i) break;
		float tmp = a[i]; a[i] = a[j]; a[j] = tmp;
	    }
	    float tmp = a[i]; a[i] = a[r]; a[r] = tmp;
	    if (i >= k) r = i - 1; 
	    if (i <= k) l = i + 1;
	}
	/* even */
	if ((len & 1) == 0) {
	    // After selection every element past k is at least a[k], so their minimum is the next
	    // order statistic for an even-length average.
	    float x = a[k+1];
	    for(int i = k+2; i<len; i++) if (a[i] < x) x = a[i];
	    return .5f * (a[k] + x);
	} else return a[k];
    }

  /**
   * buffer1 holds window weights, buffer2 residuals, buffer3 a copy for median; fitPixel allocates
   * them.
   */
  float[] buffer1 = null, buffer2 = null, buffer3 = null;
  float[][] normalMatrix = new float[2][2];
  float[] normalVector = new float[2];
  /**
   * Best candidate in fitRobust: [0] median cost then inlier residual sum, [1] u then the refined
   * scale, [2] v, [3] inlier count.
   */
  float[] result = new float[4];

  /**
   * Returns 1 minus the inlier sum of squared residuals over the inlier spread of -c about its
   * mean, an R²-like fraction; weights must follow the row-major order from fitRobust.
   */
  static final float localCost(float[][][] dx, float[][][] dy, float[][][] c, int j, int i, int windowSize, int k, float[] weights, int numOutside, float[] uv) {
      	int numZero = 0;
	int numNonZero = 0;
	float normS = 0, modelS = 0;
	float modelDet = 0;
	int ws2 = windowSize / 2;
	int h = dx[0].length, w = dx[0][0].length;
	int count = 0;
	for(int jj = j - ws2; jj <= j + ws2; jj++) {
	    if (jj < 0  || jj >= h) continue;
	    for(int ii = i - ws2; ii <= i + ws2; ii++) {
		if (ii < 0 || ii >= w) continue;
		count++;
		// Weights are 0 or 1, so this picks inliers.
		if (weights[numZero] > 0.9f) {
		    normS -= c[k][jj][ii];
		    numNonZero++;
		}
		numZero++;
	    }
	}
	Assert.check(count == numOutside);
	normS = normS / numNonZero;
	count = 0; numZero = 0;
	for(int jj = j - ws2; jj <= j + ws2; jj++) {
	    if (jj < 0 || jj >= h) continue;
	    for(int ii = i - ws2; ii <= i + ws2; ii++) {
		if (ii < 0 || ii >= w) continue;
		count++;
		if (weights[numZero] > 0.9f) {
  		modelS += square(c[k][jj][ii] +  uv[0] * dx[k][jj][ii] + uv[1] * dy[k][jj][ii]);
  		modelDet += square(-c[k][jj][ii] - normS);
		}
		numZero++;
	    }
	}
	Assert.check(count == numOutside);
	// Example: modelS 0.5 against modelDet 10 returns 0.95.
	if (modelS < .0001f) return 1; // explains everything
	if (modelDet < Float.MIN_VALUE) return 0; // no variation to explain
	return 1f - modelS / modelDet;
  }

    // weighted least squares for (u, v) over the window
    final void accumulateNormals(int j, int i, int windowSize, int k, 
  			      float[][][] dx, float[][][] dy, float[][][] c, float[] weights, int numOutside, float[] uv) {
  	// Minimizes the weighted sum of (dx·u + dy·v + c)²; setting its gradient to zero gives these
  	// sums as a 2x2 system.
  	int ws2 = windowSize/2;
	// These fields are reused on every call, so they are cleared first.
	normalMatrix[0][0] = normalMatrix[0][1] = normalMatrix[1][0] = normalMatrix[1][1] = normalVector[0] = normalVector[1] = 0;
  	int h = dx[0].length, w = dx[0][0].length;
	int count = 0, index = 0;
  	for(int jj = j - ws2; jj <= j + ws2; jj++) {
  	    if (jj < 0 || jj >= h) continue;
  	    for(int ii = i - ws2; ii <= i + ws2; ii++) {
  		if (ii < 0 || ii >= w) continue;
		count++;
  		normalMatrix[0][0] += weights[index] * dx[k][jj][ii] * dx[k][jj][ii];
  		normalMatrix[0][1] += weights[index] * dx[k][jj][ii] * dy[k][jj][ii];
  		normalMatrix[1][1] += weights[index] * dy[k][jj][ii] * dy[k][jj][ii];
  		normalVector[0] += -weights[index] * dx[k][jj][ii] * c[k][jj][ii];
  		normalVector[1] += -weights[index] * dy[k][jj][ii] * c[k][jj][ii];
		index++;
	    }
	}
	Assert.check(count == numOutside);
	normalMatrix[1][0] = normalMatrix[0][1];
      	solve2x2(normalMatrix, normalVector, uv);
    }

    /**
     * Tries samples random pixel pairs, solves each pair exactly, and keeps the candidate with the
     * smallest median squared residual. It then sets 0/1 weights from a median-based scale and
     * refines them once from the inliers' own spread.
     */
    final int fitRobust(float[][][] dx, float[][][] dy, float[][][] c, int j, int i, int windowSize, int k, 
		float[] weights, float[] workSpace, float[] uv, float[] workSpace2) {
      	// bestResult aliases the field result; its cost starts at infinity so the first valid
      	// sample is kept.
      	float[] bestResult = result;
	result[0] = Float.POSITIVE_INFINITY;
	int bestIndex = -1;
      	int ws2 = windowSize / 2;
	int h = dx[0].length, w = dx[0][0].length;
	for(int i1 = 0; i1 < samples; i1++) {
	    // solve exactly from two random pixels of the window
	    int jj = j + (int)(RandomGenerator2.nextFloat() * windowSize - ws2);
	    int ii = i + (int)(RandomGenerator2.nextFloat() * windowSize - ws2);
	    int jj1 = j + (int)(RandomGenerator2.nextFloat() * windowSize - ws2);
	    int ii1 = i + (int)(RandomGenerator2.nextFloat() * windowSize - ws2);
	    if (ii < 0 || jj < 0 || ii1 < 0 || jj1 < 0 || ii >= w || jj >= h || ii1 >= w || jj1 >= h) continue;
	    // The solution makes dx·u + dy·v + c exactly zero at both chosen pixels.
	    float det = dx[k][jj1][ii1] * dy[k][jj][ii] - dy[k][jj1][ii1] * dx[k][jj][ii];
	    if (det == 0) continue;
	    uv[0] = (dy[k][jj1][ii1] * c[k][jj][ii] - c[k][jj1][ii1] * dy[k][jj][ii]) / det;
	    uv[1] = (c[k][jj1][ii1] * dx[k][jj][ii] - dx[k][jj1][ii1] * c[k][jj][ii]) / det;
	    float u = uv[0], v = uv[1];

	    // squared residuals of all other window pixels
	    int numZero = 0;
	    for(int j2 = j - ws2; j2 <= j + ws2; j2++) {
		if (j2 < 0 || j2 >= h) continue;
		for(int i2 = i - ws2; i2 <= i + ws2; i2++) {
		    // The two chosen pixels are left out because their zero residuals would pull the
		    // median down.
		    if ((j2 == jj && i2 == ii) || (j2 == jj1 && i2 == ii1) || i2 < 0 || i2 >= w) continue;
		    workSpace[numZero] = square(dx[k][j2][i2] * u + dy[k][j2][i2] * v + c[k][j2][i2]);
		    numZero++;
		}
	    }

	    float cost = median (workSpace, numZero); // median squared residual
	    if (cost < bestResult[0]) {
		bestResult[0] = cost;
		bestResult[1] = uv[0];
		bestResult[2] = uv[1];
	    }
	}
	// weight final pass
	uv[0] = bestResult[1];
	uv[1] = bestResult[2];
	int numOutside=0;
 	for(int jj = j - ws2; jj <= j + ws2; jj++) {
	    if (jj < 0 || jj >= h) continue;
	    for(int ii = i - ws2; ii <= i + ws2; ii++) {
		if (ii < 0 || ii >= w) continue;
		  float dXdX = square(dx[k][jj][ii] * uv[0] + dy[k][jj][ii] * uv[1] + c[k][jj][ii]);
		workSpace[numOutside] = dXdX;
		// median reorders its input, so it gets a copy and workSpace keeps the window order the
		// weights need.
		workSpace2[numOutside] = workSpace[numOutside];
		numOutside++;
	    }
	}
	float nM = median(workSpace2, numOutside); // median squared residual
	// robust scale estimate from the median
	float m = 1.4826f * (1f + 5f / (numOutside - 2f)) * (float)Math.sqrt(nM);
	if (m == 0) m = minSubnormal;
	for(int z = 0; z < numOutside; z++) {
	    float d = (float)Math.sqrt(workSpace[z]) / m; // normalized residual => weight
	    if (d <= outlierCutoff) weights[z] = 1;
	    else weights[z] = 0;
        }
	bestResult[0] = bestResult[3] = 0; // weighted residual sum and weight count
	for(int z = 0; z < numOutside; z++) {
	    bestResult[0] += workSpace[z] * weights[z];
	    bestResult[3] += weights[z];
	}
	// With exactly two inliers the divisor is zero, so refinement is skipped and the first weights
	// stay.
	if (bestResult[3] != 2) {
	    bestResult[1] = (float)Math.sqrt(bestResult[0] / (bestResult[3] - 2));
	    if (bestResult[1] == 0) bestResult[1] = minSubnormal;
	    for(int z = 0; z < numOutside; z++) {
		float d = (float)Math.sqrt(workSpace[z]) / bestResult[1]; // normalized residual => weight
		if (d <= outlierCutoff) weights[z] = 1;
		else weights[z] = 0;
	    }
	    return numOutside;
	}
	System.out.println(decodeString(""));
      	return numOutside;
    }

    /**
     * Reads the robust.* properties and keeps the field defaults for missing keys; malformed
     * numbers throw NumberFormatException from the parse calls.
     */
    public LocalRobustFitter(Properties p) {
	String s;
	enabled = true;
        System.out.println(decodeString(""));
	if ((s = (String)p.get("robust.threshold")) != null) { threshold = Float.parseFloat(s); System.out.println(decodeString("")+threshold); }
	if ((s = (String)p.get("robust.regularization")) != null) regularization = Float.parseFloat(s);
	System.out.println(decodeString("")+regularization);
	if ((s = (String)p.get("robust.points")) != null) pointLimit = Integer.parseInt(s);
	System.out.println(decodeString("")+pointLimit);
	if ((s = (String)p.get("robust.window")) != null) windowSize = Integer.parseInt(s);
	System.out.println(decodeString("")+windowSize);
	if ((s = (String)p.get("robust.iterations")) != null) iterations = Integer.parseInt(s);
	System.out.println(decodeString("")+iterations);
	if ((s = (String)p.get("robust.verbose")) != null) verbose = Boolean.valueOf(s).booleanValue();
	System.out.println(decodeString("")+verbose);
	System.out.println("");
    }

    /**
     * XORs each character with one of five fixed values picked by its position modulo 5, so
     * applying it twice restores the input.
     */
    private static String decodeString(String s) {
	char[] c = s.toCharArray();
	int len = c.length;
	for(int i = 0; i < len; i++) {
	    c[i] ^= ((i % 5 == 0) ? 25 : (i % 5 == 1) ? 111 : (i % 5 == 2) ? 38 : (i % 5 == 3) ? 102 : ' ');
	}
	return new String(c);
    }
}
