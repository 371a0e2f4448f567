/*
 * Estimates a dense optical-flow field from one structure tensor per pixel, summed over a Gaussian
 * window and over the first frameCount derivative images. When regularization is on, each sample
 * is first divided by a noise level that grows with gradient strength, and a prior is added to the
 * tensor diagonal. Pixels with a non-zero eigen[1] magnitude are solved; afterwards, any pixel
 * whose stored lambda falls below a fraction of the frame's largest value gets the sentinel. A
 * mask is then written from the unsmoothed u grid, and u and v are each diffused with the sentinel
 * excluded.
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

// #######################################################################

// Flow estimation from structure tensors summed over all channels,
// optionally noise-regularized, followed by iterative smoothing of the flow.

class TensorFlowSolver implements Processor
  {
    static final int verbosityLevel = 1;

    /**
     * This is a fraction of the frame's largest accepted eigen value, not an absolute level; with
     * 0.2 and a maximum of 50, pixels below 10 are dropped.
     */
    float relativeThreshold = 0.2f;
    int windowSize = 15; // size of the Gaussian-weighted window over which
    // derivatives are accumulated
    int iterations = 200;
    float stepSize = 0.1f;
    /**
     * Sets how many derivative images are summed into each tensor; the data arrays are sized by
     * it, so ix, iy and it must each hold at least this many.
     */
    int frameCount = 3;
    /**
     * Switches on both the per-sample noise normalisation and the diagonal prior in process.
     */
    boolean regularized = false;
    /**
     * Scales the summed squared gradient when the noise level is formed.
     */
    float smoothingWeight = 0.08f;
    /**
     * Added to the scaled gradient, so with a non-negative weight the noise divisor is at least
     * this value.
     */
    float noiseFloor = 1;
    /**
     * Its reciprocal is added to both diagonal entries of the tensor; with 2, each diagonal gains
     * 0.5.
     */
    float priorWeight = 2;


