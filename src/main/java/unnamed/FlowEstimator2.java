/*
 * Estimates a two-component motion vector for each pixel from per-plane spatial and temporal
 * gradients, using a Gaussian-weighted least-squares fit over a square window. For each pixel,
 * compute picks the plane with the largest eigen[1] of the weighted gradient matrix. It solves the
 * 2x2 system there, then solves again after dropping the samples with the largest residuals.
 * Pixels that fail the threshold get positive infinity, which refine treats as the excluded value
 * while a diffusion stepper or a multigrid relaxation fills the gaps. compute adds to running sums
 * that accumulate turns into means, so reset belongs before each new pass.
 */
package unnamed;

import app.Assert;

import numeric.solver.GridProcessor;
import numeric.solver.MultigridSolver;
import numeric.solver.Diffuser;
import numeric.solver.RelaxSolver;
import numeric.solver.Stepper;
import numeric.MathUtil;
import app.imaging.FloatImage;
import app.imaging.FloatMatrix;
import app.imaging.ImageKernels;
import app.imaging.FloatGridIO;

import java.io.IOException;
import java.util.Properties;

/**
 * Holds the settings read by the constructor plus the running statistics fields, which persist
 * across compute calls on the same instance.
 */
final class FlowEstimator2 implements Kernel
{
	static final int UNIT = 1;
	
	final boolean enabled;
	
	/**
	 * Minimum eigen[1] a pixel needs to get a vector; solveRobust also compares its trimmed
	 * eigenvalue against half of this.
	 */
	float threshold;
	/**
	 * Must be odd, as compute asserts; the default 15 gives a radius of 7, so 15 by 15 samples
	 * before clipping at the borders.
	 */
	int windowSize;
	/**
	 * Number of Diffuser steps, used only when iterative is true.
	 */
	int iterationCount;
	float sigma;
	boolean iterative;
	/**
	 * Share of the largest squared residual removed by the trim: cutoff = max * (1 - fraction), so
	 * 0.1 keeps samples up to 90% of the worst.
	 */
	float fraction;
	/**
	 * When positive, only planes 0 to sampleLimit - 1 are searched; otherwise every plane in gradX
	 * is.
	 */
	int sampleLimit;
	float scale, gain, offset;

	
	/**
	 * Window radius, e.g. 15 / 2 = 7.
	 */
	public final int getSize() {return windowSize / 2;}

	/**
	 * Clears the statistics compute accumulates, so accumulate averages only the pixels since this
	 * call.
	 */
	public final void reset()
	{
		sumFirst = 0;
		sumSecond = 0;
		sumThird = 0;
		maxValue = 0;
		sampleCount = 0;
	}
	
