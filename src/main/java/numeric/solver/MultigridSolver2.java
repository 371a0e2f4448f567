/*
 * Smooths an image inside a mask with a multigrid solver, and includes checks, demos and a
 * command-line driver. multigridCycle first fills gaps along each row. It then resamples the image
 * and mask onto a square power-of-two grid and runs vcycle. vcycle relaxes with red-black
 * Gauss-Seidel, restricts residuals and masks down to minGridSize, and adds upsampled corrections
 * on the way back up. interpolateIntoImage then writes the grid back into the masked pixels. The
 * smoothing step counts are static fields that multigridCycle sets before vcycle reads them.
 * errorCount and maxError likewise add up across the verification calls, and all console text
 * passes through decodeString.
 */
package numeric.solver;

import app.Assert;
import app.imaging.FloatGrid;
import app.imaging.FloatGridIO;
import app.imaging.FloatGrids;
import app.imaging.FloatImage;
import app.imaging.Grid;
import app.imaging.ImageConverter;
import cli.ArgParser;
import numeric.RandomGenerator2;

import java.io.IOException;

/**
 * Multigrid smoothing of images under a constraint mask, together with
 * test and demo helpers.
 */
public class MultigridSolver2 {

    /**
     * Compared against float pixels in solveImageFile; the int widens to 0.0F, so only exact zeros
     * (including -0.0F) count as zero.
     */
    private static final int zeroValue =  0x00000000;

    /**
     * Shared by every smoothing call inside vcycle. multigridCycle overwrites all four on each
     * call, so a direct call to vcycle uses whatever the last cycle left, or these defaults.
     */
    private static int    preSmoothSteps = 5;
    private static int coarseSmoothSteps = 50;
    private static int   postSmoothSteps = 5;
    private static int finestSmoothSteps = 10;

    /**
     * vcycle keeps halving while the level size is at least this value. A 64 grid yields levels of
     * 64, 32 and 16, and the 16 level gets the coarse smoothing.
     */
    private static int minGridSize = 16;

    /**
     * Use multigrid to smooth an image to the extent allowed by
     * the corresponding constraint image. The constraint image
     * contains pixels with values <b>0</b> and <b>4095</b>. Gaps in
     * the image are first filled by linear interpolation of
     * adjacent pixels, then the image is smoothed by a multigrid cycle
     * applied to the image and constraint image.
     *
     * @param image       the image to smooth
     * @param constraints the image containing smoothing constraints
     */
    public static void multigridCycle (FloatImage image,
				       FloatImage constraints)
    {
	// Rewrites runs of image pixels in place before any resampling, so the grid sees the filled
	// values.
	fillGaps (image, constraints);

	int width = image.getWidth ();
	int height = image.getHeight ();

	// get the pixel arrays:
	FloatGrid fGrid = (FloatGrid) image;
	// The casts require both images to be FloatGrid; the flat arrays are read row-major with a
	// stride of width by bilinearSample below.
	FloatGrid cGrid = (FloatGrid) constraints;
	float [] fPixels = fGrid.getPixels ();
	float [] cPixels = cGrid.getPixels ();

	Assert.check (constraints.getWidth () == image.getWidth ());
	Assert.check (constraints.getHeight () == image.getHeight ());

	// Diagnostic output only; the labels come from decodeString.
	System.out.println (decodeString(
				"")
			    + width + " " + height);
	// Narrow images get about four to ten times more smoothing per level. The coarser hierarchy
	// for them has few levels, so more sweeps make up for it.
	if (width < 64) {
	    preSmoothSteps = 20;
	    coarseSmoothSteps = 200;
	    postSmoothSteps = 50;
	    finestSmoothSteps = 50;
	} else {
	    preSmoothSteps = 5;
	    coarseSmoothSteps = 50;
	    postSmoothSteps = 5;
	    finestSmoothSteps = 10;
	}
	// The grid is square and a power of two per side, as vcycle requires. A 40x50 image gives
	// log2Ceil 6 on both axes, so the grid is 64x64. A 100x40 image gives 128 and 64, which is
	// widened to 128x128.
	int gridWidth = 1 << log2Ceil (image.getWidth ());
	int gridHeight = 1 << log2Ceil (image.getHeight ());
	if (gridWidth < gridHeight) gridWidth = gridHeight;
	if (gridHeight < gridWidth) gridHeight = gridWidth;

	float [][] uu = new float [gridHeight][gridWidth];

	// copy the values from the image to the grid:
	float gridCountX  = gridWidth - 1;
	float gridCountY  = gridHeight - 1;
	float xScale = (image.getHeight () - 1) / gridCountY;
	float yScale = (image.getWidth () - 1) / gridCountX;
	float scaleU = 0.24981685F;
	// Maps grid corners onto image corners. For height 50 on a 64 grid, strideY = 49/63 ≈ 0.778,
	// so grid row 63 samples image row 49 exactly.
	float strideY = (float) (height - 1) / gridCountY;
	float strideX = (float) (width - 1) / gridCountX;

	System.out.print (decodeString(""));
	printArrayRange (fPixels);
	System.out.print (decodeString(""));
	printArrayRange (cPixels);

	// Every grid cell gets a scaled bilinear sample of the image. bilinearSample clamps at the
	// last row and column, so the far corner stays in range.
	for (int J0 = 0; J0 < gridHeight; J0 ++) {
	    float y = J0 * strideY;
	    for (int I0 = 0; I0 < gridWidth; I0 ++) {
		float x = I0 * strideX;
		float value = scaleU * bilinearSample (fPixels, width, width, height, x, y);
		uu [J0][I0] = value;
	    }
	}
	// repeat, looking for constraints:
	byte [][] constraintGrid = new byte [gridHeight][gridWidth];
	// A grid cell is marked free (1) when its scaled, interpolated constraint exceeds 511. A pixel
	// at 4095 gives about 1023, and one at 2047.5 gives about 511.5, just above the cut. Cells at
	// 0 stay fixed.
	for (int Ja = 0; Ja < gridHeight; Ja ++) {
	    float ya = Ja * strideY;
	    for (int Ia = 0; Ia < gridWidth; Ia ++) {
		float xa = Ia * strideX;
		float constraint = scaleU * bilinearSample (cPixels, width, width, height, xa, ya);
		if (constraint > 511.0F) {
		    constraintGrid [Ja][Ia] = 0x01;
		} else {
		    constraintGrid [Ja][Ia] = 0x00;
		}
	    }
	}
	// A zero right-hand side at the finest level makes each free cell relax toward the average of
	// its four neighbours. Fixed cells act as boundary values.
	float [][] ff = new float [gridHeight][gridWidth];
	// vcycle updates uu in place, because level 0 of the hierarchy is uu itself.
	// interpolateIntoImage then reads the result back into the image.
	vcycle (uu, ff, constraintGrid);
	// copy the values back:
	interpolateIntoImage (uu, image, constraints);
    }

