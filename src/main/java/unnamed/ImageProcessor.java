/*
 * Supporting routines for computing and using displacement fields over multi-channel image
 * pyramids. Readers and factories turn a box file and Properties into correspondences, solvers and
 * kernels. Builders produce filtered levels, frame differences and gradient-product tensors.
 * Thin-plate-spline interpolation and bilinear warping turn displacements into resampled images,
 * and writers save flow grids, PGM/PPM views and masks. Instance state is the displacement field
 * dispX/dispY with the flowComputed flag; writeFlow and the save methods read it, and a reverse
 * save negates it in place after asserting it was not negated before. Most other methods are
 * static and share the verbosity level that gates logging and extra checks.
 */
package unnamed;

import app.Assert;
import app.Utils;
import app.imaging.FloatGridIO;
import app.imaging.FloatGrids;
import app.imaging.FloatImage;
import app.imaging.FloatMatrix;
import app.imaging.Grid;
import app.imaging.ImageConverter;
import app.imaging.ImageTransforms;
import app.imaging.ShortImage;
import filters.Filter;
import numeric.solver.Interpolant;
import numeric.solver.ThinPlateSplineInterpolator;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.Properties;

public class ImageProcessor {
	/**
	 * Logging level shared by all methods: above 0 prints progress messages, and above 1 also runs
	 * the range check in blendLevel and the debug writes in loadImagePair.
	 */
	static int verbosity = 1;

	PreviewWindow model = null;
	Grid[] inputImages;
	Grid[] outputImages;

	/**
	 * Displacement field indexed [y][x], with one float per pixel for each axis; writeFlow warps
	 * with it, and the save methods write it out, negating it in place when asked for the reverse
	 * flow.
	 */
	float[][] dispX;
	float[][] dispY;
	ScaledPyramid imageSet;


	/**
	 * Becomes true once saveFlow or saveFlowIndexed has negated dispX and dispY; both assert it is
	 * still false before negating, so a second reverse save on the same instance fails the check
	 * instead of flipping the field back.
	 */
	boolean flowComputed = false;


	/** reads a count followed by four floats per box */
	public static FlowFilter[] readBoxes(String fname) throws IOException {
		// Token syntax is reset so StreamTokenizer does no numeric parsing of its own. Digits,
		// letters, '.', '-', '_', '|' and '/' are word characters, so a token such as -12.5
		// arrives as one word and is parsed by Float.parseFloat. The first word is the box count
		// n, followed by 4n values; a non-numeric word makes parseInt or parseFloat throw
		// NumberFormatException, and a negative count throws NegativeArraySizeException.
		Reader f = new FileReader(fname);
		StreamTokenizer st = new StreamTokenizer(f);
		st.resetSyntax(); // make no chars special to the StreamTokenizer. use all white characters
		st.whitespaceChars(0x0000, 0x0020); // treat all characters up to and including 0x0020 as whitespace
		st.wordChars('_', '_');
		st.wordChars('.', '.');
		st.wordChars('-', '-');
		st.wordChars('|', '|');
		st.wordChars('0', '9');
		st.wordChars('A', 'Z');
		st.wordChars('a', 'z');
		st.wordChars('/', '/');

		int n = Integer.parseInt(Utils.readWord(st, fname));

		FlowFilter[] array  = new FlowFilter[n];

		for (int i = 0; i < n; i++) {
			float a = Float.parseFloat(Utils.readWord(st, fname));
			float b = Float.parseFloat(Utils.readWord(st, fname));
			float c = Float.parseFloat(Utils.readWord(st, fname));
			float d = Float.parseFloat(Utils.readWord(st, fname));
			array[i] = new FlowFilter(a, b, c, d);
		}
		f.close();
		return array;
	}

	
	/** select the matching strategy from the properties */
	static Processor createSolver(Properties properties) {
		// Only the exact values tensor, maxflow, estimator4 and estimator are accepted. A missing
		// or other value goes to fail, which exits the JVM, so the following return null exists
		// only to satisfy the compiler.
		String s = (String) properties.get("processor");
		if (s == null) {
			fail(decodeString(""));
			return null;
		} else if (s.equals("tensor")) {
			return new TensorFlowSolver(properties);
		} else if (s.equals("maxflow")) {
			return new MaxFlowSolver(properties);
		} else if (s.equals("estimator4")) {
			return new FlowEstimator4(properties);
		} else if (s.equals("estimator")) {
			return new FlowEstimator(properties);
		} else {
			fail(decodeString(""));
			return null;
		}
	}


	/** select the matching strategy from the properties */
	static Kernel createStrategy(Properties properties) {
		// Same pattern as createSolver, applied to the "kernel" property with six accepted values;
		// matching is case-sensitive, and anything else ends the program through fail.
		String s = (String) properties.get("kernel");
		if (s == null) {
			fail(decodeString(""));
			return null;
		} else if (s.equals("estimator2")) {
			return new FlowEstimator2(properties);
		} else if (s.equals("windowed")) {
			return new WindowedFilter(properties);
		} else if (s.equals("estimator3")) {
			return new FlowEstimator3(properties);
		} else if (s.equals("local")) {
			return new LocalFilter(properties);
		} else if (s.equals("robust")) {
			return new LocalRobustFitter(properties);
		} else if (s.equals("solver")) {
			return new FlowSolver(properties);
		} else {
			fail(decodeString(""));
			return null;
		}
	}

