/*
 * Estimates a per-pixel 2-D flow field from precomputed gradient arrays (gx, gy, gt) and their
 * products (gxx, gxy, gyy, gxt, gyt), indexed [frame][row][column]. compute picks, for each pixel,
 * the frame whose Gaussian-weighted structure tensor has the largest second eigenvalue, solves the
 * damped normal equations there and can refit after trimming the worst residuals. Pixels that fail
 * the threshold get +infinity, and update later fills those by repeated relaxation sweeps over
 * working copies. Running totals kept across compute calls are turned into means by accumulate and
 * cleared by reset.
 */
package unnamed;

import app.Assert;

import app.imaging.FloatGridIO;
import app.imaging.FloatImage;
import app.imaging.FloatMatrix;
import app.imaging.ImageKernels;

import numeric.solver.GridProcessor;

import java.io.IOException;
import java.util.Properties;

/**
 * Settings are read once in the constructor; the totals fields are shared state across compute,
 * accumulate and reset, so one instance serves one run of that sequence.
 */
final class FlowEstimator3 implements unnamed.Kernel {
	final static int ITER_STEP = 1;
	final static boolean debugEnabled = false;

	final boolean enabled;
	float threshold; // minimum eigenvalue for a valid estimate
	int windowSize; // window size for least squares
	int maxIterations; // relaxation iterations, <0 = derived from the frame range
	float smoothness; // weight of smoothness
	float weight; // fraction of the largest residual trimmed in the robust refit
	float damping; // value added to the diagonal of the normal equations
	int fixedLength; // number of frames to use, <=0 = all

	/**
	 * Half the window, i.e. the neighbourhood radius: the default window of 15 gives 7.
	 */
	public final int getSize() {
		return this.windowSize / 2;
	}

	/**
	 * Must be called before a new series of compute calls, because accumulate divides the totals
	 * in place.
	 */
	public final void reset() {
		sumX = sumY = sumScore = 0;
		maxScore = 0;
		count = 0;
	}

	/**
	 * Starts from fixed defaults, then overrides each one whose key is present; each value is
	 * printed after it is settled.
	 */
	public FlowEstimator3(Properties config) {
		enabled = true;
		threshold = 0.002f;
		windowSize = 15;
		maxIterations = 200;
		smoothness = 1.5f;
		weight = 0.1f;
		damping = 0.2f;
		fixedLength = -1;
		sumX = sumY = sumScore = 0;
		maxScore = 0;
		count = 0;
		String property;
		System.out.println(decodeString(""));
		// The value is cast to String, so a non-String entry throws ClassCastException, and
		// malformed numbers throw NumberFormatException from the parse.
		if ((property = (String) config.get("estimator3.threshold")) != null) {
			threshold = Float.parseFloat(property);
			System.out.println((new StringBuffer(decodeString(""))).append(threshold).toString());
		}
		if ((property = (String) config.get("estimator3.smoothness")) != null) {
			smoothness = Float.parseFloat(property);
		}
		System.out.println((new StringBuffer(decodeString(""))).append(smoothness).toString());
		if ((property = (String) config.get("estimator3.weight")) != null) {
			weight = Float.parseFloat(property);
		}
		System.out.println((new StringBuffer(decodeString(""))).append(weight).toString());
		if ((property = (String) config.get("estimator3.damping")) != null) {
			damping = Float.parseFloat(property);
		}
		System.out.println((new StringBuffer(decodeString(""))).append(damping).toString());
		if ((property = (String) config.get("estimator3.length")) != null) {
			fixedLength = Integer.parseInt(property);
		}
		System.out.println((new StringBuffer(decodeString(""))).append(fixedLength).toString());
		if ((property = (String) config.get("estimator3.window")) != null) {
			windowSize = Integer.parseInt(property);
		}
		System.out.println((new StringBuffer(decodeString(""))).append(windowSize).toString());
		if ((property = (String) config.get("estimator3.iterations")) != null) {
			maxIterations = Integer.parseInt(property);
		}
		System.out.println((new StringBuffer(decodeString(""))).append(maxIterations).toString());
		System.out.println("");
	}