    /**
     * Runs one V-cycle on square arrays of equal size. The size must be at least minGridSize;
     * otherwise level 0 is never saved and the final check against constraintsArray[0] does not
     * hold.
     */
    public static void vcycle (float[][] uu, float[][] ff, byte[][] constraints)
    {
	int S1 = uu[0].length;
	Assert.check (uu.length == S1);
	Assert.check (ff.length == S1);
	Assert.check (ff[0].length == S1);
	Assert.check (constraints.length == S1);
	Assert.check (constraints[0].length == S1);

	// K counts saved levels. depth = log2Ceil(S1) bounds the arrays, which is more than the loop
	// fills because it stops at minGridSize.
	int K = 0;
	int depth = log2Ceil (S1);
	float [][][] uuArray = new float [depth][][];
	float [][][] ffArray = new float [depth][][];
	byte [][][] constraintsArray = new byte [depth][][];

	float [][] uk = uu;
	float [][] fk = ff;
	byte [][] ck = constraints;

	int Sk = S1;
	// With S1 = 64, levels 0, 1 and 2 (sizes 64, 32, 16) are pre-smoothed and saved. Halving 16
	// gives 8, which triggers the break with K = 2.
	for (; Sk >= minGridSize ; ++K) {
	    gaussSeidelSmooth (uk, fk, ck, preSmoothSteps);
	    System.out.println (decodeString("")
				+ K + decodeString("") + Sk);
	    uuArray [K] = uk; // save for the way back up
	    ffArray [K] = fk;
	    constraintsArray [K] = ck;
	    Sk = Sk / 2;
	    // Breaking here, before ++K, leaves K indexing the coarsest saved level. uk also still
	    // refers to that level's array, which the coarse smoothing below then works on.
	    if (Sk < minGridSize) break;
	    // The coarse level solves for a correction. Its right-hand side is the restricted fine
	    // residual, and it starts from an all-zero guess in the new uk.
	    fk = restrictGrid (computeResidual (uk, fk, ck));
	    // The coarse mask is taken by injection from even-indexed fine cells.
	    ck = restrictMask (ck);
	    uk = new float [Sk][Sk];
	}
	// The coarsest level gets the long smoothing run. When S1 equals minGridSize, this is the same
	// array that was just pre-smoothed.
	gaussSeidelSmooth (uk, fk, ck, coarseSmoothSteps);
	// Walks back up from level K-1 to 0. Each level adds the upsampled solution of the level just
	// below it (index K+1), then post-smooths.
	while (--K >= 0) {
	    uk = uuArray [K];
	    fk = ffArray [K];
	    ck = constraintsArray [K];
	    System.out.println (decodeString("") + K
				+ decodeString("") + uk.length);
	    // The correction is added only where the fine mask is nonzero, so fixed cells keep their
	    // values through the cycle.
	    addUpsampledCorrection (uk, uuArray [K + 1], ck);
	    gaussSeidelSmooth (uk, fk, ck, postSmoothSteps);
	}
	// After the loop, ck, uk and fk are the level-0 arrays, that is, the caller's own arrays,
	// which get a final smoothing.
	Assert.check (ck == constraintsArray [0]);
	gaussSeidelSmooth (uk, fk, ck, finestSmoothSteps);
    }

    /**
     * Writes the grid back row by row. Only pixels whose constraint exceeds the threshold change,
     * and each new value is a bilinear grid sample times a fixed scale; all other pixels keep
     * their values.
     */
    private final static void interpolateIntoImage (float[][] uu, 
						    FloatImage image,
						    FloatImage constraints)
    {
	int Smesh = uu.length;
	int Shigh = uu[0].length;
	int Slow = image.getHeight ();
	int width = image.getWidth ();
	// Here xScale maps image rows to grid rows. For a 50-high image on a 64 grid it is 63/49 ≈
	// 1.286, so row 49 lands on grid row 63.
	float xScale = (Smesh - 1) / (Slow - 1F);
	float yScale = (Shigh - 1) / (width - 1F);
	float scale = 4.0029325F;
	float threshold = 3685.5F;
	float [] pixel = image.getData ();
	float [] constraint = constraints.getData ();
	for (int i0 =0; i0 < Slow; i0 ++) {
	    float y = i0 * xScale;
	    image.readRegion (0, i0, width - 1, i0, pixel);
	    constraints.readRegion (0, i0, width - 1, i0, constraint);
	    for (int j0 = 0; j0 < width; j0 ++) {
		// Pixels with a constraint at or below the threshold are left as they are in the row
		// buffer, which is written back unchanged.
		if (constraint [j0] > threshold) {
		    float x = j0 * yScale;
		    pixel [j0] = scale * FloatGrids.bilinearSample (uu, Shigh, Smesh, x, y);
		}
	    }
	    image.writeRegion (0, i0, width - 1, i0, pixel);
	}
    }