	public final void compute
	(	final int layer, final int channel
	,	final int start, final int end, final int top, final int bottom
	,	final float[][][] gradX, final float[][][] gradY, final float[][][] gradT
	,	final float[][][] sumXX,  final float[][][] sumXY, final float[][][] sumYY
	,	final float[][][] sumXT,  final float[][][] sumYT
	,	final float[][] outputFirst, final float[][] outputSecond
	,	final float[][] outputThird, final float[][] outputFourth
	,	final Object note
	) throws IOException
	{
		final int height = outputFirst.length;
		final int width = outputFirst[0].length;
		final int layerCount = gradX.length;
		// Number of planes searched per pixel, taken from sampleLimit when that is positive.
		final int planeCount = sampleLimit > 0 ? sampleLimit : layerCount;
		final float[] eigen = new float[2];
		final float[] bestVector = new float[2];
		
		Assert.check((windowSize & 1) == 1);
		final int radius = windowSize / 2;
		
		// One-dimensional weights indexed by offset + radius; the product of a row weight and a
		// column weight gives the separable 2D weight.
		final float[] coefficientTable = ImageKernels.createGaussianWeights(windowSize);
		
		final float[][] temp = new float[2][2];
		final float[] eigenValues = new float[planeCount];
		
		// Positive infinity marks pixels with no estimate; refine passes the same value to its
		// solvers as the one to skip.
		final float zero = Float.POSITIVE_INFINITY;
		
		System.out.println("" + layer);
		
		for (int y = top; y <= bottom; ++y)
		for (int x = start; x <= end; ++x)
		{
			// Find the layer with the largest second eigenvalue.
			for (int n = 0; n < planeCount; ++n)
			{
				solveGradient
				(	x, y, width, height, n, windowSize
				,	gradX, gradY, gradT
				,	sumXX, sumXY, sumYY
				,	sumXT, sumYT
				,	coefficientTable, eigen
				);
				eigenValues[n] = eigen[1];
			}
			// Strict comparison keeps the lowest plane index on ties; if every value is NaN,
			// bestPlane stays -1 and the else branch runs because negative infinity never exceeds
			// threshold.
			float bestEigen = Float.NEGATIVE_INFINITY;
			int bestPlane = -1;
			for (int n = 0; n < planeCount; ++n)
			{
				if (eigenValues[n] > bestEigen)
				{
					bestEigen = eigenValues[n];
					bestPlane = n;
				}
			}
			
			if (bestEigen > threshold)
			{
				// The first solve gives an initial vector; solveRobust uses it to rank residuals
				// and overwrites bestVector only when its trimmed system is strong enough.
				solveWithBias
				(	x, y, width, height, bestPlane, windowSize
				,	gradX, gradY, gradT
				,	sumXX, sumXY, sumYY
				,	sumXT, sumYT
				,	coefficientTable, temp, bestVector
				);
				
				solveRobust
				(	x, y, width, height, bestPlane, windowSize
				,	gradX, gradY, gradT
				,	sumXX, sumXY, sumYY
				,	sumXT, sumYT
				,	coefficientTable, temp, bestVector, eigen
				);
				
				outputFirst[y][x] = bestVector[0];
				outputSecond[y][x] = bestVector[1];
				// Stores the untrimmed eigenvalue from the plane search, not the one solveRobust
				// computes.
				outputThird[y][x] = bestEigen;
				if (outputFourth != null) outputFourth[y][x] = 0;
				
				// Statistics cover only pixels that passed the threshold.
				sumFirst += outputFirst[y][x];
				sumSecond += outputSecond[y][x];
				sumThird += bestEigen;
				if (bestEigen > maxValue) maxValue = bestEigen;
				++sampleCount;
			}
			else
			{
				// Marked pixels leave outputFourth unchanged.
				outputFirst[y][x] = zero;
				outputSecond[y][x] = zero;
				outputThird[y][x] = bestEigen;
			}
			
		}
	}
	
	/**
	 * Converts the sums to means in place, so a second call divides again; with no accepted
	 * samples the double sums give 0.0 / 0 = NaN.
	 */
	public final void accumulate(final float[][] first, final float[][] second, final Object note)
	throws IOException
	{
		sumFirst /= sampleCount;
		sumSecond /= sampleCount;
		sumThird /= sampleCount;
		System.out.println(""+sumFirst+""+sumSecond);
		System.out.println(""+sumThird+""+maxValue);
	}
	
	/**
	 * Runs refine on both vector components in turn, with one scratch image shared by the two
	 * calls.
	 */
	public final void update
	(	final int layer
	,	final int channel
	,	final int top, final int bottom, final int start, final int end
	,	final int size
	,	final float[][] inputFirst, final float[][] inputSecond
	,	final float[][][] gradX, final float[][][] gradY, final float[][][] gradT
	,	final Object note
	) throws IOException
	{
		final int height = inputFirst.length;
		final int width = inputFirst[0].length;
		FloatImage temp = new FloatMatrix("", width, height);
				
		refine(layer, "", temp, inputFirst, note);
		refine(layer, "", temp, inputSecond, note);
	}
	
	/**
	 * Wraps component as bias and copies its unmarked values into image. It then runs either the
	 * Diffuser stepper or a two-level multigrid relaxation, both told to skip the marker value. It
	 * reports the largest difference and the value ranges, and finally copies data between image
	 * and bias.
	 */
	public final void refine
	(	final int layer
	,	final String suffix
	,	final FloatImage image
	,	final float[][] component
	,	final Object note
	) throws IOException
	{
		final float zero = Float.POSITIVE_INFINITY;
		
		Stepper stepper = null;
		// The stepper exists only on the iterative path, which is also the only path that uses it.
		if (iterative) stepper = new Diffuser(sigma, 1.5f);

		// Passed to MultigridSolver only when iterative is false.
		final int levelCount = 2;
		final int cycleCount = 10;
		final int preCount = 2;
		final int postCount = 10;

		final FloatImage bias = FloatMatrix.fromData("", component);
	
		GridProcessor.copyExcludingValue(bias, image, zero);
		
		if (iterative)
		{
			for (int n = 0; n < iterationCount; ++n)
			{
				stepper.step(bias, image, zero);
			}
		}
		else
		{
			final RelaxSolver h = new RelaxSolver();
			final MultigridSolver H = new MultigridSolver(h, levelCount, cycleCount, preCount, postCount);
			H.step(bias, image, zero);
		}
		
		GridProcessor.maxDifference(suffix + "", bias, image, zero);
		
		FloatGridIO.computeRange("", image, null);
		FloatGridIO.computeRange("", bias, null);
		
		FloatGridIO.copyData(image, bias);
	}
	