	public final void compute(int startFrame, int stopFrame, int startColumn,
							  int stopColumn, int startRow, int stopRow,
							  float[][][] gx, float[][][] gy, float[][][] gt, float[][][] gxx, float[][][] gxy,
							  float[][][] gyy, float[][][] gxt, float[][][] gyt, float[][] velocityX,
							  float[][] velocityY, float[][] responseMap, float[][] commentees, Object obj)
			throws IOException {
		int imgHeight = velocityX.length;
		int imgWidth = velocityX[0].length;
		// The frame count comes from the first dimension of gx unless fixedLength is positive; a
		// fixedLength larger than that dimension would index past the arrays.
		int totalFrames = gx.length;
		if(fixedLength > 0)
			totalFrames = fixedLength;
		System.out.println(
				(new StringBuffer(decodeString("")))
						.append(imgWidth).append("").append(imgHeight).toString());
		System.out.println(
				(new StringBuffer(decodeString(""))).append(startColumn)
						.append(decodeString("")).append(stopColumn)
						.append(decodeString("")).append(startRow).append(decodeString("")).append(stopRow)
						.toString());
		System.out.println(
				(new StringBuffer(decodeString(""))).append(totalFrames)
						.toString());
		float[] pixelWD = new float[2];
		// An odd window keeps the sample centred: with 15, offsets run from -7 to 7 and weight
		// indices from 0 to 14.
		Assert.check((windowSize & 1) == 1);
		int halfWindow = windowSize / 2;
		float[] respFrame;
		respFrame = ImageKernels.createGaussianWeights(windowSize);
		float[][] normEqns = new float[2][2];
		float[] results = new float[totalFrames];
		float[] sc = new float[2];
		float infinity = Float.POSITIVE_INFINITY;
		System.out.println(
				(new StringBuffer(decodeString(""))).append(startFrame).toString());
		for(int y = startRow; y <= stopRow; y++) {
			for(int x = startColumn; x <= stopColumn; x++) {
				// Scores every frame separately; pixelWD receives both eigenvalues and only the
				// second is kept as the score.
				for(int frame = 0; frame < totalFrames; frame++) {
					buildNormalEquations(x, y, imgWidth, imgHeight, frame,
							windowSize, gxx, gxy, gyy, gxt,
							gyt, respFrame, pixelWD);
					results[frame] = pixelWD[1];
				}

				// Starts from negative infinity so any finite score wins; if every score is NaN or
				// there are no frames, maxIndex stays -1 and the pixel falls to the else branch,
				// since negative infinity never exceeds a finite threshold.
				float maxResult = -1.0f / 0.0f;
				int maxIndex = -1;
				for(int frame = 0; frame < totalFrames; frame++)
					if(results[frame] > maxResult) {
						maxResult = results[frame];
						maxIndex = frame;
					}

				// For example, with threshold 0.002 a best score of 0.01 is solved at its frame,
				// while 0.001 marks the pixel as having no estimate.
				if(maxResult > threshold) {
					computeOffset(x, y, imgWidth, imgHeight, maxIndex,
							windowSize, gxx, gxy, gyy, gxt,
							gyt, respFrame, damping, normEqns, sc);
					// The refit reads sc as its starting flow and overwrites it only when the
					// trimmed tensor stays well conditioned; pixelWD is reused there as scratch,
					// which is harmless because results has already been filled.
					if(weight > 0.0F)
						fitLocalModel(x, y, imgWidth, imgHeight, maxIndex,
								windowSize, gx, gy, gt, gxx,
								gxy, gyy, gxt, gyt,
								respFrame, normEqns, sc, pixelWD);
					velocityX[y][x] = sc[0];
					velocityY[y][x] = sc[1];
					responseMap[y][x] = maxResult;
					// Zeroed only for accepted pixels; rejected ones leave this array untouched.
					if(commentees != null)
						commentees[y][x] = 0.0F;
					sumX += velocityX[y][x];
					sumY += velocityY[y][x];
					sumScore += maxResult;
					if(maxResult > maxScore)
						maxScore = maxResult;
					count++;
				} else {
					// Positive infinity is the marker that update and relaxField test for to
					// decide which pixels still need filling.
					velocityX[y][x] = infinity;
					velocityY[y][x] = infinity;
					responseMap[y][x] = maxResult;
				}
			}

		}

	}