// ------------------------------------------------------------------------

	public void process (int frameIndex, int ignored,
						 FloatImage [] ix, FloatImage [] iy, FloatImage [] it,
						 float [] [] uf, float [] [] vf, float [] [] lambda,
						 float [] [] omega, FlowPipeline2 pipe) throws IOException
	  {
		// Marks pixels without a flow estimate, both after the solve and after the relative
		// threshold.
		final float SENTINEL = Float.POSITIVE_INFINITY;
		int nChannels = ix.length;

		int imageWidth = ix[0].getWidth();
		int imageHeight = ix[0].getHeight();
		int ixLast = imageWidth - 1;
		int iyLast = imageHeight - 1;
		int yStart = 0;
		int yEnd = imageHeight - 1;
		int xStart = 0;
		int xEnd = imageWidth - 1;

		float maxLambda = 0;
		float [] eigen = new float [2];
		int W1 = 1;

		double vSumU = 0;
		double vSumV = 0;
		double vSumL = 0;
		int vCount = 0;

		// The arrays are indexed by frame/channel c and read as [y][x]; the FloatMatrix casts fail
		// for other image types.
		float [] [] [] ixData = new float [frameCount] [] [];
		for (int i = 0; i < frameCount; i++)
			ixData[i] = ((FloatMatrix) ix[i]).getData2();
		float [] [] [] iyData = new float [frameCount] [] [];
		for (int i = 0; i < frameCount; i++)
			iyData[i] = ((FloatMatrix) iy[i]).getData2();
		float [] [] [] itData = new float [frameCount] [] [];
		for (int i = 0; i < frameCount; i++)
			itData[i] = ((FloatMatrix) it[i]).getData2();

		Assert.check ((windowSize & 1) == 1);
		int halfWinSize = windowSize / 2;
		float [] win = ImageKernels.createGaussianWeights (windowSize);
		float [] [] m2inv = new float [2] [2];

		// For each point in the output matrix

		for (int y = yStart; y <= yEnd; y++)
		  {
			for (int x = xStart; x <= xEnd; x++)
			  {

				float Dxx = 0;
				float Dxy = 0;
				float DxyReverse = 0;
				float Dyy = 0;
				float Dxt = 0;
				float Dyt = 0;

				// Every channel's contribution is added into the same six sums, so each pixel gets
				// a single combined tensor.
				float scale = 1;
				// Accumulate Gaussian-weighted derivative matrices
				// across search window and across channels.

				for (int yWinRel = - halfWinSize; yWinRel <= halfWinSize; yWinRel++)
				  {
					// Offsets that fall outside the image are clamped to the nearest border row or
					// column; for example, x = 1 with offset -7 reads column 0.
					int yWin = y + yWinRel;
					if (yWin < 0) yWin = 0;
					if (yWin >= imageHeight) yWin = iyLast;
					for (int xWinRel = - halfWinSize; xWinRel <= halfWinSize; xWinRel++)
					  {
						int xWin = x + xWinRel;
						if (xWin < 0) xWin = 0;
						if (xWin >= imageWidth) xWin = ixLast;

						float weight = win [yWinRel + halfWinSize] *
											   win [xWinRel + halfWinSize];


						// The regularized branch computes one noise value per window sample,
						// shared by all channels at that sample.
						if (regularized)
						  {
							// calculate noise level based on gradient strength and
							// a user-defined smoothingWeight

							float gradient = 0;
							for (int c = 0; c < frameCount; c++)
							  {
								float ixValue = ixData[c] [yWin] [xWin];
								float iyValue = iyData[c] [yWin] [xWin];
								gradient += ixValue * ixValue + iyValue * iyValue;
							  }
							// Example: a gradient sum of 50 with weight 0.08 gives a cutoff of 4,
							// and adding noiseFloor 1 gives a noise of 5, so every term from this
							// sample is divided by 5 and strong edges count for relatively less.
							float cutoff = smoothingWeight * gradient;
							float noise = cutoff + noiseFloor;

							// normalize by absolute noise level

							for (int c = 0; c < frameCount; c++)
							  {
								float ixValue = ixData[c] [yWin] [xWin];
								float iyValue = iyData[c] [yWin] [xWin];
								float itValue = itData[c] [yWin] [xWin];
								Dxx += weight * ixValue * ixValue / noise;
								Dxy += weight * ixValue * iyValue / noise;
								Dyy += weight * iyValue * iyValue / noise;
								Dxt += weight * ixValue * itValue / noise;
								Dyt += weight * iyValue * itValue / noise;
							  }
						  }
						else
						  {
							for (int c = 0; c < frameCount; c++)
							  {
								float ixValue = ixData[c] [yWin] [xWin];
								float iyValue = iyData[c] [yWin] [xWin];
								float itValue = itData[c] [yWin] [xWin];
								Dxx += weight * ixValue * ixValue;
								Dxy += weight * ixValue * iyValue;
								Dyy += weight * iyValue * iyValue;
								Dxt += weight * ixValue * itValue;
								Dyt += weight * iyValue * itValue;
							  }
						  }
					  }
				  }
				// The tensor is symmetric; the lower-left entry starts at 0, so adding Dxy makes
				// it equal to the upper-right one.
				DxyReverse += Dxy;

				// set up and solve the 2x2 symmetric linear system

				if (regularized)
				  {
					// Adding the prior raises both eigenvalues by the same amount, which keeps the
					// solve away from a singular matrix in flat regions.
					float priorScale = 1 / priorWeight;
					Dxx += priorScale;
					Dyy += priorScale;
				  }
				// The value returned by the inversion is kept only for the diagnostic printout
				// below.
				float D = MathUtil.invert2x2 (Dxx, Dxy, DxyReverse, Dyy, m2inv);

				// Accept the solution only where the magnitude of the
				// second eigenvalue is non-zero.

				MathUtil.eigenvalues2x2 (Dxx, Dxy, Dyy, eigen);
				// The magnitude is used, so a negative eigen[1] is accepted as long as it is
				// non-zero; only an exactly zero value is rejected here.
				float lambda2 = eigen [1];
				if (lambda2 < 0) lambda2 = - lambda2;
				if (lambda2 > 0)
				{
					// The flow solves the tensor system against the negated time terms, using the
					// inverse filled in by invert2x2.
					uf [y] [x] = - (m2inv [0] [0] * Dxt + m2inv [0] [1] * Dyt);
					vf [y] [x] = - (m2inv [1] [0] * Dxt + m2inv [1] [1] * Dyt);
					lambda [y] [x] = lambda2;
					// The omega grid is optional; when it is supplied, solved pixels get 0.
					if (omega != null)
						omega [y] [x] = 0;
					// Only solved pixels enter the averages and the maximum that later sets the
					// relative threshold.
					vSumU += uf [y] [x];
					vSumV += vf [y] [x];
					vSumL += lambda2;
					if (lambda2 > maxLambda)
						maxLambda = lambda2;
					vCount++;
					// On frame 0 only, full solve details are printed for the 10x10 block with x
					// and y in 120 to 129.
					if (frameIndex == 0)
						if (x >= 120 && x < 130 && y >= 120 && y < 130)
						{
							System.out.print (decodeString("")
									+ x + "" + y + decodeString(""));
							System.out.println (decodeString("") + uf [y] [x] +
									decodeString("") + vf [y] [x]);
							System.out.print (new StringBuffer (decodeString("")).append(D).toString());
							System.out.println (decodeString("") +
									Dxx + "" + Dxy + "" + DxyReverse + "" + Dyy);
							System.out.println (decodeString("") + Dxt + "" + Dyt);
							System.out.println (decodeString("") +
									m2inv [0] [0] + "" + m2inv [0] [1] + "" +
									m2inv [1] [0] + "" + m2inv [1] [1]);
						}
				}
				else
				{
					// Rejected pixels get the sentinel in both flow grids; their lambda entry is
					// not written here.
					uf [y] [x] = SENTINEL;
					vf [y] [x] = SENTINEL;
				}
			}
		}

		// These double divisions give NaN when no pixel was solved.
		double vAveU = vSumU / vCount;
		double vAveV = vSumV / vCount;
		double vAveL = vSumL / vCount;

		System.out.println (decodeString("") + frameIndex + decodeString("") + vAveU + decodeString("") + vAveV);
		System.out.println (decodeString("") + vAveL + decodeString("") + maxLambda);

		// The cutoff is computed after the full pass because it depends on the frame's largest
		// accepted value.
		float threshold = relativeThreshold * maxLambda;
		int xyCount = 0;

		for (int y = yStart; y <= yEnd; y++)
		{
			float [] lambdaRow = lambda [y];
			for (int x = xStart; x <= xEnd; x++)
			{
				// Pixels below the cutoff get the sentinel in both grids; xyCount counts the
				// pixels that survive and is printed.
				if (lambdaRow [x] < threshold)
					uf [y] [x] = vf [y] [x] = SENTINEL;
				else
					xyCount ++;
			}
		}

		System.out.println (decodeString("") + frameIndex + " " +
										   xyCount + decodeString(""));
		// save flow mask based on pre-smoothed uMatrix

		FlowPipeline2.writeMask (pipe.frames, frameIndex, uf, SENTINEL);

		// smooth both flow components with the stepper

		System.out.println (decodeString(""));
		// One stepper, with the configured step size, is shared by the u and v passes.
		Stepper stepper = new Diffuser (stepSize, (float) 1.5);

		FloatImage sBand = FloatMatrix.fromData ("", uf);

		FloatMatrix scratch = new FloatMatrix
				(decodeString(""), imageWidth, imageHeight, -1);
		// Seeds the working grid from u, with sentinel pixels handed to the copy helper to be left
		// out.
		GridProcessor.copyExcludingValue (sBand, scratch, SENTINEL);

		for (int n = 0; n < iterations; n++)
		{
			// When verbosity is above 1, a snapshot is saved every 50 iterations.
			if (FlowPipeline2.verbose > 1)
				if (n % 50 == 0)
					FloatGridIO.saveGray (scratch,
							decodeString("") + frameIndex + "" + n + decodeString(""));
			stepper.step (sBand, scratch, SENTINEL);
		}
		GridProcessor.maxDifference (decodeString(""), sBand, scratch, SENTINEL);
		FloatGridIO.computeRange (decodeString(""), scratch, null);

		// Copies the smoothed u values back into the band built from uf, before the scratch grid
		// is reused for v.
		FloatGridIO.copyData (scratch, sBand);

		sBand = FloatMatrix.fromData ("", vf);
		// Reseeds the scratch grid from v, so that the v pass starts from v and not from smoothed
		// u.
		GridProcessor.copyExcludingValue (sBand, scratch, SENTINEL);

		for (int n = 0; n < iterations; n++)
			stepper.step (sBand, scratch, SENTINEL);
		GridProcessor.maxDifference (decodeString(""), sBand, scratch, SENTINEL);
		FloatGridIO.copyData (scratch, sBand);

		System.out.println (decodeString(""));
	  }