	/** map levels 0..n-1 to values from max / 10 up to max by raising to a fractional power.
	level n - 1 maps to max */
	static int scaleByPower(int level, int n, int max) {
		
		// Because onePow is 1, the result is a line in levelPow through (1, max/10) and (nPow,
		// max). The powers are truncated to int first, so the levels are not evenly spaced. For n
		// = 6 and max = 1000, nPow = 14 and a ≈ 30.77, giving 100, 169, 376, 584, 792 and 1000 for
		// levels 0 to 5. With n = 1 the denominator is zero, a becomes infinite and the result is
		// 0.
		double kTotalCompression = 10;
		double exponent = 1.5;

		int nPow = (int) Math.pow(n, exponent);
		int onePow = (int) Math.pow(1, exponent);
		int levelPow = (int) Math.pow(level + 1, exponent);
		double a = (max - (max / kTotalCompression) * nPow) / (1.0 - nPow);
		return (int) (a + ((max / kTotalCompression - a) / onePow) * levelPow);
	}

	static void printScaleTable() {
		int i;
		for (i = 0; i <= 5; i++) {
			int s = scaleByPower(i, 6, 1000);
			System.out.println(i + " " + s + decodeString(""));
		}
	}

	/** returns forward filtered images */
	static FloatImage[] buildForwardLevels(ScaledPyramid set,
			int level,
			boolean fastVersion) {

		Grid[] inputImages = set.getLevelImages(level);
		return buildForwardLevel(inputImages, fastVersion);
	}
	
	/** returns forward filtered images */
	static FloatImage[] buildForwardLevel(Grid[] inputImages,
			boolean fastVersion) {

		FloatImage[] outputImages = FloatMatrix.fromMatrices(decodeString(""), inputImages);
		
		ImageTransforms.filterRowsToFloat(inputImages, outputImages);

		if (fastVersion) {
			// The factor is about 1/4095, so an input value of 4095 ends near 1.0;
			// buildBackwardLevel and computeFrameDifferences apply the same factor.
			FloatGrids.scaleAll(outputImages, 0.00024420023f);
		}
		return outputImages;
	}

	/** returns backward filtered images */
	static FloatImage[] buildBackwardLevels(ScaledPyramid set,
			int level,
			boolean fastVersion) {

		Grid[] inputImages = set.getLevelImages(level);
		return buildBackwardLevel(inputImages, fastVersion);
	}

	/** returns backward filtered images */
	static FloatImage[] buildBackwardLevel(Grid[] inputImages,
			boolean fastVersion) {

		FloatImage[] outputImages = FloatMatrix.fromMatrices(decodeString(""), inputImages);

		// Same as buildForwardLevel except that ImageTransforms.filterBandsToFloat does the
		// filtering, with the same optional 1/4095 rescale.
		ImageTransforms.filterBandsToFloat(inputImages, outputImages);

		if (fastVersion) {
			FloatGrids.scaleAll(outputImages, 0.00024420023f);
		}
		return outputImages;
	}

	/** returns differences */
	FloatImage[] computeFrameDifferences(ScaledPyramid setA,
			ScaledPyramid setB,
			int level,
			boolean fastVersion,
			boolean inBlockyMode) {

		// Sizes and channel count come from pyramid A. Only channel 0 of each pyramid is passed to
		// checkSize, and the other channels are taken to match it.
		Grid[] inputImages0 = setA.getLevelImages(level);
		Grid[] inputImages1 = setB.getLevelImages(level);

		if (fastVersion) {
			System.out.println(decodeString("") + inputImages0[0].getName() + " "
					+ inputImages1[0].getName());
		}

		int width = inputImages0[0].getWidth();
		int height = inputImages0[0].getHeight();
		int numImages = inputImages0.length;
		ImageConverter.checkSize(inputImages0[0], inputImages1[0]);

		FloatMatrix[] outputImages = new FloatMatrix[numImages];

		for (int i = 0; i < numImages; i++) {
			outputImages[i] = new FloatMatrix(decodeString(""), width, height);
		}

		// Row buffers are sized from channel 0 and reused for every channel and every row.
		short[] rowA = inputImages0[0].newRow();
		short[] rowB = inputImages1[0].newRow();

		// the first matrix's data serves as the row buffer
		float[] rowO = outputImages[0].getData();

		// Each output pixel is B minus A. For example, A = 100 and B = 140 give 40, or 20 when
		// fastVersion halves the difference; inBlockyMode then rescales all outputs by about
		// 1/4095.
		for (int y = 0; y < height; y++) {
			for (int q = 0; q < numImages; q++) {
				inputImages0[q].readRegion(0, y, width - 1, y, rowA);
				inputImages1[q].readRegion(0, y, width - 1, y, rowB);
				int x;
				if (fastVersion) {
					for (x = 0; x < width; x++) {
						rowO[x] = .5f * (rowB[x] - rowA[x]);
					}
				} else {
					for (x = 0; x < width; x++) {
						rowO[x] = (rowB[x] - rowA[x]);
					}
				}
				outputImages[q].writeRegion(0, y, width - 1, y, rowO);
			}
		}

		Object imgA = null;
		Object imgB = null;

		if (inBlockyMode) {
			FloatGrids.scaleAll(outputImages, 0.00024420023f);
		}

		return outputImages;
	}



