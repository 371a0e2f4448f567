/*
 * Estimates a dense flow field (vx, vy) for one frame from the direction-1 responses of the
 * previous, current and next frames. For each pixel it sums Gaussian-weighted products of these
 * responses over a square window and solves a 2x2 linear system. It keeps the estimate only where
 * both the determinant and an eigenvalue of that system are non-zero. Pixels whose weight falls
 * below a fraction of the frame maximum are then set to positive infinity, and each component is
 * smoothed by a fixed number of diffusion steps. The constructor may override the four tuning
 * fields before process runs.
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
import numeric.solver.Stepper;

import java.io.IOException;
import java.util.Properties;

/**
 * Gradient image discretization, solution by least squares over neighborhood.
 * 
 * For each pixel, Gaussian-weighted sums over a window of the direction-1
 * responses of the preceding (p), current (c) and following (n) frames give
 *  F = sum (p*p)
 *  G = sum (p*c)
 *  H = sum (c*c)
 *  A = sum (p*n)
 *  B = sum (c*n)
 * and the flow is -[F G; G H]^-1 [A B].
 * Estimates with a weak response are discarded and the remaining
 * field is smoothed by diffusion.
 */
class FlowSolver3 implements Processor {
	/**
	 * Fraction of the largest eigenvalue magnitude below which an estimate is discarded.
	 */
	float thresholdRatio = 0.2f;
	int windowSize = 15;
	int iterationCount = 200;
	float regularWeight = 0.1f;

	final static int FLAG_ODD = 1;

