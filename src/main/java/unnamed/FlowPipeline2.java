/*
 * Estimates and exports dense motion (flow) between image pairs, with helpers for every stage
 * around the solver. Input pairs come from loadPair, which scales filter output into short grids,
 * and buildChannels turns them into smoothed pyramids, optionally with four extra filter-bank
 * pyramids appended. The pyramid levels then feed the derivative stacks (buildBfs, diffStack) and
 * the tensor products (accumulateTensors, combineTensors). Finished flow lives in flowX and flowY,
 * indexed [y][x]. The instance writers save, warp or image that flow, and the static writers emit
 * PPM, PGM and grid files for debugging.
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
import numeric.MathUtil;
import numeric.solver.Interpolant;
import numeric.solver.ThinPlateSplineInterpolator;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.Properties;

public class FlowPipeline2
{

	/**
	 * Output level: 0 is silent, above 0 prints progress and writes debug images, above 1 also
	 * runs the range check in combineTensors.
	 */
	static int verbose = 1;

	ImageViewer context = null;

	Grid [] forwardChannels;
	Grid [] backwardChannels;

	/**
	 * Horizontal and vertical flow components, indexed [y][x], read by every instance writer;
	 * writeFlowFiles and writeIndexedFlow may negate them in place.
	 */
	float [][] flowX, flowY;

	ImagePyramid [] frames;

	/**
	 * Set once the flow has been negated; a second normalizing write would fail the assertion
	 * instead of flipping the sign back.
	 */
	boolean flowReady = false;

	/**
	 * Reads a whitespace-separated text file: a count, then four numbers per rectangle in the
	 * order x1 y1 x2 y2. An exception from parsing or reading is thrown to the caller.
	 */
	public static ArgChecker [] loadRects (String fileName)
		throws IOException
	{
		Reader reader = new FileReader (fileName);
		StreamTokenizer streamTokenizer = new StreamTokenizer (reader);

		streamTokenizer.resetSyntax ();
		// Characters up to the space are separators, and only the listed characters form words. A
		// value such as -1.5 is read as one word and parsed by Float.parseFloat, not by the
		// tokenizer's own number handling.
		streamTokenizer.whitespaceChars (0, ' ');
		streamTokenizer.wordChars ('_', '_');
		streamTokenizer.wordChars ('.', '.');
		streamTokenizer.wordChars ('-', '-');
		streamTokenizer.wordChars ('|', '|');

		streamTokenizer.wordChars ('0', '9');
		streamTokenizer.wordChars ('A', 'Z');
		streamTokenizer.wordChars ('a', 'z');

		streamTokenizer.wordChars ('/', '/');

		int numberOfRects = Integer.parseInt (Utils.readWord (streamTokenizer, fileName));
		ArgChecker [] rects = new ArgChecker [numberOfRects];

		for (int i = 0; i < numberOfRects; ++ i) {
			float x1 = Float.parseFloat (Utils.readWord (streamTokenizer, fileName));
			float y1 = Float.parseFloat (Utils.readWord (streamTokenizer, fileName));

			float x2 = Float.parseFloat (Utils.readWord (streamTokenizer, fileName));
			float y2 = Float.parseFloat (Utils.readWord (streamTokenizer, fileName));

			rects [i] = new ArgChecker (x1, y1, x2, y2);
		}

		reader.close ();

		return rects;
	}

	/**
	 * Picks the solver named by the "processor" property and hands the whole property set to its
	 * constructor. A missing or unknown name ends the process through fail, so the null returns
	 * are never reached.
	 */
	static Processor createStage (Properties properties)
	{
		String methodName = (String) properties.get ("processor");

		if (methodName == null)
		{
			fail (xorDecode (""));
			return (null);
		}

		if (methodName.equals ("tensor"))
			return (new TensorFlowSolver (properties));
		else if (methodName.equals ("maxflow"))
			return (new MaxFlowSolver (properties));
		else if (methodName.equals ("estimator4"))
			return (new FlowEstimator4 (properties));
		else if (methodName.equals ("estimator"))
			return (new FlowEstimator (properties));
		else
		{
			fail (xorDecode (""));
			return (null);
		}
	}

	/**
	 * Same dispatch as createStage, keyed on the "kernel" property. Each name maps to one kernel
	 * class, and a missing or unknown name exits the process.
	 */
	static Kernel createFilter (Properties properties)
	{
		String methodName = (String) properties.get ("kernel");

		if (methodName == null)
		{
			fail (xorDecode (""));
			return (null);
		}

		if (methodName.equals ("estimator2"))
			return (new FlowEstimator2 (properties));
		else if (methodName.equals ("windowed"))
			return (new WindowedFilter (properties));
		else if (methodName.equals ("estimator3"))
			return (new FlowEstimator3 (properties));
		else if (methodName.equals ("robust"))
			return (new LocalRobustFitter (properties));
		else if (methodName.equals ("solver"))
			return (new FlowSolver (properties));
		else
		{
			fail (xorDecode (""));
			return (null);
		}
	}

	/**
	 * Pulls level `level` from every pyramid and builds row-filtered float images from those
	 * channels.
	 */
	static FloatImage [] buildBfsFromCells  (ImagePyramid [] pyramids, int level, boolean normalize)
	{
		return (buildBfs (ImagePyramid.extractLevels (pyramids, level), normalize));
	}

	/**
	 * Allocates one float image per channel with matching size, fills them with the row filter and
	 * optionally multiplies every value by the same constant used in diffStack.
	 */
	static FloatImage [] buildBfs (Grid [] channels, boolean normalize)
	{
		FloatImage [] bfs = FloatMatrix.fromMatrices (xorDecode (""), channels);

		ImageTransforms.filterRowsToFloat (channels, bfs);

		if (normalize) FloatGrids.scaleAll (bfs, 0.00024420023f);

		return (bfs);
	}

	static FloatImage [] buildBfsAlt  (ImagePyramid [] pyramids, int level, boolean normalize)
	{
		return (buildBfsAltChannels (ImagePyramid.extractLevels (pyramids, level), normalize));
	}

	/**
	 * Like buildBfs, but fills the images with the band filter.
	 */
	static FloatImage [] buildBfsAltChannels (Grid [] channels, boolean normalize)
	{
		FloatImage [] bfs = FloatMatrix.fromMatrices (xorDecode (""), channels);

		ImageTransforms.filterBandsToFloat (channels, bfs);

		if (normalize) FloatGrids.scaleAll (bfs, 0.00024420023f);

		return (bfs);
	}

	/**
	 * Builds one float image per channel holding backward minus forward at level `level`. For
	 * example, backward 120 and forward 100 give 20 at that pixel. The forward level fixes the
	 * size, and checkSize requires the backward level to match.
	 */
	FloatImage [] diffStack (ImagePyramid [] forward, ImagePyramid [] backward, int level, boolean normalize)
	{
		Grid [] forwardBands = ImagePyramid.extractLevels (forward, level);
		Grid [] backwardBands = ImagePyramid.extractLevels (backward, level);

		int w = forwardBands [0].getWidth ();
		int h = forwardBands [0].getHeight ();

		int d = forwardBands.length;

		Assert.check (d == backward.length);

		ImageConverter.checkSize (forwardBands [0], backwardBands [0]);

		FloatMatrix [] diffs = new FloatMatrix [d];

        for (int i = 0; i < d; ++ i)
            diffs [i] = new FloatMatrix (xorDecode (""), w, h);

		short [] frow = forwardBands [0].newRow ();
		short [] brow = backwardBands [0].newRow ();

		float [] drow = diffs [0].getData ();

		// Rows form the outer loop, so each channel's row is read, differenced and written before
		// the next channel reuses the same buffers.
		for (int y = 0; y < h; ++ y)
		{
			for (int i = 0; i < d; ++ i)
			{
				forwardBands [i].readRegion (0, y, w - 1, y, frow);
				backwardBands [i].readRegion (0, y, w - 1, y, brow);

				for (int x = 0; x < w; ++ x)
					drow [x] = brow [x] - frow [x];

				diffs [i].writeRegion (0, y, w - 1, y, drow);
			}
		}

		frow = null;
		brow = null;

		// Scaling is applied once to the whole stack after all rows are written.
		if (normalize) FloatGrids.scaleAll (diffs, 0.00024420023f);

		return (diffs);
	}

	// Combines the two image stacks into a single response image.

	static FloatImage combineTensors  (FloatImage [] g1, FloatImage [] g2, int windowSize)
	{
		int w = g1 [0].getWidth ();
		int h = g1 [0].getHeight ();

		// Maybe check that all g1 images are the same size

		FloatGridIO.checkSameSize (g1 [0], g2 [0]);

		FloatMatrix response = new FloatMatrix (xorDecode (""), w, h);

		// The count grows with width in proportion to 25 per 512 columns. A 1024-wide image gives
		// 50, and a 640-wide one gives 31 after truncation.
		int nonMaxCount = (int) (25 * w / 512.0f);
		ImageTransforms.harrisResponse (g1, g2, windowSize, false, nonMaxCount, response);

        if (verbose > 1)
        {
		    // Debug only: prints the response range and asserts its maximum lies within 0.001 of
		    // 4095.
		    FloatGridIO.computeRange (xorDecode (""), response, null);
		    Assert.check (Math.abs (4095 - FloatGridIO.max (response)) < 0.001);
		}

		return (response);
	}

	/**
	 * Fills the five per-pixel gradient products (xx, xy, yy, xt, yt) for every channel and each
	 * row from firstRow to lastRow inclusive. Rows are taken from the pool and stored in the
	 * caller's arrays. A row may be filled only once, and any row already present fails the null
	 * assertions. imageWidth must not exceed the image width.
	 */
	static void accumulateTensors (int imageWidth, int windowWidth, int firstRow, int lastRow, FloatArrayPool rows,
	                               FloatImage [] gxImages, FloatImage [] gyImages, FloatImage [] gtImages,
	                               float [][][] gx, float [][][] gy, float [][][] gt,
		                           float [][][] sxx, float [][][] sxy, float [][][] syy, float [][][] sxt, float [][][] syt)
	{
		Assert.check (imageWidth <= gxImages [0].getWidth ());
		int depth2 = gxImages.length;

		for (int i = 0; i < depth2; ++ i)
		{
			for (int y = firstRow; y <= lastRow; ++ y)
			{
				float [] gxr = gx [i] [y];
				float [] gyr = gy [i] [y];
				float [] gtr = gt [i] [y];

				Assert.check (sxx [i] [y] == null);
				Assert.check (sxy [i] [y] == null);
				Assert.check (syy [i] [y] == null);
				Assert.check (sxt [i] [y] == null);
				Assert.check (syt [i] [y] == null);

				// Each product row holds exactly imageWidth values from the pool, so later readers
				// must not index past that width.
				sxx [i] [y] = rows.acquire (imageWidth);
				sxy [i] [y] = rows.acquire (imageWidth);
				syy [i] [y] = rows.acquire (imageWidth);
				sxt [i] [y] = rows.acquire (imageWidth);
				syt [i] [y] = rows.acquire (imageWidth);

                for (int x = 0; x < imageWidth; ++ x)
                {
 	                float vx = gxr [x];
 	                float vy = gyr [x];
 	                float vt = gtr [x];
                    sxx [i] [y] [x] = vx * vx;
                    sxy [i] [y] [x] = vx * vy;
                    syy [i] [y] [x] = vy * vy;
                    sxt [i] [y] [x] = vx * vt;
                    syt [i] [y] [x] = vy * vt;
        	    }
			}
		}
	}

	// Recomputes the products in a window around a point and checks them against the stored ones.

	static final void accumulateWindow (int centerX, int centerY, int imageWidth, int imageHeight, int channel, int windowWidth,
		float [][][] gx, float [][][] gy, float [][][] gt,
		float [][][] sxx, float [][][] sxy, float [][][] syy, float [][][] sxt, float [][][] syt)
	{
		// All nine arrays must have the same channel count before any channel index is used.
		Assert.checkWithMessage (gx.length == gy.length, xorDecode (""));
		Assert.checkWithMessage (gx.length == gt.length, xorDecode (""));
		Assert.checkWithMessage (gx.length == sxx.length, xorDecode (""));
		Assert.checkWithMessage (gx.length == sxy.length, xorDecode (""));
		Assert.checkWithMessage (gx.length == syy.length, xorDecode (""));
		Assert.checkWithMessage (gx.length == sxt.length, xorDecode (""));
		Assert.checkWithMessage (gx.length == syt.length, xorDecode (""));

		// Integer halving makes the window odd-sized: width 5 gives offsets -2 to 2 (up to 25
		// pixels), and width 4 gives the same 5 by 5 window.
		int windowHalfWidth = windowWidth / 2;

		for (int row = - windowHalfWidth; row <= + windowHalfWidth; ++ row)
		{
			int yIndex = centerY + row;

			// Rows and columns outside the image are skipped, so windows at borders check fewer
			// pixels.
			if (yIndex < 0 || yIndex >= imageHeight)
				continue;

			float [] sxxRow = sxx [channel] [yIndex];
			float [] sxyRow = sxy [channel] [yIndex];
			float [] syyRow = syy [channel] [yIndex];
			float [] sxtRow = sxt [channel] [yIndex];
			float [] sytRow = syt [channel] [yIndex];

			for (int col = - windowHalfWidth; col <= + windowHalfWidth; ++ col)
			{
				int xIndex = centerX + col;

				if (xIndex < 0 || xIndex >= imageWidth)
					continue;

				float as = gx [channel] [yIndex] [xIndex] * gx [channel] [yIndex] [xIndex];
				float bs = gx [channel] [yIndex] [xIndex] * gy [channel] [yIndex] [xIndex];
				float cs = gy [channel] [yIndex] [xIndex] * gy [channel] [yIndex] [xIndex];
				float ds = gx [channel] [yIndex] [xIndex] * gt [channel] [yIndex] [xIndex];
				float es = gy [channel] [yIndex] [xIndex] * gt [channel] [yIndex] [xIndex];

				// Each stored product must match the fresh one; the first mismatch throws and
				// stops the check.
				checkClose (xorDecode (""), as, sxx [channel] [yIndex] [xIndex]);
				checkClose (xorDecode (""), bs, sxy [channel] [yIndex] [xIndex]);
				checkClose (xorDecode (""), cs, syy [channel] [yIndex] [xIndex]);
				checkClose (xorDecode (""), ds, sxt [channel] [yIndex] [xIndex]);
				checkClose (xorDecode (""), es, syt [channel] [yIndex] [xIndex]);
			}
		}
	}

	/**
	 * Absolute tolerance of 1e-4: for example, 2.00005 against 2.0 passes, while 2.0002 throws an
	 * Error carrying the label and the difference.
	 */
	private static final void checkClose (String s, float a, float b)
	{
		float d = a - b;
		if (d < 0) d = - d;
		if (d > 1e-4) throw new Error (xorDecode ("") + s + " " + d);
	}

	/**
	 * Builds smoothed pyramids with the five-tap kernel. When rgbFirst is set, the first four
	 * filter-bank pyramids are appended after the channel pyramids, giving d + 4 entries for two
	 * or more channels and 1 + 4 for one. Otherwise the result holds just the channel pyramids.
	 * The filter bank must yield at least four pyramids.
	 */
	protected static ImagePyramid [] buildChannels  (Grid [] os, boolean rgbFirst)
		throws IOException
	{
		int d = os.length;

		float [] kernel = PyramidDemo.smoothingKernel5 ();

		ImagePyramid [] result;
		ImagePyramid [] pyramids;
		ImagePyramid [] filters;

		if (rgbFirst)
		{
			if (verbose > 0) System.out.println (xorDecode (""));

			if (os.length >= 2)
			{
				// Copies only the references into a new array; the grids themselves are shared
				// with the input.
				Grid [] rgb = new Grid [d];

				for (int i = 0; i < d; ++ i)
					rgb [i] = os [i];

				pyramids = ImagePyramid.createFilteredPyramids (rgb, kernel);

				filters = FilterBank.createFilters (rgb);

				result = new ImagePyramid [d + 4];

				for (int i = 0; i < d; ++ i)
					result [i] = pyramids [i];

				for (int i = 0; i < 4; ++ i)
					result [d + i] = filters [i];
			}
			else // Single channel: only the first pyramid is kept.
			{
				result = new ImagePyramid [1 + 4];

				pyramids = ImagePyramid.createFilteredPyramids (os, kernel);

				filters = FilterBank.createFilters (os);

				result [0] = pyramids [0];

				for (int i = 0; i < 4; ++ i)
					result [1 + i] = filters [i];
			}
		}
		else
		{
			if (verbose > 0) System.out.println (xorDecode (""));

			result = ImagePyramid.createFilteredPyramids (os, kernel);
		}

		return (result);
	}

	/**
	 * Level i has height h / 2^i and width w / 2^i, each cleared. For example, w 8, h 4 and three
	 * levels give 4x8, 2x4 and 1x2. Power-of-two sizes keep every halving exact until a side
	 * reaches 1.
	 */
	static float [][][] allocatePyramid (int numberOfLevels, int w, int h)
	{
		Assert.check (MathUtil.isPowerOfTwo (w));
		Assert.check (MathUtil.isPowerOfTwo (h));

		float [][][] result = new float [numberOfLevels][][];

		for (int i = 0; i < result.length; ++ i)
		{
			result [i] = new float [h][w];
			FloatGrids.clearGrid (result [i]);

			System.out.println (xorDecode ("") + i + xorDecode ("") + h + "" + w + "");

			h /= 2;
			w /= 2;
		}

		return (result);
	}

	/**
	 * Clears every level in place so a pyramid can be reused without reallocating.
	 */
	static void zeroPyramid (float [][][] pyramid)
	{
		for (float [][] image : pyramid)
			FloatGrids.clearGrid (image);
	}

	/**
	 * Uses one minimum and maximum across all levels so every saved image shares one gray scale. A
	 * range of -2 to 3 gives scale 51, with -2 mapped to 0 and 3 to 255.
	 */
	static void normalizeAndSave (float [][][] pyramid, String prefix)
		throws IOException
	{
		int d = pyramid.length;

		float gmn = Float.POSITIVE_INFINITY;
		float gmx = Float.NEGATIVE_INFINITY;

		for (int i = 0; i < d; ++ i)
		{
			float mn = FloatGrids.minValue (pyramid [i]);
			float mx = FloatGrids.maxValue (pyramid [i]);

			if (mn < gmn) gmn = mn;
			if (mx > gmx) gmx = mx;
		}

		float scale = 1;

		// A constant pyramid has no range, so the scale stays 1 rather than dividing by zero.
		if (gmx > gmn)
			scale = 255 / (gmx - gmn);

		for (int i = 0; i < d; ++ i)
			FloatGrids.writePgm (pyramid [i], prefix + "" + i + ".pgm", scale, gmn);
	}

	/**
	 * After the resampling call, every value of fy is multiplied by the same ratio of 2.
	 */
	static final void scaleByTwo (float [][] fx, float [][] fy)
	{
		float ratio = 2;

		FloatGrids.resampleScaled (fx, fy, ratio);

		int h = fy.length;
		int w = fy [0].length;

		for (int y = 0; y < h; ++ y)
		{
			float [] sy = fy [y];

			for (int x = 0; x < w; ++ x)
				sy [x] *= ratio;
		}
	}

	/**
	 * Warps the original frame with this instance's current flow and writes the result to `name`.
	 */
	public void writeChannels (Grid [] original, String name)
		throws IOException
	{
		saveFlow (original, flowX, flowY, name);
	}

	/**
	 * Creates blank grids shaped like the original, warps the original into them with the given
	 * flow, and writes them in the format chosen by writeAuto.
	 */
	public static void saveFlow (Grid [] original, float [][] fx, float [][] fy, String name)
		throws IOException
	{
		Grid [] result = ImageConverter.createBlanks (xorDecode (""), original);

		warpWithFlow (original, result, fx, fy);

		ImageConverter.writeAuto (result, name);
	}

	/**
	 * Builds a smooth displacement field from point pairs and warps source into dest with it. Each
	 * rectangle maps its (x2, y2) point to the offset toward (x1, y1), and one thin-plate spline
	 * per axis interpolates these offsets at every destination pixel. The field is also stored
	 * into fx and fy, which must be at least the destination size.
	 */
	static void warpFrames (Grid [] source, Grid [] dest, ArgChecker [] rects,
							float [][] fx, float [][] fy, Properties properties)
	{
		int hd = dest [0].getHeight ();
		int wd = dest [0].getWidth ();

		// Two kinds of sanity checks...

		int channelCount = dest.length;

		Assert.check (dest.length == source.length);
		Assert.check (source != dest);

		float shift = wd / 7f;

		String argument = (String) properties.get ("rects.radius");

		if (argument != null)
		{
			float amount = Float.parseFloat (argument);
			System.out.println (xorDecode ("") + amount);
		}

		argument = (String) properties.get ("rects.origin");

		// Unless the origin is "top", y values are flipped against the destination height. The
		// flip changes the caller's rectangles in place, so a second call flips them back.
		if (argument == null || ! argument.equals ("top"))
		{
			for (int i = 0; i < rects.length; ++ i)
			{
				rects [i].y1 = (hd - 1) - rects [i].y1;
				rects [i].y2 = (hd - 1) - rects [i].y2;
			}
		}

		int n = rects.length;

		if (verbose > 0) System.out.println (xorDecode ("") + n + xorDecode (""));

		float [][] xy = new float [n][2];
		float [] ddx = new float [n];
		float [] ddy = new float [n];

		// For example, a rectangle (x1, y1, x2, y2) = (10, 20, 12, 25) places an offset of (-2,
		// -5) at point (12, 25).
		for (int i = 0; i < n; ++ i)
		{
			xy [i][0] = rects [i].x2;
			xy [i][1] = rects [i].y2;

			ddx [i] = rects [i].x1 - rects [i].x2;
			ddy [i] = rects [i].y1 - rects [i].y2;
		}

		// Define both interpolation functions..

		Interpolant interpolx = new ThinPlateSplineInterpolator (xy, ddx);
		Interpolant interpoly = new ThinPlateSplineInterpolator (xy, ddy);

		var temp = new short [channelCount][wd];

		for (int y = 0; y < hd; ++ y)
		{
			for (int x = 0; x < wd; ++ x)
			{
				float dx = interpolx.evaluate (x, y);
				float dy = interpoly.evaluate (x, y);

				fx [y][x] = dx;
				fy [y][x] = dy;

				for (int i = 0; i < channelCount; ++ i)
					temp [i][x] = (short) (0.5f + ImageConverter.sampleBilinear (source [i], x + dx, y + dy));
			}

			// Channel rows are written only after the whole row has been sampled.
			for (int i = 0; i < channelCount; ++ i)
				dest [i].writeRegion (0, y, wd - 1, y, temp [i]);
		}
	}

	/**
	 * Backward-warps each channel by per-pixel flow: dest(x, y) = source(x + fx, y + fy), sampled
	 * bilinearly and rounded for non-negative values. The flow grid's size sets the area written,
	 * and the checks require it to fit inside dest.
	 */
	static void warpWithFlow (Grid [] source, Grid [] dest, float [][] fx, float [][] fy)
	{
		Assert.check (source != dest);

		int hd = fx.length;
		int wd = fx [0].length;
		int channelCount = dest.length;

		if (verbose > 0) System.out.println (xorDecode ("") + wd + "" + hd);

		ImageConverter.checkChannelSizes (source, dest);

		Assert.reportFailure (fx.length <= dest [0].getHeight (), xorDecode (""));
		Assert.reportFailure (fx [0].length <= dest [0].getWidth (), xorDecode (""));

		Assert.reportFailure (fy.length <= dest [0].getHeight (), xorDecode (""));
		Assert.reportFailure (fy [0].length <= dest [0].getWidth (), xorDecode (""));

		// One row buffer is reused for every channel, since each row is written out before the
		// next channel fills it.
		short [] temp = dest [0].newRow ();

		for (int y = 0; y < hd; ++ y)
		{
			for (int i = 0; i < channelCount; ++ i)
			{
				Grid gsrc = source [i];
				float [] fxr = fx [y];
				float [] fyr = fy [y];

				for (int x = 0; x < wd; ++ x)
					temp [x] = (short) (0.5f + ImageConverter.sampleBilinear (gsrc, x + fxr [x], y + fyr [x]));

				dest [i].writeRegion (0, y, wd - 1, y, temp);
			}
		}
	}

	/**
	 * Saves both flow components as grid files. With normalize, both are negated first, and only
	 * once per instance because of flowReady.
	 */
	public void writeFlowFiles (String base, boolean normalize)
		throws IOException
	{
		System.out.println (xorDecode ("") + base);

		if (normalize)
		{
			Assert.check (! flowReady);

			FloatGrids.scaleGrid (flowX, -1);
			FloatGrids.scaleGrid (flowY, -1);

			flowReady = true;
		}

		FloatGrids.saveGrid (flowX, base + "_u.grid");
		FloatGrids.saveGrid (flowY, base + "_v.grid");
	}

	/**
	 * Same as writeFlowFiles, with the index k added to both file names; it shares the same
	 * one-time negation flag.
	 */
	public void writeIndexedFlow (String base, int k, boolean normalize)
		throws IOException
	{
		System.out.println (xorDecode ("") + base);

		if (normalize)
		{
			Assert.check (! flowReady);

			FloatGrids.scaleGrid (flowX, -1);
			FloatGrids.scaleGrid (flowY, -1);

			flowReady = true;
		}

		FloatGrids.saveGrid (flowX, base + "_u" + k + ".grid");
		FloatGrids.saveGrid (flowY, base + "_v" + k + ".grid");
	}

	/**
	 * Writes each component as a gray image and both together as a colour image via writeFlowPgm.
	 */
	public void exportIndexed (String base, int k)
		throws IOException
	{
		FloatGrids.exportPgm (flowX, base + "_u" + k + ".pgm");
		FloatGrids.exportPgm (flowY, base + "_v" + k + ".pgm");

		writeFlowPgm (base + xorDecode ("") + k, flowX, flowY);
	}

	/**
	 * Maps both components onto bytes around 127 with one symmetric scale: the largest absolute
	 * value over fx and fy becomes 127. For example, a peak of 4 gives scale 31.75, so 4 lands at
	 * 254 and -4 at 1. The third byte of each pixel is always 0.
	 */
	public static void writeFlowPgm (String base, float [][] fx, float [][] fy)
		throws IOException
	{
		// Always written with three channels per pixel.

		int h = fx.length;
		int w = fx [0].length;

		float [] ranx = new float [2];
		float [] rany = new float [2];

		FloatGrids.getRange (null, fx, ranx);
		FloatGrids.getRange (null, fy, rany);

		float gmn = Float.POSITIVE_INFINITY;
		float gmx = Float.NEGATIVE_INFINITY;

		if (ranx [0] < gmn) gmn = ranx [0];
		if (rany [0] < gmn) gmn = rany [0];

		if (ranx [1] > gmx) gmx = ranx [1];
		if (rany [1] > gmx) gmx = rany [1];

		// The larger of |minimum| and maximum is used, so positive and negative flow of equal size
		// map equally far from 127.
		if (- gmn > gmx) gmx = - gmn;

		float scale = 127 / gmx;

		String path = base + ".ppm";

		BufferedOutputStream os = new BufferedOutputStream (new FileOutputStream (path));
		// The row buffer holds at least 64 bytes even for very narrow images.
		byte [] temp = new byte [Math.max (3 * w, 64)];

		Utils.writeString (os, new String ("P6\n"));
		Utils.writeString (os, new String (xorDecode ("")));
		Utils.writeString (os, w + " " + h + "\n");

		Utils.writeString (os, new String ("255\n"));

		for (int y = 0; y < h; ++ y)
		{
			int j = 0;

			for (int x = 0; x < w; ++ x)
			{
				int vx = 127 + (int) (0.5f + scale * fx [y][x]);
				// Values above 127 are shifted down by 256 before the byte cast; the low byte
				// written is unchanged, so 254 is still written as 254.
				if (vx > 127) vx -= 256;

				int vy = 127 + (int) (0.5f + scale * fy [y][x]);
				if (vy > 127) vy -= 256;

				int vb = 0;
				if (vb > 127) vb -= 256;

				temp [j ++] = (byte) vx;
				temp [j ++] = (byte) vy;
				temp [j ++] = (byte) vb;
			}

			os.write (temp, 0, 3 * w);
		}

		os.close ();
	}

	/**
	 * Writes debug images for frame `frame` at level k: both pyramids' levels grouped into colour
	 * images, then the first image of each filtered stack and of det.
	 */
	static void dumpDebugFrames (int frame, int k, ImagePyramid [] forward, ImagePyramid [] backward,
			FloatImage [] forwardBfs, FloatImage [] backwardBfs, FloatImage [] det)
		throws IOException
	{
		writeTriples (ImagePyramid.extractLevels (forward, k),
				xorDecode ("") + frame + xorDecode ("") + k);

		writeTriples (ImagePyramid.extractLevels (backward, k), xorDecode ("") + k);

		FloatGridIO.saveGray (forwardBfs [0], xorDecode ("") + k + xorDecode (""));
		FloatGridIO.saveGray (backwardBfs [0], xorDecode ("") + k + xorDecode (""));

		FloatGridIO.saveGray (det [0], xorDecode ("") + frame + xorDecode ("") + k + xorDecode (""));
	}

	/**
	 * Writes channels three at a time as colour images, using the next suffix for each file. Any
	 * remaining one or two channels are written as gray images. The suffix table has four entries,
	 * which limits how many files one call can name.
	 */
	static void writeTriples (Grid [] original, String base)
		throws IOException
	{
		int remaining = original.length;

		int k = 0;
		int suffixIndex = 0;

		String [] suffix = new String [] {"", "", "", ""};

		while (remaining > 0)
		{
			if (remaining >= 3)
			{
				Grid [] triple = new Grid [3];

				triple [0] = original [k ++];
				triple [1] = original [k ++];
				triple [2] = original [k ++];

				ImageConverter.writePpm (triple, base + suffix [suffixIndex] + xorDecode (""));

				remaining -= 3;
				suffixIndex ++;
			}
			else
				for (int i = 0; i < remaining; ++ i)
				{
					ImageConverter.writePgm (original [k ++], base + suffix [suffixIndex] + xorDecode (""));
					remaining --;
					suffixIndex ++;
				}
		}
	}

	/**
	 * When verbose, writes the colour mask for level k. Only level 0 also gets a grid where pixels
	 * whose flow differs from the flowAny value get 1, and the rest get 0.1.
	 */
	static void writeMask  (ImagePyramid [] pyramids, int k, float [][] flow, float flowAny)
		throws IOException
	{
		if (verbose > 0)
			writeMaskBytes (pyramids, k, flow, flowAny);

		if (k != 0)
			return;

		int h = flow.length;
		int w = flow [0].length;

		float [][] temp = new float [flow.length] [flow [0].length];

		for (int y = 0; y < h; ++ y)
			for (int x = 0; x < w; ++ x)
			{
				if (flow [y][x] != flowAny)
					temp [y][x] = 1;
				else
					temp [y][x] = 0.1f;
			}

		FloatGrids.saveGrid (temp, "mask.grid");
	}

	/**
	 * Writes a colour image of level k in which the green byte is forced to 255 wherever the flow
	 * differs from flowAny. Levels with other than three channels repeat channel 0 in all three
	 * bytes. The level must be at least as large as the flow grid.
	 */
	static void writeMaskBytes  (ImagePyramid [] pyramids, int k, float [][] flow, float flowAny)
		throws IOException
	{
		String path = "mask" + k + ".ppm";

		int h = flow.length;
		int w = flow [0].length;

		Grid [] level = ImagePyramid.extractLevels (pyramids, k);

		Assert.check (level [0].getWidth () >= w);
		Assert.check (level [0].getHeight () >= h);

		byte [] temp = new byte [Math.max (3 * level [0].getWidth (), 64)];

		short [] rrow = level [0].newRow ();
		short [] grow = level [0].newRow ();
		short [] brow = level [0].newRow ();

		BufferedOutputStream os = new BufferedOutputStream (new FileOutputStream (path));

		Utils.writeString (os, new String ("P6\n"));
		Utils.writeString (os, new String (xorDecode ("")));
		Utils.writeString (os, w + " " + h + "\n");

		Utils.writeString (os, new String ("255\n"));

		for (int y = 0; y < h; ++ y)
		{
			// The same fixed factor multiplies each channel value before rounding to a byte.
			float scale = 0.062271062f;

			if (level.length == 3)
			{
				level [0].readRegion (0, y, w - 1, y, rrow);
				level [1].readRegion (0, y, w - 1, y, grow);
				level [2].readRegion (0, y, w - 1, y, brow);
			}
			else
			{
				level [0].readRegion (0, y, w - 1, y, rrow);
				level [0].readRegion (0, y, w - 1, y, grow);
				level [0].readRegion (0, y, w - 1, y, brow);
			}

			int j = 0;

			for (int x = 0; x < w; ++ x)
			{
				int vx = (int) (0.5f + scale * rrow [x]);
				if (vx > 127) vx -= 256;

				int vy = (int) (0.5f + scale * grow [x]);

				if (flow [y][x] != flowAny) vy = 255;

				if (vy > 127) vy -= 256;

				int vb = (int) (0.5f + scale * brow [x]);
				if (vb > 127) vb -= 256;

				temp [j ++] = (byte) vx;
				temp [j ++] = (byte) vy;
				temp [j ++] = (byte) vb;
			}

			os.write (temp, 0, 3 * w);
		}

		os.close ();
	}

	/**
	 * Writes level k enlarged by 2^k using bilinear sampling; k = 2 gives a four-times larger
	 * image. More than three channels are cut to three and two are cut to one, so the output is
	 * either gray or colour.
	 */
	static void writeScaled (int k, Grid [] level, String path)
		throws IOException
	{
		int levelWidth = level [0].getWidth ();
		int levelHeight = level [0].getHeight ();

		int scale = MathUtil.powInt (2, k);

		System.out.println (xorDecode ("") + k + xorDecode ("") + scale);

		int w = levelWidth * scale;
		int h = levelHeight * scale;

		int nChannels = level.length;

		if (nChannels > 3) nChannels = 3;
		if (nChannels == 2) nChannels = 1;

		float fs = (float) scale;
		float ss = 0.062271062f;

		BufferedOutputStream os = new BufferedOutputStream (new FileOutputStream (path));

		if (nChannels == 1)
		{
			Utils.writeString (os, new String (xorDecode ("")));
			Utils.writeString (os, new String (xorDecode ("")));
			Utils.writeString (os, w + " " + h + "\n");

			Utils.writeString (os, new String (xorDecode ("")));
		}
		else
		{
			Utils.writeString (os, new String (xorDecode ("")));
			Utils.writeString (os, new String (xorDecode ("")));
			Utils.writeString (os, w + " " + h + "\n");

			Utils.writeString (os, new String (xorDecode ("")));
		}

		byte [] temp = new byte [Math.max (nChannels * w, 64)];

		for (int y = 0; y < h; ++ y)
		{
			float yi = y / fs;

			int j = 0;

			for (int x = 0; x < w; ++ x)
			{
				float xi = x / fs;

				for (int i = 0; i < nChannels; ++ i)
				{
					// Unlike the other writers, this value is truncated, not rounded.
					int v = (int) (ss * ImageConverter.sampleBilinear (level [i], xi, yi));

					if (v > 127) v -= 256;

					temp [j ++] = (byte) v;
				}
			}

			Assert.check (j == nChannels * w);

			os.write (temp, 0, j);
		}

		os.close ();
	}

	/**
	 * Loads two images through the filter. Multi-channel output is scaled into short grids with
	 * one gain shared by both images. gainp is read and written: a value of 0 or less asks
	 * scaleBoth to derive the gain from the data, and the gain used is stored back so later pairs
	 * can reuse it. Single-output filters use scale 1 and report gain 1.
	 */
	static Grid [][] loadPair (Filter filt, String path1, String path2, float [] gainp)
        throws IOException
    {
        Grid [][] pair = new Grid [2][];

		if (filt.isMulti ())
        {
            FloatImage [] fims1 = filt.process (path1);

            System.out.println (fims1.length + xorDecode (""));

            FloatImage [] fims2 = filt.process (path2);

            int w = fims2 [0].getWidth ();
            int h = fims2 [0].getHeight ();

            int d = fims2.length;

            pair [0] = ShortImage.createImages (xorDecode (""), w, h, d);
            pair [1] = ShortImage.createImages (xorDecode (""), w, h, d);

			float gain = scaleBoth (fims1, fims2, pair, gainp [0]);

			fims1 = null;
			fims2 = null;

			gainp [0] = gain;
		}
		else
		{
			pair [0] = filt.processScaled (path1, 1.0f);
			pair [1] = filt.processScaled (path2, 1.0f);

			gainp [0] = 1;
		}

        // Debug copies of both loaded frames are written to fixed names in the working directory.
        if (verbose > 0)
        {
			ImageConverter.writeAuto (pair [0], "pair0.ppm");
			ImageConverter.writeAuto (pair [1], "pair1.ppm");
		}

		return (pair);
	}

	/**
	 * Copies both float stacks into the short grids with one scale. A positive gain is used as
	 * given. Otherwise the scale is 3276 divided by the largest value over both stacks, so a peak
	 * of 819 gives scale 4. All four arrays must have the same channel count.
	 */
	static float scaleBoth  (FloatImage [] source1, FloatImage [] source2, Grid [][] dest, float gain)
	{
		int n = source1.length;

		Assert.check (n == source2.length);
		Assert.check (n == dest [0].length);
		Assert.check (n == dest [1].length);

		float scale;

		if (gain <= 0)
		{
			float [] s = new float [2];
			float mx = Float.NEGATIVE_INFINITY;

			for (int i = 0; i < source1.length; ++ i)
			{
				FloatGridIO.computeRange (null, source1 [i], s);
				if (s [1] > mx) mx = s [1];

				FloatGridIO.computeRange (null, source2 [i], s);
				if (s [1] > mx) mx = s [1];
			}

			scale = 3276 / mx;
		}
		else
			scale = gain;

        for (int i = 0; i < n; ++ i)
        {
            FloatGridIO.copyToShortWindow (source1 [i], dest [0][i], scale, 0);
            FloatGridIO.copyToShortWindow (source2 [i], dest [1][i], scale, 0);
        }

		return (scale);
    }

    // Averages the first two channels row by row into the first one.

    static void averageRows (Grid [] level)
    {
        // Needs at least two channels and overwrites channel 0. Values are rounded, so 3 and 4
        // give 0.5 * 7 + 0.5 = 4.
        int hd = level [0].getHeight ();
        int wd = level [0].getWidth ();

        short [] g1row = level [0].newRow ();
        short [] g2row = level [0].newRow ();

        for (int y = 0; y < hd; ++ y)
        {
            level [0].readRegion (0, y, wd - 1, y, g1row);
            level [1].readRegion (0, y, wd - 1, y, g2row);

            for (int x = 0; x < wd; ++ x)
                g1row [x] = (short) (0.5 * (g1row [x] + g2row [x]) + 0.5);

            level [0].writeRegion (0, y, wd - 1, y, g1row);
        }
    }

	/**
	 * Flushes standard output first so earlier progress lines come before the error text, then
	 * ends the process with status 1. System.exit does not return normally.
	 */
	static void fail (String message)
	{
		System.out.flush ();

		System.err.println (message);
		System.exit (1);
	}

    /**
     * XORs each character with a key that cycles every five positions. The output has the same
     * length as the input, and applying it twice gives the input back.
     */
    private static String xorDecode (final String codedString) {
	    final char[] chars = codedString.toCharArray();
	    for (int i = 0, n = chars.length; i < n; ++i) {
	        final char c = chars[i] ;
	        final int k;
	        switch (i % 5) {
	    		case 0: k = '2'; break;
    			case 1: k = 'H'; break;
		        case 2: k = 'H'; break;
            	case 3: k = 'T'; break;
	            default: k = 'V'; break;
	        }
	        chars[i] = (char)(c ^ k);
    	}
    	final String decoded = new String(chars);
	    return (decoded);
	}
}