// ========================================================================

	public TensorFlowSolver (Properties systemProperties)
	  {
		// Each tensor.* property that is present replaces one default and is echoed. Parse errors
		// propagate as NumberFormatException, and absent keys keep the defaults.
		System.out.println (decodeString(""));

		String relThres = (String) systemProperties.get ("tensor.threshold");
		if (relThres != null)
		  {
			relativeThreshold = Float.parseFloat (relThres);
			System.out.println (new StringBuffer (decodeString("")).append(relativeThreshold).toString());
		  }

		String stepRatio = (String) systemProperties.get ("tensor.step");
		if (stepRatio != null)
		  {
			stepSize = Float.parseFloat (stepRatio);
			System.out.println (new StringBuffer (decodeString("")).append(stepSize).toString());
		  }

		String frames = (String) systemProperties.get ("tensor.frames");
		if (frames != null)
		  {
			// This is the number of derivative images summed per pixel; process indexes ix, iy and
			// it up to this count.
			frameCount = Integer.parseInt (frames);
			System.out.println (new StringBuffer (decodeString("")).append(frameCount).toString());
		  }

		String shelterSize = (String) systemProperties.get ("tensor.window");
		if (shelterSize != null)
		  {
			// The value must be odd, because process asserts it.
			windowSize = Integer.parseInt (shelterSize);
            System.out.println (new StringBuffer (decodeString("")).append(windowSize).toString());
          }

	    String iterString =
	    			(String) systemProperties.get ("tensor.iterations");
	    if (iterString != null)
	      {
			iterations = Integer.parseInt (iterString);
			System.out.println (new StringBuffer (decodeString("")).append(iterations).toString());
		  }

	    // Regularization is only ever switched on here, never off; a missing key leaves it false.
	    String noiseLess = (String) systemProperties.get ("tensor.regularized");
	    if (noiseLess != null)
	      {
	    	if (noiseLess.startsWith ("") || noiseLess.startsWith (""))
	    	  {
				regularized = true;
				System.out.println (new StringBuffer (decodeString("")).append(regularized).toString());
	    	  }
		  }

		System.out.println ("");
      }

    /**
     * XORs each character with one of five constants picked by its index modulo 5, so applying it
     * twice returns the input; an empty input returns an empty string.
     */
    private static String decodeString(String str) {
         char[] c = str.toCharArray();
         for (int i = 0; i < c.length; i++) {
             switch (i % 5) {
             case 0: c[i] ^= 96; break;
             case 1: c[i] ^= 80; break;
             case 2: c[i] ^= 21; break;
             case 3: c[i] ^= 11; break;
             default: c[i] ^= 92; break;
            }
         }
         return new String(c);
     }
  }