	public void process(int frameNumber, int maxIterations, FloatImage[] preArray,
			FloatImage[] crntArray, FloatImage[] postArray, float[][] vx,
			float[][] vy, float[][] errorWeight, float[][] flags,
			FlowPipeline2 flowWriter) throws IOException {
		// Positive infinity marks pixels with no estimate, and it is passed as the value to
		// exclude to writeMask, copyExcludingValue and every stepper step.
		float future = Float.POSITIVE_INFINITY;
		
		// Statistics
		float Emax = 0;
		double Ea = 0;

		// Configure workspace
		int directionCount = preArray.length;
		int frameWidth = preArray[0].getWidth();
		int frameHeight = preArray[0].getHeight();
		int frameWidthM = frameWidth-1;
		int frameHeightM = frameHeight-1;

		// Compute range where we can correctly compute gradients
		int yMin = 0;
		int yMaxM = frameHeightM;
		int xMin = 0;
		int xMaxM = frameWidthM;

		// Direction-1 responses of the three frames
		float[][][] kpart2 = new float[3][][];
		float[][][] kpart1 = new float[3][][];
		float[][][] kpart3 = new float[3][][];
		// Only index 1 of each array is filled, so preArray, crntArray and postArray must each
		// hold at least two images, and image 1 must be a FloatMatrix.
		kpart1[1] = ((FloatMatrix)preArray[1]).getData2();
		kpart2[1] = ((FloatMatrix)crntArray[1]).getData2();
		kpart3[1] = ((FloatMatrix)postArray[1]).getData2();

		// Window size must be odd
		Assert.check((windowSize & 1) == 1);
		// For the default 15 this gives 7, so the window spans x-7..x+7 and y-7..y+7.
		int roi = windowSize / 2;
		int xposition;
		int yposition;

		float[] g = ImageKernels.createGaussianWeights(windowSize);

		float gradientF = 0;
		float gradientG = 0;
		float gradientH = 0;
		int fctrF = 1;
		int count = 0;
		double sumX = 0;
		double sumY = 0;
		
		float factorF;
		float[][] inverse = new float[2][2];
		float maxResponse=0;
		float[] evs = new float[2];

		for (int y = yMin; y <= yMaxM; y++) {
			float blur;
			for (int x = xMin; x <= xMaxM; x++) {
				gradientF = 0;
				gradientG = 0;
				gradientH = 0;
				blur = 0;
				float gradientA = 0;
				float gradientB = 0;
				
				// Gaussian-weighted sums over the window, clamped at the frame edges
				for (int j = -roi; j <= roi; j++) {
					// Out-of-frame rows are clamped to the nearest edge row, so border pixels
					// count edge samples more than once; for example, at y=2 with roi 7, j=-7
					// reads row 0.
					yposition = y + j;
					if (yposition < 0)
						yposition = 0;
					if (yposition >= frameHeight)
						yposition = frameHeightM;
					
					for (int i = -roi; i <= roi; i++) {
						xposition = x + i;
						if (xposition < 0)
							xposition = 0;
						if (xposition >= frameWidth)
							xposition = frameWidthM;

						// The 2-D weight is the product of two 1-D Gaussian taps, which makes the
						// window weighting separable.
						factorF = g[j+roi]*g[i+roi];
						
						float b1 = kpart1[1][yposition][xposition];
						float b2 = kpart2[1][yposition][xposition];
						float b3 = kpart3[1][yposition][xposition];
						
						gradientF += factorF*b1*b1;
						gradientG += factorF*b1*b2;
						gradientH += factorF*b2*b2;
						gradientA += factorF*b1*b3;
						gradientB += factorF*b2*b3;
					}
				}
				
				// Fills inverse with the inverse of the symmetric matrix [F G; G H] and returns
				// its determinant.
				float det = MathUtil.invert2x2(gradientF, gradientG, gradientG, gradientH, inverse);
				
				MathUtil.eigenvalues2x2(gradientF, gradientG, gradientH, evs);
				// The magnitude of evs[1] becomes this pixel's confidence and its error weight.
				maxResponse = evs[1];
				if (maxResponse < 0)
					maxResponse = -maxResponse;

				if (maxResponse > 0 && det != 0) {
					// Solves [F G; G H][vx vy] = -[A B], which is the least-squares fit of the
					// following frame's response as a mix of the preceding and current responses.
					vx[y][x] = -(inverse[0][0]*gradientA + inverse[0][1]*gradientB);
					vy[y][x] = -(inverse[1][0]*gradientA + inverse[1][1]*gradientB);
					errorWeight[y][x] = maxResponse;
					if (flags != null)
						flags[y][x] = 0;
					sumX += vx[y][x];
					sumY += vy[y][x];
					Ea += maxResponse;
					if (maxResponse > Emax)
						Emax = maxResponse;
					count++;
					
					// Debug output for a small probe region
					if (frameNumber == 0 && x >= 120 && x < 130 && y >= 120 && y < 130) {
						System.out.print(decode("") + x + "" + y + decode(""));
						System.out.println(decode("") + vx[y][x] + decode("") + vy[y][x]);
						System.out.print(decode("") + det);
						System.out.println(decode("") + gradientF + "" + gradientG + ""
							+ gradientG + "" + gradientH);
						System.out.println(decode("") + gradientA + "" + gradientB);
						System.out.println(decode("") + inverse[0][0] + "" + inverse[0][1]
							+ "" + inverse[1][0] + "" + inverse[1][1]);
					}
				} else {
					// Pixels where the system cannot be solved get the marker in both components,
					// and errorWeight is not written for them.
					vx[y][x] = future;
					vy[y][x] = future;
				}
			}
		}

		// Mean flow and mean weight are taken over solved pixels only.
		sumX /= count;
		sumY /= count;
		Ea /= count;
		System.out.println(decode("") + frameNumber + decode("") + sumX + decode("") + sumY);
		System.out.println(decode("") + Ea + decode("") + Emax);

		// Reject weak responses below a fraction of the maximum
		float errorThreshold = thresholdRatio * Emax;

		int accepted = 0;
		for (int y = yMin; y <= yMaxM; y++) {
			float[] errorRow = errorWeight[y];
			for (int x = xMin; x <= xMaxM; x++) {
				if (errorRow[x] < errorThreshold) {
					vx[y][x] = future;
					vy[y][x] = future;
				} else {
					accepted++;
				}
			}
		}
		System.out.println(decode("") + frameNumber + " " + accepted + decode(""));

		// The mask is written before smoothing, so it records exactly the pixels that survived the
		// threshold.
		FlowPipeline2.writeMask(flowWriter.frames, frameNumber, vx, future);
		
		// Smooth vx and vy with the diffusion stepper
		System.out.println(decode(""));
		Stepper stepper = new Diffuser(regularWeight, 1.5f);
		
		FloatImage vxImage = FloatMatrix.fromData("", vx);
		// One output buffer serves both components; it is refilled from vy before the second pass.
		FloatMatrix smoothed = new FloatMatrix(decode(""), frameWidth, frameHeight, -1);
		GridProcessor.copyExcludingValue(vxImage, smoothed, future);
		
		for (int iteration = 0; iteration < iterationCount; iteration++) {
			// With 200 iterations, snapshots are saved at iterations 0, 50, 100 and 150.
			if (FlowPipeline2.verbose > 1 && iteration%50 == 0) {
				FloatGridIO.saveGray(smoothed, decode("")+frameNumber+""+iteration+decode(""));
			}
			stepper.step(vxImage, smoothed, future);
		}
		GridProcessor.maxDifference(decode(""), vxImage, smoothed, future);
		FloatGridIO.computeRange(decode(""), smoothed, null);
		// The smoothed result is copied into vxImage, the image built from vx, before smoothed is
		// reused for vy.
		FloatGridIO.copyData(smoothed, vxImage);
		
		FloatImage vyImage = FloatMatrix.fromData("", vy);
		GridProcessor.copyExcludingValue(vyImage, smoothed, future);
		for (int iteration = 0; iteration < iterationCount; iteration++) {
			stepper.step(vyImage, smoothed, future);
		}
		GridProcessor.maxDifference(decode(""), vyImage, smoothed, future);
		FloatGridIO.copyData(smoothed, vyImage);
		
		System.out.println(decode(""));
	}

	/**
	 * Reads optional setting overrides from the properties.
	 */
	public FlowSolver3(Properties p) {
		System.out.println(decode(""));
		
		String t = (String) p.get(decode(""));
		if (t != null) {
			thresholdRatio = Float.parseFloat(t);
			System.out.println(decode("")+thresholdRatio);
		}

		t = (String) p.get(decode(""));
		if (t != null) {
			regularWeight = Float.parseFloat(t);
			System.out.println(decode("")+regularWeight);
		}

		t = (String) p.get(decode(""));
		if (t != null) {
			windowSize = Integer.parseInt(t);
			System.out.println(decode("")+windowSize);
		}

		t = (String) p.get(decode(""));
		if (t != null) {
			iterationCount = Integer.parseInt(t);
			System.out.println(decode("")+iterationCount);
		}

		System.out.println("");
	}

	/** XOR-decodes an embedded string. */
	private static String decode(String encoded) {
		// XORs each character with a key that repeats every five positions. Applying it twice
		// returns the input, and empty input gives an empty string.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 63;
					break;
				case 1:
					key = 126;
					break;
				case 2:
					key = 57;
					break;
				case 3:
					key = 95;
					break;
				default:
					key = 87;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