	/**
	 * Accumulates the weighted sums of gx*gx, gx*gy and gy*gy over the window on plane n, clipped
	 * at the image borders, and writes the eigenvalues of the symmetric matrix into eigen. It also
	 * checks that the precomputed product planes match the products of the raw gradients.
	 */
	static final void solveGradient
	(	final int x, final int y
	,	final int width, final int height
	,	final int n
	,	final int windowSize
	,	final float[][][] gradX, final float[][][] gradY, final float[][][] gradT
	,	final float[][][] sumXX,  final float[][][] sumXY, final float[][][] sumYY
	,	final float[][][] sumXT,  final float[][][] sumYT
	,	final float[] coeffs, final float[] eigen
	)
	{
		final int radius = windowSize / 2;
		
		float xxSum = 0, xySum = 0, xtSum = 0;
		float yySum = 0, ytSum = 0;
		
		// Out-of-image samples are skipped, not mirrored, so windows near a border sum fewer terms
		// and tend to give smaller eigenvalues.
		for (int i = -radius; i <= radius; ++i)
		{
			final int sy = y + i;
			
			if (sy < 0) continue;
			if (sy >= height) continue;
			
			final float[] localXX = sumXX[n][sy];
			final float[] localXY = sumXY[n][sy];
			final float[] localYY = sumYY[n][sy];
			final float[] localXT = sumXT[n][sy];
			final float[] localYT = sumYT[n][sy];
	
			for (int j = -radius; j <= radius; ++j)
			{
				final int sx = x + j;
				
				if (sx < 0) continue;
				if (sx >= width) continue;
				
				final float w = coeffs[i + radius] * coeffs[j + radius];
				
				float a = gradX[n][sy][sx] * gradX[n][sy][sx];
				float b = gradX[n][sy][sx] * gradY[n][sy][sx];
				float c = gradY[n][sy][sx] * gradY[n][sy][sx];
				float p = gradX[n][sy][sx] * gradT[n][sy][sx];
				float q = gradY[n][sy][sx] * gradT[n][sy][sx];
				
				// Throws an Error if any precomputed product differs from the recomputed one by
				// more than 1e-4.
				assertClose("", a, sumXX[n][sy][sx]);
				assertClose("", b, sumXY[n][sy][sx]);
				assertClose("", c, sumYY[n][sy][sx]);
				assertClose("", p, sumXT[n][sy][sx]);
				assertClose("", q, sumYT[n][sy][sx]);
				
				// The same variables now hold the weighted raw gradients, so a * gradX gives w *
				// gx * gx.
				a = gradX[n][sy][sx];
				b = gradY[n][sy][sx];
				c = gradT[n][sy][sx];
				
				a *= w; b *= w; c *= w;
				
				xxSum += a * gradX[n][sy][sx];
				xySum += a * gradY[n][sy][sx];
				yySum += b * gradY[n][sy][sx];
				xtSum += a * gradT[n][sy][sx];
				ytSum += b * gradT[n][sy][sx];
			}
		}
		
		
		MathUtil.eigenvalues2x2(xxSum, xySum, yySum, eigen);
		
		// Diagnostic output for one fixed pixel.
		if (x == 350 && y == 57)
		{
			System.out.println(""+xxSum + "" + xySum);
			System.out.println("\t" + yySum + "" + xtSum + "" + ytSum);
			System.out.println("\t" + eigen[0] + "" + eigen[1]);
		}
	}
	