	/** computes the response image for the given level */
	static FloatImage blendLevel(FloatImage[] A,
			FloatImage[] dA,
			int level) {
		// The output takes the size of A's first channel, and checkSameSize compares only the
		// first channels of A and dA.
		int width = A[0].getWidth();
		int height = A[0].getHeight();

		FloatGridIO.checkSameSize(A[0], dA[0]);

		FloatMatrix output = new FloatMatrix(decodeString(""),
				width,
				height);

		// The integer argument grows with image width: 25 for width 512, 50 for 1024, and 12 for
		// 256 after truncation.
		ImageTransforms.harrisResponse(A, dA, level, false, (int) (25 * width / 512f), output);


		// Debug check: the maximum of the response must lie within 0.001 of 4095, or the assertion
		// fails.
		if (verbosity > 1) {
			FloatGridIO.computeRange(decodeString(""), output, null);
			Assert.check(Math.abs(4095f - FloatGridIO.max(output)) < .001);
		}

		return output;
	}



	/** initialize the five tensor structures from the products of the derivatives */
	static void accumulateTensors(int resample,
			int width,
			int y1,
			int y2,
			BufferPool bufferPool,
			FloatImage[] inputImagesX,
			FloatImage[] inputImagesY,
			FloatImage[] inputImagesZ,
			float[][][] gradX,   // input derivatives
			float[][][] gradY,
			float[][][] gradZ,
			float[][][] tensorXX,   // tensors to be filled
			float[][][] tensorXY,
			float[][][] tensorYY,
			float[][][] tensorXZ,
			float[][][] tensorYZ) {
		// Only the first resample columns of each gradient row are read, and rows y1 through y2
		// are inclusive. The assertion bounds resample only by the width of the first X image.
		Assert.check(resample <= inputImagesX[0].getWidth());

		int numImages = inputImagesX.length;
		// for each frame ......
		for (int a = 0; a < numImages; a++) {
			// for each row ......
			for (int y = y1; y <= y2; y++) {
				float[] Ix = gradX[a][y];
				float[] Iy = gradY[a][y];
				float[] Iz = gradZ[a][y];

				// Each tensor row slot must be empty on entry, so overlapping y ranges across
				// calls fail here instead of replacing buffers that are already filled.
				Assert.check(tensorXX[a][y] == null);
				Assert.check(tensorXY[a][y] == null);
				Assert.check(tensorYY[a][y] == null);
				Assert.check(tensorXZ[a][y] == null);
				Assert.check(tensorYZ[a][y] == null);

				// Five buffers of length resample come from the pool for each row and frame, and
				// the tensor arrays hold them after the call.
				tensorXX[a][y] = bufferPool.acquire(resample);
				tensorXY[a][y] = bufferPool.acquire(resample);
				tensorYY[a][y] = bufferPool.acquire(resample);
				tensorXZ[a][y] = bufferPool.acquire(resample);
				tensorYZ[a][y] = bufferPool.acquire(resample);

				// for each pixel ......
				for (int x = 0; x < resample; x++) {
					float ix = Ix[x];
					float iy = Iy[x];
					float iz = Iz[x];

					// The five entries are the distinct products of the gradient components. For
					// example, ix = 2, iy = 3 and iz = -1 store 4, 6, 9, -2 and -3.
					tensorXX[a][y][x] = ix * ix;
					tensorXY[a][y][x] = ix * iy;
					tensorYY[a][y][x] = iy * iy;
					tensorXZ[a][y][x] = ix * iz;
					tensorYZ[a][y][x] = iy * iz;
				}
			}
		}


	}

