/*
 * Estimates a dense 2D motion field (u, v) for one frame from N sets of x, y and t gradient
 * images, then fills in the pixels that could not be solved, using either diffusion steps or
 * multigrid relaxation. For each pixel, process uses computeTensor to score every gradient set by
 * a tensor eigenvalue and keeps the best-scoring set. It solves a weighted 2x2 least-squares
 * system for that set in computeFlow, then refits it in refineFlow after dropping high-residual
 * points. Pixels whose best score does not exceed threshold get a positive-infinity marker, which
 * is then passed to FlowPipeline2.writeMask and to the solvers. The constructor reads the tuning
 * fields from Properties, and process writes frameCount on its first call when it is negative.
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

final
class FlowEstimator
implements Processor {

	/**
	 * A compile-time constant; at 1, every debugLevel > 0 guard below prints.
	 */
	static final int debugLevel = 1;

	float threshold = 0.002f;  // threshold for confident solution
	/**
	 * Must be odd, as process asserts; the square window reaches windowSize/2 pixels on each side,
	 * so 15 gives offsets -7..7.
	 */
	int windowSize = 15;
	/**
	 * Number of Diffuser steps per flow component when useRefinement is true.
	 */
	int iterations = 200;
	float scale = 1.5f;
	/**
	 * Chooses Diffuser steps over the multigrid solver for filling; it does not gate refineFlow,
	 * which process calls for every confident pixel.
	 */
	boolean useRefinement = false;
	/**
	 * Example: 0.1 keeps points whose squared residual is at most 0.9 times the largest one in the
	 * window.
	 */
	float sensitivity = 0.1F;  // sensitivity for refinement
	/**
	 * A negative value means all supplied gradient sets are used; process replaces it with
	 * x.length on its first call, and that value then persists for later calls.
	 */
	int frameCount = -1;

	float tolerance = 0.08f;
	float weight = 1.0f;
	float bias = 2.0f;

	public final void process(
		int frame_, int height_,
		FloatImage x[], FloatImage y[], FloatImage t[],
		float[][] u, float[][] v, float[][] confidence, float[][] mask,
		FlowPipeline2 flowWriter_
	)
		throws IOException {

		// Marks pixels with no confident flow; it is written into u and v and passed as the
		// excluded value to writeMask and the solvers.
		float Value = Float.POSITIVE_INFINITY;

		int width = x[0].getWidth();
		int height = x[0].getHeight();
		int lastX = width - 1;
		int lastY = height - 1;

		int startX = 0;
		int endX = lastX;
		int startY = 0;
		int endY = lastY;

		/* ------------------------------------------------------------------+
		|   number of gradient sets to evaluate per location                 |
		+------------------------------------------------------------------ */

		if (frameCount < 0)
			frameCount = x.length;
		// N may be smaller than x.length to use only the first N gradient sets; the assertion
		// rejects asking for more than exist, and y and t must also hold at least N.
		int N = frameCount;
		Assert.check(N <= x.length);

		int bestDirection;

		// eigenvalue methods
		float maxEigenvalue = 0F;
		float eigenvalues[] = new float[2];

		// total average
		double avgU = 0;
		double avgV = 0;
		double avgConfidence = 0;
		int count = 0;

		/* ------------------------------------------------------------------+
		|   convert declared tensor points to 2D arrays                      |
		+------------------------------------------------------------------ */
		float[][][] ARR_X = new float[N][][];
		// Each image must be a FloatMatrix or the cast throws; rows are indexed [y][x] from here
		// on.
		for (int i=0; i<N; i++)
			ARR_X[i] = ((FloatMatrix)x[i]).getData2();

		float[][][] ARR_Y = new float[N][][];
		for (int j=0; j<N; j++)
			ARR_Y[j] = ((FloatMatrix)y[j]).getData2();

		float[][][] ARR_T = new float[N][][];
		for (int k=0; k<N; k++)
			ARR_T[k] = ((FloatMatrix)t[k]).getData2();

		/* ------------------------------------------------------------------+
		|   computation                                                      |
		+------------------------------------------------------------------ */

		// declarations
		int i_, j_;

		// local parameters
		Assert.check((windowSize & 1) == 1);
		// Because windowSize is odd, 2*halfWindowSize+1 equals windowSize, so offsets
		// -halfWindowSize..halfWindowSize map to weight indices 0..windowSize-1 through
		// offset+halfWindowSize.
		int halfWindowSize = windowSize / 2;
		float localWeight[] = ImageKernels.createGaussianWeights(windowSize);

		// other data items
		float[][] matrix = new float[2][2];  // tensor matrix & inverse
		// These scratch arrays are allocated once and reused for every pixel; eigValObj holds one
		// score per gradient set.
		float eigValObj[] = new float[N];  // eigen-values
		float vec[] = new float[2];  // result vector

		if (debugLevel > 0)
			System.out.println(decode("") + frame_);

		for (j_=startY; j_<=endY; ++j_) {
			for (i_=startX; i_<=endX; ++i_) {

				// compute eigen-values for tensor matrix
				for (int k=0; k<N; k++) {
					// computeTensor overwrites eigenvalues each time, and only entry 1 is kept as
					// the score for set k.
					computeTensor(i_, j_, width, height, k, windowSize, ARR_X, ARR_Y, ARR_T, localWeight, eigenvalues);
					eigValObj[k] = eigenvalues[1];
				}

				// select maximum (of eigen-values)
				float currentMax = Float.NEGATIVE_INFINITY;
				int currentMaxIndex = -1;
				// Strict > keeps the lowest index on ties. If every score is NaN, the index stays
				// -1 and the maximum stays negative infinity, so the threshold test below fails
				// and that index is never used.
				for (int k=0; k<N; k++) {
					if (eigValObj[k] > currentMax) {
						currentMax = eigValObj[k];
						currentMaxIndex = k;
					}
				}
				int leastSquareError = currentMaxIndex;
				float leastSquareErrorValue = currentMax;

				// Example: with the default threshold 0.002, a best score of 0.0015 sends the
				// pixel to the marker branch, while 0.003 solves for flow from that set.
				if (leastSquareErrorValue > threshold) {
					bestDirection = leastSquareError;

					computeFlow(i_, j_, width, height, windowSize, ARR_X[bestDirection], ARR_Y[bestDirection], ARR_T[bestDirection], localWeight, matrix, vec);

					// refineFlow starts from the vec produced by computeFlow and may replace it.
					// It also overwrites eigenvalues, which is harmless because the next pixel's
					// loop refills them.
					refineFlow(i_, j_, width, height, windowSize, ARR_X[bestDirection], ARR_Y[bestDirection], ARR_T[bestDirection], localWeight, matrix, vec, eigenvalues);

					// copy data out
					u[j_][i_] = vec[0];
					v[j_][i_] = vec[1];
					confidence[j_][i_] = leastSquareErrorValue;
					// The mask is only touched for confident pixels; marker pixels keep whatever
					// the mask already held.
					if (mask != null)
						mask[j_][i_] = 0;

					// -- stats --
					avgU += u[j_][i_];
					avgV += v[j_][i_];
					avgConfidence += leastSquareErrorValue;
					if (leastSquareErrorValue > maxEigenvalue)
						maxEigenvalue = leastSquareErrorValue;
					++count;
				}
				else {
					// Confidence is still stored for rejected pixels, so it holds the best score
					// at every pixel.
					u[j_][i_] = Value;
					v[j_][i_] = Value;
					confidence[j_][i_] = leastSquareErrorValue;
				}
			}
		}

		avgU /= count;
		avgV /= count;
		avgConfidence /= count;
		if (debugLevel > 0)
			System.out.println(decode("") + frame_);
		if (debugLevel > 0)
			System.out.println(decode("") + avgU + decode("") + avgV);
		if (debugLevel > 0)
			System.out.println(decode("") + avgConfidence + decode("") + maxEigenvalue);


		// writeMask receives u with its infinity markers, after the pixel loop and before any
		// filling step runs.
		FlowPipeline2.writeMask(flowWriter_.frames, frame_, u, Value);

		/* ------------------------------------------------------------------+
		|   diffusion                                                        |
		+------------------------------------------------------------------ */

		if (debugLevel > 0)
			System.out.println(decode(""));

		// Typed as Stepper so the same variable can hold either a Diffuser or a MultigridSolver.
		Stepper diffuser = null;
		if (useRefinement)
			diffuser = new Diffuser(scale, 1.5f);

		// multigrid properties
		int level = 2;
		// Multigrid settings shared by both components: number of levels, sweeps before and after,
		// and final sweeps.
		int sweepsBeforeNumber = 10;
		int sweepsAfterNumber = 2;
		int finalSweepsNumber = 10;

		if (debugLevel > 0)
			System.out.println(decode(""));

		FloatImage xIn = FloatMatrix.fromData("", u);
		FloatMatrix xOut = new FloatMatrix(decode(""), width, height, -1);

		// xOut is seeded from xIn, with Value passed as the value to exclude, before any solver
		// step.
		GridProcessor.copyExcludingValue(xIn, xOut, Value);

		if (useRefinement) {
			// Each step takes xIn as input and updates xOut, with Value passed as the marker.
			for (int iteration=0; iteration<iterations; ++iteration) {
				if (FlowPipeline2.verbose > 1) {
					if (iteration % 50 == 0)
						FloatGridIO.saveGray(xOut, decode("") + frame_ + "" + iteration + decode(""));
				}

				diffuser.step(xIn, xOut, Value);
			}
		}
		else {
			RelaxSolver solver = new RelaxSolver();
			diffuser = new MultigridSolver(solver, level, sweepsBeforeNumber, sweepsAfterNumber, finalSweepsNumber);
			diffuser.step(xIn, xOut, Value);
		}

		GridProcessor.maxDifference(decode(""), xIn, xOut, Value);

		FloatGridIO.computeRange(decode(""), xOut, null);
		FloatGridIO.computeRange(decode(""), xIn, null);

		// The filled u goes back into xIn, after which xOut is reused as the working grid for v.
		FloatGridIO.copyData(xOut, xIn);

		if (debugLevel > 0)
			System.out.println(decode(""));

		FloatImage yIn = FloatMatrix.fromData("", v);

		// xOut still holds the result for u, so it must be reseeded from yIn before the v solve.
		GridProcessor.copyExcludingValue(yIn, xOut, Value);

		if (useRefinement) {
			// In this branch the same Diffuser instance built for u also serves v.
			for (int iteration=0; iteration<iterations; ++iteration)
				diffuser.step(yIn, xOut, Value);
		}
		else {
			RelaxSolver solver = new RelaxSolver();
			int reducedIterations = iterations / 3;
			// A fresh multigrid solver is built with the same settings that were used for u.
			new MultigridSolver(solver, level, sweepsBeforeNumber, sweepsAfterNumber, finalSweepsNumber).step(yIn, xOut, Value);
		}

		GridProcessor.maxDifference(decode(""), yIn, xOut, Value);

		FloatGridIO.computeRange(decode(""), xOut, null);
		FloatGridIO.computeRange(decode(""), yIn, null);

		FloatGridIO.copyData(xOut, yIn);

		if (debugLevel > 0)
			System.out.println(decode(""));
	}

	/**
	 * Computes the eigenvalues of the weighted tensor matrix at the given point.
	 */
	static final void computeTensor(
		final int X,
		final int Y,
		final int width,
		final int height,
		final int index,
		final int windowSize,
		final float X_[][][],
		final float Y_[][][],
		final float T_[][][],
		final float localWeight[],
		 /* out */ final float[] result
	) {

		// Accumulates the weighted sums of x*x, x*y and y*y over the window of gradient set index.
		// Points outside the image are skipped, so the window shrinks at borders: at X=0, Y=0 with
		// windowSize 15, only 8x8 = 64 of the 225 points contribute.
		final int halfWindowSize = windowSize / 2;

		// setup tensor matrix
		float mat00 = 0;
		float mat01 = 0;
		float mat10 = 0;
		float mat11 = 0;
		float vec0 = 0;
		float vec1 = 0;

		// neighbors
		float wSquare;
		for (int j_=-halfWindowSize; j_<=halfWindowSize; ++j_) {

			// edge problems
			if (Y + j_ < 0)
				continue;
			if (Y + j_ >= height)
				continue;

			final float[] xRow = X_[index][Y + j_];
			final float[] yRow = Y_[index][Y + j_];
			final float[] tRow = T_[index][Y + j_];

			for (int i_=-halfWindowSize; i_<=halfWindowSize; ++i_) {

				// edge problems
				if (X + i_ < 0)
					continue;
				if (X + i_ >= width)
					continue;

				// The weight is separable, the product of a row weight and a column weight, so the
				// centre point gets localWeight[halfWindowSize] squared.
				wSquare = localWeight[j_ + halfWindowSize] * localWeight[i_ + halfWindowSize];

				float valueX = xRow[X + i_];
				float valueY = yRow[X + i_];
				float valueT = tRow[X + i_];

				// Three sums are enough because the matrix is symmetric.
				mat00 += wSquare * valueX * valueX;
				mat01 += wSquare * valueX * valueY;
				mat11 += wSquare * valueY * valueY;

				vec0 += wSquare * valueX * valueT;
				vec1 += wSquare * valueY * valueT;
			}
		}
		// process reads result[1] as the score for this set.
		MathUtil.eigenvalues2x2(mat00, mat01, mat11, result);
	}

	final
	static void computeFlow(
		final int X,
		final int Y,
		final int width,
		final int height,
		final int windowSize,
		final float[][] X_,
		final float[][] Y_,
		final float[][] T_,
		final float[] localWeight,
		final float[][] matrix,
		final float[] vec
	) {
		// Builds the same weighted sums as computeTensor, plus b = (sum x*t, sum y*t), with the
		// same window and border rules. It inverts the 2x2 matrix into matrix and writes vec =
		// -inverse * b, which is the least-squares flow for this pixel.
		final int halfWindowSize = windowSize / 2;

		// setup tensor matrix
		float mat00 = 0f;
		float mat01 = 0f;
		float mat10 = 0f;
		float mat11 = 0f;
		float vec0 = 0f;
		float vec1 = 0f;

		// neighbors
		float wSquare;
		for (int j_=-halfWindowSize; j_<=halfWindowSize; ++j_) {

			// edge problems
			if (Y + j_ < 0)
				continue;
			if (Y + j_ >= height)
				continue;

			for (int i_=-halfWindowSize; i_<=halfWindowSize; ++i_) {

				// edge problems
				if (X + i_ < 0)
					continue;
				if (X + i_ >= width)
					continue;

				wSquare = localWeight[j_+halfWindowSize] * localWeight[i_+halfWindowSize];
				float valueX = X_[Y + j_][X + i_];
				float valueY = Y_[Y + j_][X + i_];
				float valueT = T_[Y + j_][X + i_];

				mat00 += wSquare * valueX * valueX;
				mat01 += wSquare * valueX * valueY;
				mat11 += wSquare * valueY * valueY;

				vec0 += wSquare * valueX * valueT;
				vec1 += wSquare * valueY * valueT;
			}
		}

		// symmetric matrix: the off-diagonal entry is used twice
		MathUtil.invert2x2(mat00, mat01, mat01, mat11, matrix);

		// calculate result vector
		vec[0] = -(matrix[0][0] * vec0 + matrix[0][1] * vec1);
		vec[1] = -(matrix[1][0] * vec0 + matrix[1][1] * vec1);
	}

	final void refineFlow(
		final int X,
		final int Y,
		final int width,
		final int height,
		final int windowSize,
		final float[][] X_,
		final float[][] Y_,
		final float[][] T_,
		final float[] localWeight,
		final float[][] matrix,
		final float[] vec,
		final float eigenvalues[]
	) {
		// Works in two passes over the window: the first finds the largest squared residual of x*u
		// + y*v + t, using the flow from computeFlow, and the second rebuilds the sums from only
		// the points at or below the cutoff.
		final int halfWindowSize = windowSize / 2;
		final float u = vec[0];
		final float v = vec[1];

		// find maximum error in region
		int simpsonEdge = 0;
		float simpsonMax = Float.NEGATIVE_INFINITY;
		for (int y=-halfWindowSize; y<=halfWindowSize; ++y) {

			// edge problems
			if (Y + y < 0)
				continue;
			if (Y + y >= height)
				continue;

			for (int x=-halfWindowSize; x<=halfWindowSize; ++x) {

				// edge problems
				if (X + x < 0)
					continue;
				if (X + x >= width)
					continue;

				// weight same as for vectors
				float pointWeight = localWeight[y+halfWindowSize] * localWeight[x+halfWindowSize];
				float GIx = X_[Y + y][X + x];
				float GIy = Y_[Y + y][X + x];
				float startConstraintValue = GIx * u + GIy * v + T_[Y + y][X + x];
				startConstraintValue *= startConstraintValue;
				if (startConstraintValue > simpsonMax)
					simpsonMax = startConstraintValue;
			}
		}

		// determine constraint error threshold
		float simpsonThreshold = simpsonMax * (1 - sensitivity);

		// re-calculate flow using only points below threshold
		float mat00 = 0f;
		float mat01 = 0f;
		float mat10 = 0f;
		float mat11 = 0f;
		float vec0 = 0f;
		float vec1 = 0f;
		float wSquare;

		// Example: with sensitivity 0.1 and a largest squared residual of 4.0, the cutoff is 3.6.
		// If every residual equals a positive maximum, all points are dropped, the sums stay zero
		// and the eigenvalue check below keeps the earlier vec; if the maximum is 0, every point
		// is kept.
		for (int y=-halfWindowSize; y<=halfWindowSize; ++y) {

			// edge problems
			if (Y + y < 0)
				continue;
			if (Y + y >= height)
				continue;

			for (int x=-halfWindowSize; x<=halfWindowSize; ++x) {

				// edge problems
				if (X + x < 0)
					continue;
				if (X + x >= width)
					continue;

				wSquare = localWeight[y+halfWindowSize] * localWeight[x+halfWindowSize];

				float GIx = X_[Y + y][X + x];
				float GIy = Y_[Y + y][X + x];
				float GIt = T_[Y + y][X + x];

				// find constraint error
				float constraintError = GIx * u + GIy * v + GIt;
				constraintError *= constraintError;

				if (constraintError <= simpsonThreshold) {

					mat00 += wSquare * GIx * GIx;
					mat01 += wSquare * GIx * GIy;
					mat11 += wSquare * GIy * GIy;

					vec0 += wSquare * GIx * GIt;
					vec1 += wSquare * GIy * GIt;
				}
			}
		}
		// invert2x2 takes both off-diagonal entries, so the symmetric one is copied.
		mat10 = mat01;  // symmetric

		// re-calculate solution

		// calculate eigenvalues to ensure solution is confident
		MathUtil.eigenvalues2x2(mat00, mat01, mat11, eigenvalues);

		// The refit is accepted only when its eigenvalue reaches half of threshold, 0.001 by
		// default; otherwise vec keeps the result from computeFlow.
		if (eigenvalues[1] < 0.5f * threshold)
		{
			if (debugLevel > 0)
				System.out.println(decode(""));
		} else {
			// calculate inverse
			MathUtil.invert2x2(mat00, mat01, mat10, mat11, matrix);

			// calculate result vector
			vec[0] = -(matrix[0][0] * vec0 + matrix[0][1] * vec1);
			vec[1] = -(matrix[1][0] * vec0 + matrix[1][1] * vec1);
		}
	}

	/**
	 * Each key overrides its default only when present. Values go through Float.parseFloat or
	 * Integer.parseInt, so malformed text throws NumberFormatException, and a non-String value
	 * makes the cast throw ClassCastException.
	 */
	public FlowEstimator(
		final Properties p
	) {
		if (debugLevel > 0)
			System.out.println(decode(""));

		String value;

		if ((value = (String) p.get("estimator.threshold")) != null) {
			threshold = Float.parseFloat(value);
			if (debugLevel > 0)
				System.out.println(decode("") + threshold);
		}
		if ((value = (String) p.get("estimator.scale")) != null) {
			scale = Float.parseFloat(value);
		}
		if (debugLevel > 0)
			System.out.println(decode("") + scale);
		if ((value = (String) p.get("estimator.sensitivity")) != null) {
			sensitivity = Float.parseFloat(value);
		}
		if (debugLevel > 0)
			System.out.println(decode("") + sensitivity);

		if ((value = (String) p.get("estimator.frames")) != null) {
			frameCount = Integer.parseInt(value);
		}
		if (debugLevel > 0)
			System.out.println(decode("") + frameCount);

		if ((value = (String) p.get("estimator.window")) != null) {
			windowSize = Integer.parseInt(value);
		}
		if (debugLevel > 0)
			System.out.println(decode("") + windowSize);
		if ((value = (String) p.get("estimator.iterations")) != null) {
			iterations = Integer.parseInt(value);
		}
		if (debugLevel > 0)
			System.out.println(decode("") + iterations);

		if ((value = (String) p.get("estimator.refine")) != null) {
			// Boolean.valueOf yields true only for "true" in any letter case; any other text gives
			// false.
			useRefinement = Boolean.valueOf(value).booleanValue();
		}
		if (debugLevel > 0)
			System.out.println(decode("") + useRefinement);

		if (debugLevel > 0)
			System.out.println("");
	}

	// XOR-decodes an obfuscated string literal
	static private String decode(String s) {
		// Each character is XORed with the key character at position i modulo 5, so applying the
		// method twice returns the input.
		char[] cc = s.toCharArray();
		for (int i=0, l=cc.length; i<l; ++i)
			cc[i] ^= "0q\u0014|`".charAt(i % 5);
		return new String(cc);
	}
}