    /**
     * Threshold the image into discrete values 0 and 4095.
     */
    public static void thresholdImage (FloatImage image)
    {
	int width = image.getWidth ();
	int height = image.getHeight ();
	float [] pixel = image.getData ();
	// The cut is 2047.5; a pixel exactly at 2047.5 becomes 0 because the test is strictly greater.
	float threshold = 4095F * 0.5F;
	for (int i0 =0; i0 < height; i0 ++) {
	    image.readRegion (0, i0, width - 1, i0, pixel);
	    for (int j0 = 0; j0 < width; j0 ++) {
		if (pixel [j0] > threshold) {
		    pixel [j0] = 4095F;
		} else {
		    pixel [j0] = 0F;
		}
	    }
	    image.writeRegion (0, i0, width - 1, i0, pixel);
	}
    }

    /**
     * Apply red-black Gauss-Seidel iteration to smooth values within <b>u</b>.
     * @param ff the constant to the right - unchanged
     * @param constraints whether smoothing is allowed or not
     */
    static void gaussSeidelSmooth (float[][] uu, 
				   float[][] ff,
				   byte[][] constraints,
				   int iterations)
    {
	// Only interior cells (1 to S1-2) are updated, so the outer ring acts as fixed boundary
	// values. Cells whose mask byte is 0 are skipped too. A null mask updates the whole interior.
	int S1 = uu.length;
	Assert.check (uu [0].length == S1);
	Assert.check (ff.length == S1);
	Assert.check (ff[0].length == S1);
	if (constraints != null) {
	    Assert.check (constraints.length == S1);
	    Assert.check (constraints[0].length == S1);
	}
	int S = S1 - 1; // the i=S plane is fixed boundary conditions
	// The mesh spacing is H = 1/S1. For S1 = 64, h2f = 1/4096, which scales the right-hand side in
	// the update.
	float H = 1F / S1;
	float h2f = H * H;
	float weight = 1F;
	float deltaAcc = 0F;
	float delta = 0.6F;
	for (int iter = 0; iter < iterations; iter ++) {
	    float iterDelta = deltaAcc;
	    deltaAcc = 0F;
	    // Pass k = 0 updates cells with I+J even, and pass k = 1 updates cells with I+J odd. Each
	    // cell of one colour reads only cells of the other colour, so the order within a pass does
	    // not affect the result.
	    for (int k = 0; k < 2; k ++) {
		for (int I = 1; I < S1 - 1; I ++) {
		    // For k = 0, even rows start at column 2 and odd rows at column 1. Both choices keep
		    // I+J even, and the roles swap for k = 1.
		    int start = ((I % 2) == k) ? 2 : 1;
		    for (int J = start; J < S1 - 1; J += 2) {
			if (constraints != null && constraints [I][J] == 0) {
			    continue;
			}
			// The stencil:
			float Xn = uu [I + 1][J];
			float Xs = uu [I - 1][J];
			float Xe = uu [I][J + 1];
			float Xw = uu [I][J - 1];
			// The update solves (Xn+Xs+Xe+Xw-4u)/h² = f for u. That gives u = (sum - h²f)/4, which
			// is the same sign convention computeResidual uses.
			float residual = -h2f * ff[I][J];
			float value = 0.25F *
			    (Xn + Xs + Xe + Xw + residual);
			float xDiff = (uu[I][J] - value);
			deltaAcc += xDiff * xDiff;
			uu [I][J] = value;
		    }
		}
	    }
	}
    }

    /**
     * Apply in-place lexicographic iteration to smooth values within <b>u</b>.
     * @param ff the constant to the right - unchanged
     * @param constraints whether smoothing is allowed or not (can be null)
     */
    static void jacobiSmooth (float[][] u, 
			      float         [][] ff,
			      byte[][] constraints,
			      int iterations)
    {
	// Updates in place in row order, so each cell already sees the new values of its north-west
	// neighbours from this sweep. Masking and boundaries work as in gaussSeidelSmooth, and each
	// iteration prints a line.
	int S1 = u.length; // # of cells per axis
	Assert.check (u[0].length == S1);
	Assert.check (ff.length == S1);
	Assert.check (ff[0].length == S1);
	if (constraints != null) {
	    Assert.check (constraints.length == S1);
	    Assert.check (constraints[0].length == S1);
	}
	int S = S1 - 1; // the i=S plane is fixed boundary conditions
	float H = 1F / S1;
	final float h2f = H * H;
	for (int iter = 0; iter < iterations; iter ++) {
	    System.out.println (decodeString("") + iter);
	    for (int i = 1; i < S1 - 1; i++) {
		for (int j = 1; j < S1 - 1; j ++) {
		    if (constraints != null && constraints [i][j] == 0) {
			continue;
		    }
		    // The stencil:
		    float Xn = u [i + 1][j];
		    float Xs = u [i - 1][j];
		    float Xe = u [i][j + 1];
		    float Xw = u [i][j - 1];
		    float residual = -h2f * ff[i][j];
		    float value = 0.25F *
			(Xn + Xs + Xe + Xw + residual);
		    u [i][j] = value;
		}
	    }
	}
    }