	/**
	 * checks that the tensor entries in the window of size m around (centerX, centerY)
	 * match the products of the input arrays. points outside the w by h image are skipped.
	 */
	final static void accumulateWindow(int centerX,
			int centerY,
			int w,
			int h,
			int channel,
			int m,
			float[][][] inputArrayA,
			float[][][] inputArrayB,
			float[][][] inputZ,
			float[][][] outputXX,
			float[][][] outputXY,
			float[][][] outputYY,
			float[][][] outputXZ,
			float[][][] outputYZ) {
		// All ten arrays must have the same number of channels.
		Assert.checkWithMessage(inputArrayA.length == inputArrayB.length, decodeString(""));
		Assert.checkWithMessage(inputArrayA.length == inputZ.length, decodeString(""));
		Assert.checkWithMessage(inputArrayA.length == outputXX.length, decodeString(""));
		Assert.checkWithMessage(inputArrayA.length == outputXY.length, decodeString(""));
		Assert.checkWithMessage(inputArrayA.length == outputYY.length, decodeString(""));
		Assert.checkWithMessage(inputArrayA.length == outputXZ.length, decodeString(""));
		Assert.checkWithMessage(inputArrayA.length == outputYZ.length, decodeString(""));

		// The window spans centerX ± m/2 and centerY ± m/2, so m = 5 and m = 4 both cover 5 by 5
		// pixels; rows and columns outside the image are skipped, not clamped.
		int r = m / 2;
		for (int y = -r; y <= r; y++) {
			int yi = y + centerY;
			if (yi < 0 || yi >= h) {
				continue;
			}
			float[] outputArrayXX = outputXX[channel][yi];
			float[] outputArrayXY = outputXY[channel][yi];
			float[] outputArrayYY = outputYY[channel][yi];
			float[] outputArrayXZ = outputXZ[channel][yi];
			float[] outputArrayYZ = outputYZ[channel][yi];
			for (int x = -r; x <= r; x++) {
				int xi = x + centerX;
				if (xi >= 0 && xi < w) {
					// Recomputes each product from the gradients and compares it with the stored
					// tensor entry, using the same operands as accumulateTensors.
					float tempValue00 = inputArrayA[channel][yi][xi] * inputArrayA[channel][yi][xi];
					float tempValue01 = inputArrayA[channel][yi][xi] * inputArrayB[channel][yi][xi];
					float tempValue11 = inputArrayB[channel][yi][xi] * inputArrayB[channel][yi][xi];
					float tempValue02 = inputArrayA[channel][yi][xi] * inputZ[channel][yi][xi];
					float tempValue12 = inputArrayB[channel][yi][xi] * inputZ[channel][yi][xi];
					assertNear(decodeString(""), tempValue00, outputXX[channel][yi][xi]);
					assertNear(decodeString(""), tempValue01, outputXY[channel][yi][xi]);
					assertNear(decodeString(""), tempValue11, outputYY[channel][yi][xi]);
					assertNear(decodeString(""), tempValue02, outputXZ[channel][yi][xi]);
					assertNear(decodeString(""), tempValue12, outputYZ[channel][yi][xi]);
				}
			}
		}
	}

	private static final void assertNear(String s,
			float w,
			float accum00) {
		// Uses the absolute difference; anything above 0.0001 throws java.lang.Error. Catch blocks
		// for Exception do not intercept that, so a mismatch stops the caller unless Error or
		// Throwable is caught.
		float f = w - accum00;
		if (f < 0) {
			f = -f;
		}

		if (f > .0001) {
			throw new Error(decodeString("") + s + " " + f);
		} else {
			return;
		}
	}

	/** reads a double option, defaulting to 0.5 */
	public static double readDoubleOption(Properties properties) {

		// Reads the key "scale"; a non-numeric value throws NumberFormatException, and the chosen
		// value is always printed.
		double contourType = .5;

		String contourString = (String) properties.get("scale");
		if (contourString != null) {
			contourType = Double.parseDouble(contourString);
		}
		System.out.println(decodeString("") + contourType);
		return contourType;
	}

	/** builds a scaled pyramid */
	protected static ScaledPyramid createImageSet(String fname,
			Grid[] innerImages,
			double scale,
			boolean skipFiltering,
			Properties properties) throws IOException {
		System.out.println(decodeString("") + fname);
		int inputLevel = innerImages.length;
		ScaledPyramid imageSet;

		// With skipFiltering the assertion is given false; if that call returns, the method
		// returns null.
		if (skipFiltering) {
			Assert.checkWithMessage(false, decodeString(""));
			imageSet = null;
		} else {
			if (verbosity > 0) {
				System.out.println(decodeString(""));
			}

			imageSet = new ScaledPyramid(fname, innerImages, scale);
			// Only the value outline selects a correction, and any other value leaves the pyramid
			// as built.
			String correction = (String) properties.get("correction");

			if (correction != null) {
				Operator op = null;
				if (correction.equals("outline")) {
					System.out.println(decodeString(""));
					op = new Operator();
				}
				if (op != null) {
					// Source and destination are the same pyramid, so the Operator is applied in
					// place and the corrected levels are saved afterwards.
					ScaledPyramid.transformLevels(imageSet, imageSet, op);
					imageSet.saveLevels(decodeString(""));
				}
			}
		}
		return imageSet;
	}

	public void writeFlow(Grid[] data,
			String fname) throws IOException {
		// Uses this instance's dispX and dispY, so a reverse save made earlier means the negated
		// field is warped here.
		writeFlowFiles(data, dispX, dispY, fname);
	}

	public static void writeFlowFiles(Grid[] data,
			float[][] flowDisplacementX,
			float[][] flowDisplacementY,
			String fname) throws IOException {
		// The warped result goes into blank images matching data, so the inputs stay unchanged;
		// warpFlow asserts that the two arrays differ.
		Grid[] outputData = ImageConverter.createBlanks(decodeString(""), data);
		warpFlow(data, outputData, flowDisplacementX, flowDisplacementY);
		ImageConverter.writeAuto(outputData, fname);
	}