	/**
	 * Turns the totals into means by dividing in place; a second call without reset divides them
	 * again. With count zero the double divisions give NaN or infinity rather than throwing.
	 */
	public final void accumulate(float[][] inputs, float[][] averages,
								 Object obj)
			throws IOException {
		sumX /= count;
		sumY /= count;
		sumScore /= count;
		System.out.println(
				(new StringBuffer(decodeString(""))).append(sumX).append(decodeString(""))
						.append(sumY).toString());
		System.out
				.println((new StringBuffer(decodeString(""))).append(sumScore)
						.append(decodeString("")).append(maxScore)
						.toString());
		return;
	}

	/**
	 * Fills pixels marked infinity by running relaxation sweeps on working grids tmp1 and tmp2,
	 * then copies them back into bx and by.
	 */
	public final void update(int startFrame, int numberSlices,
							 int secondFrame, int startColumn, int stopColumn,
							 int startRow, int stopRow, float[][] velocityX, float[][] velocityY,
							 float[][][] gx, float[][][] gy, float[][][] gt,
							 Object obj)
			throws IOException {
		float infinity = Float.POSITIVE_INFINITY;
		int imgHeight = velocityX.length;
		int imgWidth = velocityX[0].length;
		System.out.println(
				(new StringBuffer(decodeString("")))
						.append(imgWidth).append("").append(imgHeight).toString());
		FloatImage bx = FloatMatrix.fromData("", velocityX);
		FloatImage by = FloatMatrix.fromData("", velocityY);
		FloatMatrix tmp1 = new FloatMatrix(decodeString(""),
				imgWidth, imgHeight);
		FloatMatrix tmp2 = new FloatMatrix(decodeString(""),
				imgWidth, imgHeight);
		// The copies must happen before the sweeps: relaxField checks that every estimated pixel
		// in the working grids equals the value in velocityX and velocityY.
		GridProcessor.copyExcludingValue(bx, tmp1, infinity);
		GridProcessor.copyExcludingValue(by, tmp2, infinity);
		int iterations = maxIterations;
		// A negative setting makes the sweep count depend on the frame range through
		// MathUtil.clamp, with the magnitude of maxIterations passed as its third argument.
		if(iterations < 0)
			iterations = numeric.MathUtil.clamp(startFrame, secondFrame + 1,
					-maxIterations);
		System.out.println((new StringBuffer(decodeString("")))
				.append(startFrame).append(decodeString(""))
				.append(iterations).toString());
		// Sweeps write into tmp1 and tmp2 in place, so each pass builds on the previous one.
		for(int i = 0; i < iterations; i++)
			relaxField(startFrame, numberSlices,
					startColumn, stopColumn, startRow, stopRow,
					velocityX, velocityY, tmp1, tmp2, gx, gy,
					gt, obj);

		GridProcessor.maxDifference("", bx, tmp1, infinity);
		FloatGridIO.computeRange(decodeString(""), tmp1, null);
		FloatGridIO.computeRange(decodeString(""), bx, null);
		// Results reach bx and by only here, after all sweeps and the reports above.
		FloatGridIO.copyData(tmp1, bx);
		FloatGridIO.copyData(tmp2, by);
		return;
	}