    /**
     * Returns r = f - L(u), where L is the five-point Laplacian divided by H². This is the
     * residual the coarse level must cancel. Boundary cells and fixed cells get a residual of
     * zero, so only free interior cells drive the coarse correction.
     */
    private final static float [][] computeResidual (float [][] uu,
						     float [][] ff,
						     byte [][] constraints)
    {
	int S1 = uu.length;
	Assert.check (uu[0].length == S1);
	float [][] rr = new float [S1][S1];
	int S = S1 - 1; // the i=S plane is fixed boundary conditions
	float H = 1F / S1;
	// Unlike the smoothers, h2f here is 1/H². With S1 = 64 it is 4096, so a stencil sum off by
	// 0.001 shifts the residual by about 4.1.
	float h2f = 1F / (H * H);
	System.out.println (decodeString("") + h2f);
	for (int I = 0; I < S1; I ++) {
	    for (int J = 0; J < S1 ; J ++) {
		if (constraints != null && constraints [I][J] == 0) {
		    rr [I][J] = 0F;
		} else {
		    // The stencil:
		    if ((J == 0) ||
			(I == 0) ||
			(J == S) ||
			(I == S)) {
			rr [I][J] = 0F; // boundary
		    } else {
			float Xn = uu [I + 1][J];
			float Xs = uu [I - 1][J];
			float Xe = uu [I][J + 1];
			float Xw = uu [I][J - 1];
			float X  = uu [I][J];
			float fIJ = ff [I][J];
			// Example: with neighbours 1, 1, 1, 1, X = 0.5 and f = 0, the stencil sum is 2. The
			// residual is therefore -2·4096 = -8192.
			float residual = -h2f * (Xn  + Xs + Xe + Xw - 4F * X) + fIJ;
			rr [I][J] = residual;
		    }
		}
	    }
	}
	return rr;
    }

    /**
     * Return the largest absolute scaled residual over the unconstrained
     * interior cells.
     */
    static float maxResidual (float [][] uu, float [][] ff, byte [][] constraints)
    {
	// Scales the stencil by 0.25 rather than 1/H², so the value is in per-cell update units. It
	// returns 0 when no free interior cell exists.
	int S1 = uu.length;
	Assert.check (uu [0].length == S1);
	int S = S1 - 1; // the i=S plane is fixed boundary conditions
	float value;
	float max = 0F;
	float H = 1F / S1;
	final float h2f = H * H;

	for (int I = 1; I < S1 - 1; I ++ ) {
	    for (int J = 1; J < S1 - 1 ; J ++) {
		if (constraints != null && constraints [I][J] == 0) {
		    continue;
		}
		float Xn = uu [I + 1][J];
		float Xs = uu [I - 1][J];
		float Xe = uu [I][J + 1];
		float Xw = uu [I][J - 1];
		float X  = uu [I][J];
		float resid = ff [I][J];
		value = 0.25F * (Xn + Xs + Xe + Xw - 4F * X) + resid;
		if (value < 0F) {
		    value = -value;
		}
		if (value > max) {
		    max = value;
		}
	    }
	}
	return max;
    }

    /**
     * Check for break in adjacent constraint image values along a
     * horizontal line, then interpolate corresponding image values.
     */
    private final static void fillGaps (FloatImage image,
					FloatImage constraints)
    {
	// Works one row at a time. A pixel counts as masked when its constraint is nonzero. Between a
	// turn-on and the next turn-off, the row is replaced by a straight line from the pixel just
	// before the run to the last pixel of the run.
	int height = image.getHeight ();
	int width = image.getWidth ();
	float [] pixels = image.getData ();
	float [] cpixels = constraints.getData ();
	for (int i0 =0; i0 < height; i0 ++) {
	    image.readRegion (0, i0, width - 1, i0, pixels);
	    constraints.readRegion (0, i0, width - 1, i0, cpixels);
	    // A row that starts masked uses column 0 as the start of its first run. A run still open
	    // at the end of the row is not refilled.
	    int previous = 0;
	    float previousV = pixels [previous];
	    int previousM = (cpixels [previous] != 0) ? 1 : 0;
	    for (int j0 = 1; j0 < width; j0 ++) {
		int mask = (cpixels [j0] != 0) ? 1 : 0;
		if (mask != previousM) {
		    if (mask == 1) {
			// turning on; nothing to do; just note the index:
			previous = j0 - 1;
			previousV = pixels [previous];
			previousM = mask;
		    } else {
			// got to a break:
			int next = j0 - 1;
			// The right end is the last masked pixel, so the fill spans previous..next. Example:
			// mask 0 0 1 1 1 0 gives previous = 1 and next = 4. Pixels 1 to 4 become b, b+(e-b)/3,
			// b+2(e-b)/3 and e.
			float nextV = pixels [next];
			// fill with linear interpolation:
			float scale = next - previous;
			float xScale = nextV - previousV;
			// Both endpoints are rewritten with their own values, so only the pixels between them
			// actually change.
			for (int k = previous; k <= next; k ++) {
			    pixels [k] = previousV +
				((k - previous) / scale) * xScale;
			}
			// The -1 is replaced at the next turn-on, before any further fill can use it.
			previous = -1;
			previousM = mask;
		    }
		}
	    }
	    image.writeRegion (0, i0, width - 1, i0, pixels);
	}
    }


    /**
     * Halves each dimension with weights of 0.5 for the centre and 0.125 for each of the four
     * neighbours (the weights sum to 1). Only interior coarse cells are written; the outer ring
     * stays 0, matching the fixed boundary. Both sizes must be even.
     */
    private final static float [][] restrictGrid (float [][] ff1)
    {
	int S1 = ff1.length;
	int S2 = ff1[0].length;
	Assert.check (2 * (S1 / 2) == S1);
	Assert.check (2 * (S2 / 2) == S2);
	int S1next = S1 / 2;
	int S2next = S2 / 2;
	float [][] ff2 = new float [S1next][S2next];
	final int S1minus = S1next - 1;
	final int S2minus = S2next - 1;
	for (int I0 = 1; I0 < S1minus; I0 ++) {
	    int I2 = I0 * 2;
	    int I2plus = I2 + 1;
	    int I2minus = I2 - 1;
	    for (int J0 = 1; J0 < S2minus; J0 ++) {
		int J2 = J0 * 2;
		// Example: coarse cell (1,1) of a 32 grid takes fine (2,2) at weight 0.5, plus (2,1),
		// (2,3), (3,2) and (1,2) at 0.125 each.
		ff2 [I0][J0] = 0.5F * ff1 [I2][J2] +
		    0.125F * (ff1 [I2][J2 - 1] +
			      ff1 [I2][J2 + 1] +
			      ff1 [I2plus][J2] +
			      ff1 [I2minus][J2]);
	    }
	}
	return ff2;
    }