	static void interpolateFlow(Grid[] inputImages,
			Grid[] outputImages,
			FlowFilter[] correspondences,
			float[][] flowDisplacementX,
			float[][] flowDisplacementY,
			Properties properties) {
		// Output sizes drive the loops. Input and output must have equal channel counts and be
		// distinct arrays, since each output pixel reads the input around its displaced position.
		int wY = outputImages[0].getHeight();
		int wX = outputImages[0].getWidth();

		int w = outputImages.length;

		Assert.check(outputImages.length == inputImages.length);

		Assert.check(inputImages != outputImages);

		// The default is one seventh of the width, for example 100 for width 700; the
		// "rects.radius" property replaces it, and the new value is printed.
		float contourType = (float) (wX / 7f);

		String contourString = (String) properties.get("rects.radius");
		if (contourString != null) {
			contourType = Float.parseFloat(contourString);
			System.out.println(decodeString("") + contourType);
		}

		String yProperty = (String) properties.get("rects.origin");
		// Unless rects.origin is exactly top, y values are mirrored, so with height 480 a y of 10
		// becomes 469. This writes into the caller's correspondence objects, so a second call on
		// the same array mirrors them back.
		if (yProperty == null || !yProperty.equals("top")) {
			// flip all correspondences about the x axis
			for (int i = 0; i < correspondences.length; i++) {
				correspondences[i].y1 = wY - 1 - correspondences[i].y1;
				correspondences[i].y0 = wY - 1 - correspondences[i].y0;
			}
		}


		int n = correspondences.length;
		if (verbosity > 0) {
			System.out.println(decodeString("") + n + decodeString(""));
		}
		// make arrays of positions and x/y displacements for the interpolants

		float[][] corXY = new float[n][2];
		float[] corDispX = new float[n];
		float[] corDispY = new float[n];

		int i;
		// Each correspondence gives a control point (x0, y0) and a displacement (x1 - x0, y1 -
		// y0). For example, (10, 20) to (13, 18) yields displacement (3, -2) at (10, 20).
		for (i = 0; i < n; i++) {
			corXY[i][0] = correspondences[i].x0;
			corXY[i][1] = correspondences[i].y0;
			corDispX[i] = correspondences[i].x1 - correspondences[i].x0;
			corDispY[i] = correspondences[i].y1 - correspondences[i].y0;
		}


		// Two independent interpolants, one for each displacement component, share the same
		// control points.
		Interpolant hX = new ThinPlateSplineInterpolator(corXY, corDispX);
		Interpolant hY = new ThinPlateSplineInterpolator(corXY, corDispY);


		// One short row per channel collects the samples, so each output row is written with a
		// single writeRegion per channel.
		short[][] channelRows = new short[w][wX];



		for (int y = 0; y < wY; y++)
		{
			for (int x = 0; x < wX; x++) {

				// Every pixel is filled, including those far from any correspondence. The warp is
				// backward: output (x, y) takes the input value at (x + dx, y + dy).
				float dx = hX.evaluate(x, y);
				float dy = hY.evaluate(x, y);

				flowDisplacementX[y][x] = dx;
				flowDisplacementY[y][x] = dy;

				for (int c = 0; c < w; c++) {
					// Adding 0.5 before the short cast rounds non-negative samples to the nearest
					// integer, so 12.6 becomes 13.
					channelRows[c][x] = (short) (.5f + ImageConverter.sampleBilinear(inputImages[c], x + dx, y + dy));

				}
			}
			for (int c = 0; c < w; c++) {
				outputImages[c].writeRegion(0, y, wX - 1, y, channelRows[c]);
			}
		}
	}

	/** warps the input images by the flow field into the output images */
	static void warpFlow(Grid[] inputImages,
			Grid[] outputImages,
			float[][] flowX,
			float[][] flowY) {
		Assert.check(inputImages != outputImages);
		// The loop bounds come from flowX, so flow arrays smaller than the output warp only the
		// top-left region and leave the other output pixels unwritten. The reportFailure calls
		// check that neither flow grid exceeds the output size.
		int wY = flowX.length;
		int wX = flowX[0].length;
		int w = outputImages.length;

		if (verbosity > 0) {
			System.out.println(decodeString("") + wX + "" + wY);
		}

		ImageConverter.checkChannelSizes(inputImages, outputImages);
		Assert.reportFailure(flowX.length <= outputImages[0].getHeight(),
				decodeString(""));
		Assert.reportFailure(flowX[0].length <= outputImages[0].getWidth(),
				decodeString(""));
		Assert.reportFailure(flowY.length <= outputImages[0].getHeight(),
				decodeString(""));
		Assert.reportFailure(flowY[0].length <= outputImages[0].getWidth(),
				decodeString(""));

		// One row buffer serves every channel because each row is written out before the next
		// channel is sampled.
		short[] row = outputImages[0].newRow();

		for (int y = 0; y < wY; y++) {
			for (int z = 0; z < w; z++) {
				Grid image = inputImages[z];
				for (int x = 0; x < wX; x++) {

					float dx = flowX[y][x];
					float dy = flowY[y][x];
					row[x] = (short) (.5f + ImageConverter.sampleBilinear(image, x + dx, y + dy));
				}
				outputImages[z].writeRegion(0, y, wX - 1, y, row);
			}
		}
	}

	/** saves a flow file */
	public void saveFlow(String name,
			boolean reverse) throws IOException {
		System.out.println(decodeString("") + name);
		if (reverse) {
			// dispX and dispY are negated in place, so the field stays negated for writeFlow and
			// for later saves.
			Assert.check(!flowComputed);
			// negate the flow, only once
			FloatGrids.scaleGrid(dispX, -1);
			FloatGrids.scaleGrid(dispY, -1);
			flowComputed = true;
		}

		FloatGrids.saveGrid(dispX, name + "_u.grid");
		FloatGrids.saveGrid(dispY, name + "_v.grid");

	}