	// One relaxation sweep: pixels without an estimate take the neighbour average
	// corrected along the mean image gradient.
	public final void relaxField(int startFrame, int numberSlices,
								 int startColumn, int stopColumn, int startRow, int stopRow,
								 float[][] velocityX, float[][] velocityY, FloatImage bx, FloatImage by,
								 float[][][] gx, float[][][] gy, float[][][] gt, Object obj)
			throws IOException {
		float infinity = Float.POSITIVE_INFINITY;
		int imgHeight = velocityX.length;
		int imgWidth = velocityX[0].length;
		int totalFrames = gx.length;
		if(fixedLength > 0)
			totalFrames = fixedLength;
		float[][] bxData = ((FloatMatrix) bx).getData2();
		float[][] byData = ((FloatMatrix) by).getData2();
		float mSmooth = smoothness * smoothness;
		Assert.check(imgHeight == bxData.length);
		Assert.check(imgWidth == bxData[0].length);
		Assert.check(imgHeight == byData.length);
		Assert.check(imgWidth == byData[0].length);
		Assert.check(startRow >= 0 && stopRow < imgHeight);
		Assert.check(startColumn >= 0 && stopColumn < imgWidth);
		int lastRow = imgHeight - 1;
		int lastColumn = imgWidth - 1;
		for(int y = startRow; y <= stopRow; y++) {
			// Border flags decide which of the four neighbours exist, so an edge pixel averages
			// three values and a corner pixel two.
			boolean oTop = y > 0;
			boolean oBot = y < lastRow;
			int yTop = y - 1;
			int yBot = y + 1;
			for(int x = startColumn; x <= stopColumn; x++) {
				boolean oLeft = x > 0;
				boolean oRt = x < lastColumn;
				// Estimated pixels are fixed points of the sweep and are only checked, never
				// changed.
				if(velocityX[y][x] != infinity) {
					Assert.check(bxData[y][x] == velocityX[y][x]);
					Assert.check(byData[y][x] == velocityY[y][x]);
					continue;
				}
				Assert.check(velocityY[y][x] == infinity);
				int xLeft = x - 1;
				int xRt = x + 1;
				float dU = 0.0F;
				float dV = 0.0F;
				float norm = 0.0F;
				// Neighbours are read from the working grids, which this loop updates in place, so
				// pixels later in the scan already see new values from earlier ones in the same
				// sweep.
				if(oTop) {
					dU += bxData[yTop][x];
					norm++;
					dV += byData[yTop][x];
				}
				if(oBot) {
					dU += bxData[yBot][x];
					norm++;
					dV += byData[yBot][x];
				}
				if(oLeft) {
					dU += bxData[y][xLeft];
					norm++;
					dV += byData[y][xLeft];
				}
				if(oRt) {
					dU += bxData[y][xRt];
					norm++;
					dV += byData[y][xRt];
				}
				// norm is the number of neighbours actually added, so the result is a true average
				// at borders too.
				dU /= norm;
				dV /= norm;
				float sumI = 0.0F;
				float sumIx = 0.0F;
				float sumTi = 0.0F;
				// The gradients are averaged over the same frame count compute used, at this
				// single pixel only.
				for(int frame = 0; frame < totalFrames; frame++) {
					sumI += gx[frame][y][x];
					sumIx += gy[frame][y][x];
					sumTi += gt[frame][y][x];
				}

				float invFrames = 1.0F / totalFrames;
				sumI *= invFrames;
				sumIx *= invFrames;
				// dT is the mean constraint residual Ix*u + Iy*v + It evaluated at the neighbour
				// average.
				float dT = sumI * dU + sumIx * dV + sumTi * invFrames;
				// Dividing by 1 + smoothness*|grad|^2 limits the correction: with smoothness 1.5
				// and a gradient of (1, 0), div is 2.5, so u moves by dT/2.5 against the gradient
				// and v stays unchanged.
				float div = 1.0F
						+ smoothness * (sumI * sumI + sumIx * sumIx);
				float w = 1.0F;
				float ooSS = dT / div;
				bxData[y][x] = dU - sumI * ooSS;
				byData[y][x] = dV - sumIx * ooSS;
			}

		}

	}