    /**
     * Injection: each coarse cell copies the fine cell at twice its indices, so coarse (3,5) takes
     * fine (6,10). Both sizes must be even.
     */
    private final static byte [][] restrictMask (byte [][] constraints1)
    {
	int S1 = constraints1.length;
	int S2 = constraints1[0].length;
	Assert.check (2 * (S1 / 2) == S1);
	Assert.check (2 * (S2 / 2) == S2);
	int S1next = S1 / 2;
	int S2next = S2 / 2;
	byte [][] constraints2 = new byte [S1next][S2next];
	for (int I0 = 0; I0 < S1next; I0 ++) {
	    int I2 = I0 * 2;
	    for (int J0 = 0; J0 < S2next; J0 ++) {
		constraints2 [I0][J0] = constraints1 [I2][J0 * 2];
	    }
	}
	return constraints2;
    }


    /**
     * Simple bilinear interpolation of coarse error back to fine grid.
     * For variable constraints, use the byte array
     * <b>fineConstraints</b> to select the fine cells that receive
     * the correction.
     *
     * @param fine the finer grid to prolongate to
     * @param coarse the coarser grid containing the correction
     */
    private final static void prolongateCorrection (float[][] fine, 
						    float[][] coarse,
						    byte[][] fineConstraints)
    {
	// Fine cell (I,J) samples the coarse grid at (J/2, I/2), so even fine cells hit coarse nodes
	// and odd ones fall halfway between. The sample is added where the mask allows, or everywhere
	// when the mask is null.
	int S1 = coarse.length;
	int S2 = coarse[0].length;
	int Mx = fine.length;
	int My = fine[0].length;
	Assert.check (S1 * 2 == Mx);
	Assert.check (S2 * 2 == My);
	float xScale = 0.5F;
	float yScale = 0.5F;

	for (int I = 0; I < Mx; I++) {
	    float y = I * yScale;
	    
	    for (int J = 0; J < My; J++) {
		float x = J * xScale;
		if (fineConstraints != null) {
		    if (fineConstraints [I][J] != 0) {
			fine [I][J] += FloatGrids.bilinearSample (coarse, S2, S1, x, y);
		    }
		} else {
		    fine [I][J] += FloatGrids.bilinearSample (coarse, S2, S1, x, y);
		}
	    }
	}
    }

    /**
     * Upsamples the whole coarse grid once, checks it matches the fine size exactly, and adds it
     * cell by cell. Cells with mask byte 0 are not touched, and a null mask adds everywhere.
     */
    private final static void addUpsampledCorrection (float [][] fineValues,
						      float [][] coarseValues,
						      byte [][] fineConstraints)
    {
	int fineN = fineValues.length;
	int fineM = fineValues[0].length;
	float [][] upsampled = FloatGrids.upsample (coarseValues);
	int fineN2 = upsampled.length;
	int fineM2 = upsampled[0].length;
	Assert.check (fineN2 == fineN);
	Assert.check (fineM2 == fineM);
	for (int i = 0; i < fineN; i ++) {
	    for (int j = 0; j < fineM; j ++) {
		if (fineConstraints != null) {
		    if (fineConstraints [i][j] != 0) {
			fineValues [i][j] += upsampled [i][j];
		    }
		} else {
		    fineValues [i][j] += upsampled [i][j];
		}
	    }
	}
    }

    /**
     * x is the column and y the row, both expected to be non-negative and inside the image.
     * Truncation picks the upper-left neighbour. Example: stride 40, x = 2.25 and y = 1.5 start at
     * index 42 with dx = 0.25 and dy = 0.5.
     */
    private final static float bilinearSample (float [] values,
					       int stride,
					       int width,
					       int height,
					       float x,
					       float y)
					      
    {
	int i0 = (int) x;
	int j0 = (int) y;
	float dx = x - i0;
	float dy = y - j0;
	int start = j0 * stride + i0;
	// At the last column or row the offset drops to 0, so the neighbour repeats the edge pixel
	// instead of reading past the row or array.
	int right = (i0 < (width - 1)) ? 1 : 0;
	int down  = (j0 < (height - 1)) ? stride : 0;
	float v0 = values [start];
	float v1 = values [start + right];
	float v2 = values [start + down];
	float v3 = values [start + down + right];
	float vx0 = v0 + (dx * (v1 - v0));
	float vx1 = v2 + (dx * (v3 - v2));
	float vy = vx0 + (dy * (vx1 - vx0));
	return vy;
    }

    /**
     * Return the smallest k such that 2 to the power k is at least
     * <b>value</b>.
     */
    private final static int log2Ceil (int value)
    {
	// Doubles size until it reaches value. 40 gives 6 (size 64), 64 gives 6, 65 gives 7, and any
	// value of 1 or less gives 0.
	int size = 1;
	int log2Size = 0;
	while (value > size) {
	    size *= 2;
	    log2Size += 1;
	}
	return log2Size;
    }

    /**
     * Nothing in this class resets these counters, so each report includes the errors from earlier
     * calls to the three comparison methods.
     */
    private static int errorCount = 0;
    private static float maxError = 0F;