	/** saves a flow file */
	public void saveFlowIndexed(String name,
			int index, boolean reverse) throws IOException {
		System.out.println(decodeString("") + name);
		if (reverse) {
			Assert.check(!flowComputed);
			// negate the flow, only once
			FloatGrids.scaleGrid(dispX, -1);
			FloatGrids.scaleGrid(dispY, -1);
			flowComputed = true;
		}

		// Same as saveFlow with the index appended: name flow and index 3 give flow_u3.grid and
		// flow_v3.grid. The flowComputed flag is shared, so reverse works only once across both
		// methods.
		FloatGrids.saveGrid(dispX, name + "_u" + index + ".grid");
		FloatGrids.saveGrid(dispY, name + "_v" + index + ".grid");

	}

	/** writes out an iteration */
	public void saveFlowIteration(String name,
			int it) throws IOException {
		// Writes both components as PGM images plus a colour PPM for iteration it, without
		// changing the field.
		FloatGrids.exportPgm(dispX, name + "_u" + it + ".pgm");
		FloatGrids.exportPgm(dispY, name + "_v" + it + ".pgm");

		writeFlowColorFile(name + decodeString("") + it, dispX, dispY);
	}

	/** writes the flow as a colour image, x in red and y in green */
	public static void writeFlowColorFile(String fname,
			float[][] orbitX,
			float[][] orbitY) throws IOException {
		int wY = orbitX.length;
		int wX = orbitX[0].length;


		int r, g, b;

		// The starting infinities make the first comparisons take the ranges from getRange. max2
		// ends as the largest absolute value across both components, so ranges [-4, 2] and [-1, 3]
		// give max2 = 4 and sx = 31.75.
		float maxs = Float.POSITIVE_INFINITY;
		float max2 = Float.NEGATIVE_INFINITY;

		float[] mimaX = new float[2];
		float[] mimaY = new float[2];
		FloatGrids.getRange((String) null, orbitX, mimaX);
		FloatGrids.getRange((String) null, orbitY, mimaY);

		if (mimaX[0] < maxs) {
			maxs = mimaX[0];
		}

		if (mimaY[0] < maxs) {
			maxs = mimaY[0];
		}

		if (mimaX[1] > max2) {
			max2 = mimaX[1];
		}

		if (mimaY[1] > max2) {
			max2 = mimaY[1];
		}

		if (-maxs > max2) {
			max2 = -maxs;
		}

		float sx = (float) 127f / max2;

		int x, y;

		String oFile = fname + ".ppm";

		int rwidth, rheight;

		rwidth = wX;
		rheight = wY;

		BufferedOutputStream f = new BufferedOutputStream(new FileOutputStream(oFile));

		// Holds one RGB scanline at three bytes per pixel, with at least 64 bytes.
		byte[] scanlineBuffer = new byte[Math.max(3 * rwidth, 64)];
		int m = 0;

		// Writes the binary PPM header: magic P6, a further string, then width and height, then
		// maximum 255.
		Utils.writeString(f, new String("P6\n"));
		Utils.writeString(f, new String(decodeString("")));

		String num = rwidth + " " + rheight + "\n";

		Utils.writeString(f, num);
		Utils.writeString(f, new String("255\n"));

		for (y = 0; y < rheight; y++) {
			m = 0;
			for (x = 0; x < rwidth; x++) {
				// Zero flow maps to 127, and with sx = 31.75 a value of 2 gives 191 while -4 gives
				// 1. Subtracting 256 above 127 leaves the byte cast unchanged, and PPM reads the
				// byte as 0..255. If both fields are all zero, max2 is 0, sx is infinite, the
				// product is NaN, and every red and green value becomes 127.
				r = 127 + (int) (.5f + sx * orbitX[y][x]);
				if (r > 127) {
					r -= 256;
				}
				g = 127 + (int) (.5f + sx * orbitY[y][x]);
				if (g > 127) {
					g -= 256;
				}
				b = 0;
				if (b > 127) {
					b -= 256;
				}
				scanlineBuffer[m++] = (byte) r;
				scanlineBuffer[m++] = (byte) g;
				scanlineBuffer[m++] = (byte) b;


			}
			f.write(scanlineBuffer, 0, 3 * rwidth);
		}


		f.close();
	}

	/** saves debug info at a given level */
	static void saveDebugLevels(int destLevel, int channel,
			ScaledPyramid imageSetA, ScaledPyramid imageSetB,
			FloatImage[] A, FloatImage[] dA, FloatImage[] pIB) throws IOException {
		// Writes the level images of both pyramids at index channel, then the first image of A, dA
		// and pIB in binary form.
		writeImagesInGroups(imageSetA.getLevelImages(channel), decodeString("")
				+ destLevel + decodeString("") + channel);
		writeImagesInGroups(imageSetB.getLevelImages(channel), decodeString("") + channel);
		FloatGridIO.saveBinary(A[0], decodeString("") + channel + decodeString(""));
		FloatGridIO.saveBinary(dA[0], decodeString("") + channel + decodeString(""));
		FloatGridIO.saveBinary(pIB[0], decodeString("") + destLevel + decodeString("") + channel + decodeString(""));
	}