	/**
	 * Builds the same weighted sums plus the temporal terms and solves M [u v] = -[xt yt] through
	 * the inverse; e.g. xx=2, xy=0, yy=1, xt=4, yt=-1 gives the inverse diag(0.5, 1) and answer
	 * (-2, 1).
	 */
	static final void solveWithBias
	(	final int x, final int y
	,	final int width, final int height
	,	final int n
	,	final int windowSize
	,	final float[][][] gradX, final float[][][] gradY, final float[][][] gradT
	,	final float[][][] sumXX,  final float[][][] sumXY, final float[][][] sumYY
	,	final float[][][] sumXT,  final float[][][] sumYT
	,	final float[] coeffs, final float[][] temp, final float[] answer
	)
	{
		final int radius = windowSize / 2;
		
		float xxSum = 0, xySum = 0, xtSum = 0;
		float yySum = 0, ytSum = 0;
		
		for (int i = -radius; i <= radius; ++i)
		{
			final int v = y + i;
			
			if (v < 0) continue;
			if (v >= height) continue;

			final float[] localXX = sumXX[n][v];
			final float[] localXY = sumXY[n][v];
			final float[] localYY = sumYY[n][v];
			final float[] localXT = sumXT[n][v];
			final float[] localYT = sumYT[n][v];
		
			final float[][] gx = gradX[n], gy = gradY[n], gt = gradT[n];
			
			for (int j = -radius; j <= radius; ++j)
			{
				final int u = x + j;

				if (u < 0) continue;
				if (u >= width) continue;
				
				final float w = coeffs[i + radius] * coeffs[j + radius];
				
				final float dx = gx[v][u];
				final float dy = gy[v][u];
				final float dt = gt[v][u];
				
				xxSum += w * dx * dx;
				xySum += w * dx * dy;
				yySum += w * dy * dy;
				xtSum += w * dx * dt;
				ytSum += w * dy * dt;
			}
		}
		
		MathUtil.invert2x2(xxSum, xySum, xySum, yySum, temp);
		
		answer[0] = -(temp[0][0] * xtSum + temp[0][1] * ytSum);
		answer[1] = -(temp[1][0] * xtSum + temp[1][1] * ytSum);
		
		if (x == 350 && y == 57)
		{
			System.out.println(""+xxSum + "" + xySum);
			System.out.println("\t" + yySum + "" + xtSum + "" + ytSum);
			System.out.println("\t" + answer[0] + "" + answer[1]);
		}
	}
	
	/**
	 * Trims the window to the samples that best fit the current answer and re-solves on them. It
	 * keeps the earlier answer when the trimmed matrix has eigen[1] below half the threshold.
	 */
	final void solveRobust
	(	final int x, final int y
	,	final int width, final int height
	,	final int n
	,	final int windowSize
	,	final float[][][] gradX, final float[][][] gradY, final float[][][] gradT
	,	final float[][][] sumXX,  final float[][][] sumXY, final float[][][] sumYY
	,	final float[][][] sumXT,  final float[][][] sumYT
	,	final float[] coeffs, final float[][] temp, final float[] answer, final float[] eigen
	)
	{
		final int radius = windowSize / 2;
		
		final float u = answer[0], v = answer[1];
		
		float maxChange = Float.NEGATIVE_INFINITY;
		
		for (int i = -radius; i <= radius; ++i)
		{
			final int y2 = y + i;
			if (y2 < 0) continue;
			if (y2 >= height) continue;
			
			for (int j = -radius; j <= radius; ++j)
			{
				final int x2 = x + j;
				if (x2 < 0) continue;
				if (x2 >= width) continue;
				
				final float w = coeffs[i + radius] * coeffs[j + radius];
				
				final float dx = gradX[n][y2][x2];
				final float dy = gradY[n][y2][x2];
				final float dt = gradT[n][y2][x2];
				
				// Residual of dx*u + dy*v + dt for the current vector, squared to compare
				// magnitudes.
				float change = dx * u + dy * v + dt;
				change *= change;
				if (change > maxChange) maxChange = change;
			}
		}

		// Example: a worst squared residual of 10 with fraction 0.1 gives a cutoff of 9; fraction
		// 0 keeps every finite sample.
		final float cutoff = maxChange * (1 - fraction);

		float xxSum = 0, xySum = 0, xtSum = 0;
		float yySum = 0, ytSum = 0;
		for (int i = -radius; i <= radius; ++i)
		{
			final int y2 = y + i;
			
			if (y2 < 0) continue;
			if (y2 >= height) continue;

			final float[] localXX = sumXX[n][y2];
			final float[] localXY = sumXY[n][y2];
			final float[] localYY = sumYY[n][y2];
			final float[] localXT = sumXT[n][y2];
			final float[] localYT = sumYT[n][y2];
		
			for (int j = -radius; j <= radius; ++j)
			{
				final int x2 = x + j;

				if (x2 < 0) continue;
				if (x2 >= width) continue;
				
				final float w = coeffs[i + radius] * coeffs[j + radius];
				
				final float dx = gradX[n][y2][x2];
				final float dy = gradY[n][y2][x2];
				final float dt = gradT[n][y2][x2];
				
				// The negated <= test also drops samples whose residual is NaN.
				final float change = dx * u + dy * v + dt;
				
				// Skip samples whose squared residual exceeds the cutoff.
				if (!(change * change <= cutoff)) continue;
				
				xxSum += w * dx * dx;
				xySum += w * dx * dy;
				yySum += w * dy * dy;
				xtSum += w * dx * dt;
				ytSum += w * dy * dt;
			}
		}
		
		MathUtil.eigenvalues2x2(xxSum, xySum, yySum, eigen);
		
		if (x == 350 && y == 57)
		{
			System.out.println(""+xxSum + "" + xySum);
			System.out.println("\t" + yySum + "" + xtSum + "" + ytSum);
			System.out.println("\t" + eigen[0] + "" + eigen[1]);
		}
		
		// Eigenvalues of the trimmed matrix decide whether it is trusted; when they are too small,
		// answer keeps the value from solveWithBias.
		if (eigen[1] < 0.5f * threshold)
			System.out.println("");
		else
		{
		
			MathUtil.invert2x2(xxSum, xySum, xySum, yySum, temp);
			
			answer[0] = -(temp[0][0] * xtSum + temp[0][1] * ytSum);
			answer[1] = -(temp[1][0] * xtSum + temp[1][1] * ytSum);
		
			if (x == 350 && y == 57)
			{
				System.out.println("" + answer[0] + "" + answer[1]);
			}
		}
	}
	