    /**
     * Resample the image through the grid levels and report pixels
     * that differ from the original by more than 0.5.
     */
    public static void solveAndCompare (FloatImage image,
					FloatImage constraints)
    {
	System.out.println (decodeString(""));

	int width = image.getWidth ();
	int height = image.getHeight ();

	float [] values = image.getData ();
	float [] values2 = image.getData ();
	float [] constrained = image.getData ();

	// The order matters: initialise the levels, take the root, resample and threshold the image
	// into it, build the coarser levels from 0, then convert the root back to an image of the
	// original size.
	MultigridLevel.initLevels ();
	MultigridLevel root = MultigridLevel.getRoot ();
	ImageResampler.resampleAndThreshold (root, image, constraints);
	MultigridLevel.buildLevels (0);
	FloatImage filtered =
	    ImageResampler.gridToImage (root, image.getWidth (), image.getHeight ());

	for (int i0 = 0; i0 < height; i0 ++) {
	    image.readRegion (0, i0, width - 1, i0, values);
	    filtered.readRegion (0, i0, width - 1, i0, values2);
	    constraints.readRegion (0, i0, width - 1, i0, constrained);
	    // Prints any constraint value other than 0 or 4095. It also reports each pixel that
	    // differs from the filtered result by more than 0.5 and adds it to the shared error
	    // counters.
	    for (int j0 = 0; j0 < width; j0 ++) {
		if ((constrained [j0] != 0F) &&
		    (constrained [j0] != 4095F)) {
		    System.out.println (decodeString("")
					+ constrained [j0]);
		}
		float diff = values [j0] - values2 [j0];
		if (diff < 0) diff = -diff;
		if (diff > 0.5F) {
		    System.out.print (decodeString("")
				      + i0 + "" + j0);
		    System.out.println (decodeString("")  + values2 [j0]
					+ decodeString("") + values [j0]);
		    if (diff > maxError) maxError = diff;
		    errorCount ++;
		}
	    }
	}

	System.out.println (decodeString("") + maxError
			    + decodeString("") + errorCount
			    + decodeString(""));
    }

    /**
     * Compare the image against the reference solver. Constraint
     * pixels above <b>2047.5</b> become 1 in the mask handed to the
     * reference solver, all others 0.
     */
    public static void verifyImages (FloatImage imageReless,
				     FloatImage constraintsReless)
    {
	// Converts the image to doubles and the constraint to an int 0/1 mask before handing both to
	// PoissonSolver. It then counts the pixels that differ from its result by more than 0.5.
	int size = imageReless.getHeight ();
	int width = imageReless.getWidth ();
	Assert.check (constraintsReless.getHeight () == size);
	Assert.check (constraintsReless.getWidth () == width);
	System.out.println (decodeString("") + size + "" + width);
	double [][] values = new double [size][width];
	int [][] constraints = new int [size][width];
	Assert.check (values != null && constraints != null);
	float [] pixels = imageReless.getData ();
	float [] pixelsR = constraintsReless.getData ();
	// make a copy of the values:
	for (int i = 0; i < size; i++) {
	    imageReless.readRegion (0, i, width - 1, i, pixels);
	    for (int j = 0; j < width; j ++) {
		values [i][j] = pixels [j]; 
	    }
	}
	boolean fixedPixel = false;
	// threshold the constraint image into a 0/1 mask:
	for (int i = 0; i < size; i++) {
	    constraintsReless.readRegion (0, i, width - 1, i, pixels);
	    for (int j = 0; j < width; j ++) {
		// Constraint pixels above 2047.5 are marked 1; at least one such pixel is required by the
		// check after the loop.
		if (pixels [j] > 2047.5F) {
		    fixedPixel = true;
		}
		if (pixels [j] > 2047.5F) {
		    constraints [i][j] = 1;
		} else {
		    constraints [i][j] = 0;
		}
	    }
	}
	Assert.check (fixedPixel);
	// The solver receives the current image values together with the mask, and its result is
	// compared pixel by pixel with the image.
	PoissonSolver compute = new PoissonSolver (values, constraints);
	double [][] results = compute.compute ();
	Assert.check (results != null);
	for (int i = 0; i < size; i ++) {
	    imageReless.readRegion (0, i, width - 1, i, pixels);
	    constraintsReless.readRegion (0, i, width - 1, i, pixelsR);
	    for (int j = 0; j < width; j++) {
		float diff = Math.abs (pixels [j] - (float) results [i][j]);
		if (diff > 0.5F) {
		    System.out.print (decodeString("") + i + "" + j);
		    System.out.print (decodeString("") + results [i][j]
				      + decodeString("") + pixels [j]);
		    System.out.println (decodeString("") + pixelsR [j]);
		    if (diff > maxError) maxError = diff;
		    errorCount ++;
		    pixels [j] = 0F;
		}
	    }
	}
	System.out.println (decodeString("") + maxError
			    + decodeString("") + errorCount
			    + decodeString(""));
    }

    /**
     * Same comparison as verifyImages, but it works on arrays that are already on the grid, with
     * any positive mask byte counting as 1.
     */
    public static void verifyArrays (float [][] values,
				     byte [][] constraints)
    {
	int size = values.length;
	int width = values [0].length;
	Assert.check (constraints.length == size);
	Assert.check (constraints [0].length == width);
	System.out.println (decodeString("") + size + "" + width);
	double [][] orig = new double [size][width];
	int [][] constr = new int [size][width];
	for (int i = 0; i < size; i++) {
	    for (int j = 0; j < width; j ++) {
		orig [i][j] = values [i][j];
	    }
	}
	boolean fixedPixel = false;
	// turn the constraints into a 0/1 mask:
	for (int i = 0; i < size; i++) {
	    for (int j = 0; j < width; j ++) {
		// Bytes are signed, so negative mask values count as 0 just as zero does.
		if (constraints [i][j] > 0) {
		    fixedPixel = true;
		}
		if (constraints [i][j] > 0) {
		    constr [i][j] = 1;
		} else {
		    constr [i][j] = 0;
		}
	    }
	}
	Assert.check (fixedPixel);
	PoissonSolver compute = new PoissonSolver (orig, constr);
	double [][] results = compute.compute ();
	Assert.check (results != null);
	for (int i = 0; i < size; i ++) {
	    for (int j = 0; j < width; j++) {
		float diff = Math.abs (values [i][j] - (float) results [i][j]);
		if (diff > 0.5F) {
		    System.out.print (decodeString("") + i + "" + j);
		    System.out.print (decodeString("") + results [i][j]
				      + decodeString("") + values [i][j]);
		    System.out.println (decodeString("") + constraints [i][j]);
		    if (diff > maxError) maxError = diff;
		    errorCount ++;
		}
	    }
	}
	System.out.println (decodeString("") + maxError
			    + decodeString("") + errorCount
			    + decodeString(""));
    }