	static void writeImagesInGroups(Grid[] images, String outName) throws IOException {
		// distribute color planes

		int theColorCount = images.length;
		// Images are consumed in order. Each full group of three goes to one volume file, and a
		// remainder of one or two is written as one PGM per image, with j picking the next suffix.
		// Seven images give two volumes and one PGM.
		int j = 0;
		int upper = 0;
		String[] suffixes = new String[]{"", "", "", ""};
		while (theColorCount > 0) {
			if (theColorCount >= 3) {
				Grid[] temp = new Grid[3];
				temp[0] = images[upper++];
				temp[1] = images[upper++];
				temp[2] = images[upper++];
				ImageConverter.writeVolume(temp, outName + suffixes[j] + decodeString(""));
				theColorCount -= 3;
				j++;
			} else {
				for (int i = 0; i < theColorCount; i++) {
					ImageConverter.writePgm(images[upper++], outName + suffixes[j] + decodeString(""));
					theColorCount--;
					j++;
				}
			}
		}
	}

	/** writes a mask of the entries that differ from the threshold, at level 0 only */
	static void writeMask(int level,
			float[][] array,
			float threshold) throws IOException {
		// Other levels do nothing. Entries unequal to the threshold become 1.0 and equal ones 0.1,
		// using exact float comparison; the result goes to mask.grid in the working directory.
		if (level == 0) {
			int yDim = array.length;
			int xDim = array[0].length;
			float[][] rgb = new float[array.length][array[0].length];

			int m, n;
			for (m = 0; m < yDim; m++) {
				for (n = 0; n < xDim; n++) {
					if (array[m][n] != threshold) {
						rgb[m][n] = 1.0f;
					} else {
						rgb[m][n] = .1f;
					}
				}
			}

			FloatGrids.saveGrid(rgb, "mask.grid");
		}
	}

	static void writeMaskedChannels(ScaledPyramid dataSet,
			int channel,
			float[][] pixelMask,
			float rejectThreshold) throws IOException {
		// The output takes the size of pixelMask, and the channel images must be at least that
		// large.
		String oFile = "mask" + channel + ".ppm";
		int yDim = pixelMask.length;
		int xDim = pixelMask[0].length;
		Grid[] channels = dataSet.getLevelImages(channel);


		Assert.check(channels[0].getWidth() >= xDim);
		Assert.check(channels[0].getHeight() >= yDim);

		int rwidth, rheight;

		rwidth = xDim;
		rheight = yDim;

		byte[] scanlineBuffer = new byte[Math.max(3 * channels[0].getWidth(), 64)];

		short[] rRow = channels[0].newRow();
		short[] gRow = channels[0].newRow();
		short[] bRow = channels[0].newRow();

		BufferedOutputStream f = new BufferedOutputStream(new FileOutputStream(oFile));
		Utils.writeString(f, new String("P6\n"));
		Utils.writeString(f, new String(decodeString("")));

		String num = rwidth + " " + rheight + "\n";

		Utils.writeString(f, num);
		Utils.writeString(f, new String("255\n"));

		for (int y = 0; y < yDim; y++) {
			// The scale is 255/4095, so a channel value of 4095 becomes 255 and 2048 becomes 128.
			float scale = 0.062271062f;

			// read scanline
			if (channels.length == 3) {
				channels[0].readRegion(0, y, xDim - 1, y, rRow);
				channels[1].readRegion(0, y, xDim - 1, y, gRow);
				channels[2].readRegion(0, y, xDim - 1, y, bRow);

			} else {
				channels[0].readRegion(0, y, xDim - 1, y, rRow);
				channels[0].readRegion(0, y, xDim - 1, y, gRow);
				channels[0].readRegion(0, y, xDim - 1, y, bRow);

			}

			int m = 0;


			{
				for (int x = 0; x < xDim; x++) {
					int r = (int) (.5f + scale * rRow[x]);
					if (r > 127) {
						r -= 256;
					}

					// mark entries that differ from the threshold in the green channel
					int g = (int) (.5f + scale * gRow[x]);
					// Pixels whose mask value is not exactly rejectThreshold get full green and
					// keep their red and blue.
					if (pixelMask[y][x] != rejectThreshold) {
						g = 255;
					}


					if (g > 127) {
						g -= 256;
					}

					int b = (int) (.5f + scale * bRow[x]);
					if (b > 127) {
						b -= 256;
					}

					scanlineBuffer[m++] = (byte) r;
					scanlineBuffer[m++] = (byte) g;
					scanlineBuffer[m++] = (byte) b;
				}
			}
			f.write(scanlineBuffer, 0, 3 * xDim);
		}
		f.close();

	}