	// Accumulates the Gaussian-weighted structure tensor around (column, row)
	// and stores its eigenvalues.
	static final void buildNormalEquations(int column, int row,
										   int imgWidth, int imgHeight, int frame,
										   int size, float[][][] gxx, float[][][] gxy,
										   float[][][] gyy, float[][][] gxt,
										   float[][][] gyt, float[] weights,
										   float[] eigenvalues) {
		int winSize = size / 2;
		float pxpx = 0.0F;
		float pxpy = 0.0F;
		float pypx = 0.0F;
		float pypy = 0.0F;
		float pxpt = 0.0F;
		float pypt = 0.0F;
		// Window samples outside the image are skipped without renormalising, so border pixels get
		// smaller tensors and therefore smaller eigenvalues.
		for(int y = -winSize; y <= winSize; y++) {
			int yy = row + y;
			if(yy < 0 || yy >= imgHeight)
				continue;
			float gxxData[] = gxx[frame][yy];
			float gxyData[] = gxy[frame][yy];
			float gyyData[] = gyy[frame][yy];
			float gxtData[] = gxt[frame][yy];
			float gytData[] = gyt[frame][yy];
			for(int x = -winSize; x <= winSize; x++) {
				int xx = column + x;
				if(xx < 0 || xx >= imgWidth)
					continue;
				// The 2-D weight is the product of the 1-D weights for the row and column offsets.
				float ts = weights[y + winSize] * weights[x + winSize];
				pxpx += ts * gxxData[xx];
				pxpy += ts * gxyData[xx];
				pypy += ts * gyyData[xx];
				pxpt += ts * gxtData[xx];
				pypt += ts * gytData[xx];
			}

		}

		// Only the three tensor entries pxpx, pxpy and pypy decide the eigenvalues written into
		// eigenvalues.
		numeric.MathUtil.eigenvalues2x2(pxpx, pxpy, pypy, eigenvalues);
	}

	/**
	 * Builds the same window sums as buildNormalEquations, then solves the damped 2x2 system for
	 * the flow; the inverse is returned through the inverse argument and reused by fitLocalModel.
	 */
	static final void computeOffset(int column, int row,
									int imgWidth, int imgHeight, int frame,
									int size, float[][][] gxx, float[][][] gxy,
									float[][][] gyy, float[][][] gxt,
									float[][][] gyt, float[] weights, float damping,
									float[][] inverse, float[] flow) {
		int winSize = size / 2;
		float pxpx = 0.0F;
		float pxpy = 0.0F;
		float pypx = 0.0F;
		float pypy = 0.0F;
		float pxpt = 0.0F;
		float pypt = 0.0F;
		for(int y = -winSize; y <= winSize; y++) {
			int yy = row + y;
			if(yy < 0 || yy >= imgHeight)
				continue;
			float gxxData[] = gxx[frame][yy];
			float gxyData[] = gxy[frame][yy];
			float gyyData[] = gyy[frame][yy];
			float gxtData[] = gxt[frame][yy];
			float gytData[] = gyt[frame][yy];
			for(int x = -winSize; x <= winSize; x++) {
				int xx = column + x;
				if(xx < 0 || xx >= imgWidth)
					continue;
				float ts = weights[y + winSize] * weights[x + winSize];
				pxpx += ts * gxxData[xx];
				pxpy += ts * gxyData[xx];
				pypy += ts * gyyData[xx];
				pxpt += ts * gxtData[xx];
				pypt += ts * gytData[xx];
			}

		}

		// The tensor is symmetric, so the lower off-diagonal entry copies the upper one.
		pypx = pxpy;
		// Adding damping to both diagonal entries keeps the matrix invertible when the window has
		// little texture; with pxpx = pypy = 1 and damping 0.2 the diagonal becomes 1.2.
		if(damping > 0.0F) {
			pxpx += damping;
			pypy += damping;
		}
		numeric.MathUtil.invert2x2(pxpx, pxpy,
				pypx, pypy, inverse);
		// flow = -inverse * (pxpt, pypt); with a diagonal inverse of 1/1.2 and pxpt = 0.6, flow[0]
		// is -0.5.
		flow[0] = -(inverse[0][0] * pxpt + inverse[0][1] * pypt);
		flow[1] = -(inverse[1][0] * pxpt + inverse[1][1] * pypt);
	}