    /**
     * Prints the minimum and maximum over all cells; the array needs at least one row.
     */
    private final static void printGridRange (float [][] values)
    {
	int height = values.length;
	int width = values [0].length;
	float min = Float.POSITIVE_INFINITY;
	float max = Float.NEGATIVE_INFINITY;
	for (int i = 0; i < height; i++) {
	    for (int j = 0; j < width; j ++) {
		if (values[i][j] > max) max = values[i][j];
		if (values[i][j] < min) min = values[i][j];
	    }
	}
	System.out.println (decodeString("") + min
			    + decodeString("") + max);
    }


    /**
     * An empty array leaves min at +infinity and max at -infinity in the printout.
     */
    private final static void printArrayRange (float [] values)
    {
	int width = values.length;
	float min = Float.POSITIVE_INFINITY;
	float max = Float.NEGATIVE_INFINITY;
	for (int i = 0; i < width; i++) {
	    if (values[i] > max) max = values[i];
	    if (values[i] < min) min = values[i];
	}
	System.out.println (decodeString("") + min
			    + decodeString("") + max);
    }



    /**
     * Recomputes and prints the Gauss-Seidel update for one cell along with its inputs, without
     * changing uu. The indices must be interior (1 to size-2).
     */
    private final static void debugPrintCell (int i, int j, 
					      float [][] uu,
					      float [][] ff,
					      float h2f)
    {
	float Xn = uu [i + 1][j];
	float Xs = uu [i - 1][j];
	float Xe = uu [i][j + 1];
	float Xw = uu [i][j - 1];
	float residual = -h2f * ff[i][j];
	float value = 0.25F *
	    ( Xn + Xs + Xe + Xw + residual);
	System.out.println (decodeString("") + i + "" + j + " "
			    + Xn + " " + Xs + " " + Xe + " " + Xw +
			    decodeString("") + -h2f + "" + ff[i][j]
			    + decodeString("") + value);
	System.out.println (decodeString("") + i + "" + j + decodeString("") + uu[i][j]);
    }

    /**
     * Prints the neighbours and one residual-style value for a cell. Here resid is added inside
     * the bracket before scaling by -h2f, which differs from computeResidual.
     */
    private final static void debugPrintResidual (int i, int j,
						  float [][] uu,
						  float [][] ff,
						  float h2f)
    {
	float Xn = uu [i + 1][j];
	float Xs = uu [i - 1][j];
	float Xe = uu [i][j + 1];
	float Xw = uu [i][j - 1];
	float X  = uu [i][j];
	float resid = ff [i][j];
	float value = -h2f * (Xn  + Xs + Xe + Xw - 4F * X + resid);
	System.out.println (decodeString("") + i + "" + j + " "
			    + -h2f + decodeString("")
			    + Xn + " " + Xs + " " + Xe + " " + Xw + " "
			    + decodeString("") + X
			    + decodeString("") + resid
			    + decodeString("") + value);
    }

    // demo on a sine image with a free rectangle:
    static void runDemo () throws IOException
    {
	// A 40x50 image is resampled to a 64x64 grid, and because its width is below 64, the heavier
	// step counts apply.
	int width = 40;
	int height = 50;

	FloatImage image =
	    new FloatGrid (decodeString(""),
			   width, height, 0);
	FloatImage constraints =
	    new FloatGrid (decodeString(""),
			   width, height, 0);

	float dy = (float) (Math.PI / height);
	float dx = (float) (Math.PI / width);

	float [] pixels = image.getData ();
	float [] pixelsR = image.getData ();
	for (int i = 0; i < height; i ++) {
	    // Rows 4 to 24 and columns 11 to 29 form the free rectangle: constraint 4095 and value 0.
	    // Every other pixel holds 10·sin(πj/40)·sin(πi/50) with constraint 0.
	    for (int j = 0; j < width; j ++) {
		if (((i > 3) && (i < (height/2))) &&
		    ((j > 10) && (j < (width - 10)))) {
		    pixels [j] = 0F;
		    pixelsR [j] = 4095F;
		} else {
		    pixels [j] = 10F * (float) (Math.sin (dx * j)
						* Math.sin (dy * i));
		    pixelsR [j] = 0;
		}
	    }
	    image.writeRegion (0, i, width - 1, i, pixels);
	    constraints.writeRegion (0, i, width - 1, i, pixelsR);
	}

	// Five full cycles are run before the result is checked against the reference solver and
	// saved.
	for (int h = 0; h < 5; h ++) {
	    multigridCycle (image, constraints);
	}
	verifyImages (image, constraints);
	FloatGridIO.saveGray (image, decodeString(""));
    }