	/**
	 * Absolute tolerance of 1e-4; a NaN difference fails the > test and passes silently.
	 */
	static final void assertClose(final String name, float a, float b)
	{
		float error = (a - b);
		if (error < 0) error = -error;
		if (error > 0.0001) throw new Error(""+name + " " +  error);
	}
	
	/**
	 * Sets defaults, then overrides each one found under an estimator2. key; non-numeric text
	 * throws NumberFormatException, and the iterative flag becomes true only for "true" in any
	 * letter case.
	 */
	public FlowEstimator2(final Properties params)
	{
		super();
		
		enabled = true;
		
		threshold = 2e-3f;
		windowSize = 15;
		iterationCount = 200;
		sigma = 1.5f;
		iterative = false;
		fraction = 0.1f;
		sampleLimit = -1;
		scale = 0.08f;
		gain = 1;
		offset = 2;
		
		System.out.println("");
		
		String text;
		text = (String) params.get("estimator2.threshold");
		if (text != null)
		{
			threshold = Float.parseFloat(text);
			System.out.println("" + threshold);
		}
		
		text = (String) params.get("estimator2.sigma");
		if (text != null) sigma = Float.parseFloat(text);
		System.out.println("" + sigma);
		
		text = (String) params.get("estimator2.fraction");
		if (text != null) fraction = Float.parseFloat(text);
		System.out.println("" + fraction);
		
		text = (String) params.get("estimator2.samples");
		if (text != null) sampleLimit = Integer.parseInt(text);
		System.out.println("" + sampleLimit);
		
		text = (String) params.get("estimator2.window");
		if (text != null) windowSize = Integer.parseInt(text);
		System.out.println("" + windowSize);
	
		text = (String) params.get("estimator2.iterations");
		if (text != null) iterationCount = Integer.parseInt(text);
		System.out.println("" + iterationCount);

		text = (String) params.get("estimator2.iterative");
		if (text != null) iterative = Boolean.valueOf(text);
		System.out.println("" + iterative);
		
		System.out.println("");
	}
	
	/**
	 * Running statistics written by compute and averaged by accumulate; maxValue starts at 0, so
	 * it never records a value below zero.
	 */
	double sumFirst = 0, sumSecond = 0, sumThird = 0;
	float maxValue = 0;
	int sampleCount = 0;
	
}