	// Refits the flow after dropping the samples with the largest residuals.
	final void fitLocalModel(int column, int row, int imgWidth,
							 int imgHeight, int frame, int size, float[][][] gx,
							 float[][][] gy, float[][][] gt, float[][][] gxx,
							 float[][][] gxy, float[][][] gyy, float[][][] gxt,
							 float[][][] gyt, float[] weights, float[][] inverse,
							 float[] flow, float[] eigenvalues) {
		int winSize = size / 2;
		float u = flow[0];
		float v = flow[1];
		int ix = 0;
		// The first pass only finds the largest squared residual of gx*u + gy*v + gt over the
		// window for the current flow.
		float maxResidual = Float.NEGATIVE_INFINITY;
		for(int y = -winSize; y <= winSize; y++) {
			int yy = row + y;
			if(yy < 0 || yy >= imgHeight)
				continue;
			for(int x = -winSize; x <= winSize; x++) {
				int xx = column + x;
				if(xx < 0 || xx >= imgWidth)
					continue;
				float ts = weights[y + winSize] * weights[x + winSize];
				// The residual uses the flow from computeOffset held in u and v; it is not updated
				// during either pass.
				float ct = gx[frame][yy][xx] * u
						+ gy[frame][yy][xx] * v
						+ gt[frame][yy][xx];
				float ct2 = ct * ct;
				if(ct2 > maxResidual)
					maxResidual = ct2;
			}

		}

		// With weight 0.1 and a largest squared residual of 4, the cutoff is 3.6, so samples above
		// 3.6 are left out. If every residual is 0, the cutoff is 0 and all samples are kept.
		float cutoff = maxResidual * (1.0F - weight);
		float pxpx = 0.0F;
		float pxpy = 0.0F;
		float pypx = 0.0F;
		float pypy = 0.0F;
		float pxpt = 0.0F;
		float pypt = 0.0F;
		for(int y = -winSize; y <= winSize; y++) {
			int yy = row + y;
			if(yy < 0 || yy >= imgHeight)
				continue;
			float gxxData[] = gxx[frame][yy];
			float gxyData[] = gxy[frame][yy];
			float gyyData[] = gyy[frame][yy];
			float gxtData[] = gxt[frame][yy];
			float gytData[] = gyt[frame][yy];
			for(int x = -winSize; x <= winSize; x++) {
				int xx = column + x;
				if(xx < 0 || xx >= imgWidth)
					continue;
				float ts = weights[y + winSize] * weights[x + winSize];
				float ct = gx[frame][yy][xx] * u
						+ gy[frame][yy][xx] * v
						+ gt[frame][yy][xx];
				float ct2 = ct * ct;
				// Kept samples add to the tensor and right-hand side with the same Gaussian
				// weights as before.
				if(ct2 <= cutoff) {
					pxpx += ts * gxxData[xx];
					pxpy += ts * gxyData[xx];
					pypy += ts * gyyData[xx];
					pxpt += ts * gxtData[xx];
					pypt += ts * gytData[xx];
				}
			}

		}

		pypx = pxpy;
		numeric.MathUtil.eigenvalues2x2(pxpx, pxpy,
				pypy, eigenvalues);
		// If trimming leaves the second eigenvalue below half the threshold, the method returns
		// early, leaving flow and inverse as computeOffset set them.
		if(eigenvalues[1] < 0.5F * threshold) {
			System.out.println(decodeString(""));
			return;
		}
		// Uses the same damping and solve as computeOffset, so the refit replaces flow on the same
		// scale.
		if(damping > 0.0F) {
			pxpx += damping;
			pypy += damping;
		}
		numeric.MathUtil.invert2x2(pxpx, pxpy,
				pypx, pypy, inverse);
		flow[0] = -(inverse[0][0] * pxpt + inverse[0][1] * pypt);
		flow[1] = -(inverse[1][0] * pxpt + inverse[1][1] * pypt);
	}

	/**
	 * Accepted-pixel count and the running totals of flow and score: compute adds to them,
	 * accumulate divides by count, and reset clears them.
	 */
	int count;
	float maxScore;
	double sumScore;
	double sumY;
	double sumX;

	/**
	 * XORs each character with the key, cycling through its five characters by index modulo the
	 * key length.
	 */
	private static String decodeString(String s) {
		char c[] = s.toCharArray();
		for(int i = 0, len = c.length; i < len; i++)
			c[i] = (char) (c[i] ^ XOR_KEY[i % XOR_KEY.length]);

		return new String(c);
	}

	/**
	 * Cycled over by decodeString.
	 */
	private static final char XOR_KEY[] = {
			'B', '(', '}', 'T', '\\'
	};

}