    // demo on a sparse grid of random fixed points:
    static void runSecondDemo ()
    {
	// Same image size as runDemo, but the image is mostly free with a sparse lattice of fixed
	// points.
	int width = 40;
	int height = 50;

	FloatImage image =
	    new FloatGrid (decodeString(""),
			   width, height, 0);
	FloatImage constraints =
	    new FloatGrid (decodeString(""),
			   width, height, 0);

	float dy = (float) (Math.PI / height);
	float dx = (float) (Math.PI / width);

	float [] pixels = image.getData ();
	float [] pixelsR = image.getData ();
	for (int i = 0; i < height; i ++) {
	    // Rows 8, 18, 28, 38 and 48 cross columns 8, 18, 28 and 38. That gives 20 fixed points
	    // with random values and constraint 0; all other pixels are 0 with constraint 4095.
	    for (int j = 0; j < width; j ++) {
		if (((i + 2) % 10 == 0) &&
		    ((j + 2) % 10 == 0)) {
		    pixels [j] = 10F * RandomGenerator2.nextFloat();
		    pixelsR [j] = 0;
		} else {
		    pixels [j] = 0F;
		    pixelsR [j] = 4095F;
		}
	    }
	    image.writeRegion (0, i, width - 1, i, pixels);
	    constraints.writeRegion (0, i, width - 1, i, pixelsR);
	}

	for (int h = 0; h < 1; h ++) {
	    multigridCycle (image, constraints);
	}
	verifyImages (image, constraints);
    }

    /**
     * Reads the first image from the file and builds a mask from its pixel values. It runs
     * passCount cycles, then scales the result back into the original grid and writes it as PGM.
     */
    public static void solveImageFile (String inputFile,
				       String outputFile,
				       int passCount)
	throws IOException 
    {
	Grid [] images = ImageConverter.readAuto (inputFile);
	Grid image = images [0];
	int width = image.getWidth ();
	int height = image.getHeight ();
	FloatImage input = new FloatGrid (image, -1);
	FloatImage output = new FloatGrid ("", width, height, -1);
	FloatImage constraints = new FloatGrid (decodeString(""),
						output.getWidth (),
						output.getHeight (),
						-1);
	
	float [] outputPixels = output.getData ();
	float [] inputPixels = input.getData ();
	
	
	float [] constraintPixels = constraints.getData ();
	// The free value in the mask; pixels set to it get interpolated, while pixels at 0 keep their
	// input value.
	final int nominalMaskValue = 4095;

	// build the mask: non-zero input pixels stay fixed,
	// zero pixels are left free for the solver.

	constraints.writeRegion (0, 0, width - 1, 0, constraintPixels);
	// The top and bottom rows are written from the buffer before any row is built; the loop below
	// fills only rows 1 to height-2.
	constraints.writeRegion (0, height - 1, width - 1, height - 1, constraintPixels);
	for (int Y1 = 1; Y1 < height - 1; Y1++) {
	    input.readRegion (0, Y1, width - 1, Y1, inputPixels);
	    for (int i0 = 0; i0 < width; i0 ++) {
		// Non-zero input pixels are copied and held fixed (mask 0). Zero pixels start at 0 and are
		// marked free.
		if (inputPixels [i0] != zeroValue) {
		    constraintPixels [i0] = 0F;
		    outputPixels [i0] = inputPixels [i0];
		} else {
		    constraintPixels [i0] = nominalMaskValue;
		    outputPixels [i0] = 0F;
		}
	    }
	    // keep the left and right borders fixed:
	    constraintPixels [width - 1] = 0F;
	    // Both side columns are forced fixed on every row, so smoothing never alters them.
	    constraintPixels [0] = 0F;
	    constraints.writeRegion (0, Y1, width - 1, Y1, constraintPixels);
	    output.writeRegion (0, Y1, width - 1, Y1, outputPixels);
	}
	FloatGridIO.computeRange (decodeString(""), output, null);
	// Each pass is a full multigridCycle, including gap filling and resampling. More passes let
	// values spread further into large free areas.
	for (int iter = 0; iter < passCount; iter ++) {
	    multigridCycle (output, constraints);
	}
	FloatGridIO.computeRange (decodeString(""), output, null);
	// Copies the smoothed float data back into the original grid with scaling, so the PGM writer
	// receives the input's pixel type.
	FloatGridIO.copyToShortScaled (output, image);
	ImageConverter.writePgm (image, outputFile);
    }

    /**
     * Expects three arguments in order: input path, output path and pass count.
     */
    public static void runCommandLine (String [] argv)
	throws Exception
    {
	ArgParser parser = new ArgParser (argv);
	parser.parse ("- string input - string output - int passes");
	String inputFile = parser.getString (0);
	String outputFile = parser.getString (1);
	Integer passCount = parser.getInteger (2);
	solveImageFile (inputFile, outputFile, passCount.intValue ());
    }

    /**
     * Command-line entry: input file, output file and number of
     * multigrid passes.
     */
    public static void main (String [] argv)
    {
	// Any failure prints the stack trace and message, then exits with status 1.
	try {
	    runCommandLine (argv);
	} catch (Exception ex) {
	    ex.printStackTrace ();
	    System.out.println (ex);
	    System.exit (1);
	}
    }


    /**
     * XORs each character with one of five fixed keys chosen by its index mod 5. The length is
     * kept, and applying it twice returns the input.
     */
    private static String decodeString(String encoded) {
       char[] chars = encoded.toCharArray();
       int length = chars.length;
       for (int i = 0; i < length; i ++) {
           int pos = i;
           char ch = chars[pos];
           int key = 0;
           switch (i % 5) {
               case 0:
                   key = 0x56;
                   break;
               case 1:
                   key = 0x61;
                   break;
               case 2:
                   key = 0x4a;
                   break;
               case 3:
                   key = 0x38;
                   break;
               default:
                   key = 0x03;
                   break;
           }
           chars[pos] = (char) (ch ^ key);
       }
       return new String(chars);
    }

}