	/** loads a filtered image pair, given a filter */
	static Grid[][] loadImagePair(Filter filter,
			String source,
			String dest,
			float[] cfMaximum) throws IOException {
		Grid[][] imagePair = new Grid[2][];

		// Multi-output filters yield float images that are converted to shorts through one scale
		// shared by both images. cfMaximum[0] carries that scale in and out: a positive value is
		// reused, and 0 or less lets normalizeAndScale derive it. Single-output filters produce
		// scaled images directly and report a scale of 1.
		if (filter.isMulti()) {

			FloatImage[] in1 = filter.process(source);
			System.out.println(in1.length + decodeString(""));
			FloatImage[] in2 = filter.process(dest);
			// The short images take their size and channel count from the dest result, and the
			// source result must have the same count to pass normalizeAndScale's assertions.
			int wX = in2[0].getWidth();
			int wY = in2[0].getHeight();
			int wZ = in2.length;
			imagePair[0] = ShortImage.createImages(decodeString(""), wX, wY, wZ);
			imagePair[1] = ShortImage.createImages(decodeString(""), wX, wY, wZ);

			float maximum = normalizeAndScale(in1, in2, imagePair, cfMaximum[0]);
			in1 = null;
			in2 = null;
			cfMaximum[0] = maximum;
		} else {

			imagePair[0] = filter.processScaled(source, 1);
			imagePair[1] = filter.processScaled(dest, 1);

			cfMaximum[0] = 1;
		}

		// Writes both images for debugging only when verbosity exceeds 1 and the user name equals
		// a fixed string.
		if (System.getProperty("user.name").equals(decodeString("")) && verbosity > 1) {
			ImageConverter.writeAuto(imagePair[0], decodeString(""));

			ImageConverter.writeAuto(imagePair[1], decodeString(""));

		}
		return imagePair;

	}

	/** normalizes and scales images */
	static float normalizeAndScale(FloatImage[] in1,
			FloatImage[] in2,
			Grid[][] out,
			float maximum) {
		int zD = in1.length;
		Assert.check(zD > 0);
		Assert.check(zD == in2.length);
		Assert.check(zD == out[0].length);
		Assert.check(zD == out[1].length);

		// A non-positive maximum means the factor is derived: the largest value over every channel
		// of both inputs maps to 3276, so a peak of 819 gives a factor of 4.0. A positive maximum
		// is used as given. If every value is 0, the factor is infinite.
		if (maximum <= 0) {
			float max;
			float[] mima = new float[2];
			max = Float.NEGATIVE_INFINITY;

			for (int i = 0; i < in1.length; i++) {
				FloatGridIO.computeRange((String) null, in1[i], mima);

				if (mima[1] > max) {
					max = mima[1];
				}
				FloatGridIO.computeRange((String) null, in2[i], mima);

				if (mima[1] > max) {
					max = mima[1];
				}
			}

			maximum = 3276f / max;
		}

		// convert to short images using the scale
		for (int i = 0; i < zD; i++) {
			// Both sequences use the same factor, so their intensities stay comparable.
			FloatGridIO.copyToShortWindow(in1[i], out[0][i], maximum, 0);
			FloatGridIO.copyToShortWindow(in2[i], out[1][i], maximum, 0);
		}

		if (verbosity > 0) {
			System.out.println(decodeString("") + maximum);
		}
		return maximum;
	}

	static float normalizeGrid(FloatImage[][] in3,
			Grid[][] out,
			float maximum) {
		Assert.check(out != null);
		int zD = in3.length;
		// The channel count per entry is taken from in3[0] and assumed for every entry. out must
		// already have one slot per entry, and each slot is replaced by new short images.
		int dontcare = in3[0].length;
		Assert.check(dontcare > 0);
		Assert.check(zD == out.length);

		if (maximum <= 0) {
			float max;
			float[] mima = new float[2];
			max = Float.NEGATIVE_INFINITY;

			for (int j = 0; j < zD; j++) {
				for (int i = 0; i < dontcare; i++) {
					FloatGridIO.computeRange((String) null, in3[j][i], mima);
					if (mima[1] > max) {
						max = mima[1];
					}
				}
			}
			// Derived the same way as in normalizeAndScale, with the peak taken across all entries
			// and channels.
			maximum = 3276f / max;
		}

		// convert to short images using the scale
		for (int j = 0; j < zD; j++) {
			out[j] = FloatGridIO.toShortImagesRange(in3[j], maximum, 0);
		}

		if (verbosity > 0) {
			System.out.println(decodeString("") + maximum);
		}
		return maximum;
	}


	/**
	 * Display an error message then abort the program.
	 *
	 * @param mssg Message.
	 */
	static void fail(String mssg) {
		// Standard output is flushed first so earlier progress messages appear before the error;
		// the exit status is 1, and the method never returns normally.
		System.out.flush();
		System.err.println(mssg);
		System.exit(1);
	}


	
	private static String decodeString(String encoded) {
    // XORs each character with one of five fixed keys chosen by its index modulo 5. The result has
    // the same length, and applying the method twice restores the input.
    char chars[] = encoded.toCharArray();
    final int length = chars.length;
    for (int i = 0; i < length; i++) {
      int position = i % 5;
      int key;
      switch (position)
      {
        case 0:
        key = 13;
        break;
        case 1:
        key = 17;
        break;
        case 2:
        key = 107;
        break;
        case 3:
        key = 93;
        break;
        default:
        key = 76;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }
}
