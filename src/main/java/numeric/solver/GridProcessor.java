/*
 * Static helpers for float rasters that mark missing cells with a no-data value. They copy valid
 * cells, fill gaps by forward fill or by a Gaussian RBF fit over one sample per block, overlay
 * valid cells onto another image, measure the largest absolute difference, scatter cells onto a
 * grid of another size, add a bilinear upsample, and swap one value for another. The image methods
 * work one row at a time through readRegion/writeRegion, whose corner coordinates are inclusive.
 * processRaster and processKriging read an image, run a Stepper, print diagnostics, save a binary
 * grid and write a PGM.
 */
package numeric.solver;

import app.Assert;
import app.imaging.FloatGrids;
import app.imaging.FloatGrid;
import app.imaging.FloatImage;
import app.imaging.FloatGridIO;
import app.imaging.FloatMatrix;
import app.imaging.Grid;
import app.imaging.ImageConverter;

import java.io.IOException;
import java.util.ArrayList;

public class GridProcessor {

/**
 * Writes source into dest row by row, turning every no-data cell into 0 and copying every other
 * cell unchanged.
 */
public static void copyExcludingValue(FloatImage source, FloatImage dest, float noData) {
	int ylen = source.getHeight();
	int xlen = source.getWidth();
	float[] rowIn = source.getData();
	float[] rowOut = dest.getData();
	for (int y=0; y<ylen; y++) {
		// The corners (0,y) and (xlen-1,y) are inclusive, so this reads exactly one full row.
		source.readRegion(0, y, xlen-1, y, rowIn);
		for (int x=0; x<xlen; x++) {
			if (rowIn[x] != noData) rowOut[x] = rowIn[x];
			else rowOut[x] = 0.0f;
		}
		dest.writeRegion(0, y, xlen-1, y, rowOut);
	} // for
} // method

/**
 * Splits the image into 10x10 blocks and takes one sample from each. With more than two samples it
 * fits a Gaussian RBF with radius xlen/5, keeps valid cells and fills no-data cells from the fit.
 * Otherwise it falls back to fillForward. For example, a 200x100 image gives 20x10 blocks and r0 =
 * 40.
 */
public static void interpolateKriging(FloatImage source, FloatImage dest, float noData) {
	int ylen = source.getHeight();
	int xlen = source.getWidth();
	float[] rowIn = source.getData();
	float[] rowOut = source.getData();
	int blocks = 10;
	// Integer division: a width of 205 gives xblock 20, so the last 5 columns are never sampled.
	int xblock = xlen / blocks;
	int yblock = ylen / blocks;
	float[] samples = new float[xblock*yblock];
	ArrayList<Double> x = new ArrayList<Double>();
	ArrayList<Double> y = new ArrayList<Double>();
	ArrayList<Double> z = new ArrayList<Double>();
	//--------------------------------------------
	// Collect samples ...
	//--------------------------------------------
	for (int yb=0; yb<blocks; yb++) {
		for (int xb=0; xb<blocks; xb++) {
			// The block origin is rounded to the nearest cell: with yb=3 and ylen=105, 0.5 + 31.5
			// truncates to 32.
			int ys = (int)(0.5f + ylen * (yb / (float)blocks));
			int xs = (int)(0.5f + xlen * (xb / (float)blocks));
			source.readRegion(xs, ys, xs+xblock-1, ys+yblock-1, samples);
				// take the first valid sample of each block
				search: 
				for (int yi=0; yi<yblock; yi++) {
					for (int xi=0; xi<xblock; xi++) {
						int index = xi + yi * xblock;
						// The first valid cell in row-major order within the block becomes its
						// sample.
						if (samples[index] != noData) {
							x.add(new Double(xs+xi));
							y.add(new Double(ys+yi));
							z.add(new Double(samples[index]));
							// The labelled break leaves both inner loops, so each block adds at
							// most one sample and there are at most 100 in all.
							break search;
						}
					} // for xi
				} // for yi
			} // for xb
		} // for yb
		// At least three samples are needed for the fit; fewer, including none, route to forward
		// fill.
		if (x.size() > 2) {
			int n = x.size();
			System.out.println(decode("") + n + decode(""));
			double[][] xxx = new double[n][2];
			double[] zzz = new double[n];
			for (int i=0; i<n; i++) {
				xxx[i][0] =  x.get(i).doubleValue();
				xxx[i][1] =  y.get(i).doubleValue();
				zzz[i] =  z.get(i).doubleValue();
			} // for i
			double r0 = xlen/5.0;
			Interpolant interp = new GaussianRbfInterpolator(xxx, zzz, r0);
			for (int yi=0; yi<ylen; yi++) {
				source.readRegion(0, yi, xlen-1, yi, rowIn);
				for (int xi=0; xi<xlen; xi++) {
					if (rowIn[xi] != noData) {
						rowOut[xi] = rowIn[xi];
					}
					else {
						rowOut[xi] = interp.evaluate(xi,yi);
					}
				}
				dest.writeRegion(0, yi, xlen-1, yi, rowOut);
			} // for yi
			System.out.println(decode(""));
		} // if
		else {
			System.out.println(decode("") + z.size() + decode(""));
			fillForward(source, dest, noData);
		} // else
} // method




/**
 * Fills each no-data cell with the last valid value met while scanning rows left to right and top
 * to bottom. The carried value runs across row ends.
 */
public static void fillForward(FloatImage source, FloatImage dest, float noData) {
	int ylen = source.getHeight();
	int xlen = source.getWidth();
	float[] rowIn = source.getData();
	float[] rowOut = source.getData();
	//--------------------------------------------
	// Find first sample point ...
	//--------------------------------------------
	float lastValue = 0.0f;
	// Seeds lastValue with the first valid cell in raster order, so leading gaps take that value
	// instead of 0. If no cell is valid, everything becomes 0.
	find_first: for (int y=0; y<ylen; y++) {
		source.readRegion(0, y, xlen-1, y, rowIn);
		for (int x=0; x<xlen; x++) {
			if (rowIn[x] != noData) {
				lastValue = rowIn[x];
				break find_first;
			} // if
		} // for x
	} // for y
	//--------------------------------------------
	// March copy ...
	//--------------------------------------------
	for (int y=0; y<ylen; y++) {
		source.readRegion(0, y, xlen-1, y, rowIn);
		for (int x=0; x<xlen; x++) {
			if (rowIn[x] != noData) lastValue = rowIn[x];
			rowOut[x] = lastValue;
		} // for x
		dest.writeRegion(0, y, xlen-1, y, rowOut);
	} // for y
} // method

/**
 * Writes each valid cell of source1 into source2 and leaves source2's other cells as they were.
 */
public static void overlayValid(FloatImage source1, FloatImage source2, float noData) {
	int ylen = source1.getHeight();
	int xlen = source1.getWidth();
	float[] rowIn = source1.getData();
	float[] tempOut = source1.getData();
	for (int y=0; y<ylen; y++) {
		source1.readRegion(0, y, xlen-1, y, rowIn);
		source2.readRegion(0, y, xlen-1, y, tempOut);
		for (int x=0; x<xlen; x++) {
			if (rowIn[x] != noData) tempOut[x] = rowIn[x];
		}
		source2.writeRegion(0, y, xlen-1, y, tempOut);
	} // for y
} // method

/**
 * Returns the largest |source1 - source2| over cells valid in source1 and prints its location and
 * both values when label is non-null. If no cell differs, it returns 0 and the location stays
 * (-1,-1).
 */
public static float maxDifference(String label, FloatImage source1, FloatImage source2, float noData) {
	float diffMax = 0.0f;
	FloatGridIO.checkSameSize(source1, source2);
	int ylen = source1.getHeight();
	int xlen = source1.getWidth();
	int xd = -1, yd = -1;
	float v1 = 0, v2 = 0;
	float[] rowIn = source1.getData();
	float[] rowOut = source1.getData();
	for (int y=0; y<ylen; y++) {
		source1.readRegion(0, y, xlen-1, y, rowIn);
		source2.readRegion(0, y, xlen-1, y, rowOut);
		for (int x=0; x<xlen; x++) {
			if (rowIn[x] != noData) {
				float diff = rowIn[x] - rowOut[x];
				if (diff < 0) diff = -diff;
				if (diff > diffMax) {
					diffMax = diff;
					xd = x;
					yd = y;
					v1 = rowIn[x];
					v2 = rowOut[x];
				}
			} // if
		} // for x
	} // for y
	if (label != null) System.out.println(label + decode("") + diffMax + decode("") + xd + "" + yd + decode("") + v1 + decode("") + v2);
	return diffMax;
} // method

/**
 * Array form of maxDifference; it reads source1[0], so it needs at least one row.
 */
public static float maxDifferenceGrid(String label, float[][] source1, float[][] source2, float noData) {
	float diffMax = 0.0f;
	FloatGrids.checkSameShape(source1, source2);
	int ylen = source1.length;
	int xlen = source1[0].length;
	int xd = -1, yd = -1;
	float v1 = 0, v2 = 0;
	for (int y=0; y<ylen; y++) {
		float[] rowIn = source1[y];
		float[] rowOut = source2[y];
		for (int x=0; x<xlen; x++) {
			if (rowIn[x] != noData) {
				float diff = rowIn[x] - rowOut[x];
				if (diff < 0) diff = -diff;
				if (diff > diffMax) {
					diffMax = diff;
					xd = x;
					yd = y;
					v1 = rowIn[x];
					v2 = rowOut[x];
				}
			} // if
		} // for x
	} // for y
	if (label != null) System.out.println(label + decode("") + diffMax + decode("") + xd + "" + yd + decode("") + v1 + decode("") + v2);
	return diffMax;
} // method

/**
 * Fills points with noData, then maps each valid dem cell to the nearest output cell with scale
 * (outSize-1)/(inSize-1), so corners map to corners. Example: dem width 5 and points width 3 give
 * scale 0.5, and x=3 maps to (int)(0.5+1.5) = 2. Cells mapped to the same output keep the value
 * written last, and output cells that no input reaches stay noData.
 */
public static void resample(FloatImage dem, FloatImage points, float noData) {
	System.out.println(decode("") + points.getWidth() + decode("") + dem.getWidth());
	points.fillRegion(0, 0, points.getWidth()-1, points.getHeight()-1, noData);
	int xlen = dem.getWidth();
	int ylen = dem.getHeight();
	float[] row = dem.getData();
	float yScale = (points.getHeight()-1)/(float) (dem.getHeight()-1);
	float xScale = (points.getWidth()-1)/(float) (dem.getWidth()-1);
	for (int y=0; y<ylen; y++) {
		dem.readRegion(0, y, xlen-1, y, row);
		int yOut = (int) (0.5f + y * yScale);
		for (int x=0; x<xlen; x++) {
			if (row[x] != noData) {
				int xOut = (int) (0.5f + x * xScale);
				points.setValue(xOut, yOut, row[x]);
			} // if
		} // for x
	} // for y
} // method


/**
 * Same mapping as resample, but it stamps 0 to mark outputs that received a valid cell.
 */
public static void resampleZeroFill(FloatImage dem, FloatImage points, float noData) {
	System.out.println(decode("") + points.getWidth() + decode("") + dem.getWidth());
	// The 0 marker would be indistinguishable from the noData fill if noData were 0.
	Assert.check(noData != 0);
	points.fillRegion(0, 0, points.getWidth()-1, points.getHeight()-1, noData);
	int xlen = dem.getWidth();
	int ylen = dem.getHeight();
	float[] row = dem.getData();
	float yScale = (points.getHeight()-1)/(float) (dem.getHeight()-1);
	float xScale = (points.getWidth()-1)/(float) (dem.getWidth()-1);
	for (int y=0; y<ylen; y++) {
		dem.readRegion(0, y, xlen-1, y, row);
		int yOut = (int) (0.5f + y * yScale);
		for (int x=0; x<xlen; x++) {
			if (row[x] != noData) {
				int xOut = (int) (0.5f + x * xScale);
				points.setValue(xOut, yOut, 0);
			} // if
		} // for x
	} // for y
} // method



/**
 * Adds to each dest cell a bilinear sample of src taken at the proportional position, so end rows
 * and columns align. Example: src 3 rows and dest 5 rows give yScale 0.5, so dy=3 samples sy=1.5.
 */
public static final void addUpscaled(float[][] dest, float[][] src) {
	int slen = src.length;
	int sxlen = src[0].length;
	int dlen = dest.length;
	int dxlen = dest[0].length;
	float yScale = (slen-1)/(float) (dlen-1);
	float xScale = (sxlen-1)/(float) (dxlen-1);
	for (int dy=0; dy<dlen; dy++) {
		float sy = dy * yScale;
		float[] drow = dest[dy];
		for (int dx=0; dx<dxlen; dx++) {
			float sx = dx * xScale;
			float v = FloatGrids.bilinearSample(src, sxlen, slen, sx, sy);
			drow[dx] += v;
		} // for dx
	} // for dy
} // method

/**
 * Uses exact float equality, so a NaN oldValue never matches any cell.
 */
public static void replaceValue(FloatImage image, float oldValue, float newValue) {
	int ylen = image.getHeight();
	int xlen = image.getWidth();
	float[] row = image.getData();
	for (int y=0; y<ylen; y++) {
		image.readRegion(0, y, xlen-1, y, row);
		for (int x=0; x<xlen; x++) {
			if (row[x] == oldValue) row[x] = newValue; 
		}
		image.writeRegion(0, y, xlen-1, y, row);
	} // for y
} // method


/**
 * Reads the first grid of the input, converts it to floats and steps the solver into an empty grid
 * of the same size, using 0 as the invalid value. It then prints the difference and ranges, saves
 * the result in binary, scales it back into the original grid and writes a PGM.
 */
public static void processRaster(String inFile, String outFile, Stepper solver) throws IOException {
	String inFilename = inFile, outFilename = outFile;
	Grid image = ImageConverter.readAuto(inFilename)[0];
	FloatImage terrain = null;
	if (true) {
		terrain = new FloatGrid(image);
	}
	FloatGrid terrainOrig = new FloatGrid("", terrain.getWidth(), terrain.getHeight());
	float invalidValue = 0.0f;
	solver.step(terrain, terrainOrig, invalidValue);
	GridProcessor.maxDifference(decode(""), terrain, terrainOrig, invalidValue);
	FloatGridIO.computeRange(decode(""), terrain, null);
	FloatGridIO.computeRange(decode(""), terrainOrig, null);
	String solverName = outFilename;
	FloatGridIO.saveBinary(terrainOrig, solverName + decode(""));
	FloatGridIO.copyToShortScaled(terrainOrig, image);
	ImageConverter.writePgm(image, outFilename);
} // processRaster

/**
 * Treats zero pixels as invalid (-100), seeds m2 with the valid cells and runs a multigrid solver
 * whose settings come from factor. For factor 4 these are 2, 40, 4, 4.
 */
public static void processKriging(String inFile, String outFile, Smoother smoother, int factor) throws IOException {
	String inFilename = inFile, outFilename = outFile;
	Grid image = ImageConverter.readAuto(inFilename)[0];
	FloatMatrix m3 = new FloatMatrix(image, 0);
	float[][] grid = m3.getData2();
	if (true) {
		float[][] grid2 = FloatGrids.newGridLike(grid);
		FloatImage m2 = FloatMatrix.fromData("", grid2);
		float invalid = -100;
		// This must run before overlayValid and step so that zero pixels count as missing in both.
		replaceValue(m3, 0, invalid);
		Stepper solver = new MultigridSolver(smoother, factor/2, 10*factor, factor, factor);
		GridProcessor.overlayValid(m3, m2, invalid);
		solver.step(m3, m2, invalid);
		GridProcessor.maxDifferenceGrid(decode(""), grid, grid2, invalid);
		FloatGrids.getRange(decode(""), grid, null);
		FloatGrids.getRange(decode(""), grid2, null);
		String solverName = outFilename;
		FloatGrids.saveGrid(grid2, solverName + decode(""));
		FloatGrids.getRange(decode(""), grid2, null);
		FloatGridIO.copyToShortScaled(m2, image);
		ImageConverter.writePgm(image, outFilename);
	}
} // method



// XOR-Obfuscation ...
private static String decode(String strin) {
	// XORs each character with a five-entry key chosen by position mod 5. Because XOR undoes
	// itself, applying decode twice returns the input.
	char[] chars = strin.toCharArray();
	int xlen = chars.length;
	for (int x=0; x<xlen; x++) {
		int index = x % 5;
		int xor = 0;
		switch (index) {
			case 0 : 
				xor = 'D';
				break;
			case 1 : 
				xor = 'v';
				break;
			case 2 : 
				xor = '/';
				break;
			case 3 : 
				xor = 'p';
				break;
			default : 
				xor = 'l';
				break;
		} // switch
		chars[x] = (char) (chars[x] ^ xor);
	} // for x
	String result = new String(chars);
	return result;
} // method


} // class
