/*
 * Cuts images into fixed-size blocks, runs each block through a MatrixTransform and tiles the
 * outputs into one matrix, and solves masked Poisson problems over stacks of image layers. The
 * block methods work from the top-left corner, so only the last block in each row and column can
 * be partial. The solve methods copy each layer row by row into a double matrix and turn the mask
 * into 0/1 cells, where only positive values count as masked. They hand both to PoissonSolver and
 * write the solution row by row into newly created layers. The timed variants print the elapsed
 * milliseconds for each of the first three layers.
 */
package numeric;

import app.Assert;
import app.imaging.FloatGrid;
import app.imaging.FloatGridIO;
import app.imaging.FloatImage;
import app.imaging.Grid;

import numeric.solver.ImageResampler;
import numeric.solver.MultigridLevel;
import numeric.solver.MultigridSolver2;
import numeric.solver.PoissonSolver;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

@SuppressWarnings({ "unused" })
public class MatrixBlocks {
	final static int	FORMAT_VERSION = 1;
	
	// Reads each row into the image's own data array, sums in double to limit float rounding, and
	// divides by width times height; a 2x2 image holding 1, 2, 3, 4 gives 10 / 4 = 2.5.
	public static float mean(FloatImage a) {
		final int ht = a.getHeight();
		final int wid = a.getWidth();
		final int total = wid * ht;
		double sum = 0;
		final float[] t = a.getData();
		for(int y=0;y<ht;y++) {
			a.readRegion(0,y,wid-1,y,t);
			for(int x=0;x<wid;x++) {
				 sum += t[x];
			}
		}
		return (float )(sum / total);
	}
	

	// Block counts round up, so a width of 10 with bx 4 gives nx1 = 3 blocks across. Each output
	// tile goes to row y3 * ny2 and column x3 * nx2, which works only if every call to transform
	// returns the same shape.
	public static float[][] processBlocks(Grid a,int[] blockSize,MatrixTransform t) {
		Assert.check(blockSize.length == 2);
		final int wid = a.getWidth();
		final int ht = a.getHeight();
		final int bx = blockSize[0];
		final int by = blockSize[1];
		int n = bx * by;
		int nx1 = wid / bx;
		if((wid % bx) != 0) {
			nx1++;
		}
		int ny1 = ht / by;
		if((ht % by) != 0) {
			ny1++;
		}
		float[][] b0 = new float[by][bx];
		short[] buffer = new short[by * bx];
		int x0,x1,x2,x3,y0,y1,y2,y3;
		float[][] m1 = null;
		System.out.print("" + ht + "" + wid);
		System.out.println("" + by + "" + bx);
		System.out.println("" + ny1 + "" + nx1);
		for(y3=0;y3<ny1;y3++) {
			for(x3=0;x3<nx1;x3++) {
				x0 = x3 * bx;
				y0 = y3 * by;
				x1 = x0 + bx;
				y1 = y0 + by;
				// The strict comparisons send a block that ends exactly on the image edge down the
				// partial path too, which still reads the same pixels.
				if(x1 < wid && y1 < ht) {
					a.readRegion(x0,y0,x1 - 1,y1 - 1,buffer);
					int p  = 0;
					for(y2=0;y2<by;y2++) {
						for(x2=0;x2<bx;x2++) {
							b0[y2][x2] = buffer[p++];
						}
					}
				} else {
					int i;
					for(i=0;i<n;i++) {
						buffer[i] = 0;
					}
					// The read region is clipped to the image, so the buffer receives a packed
					// region narrower or shorter than the block.
					if(x1 >= wid) {
						x1 = wid;
					}
					if(y1 >= ht) {
						y1 = ht;
					}
					a.readRegion(x0,y0,x1 - 1,y1 - 1,buffer);
					int p  = 0;
					for(y2=0;y2<by;y2++) {
						for(x2=0;x2<bx;x2++) {
							// p advances only for cells inside the clipped region, which matches
							// the packed layout; with wid 10 and x0 8, columns 0 and 1 come from
							// the buffer and columns 2 and 3 are zero.
							b0[y2][x2] = (y2 < y1 - y0 && x2 < x1 - x0) ? buffer[p++] : 0;
						}
					}					
				}
				float[][] output = t.transform(b0);
				final int ny2 = output.length;
				final int nx2 = output[0].length;
				final int wt = ny1 * ny2;
				final int hx = nx1 * nx2;
				System.out.println(""+output+""+output[0][0]);
				System.out.println("" + ny2 + "" + nx2);
				System.out.println("" + wt + "" + hx);
				
				// The result matrix is sized from the first block's output, wt rows by hx columns.
				if(m1 == null) {
					m1 = new float[wt][hx];
				}
				int i0;
				for(i0=0;i0<ny2;i0++) {
					for(int j0=0;j0<nx2;j0++) {
						int y5 = y3 * ny2 + i0;
						int x5 = x3 * nx2 + j0;
						System.out.print("" + y5 + "" + x5 + "");
						System.out.println("" + i0 + "" + j0 + "");
						m1[y5][x5] = output[i0][j0];
					}
				}
			}
		}
		return m1;
	}
	
	// Tiles the image the same way as the Grid version but reads float samples, and pads partial
	// blocks with edge values instead of zeros.
	public static float[][] processBlocks(FloatImage a,int[] blockSize,MatrixTransform t) {
		Assert.check(blockSize.length == 2);
		final int wid = a.getWidth();
		final int ht = a.getHeight();
		final int bx = blockSize[0];
		final int by = blockSize[1];
		int n = bx * by;
		int nx1 = wid / bx;
		if((wid % bx) != 0) {
			nx1++;
		}
		int ny1 = ht / by;
		if((ht % by) != 0) {
			ny1++;
		}
		float[][] block = new float[by][bx];
		float[] buffer = new float[by * bx];
		int x0,x1,x2,x3,y0,y1,y2,y3;
		float[][] m1 = null;
		System.out.print("" + ht + "" + wid);
		System.out.println("" + by + "" + bx);
		System.out.println("" + ny1 + "" + nx1);
		for(y3=0;y3<ny1;y3++) {
			for(x3=0;x3<nx1;x3++) {
				x0 = x3 * bx;
				y0 = y3 * by;
				x1 = x0 + bx;
				y1 = y0 + by;
				int p;
				int x4 = -1;
				int y4 = -1;
				if(x1 < wid && y1 < ht) {
					a.readRegion(x0,y0,x1 - 1,y1 - 1,buffer);
					p  = 0;
					for(y2=0;y2<by;y2++) {
						for(x2=0;x2<bx;x2++) {
							block[y2][x2] = buffer[p++];
						}
					}
				} else {
					p = 0;
					for(p=0;p<n;p++) {
						buffer[p] = 0;
					}
					x4 = x1;
					y4 = y1;
					if(x1 >= wid) {
						x1 = wid;
					}
					if(y1 >= ht) {
						y1 = ht;
					}
					
					// xres and yres count the valid columns and rows: with x0 8, bx 4 and wid 10,
					// x4 is 12, x1 is clipped to 10 and xres is 4 - 2 = 2.
					int xres = bx - (x4 - x1);
					int yres = by - (y4 - y1);
					
					p  = 0;
					a.readRegion(x0,y0,x1 - 1,y1 - 1,buffer);
					
					Assert.check(x4 == x0 + bx);					
					Assert.check(x0 + xres == x1);
					Assert.check(y0 + yres == y1);					
					// pad the partial block by repeating the last column and row
					for(y2=0;y2<yres;y2++) {
						for(x2=0;x2<xres;x2++) {
							block[y2][x2] = buffer[p++];
						}
						for(x2=xres;x2<bx;x2++) {
							block[y2][x2] = block[y2][xres - 1];
						}
					}
					for(y2=yres;y2<by;y2++) {
						for(x2=0;x2<bx;x2++) {
							block[y2][x2] = block[yres - 1][x2];
						}
					}
				}
				float[][] output = t.transform(block);
				final int ny2 = output.length;
				final int nx2 = output[0].length;
				final int wt = ny1 * ny2;
				final int hx = nx1 * nx2;
				
				if(m1 == null) {
					m1 = new float[wt][hx];
				}
				int i0;
				for(i0=0;i0<ny2;i0++) {
					for(int j0=0;j0<nx2;j0++) {
						int y5 = y3 * ny2 + i0;
						int x5 = x3 * nx2 + j0;
						m1[y5][x5] = output[i0][j0];
					}
				}
			}
		}
		return m1;
	}
	
	// The inputs are copied first, so the multigrid cycle changes only the copies. The mask is
	// thresholded in place before any cycle uses it. Only layers 0 to 2 are processed.
	public static FloatImage[] timedSolve(FloatImage[] inputs, FloatImage mask) {
		FloatImage[] result = FloatGrid.createArray("",inputs[0].getWidth(),inputs[0].getHeight(),inputs.length);
		FloatGridIO.copyAll(inputs, result);
		MultigridSolver2.thresholdImage(mask);
		int i;
		for(i=0;i<3;i++) {
			long s1 = System.currentTimeMillis();
			MultigridSolver2.multigridCycle(result[i],mask);
			long s2 = System.currentTimeMillis();
			System.out.println("" + (s2 - s1) + "");
		}
		return result;
	}
	
	public static FloatImage[] timedSolvePooled(FloatImage[] inputs, FloatImage mask) {
		FloatImage[] result = inputs[0].createSiblings("",inputs[0].getWidth(),inputs[0].getHeight(),4);
		// The levels are set up before the root is fetched. For each layer, the input is resampled
		// into the root with the mask, the hierarchy is built from level 0, and the root is
		// converted back at the input size. The result holds four siblings, and the first three
		// are replaced.
		MultigridLevel.initLevels();
		MultigridLevel rootLevel = MultigridLevel.getRoot();
		int i;
		for(i=0;i<3;i++) {
			long s1 = System.currentTimeMillis();
			ImageResampler.resampleAndThreshold(rootLevel,inputs[i],mask);
			MultigridLevel.buildLevels(0);
			result[i] = ImageResampler.gridToImage(rootLevel,inputs[0].getWidth(),inputs[0].getHeight());
			long s2 = System.currentTimeMillis();
			System.out.println("" + (s2 - s1) + "");
		}
		return result;
	}
	
	// The data array of inputs[0] serves as the row buffer for reading inputs, reading the mask
	// and writing results. Each row must therefore fit in it.
	public static FloatImage[] solveMaskedFloat(FloatImage[] inputs, FloatImage mask) {
		final int n3 = inputs[0].getHeight();
		final int n2 = inputs[0].getWidth();
		Assert.check(mask.getHeight() == n3);
		Assert.check(mask.getWidth() == n2);
		FloatImage[] result = inputs[0].createSiblings("",n2,n3,4);
		double[][] m = new double[n3][n2];
		int[][] mask2 = new int[n3][n2];
		Assert.check(m != null && mask2 != null);
		float[] buffer2 = inputs[0].getData();
		for(int i=0;i<inputs.length;i++) {
			System.out.println("" + i + "");
			FloatImage input = inputs[i];
			// A null input yields a null result layer.
			if(input != null) {
				int x,y;
				int y1,x1;
				for(y=0;y<n3;y++) {
					int y0 = y;
					input.readRegion(0, y0, n2-1, y0, buffer2);					
					
					for(x=0;x<n2;x++) {
						m[y][x] = buffer2[x];
					}
				}
				boolean mskpxs = false;
				for(y1=0;y1<n3;y1++) {
					mask.readRegion(0, y1, n2-1, y1, buffer2);					
					for(x1=0;x1<n2;x1++) {
						// Only values above zero mark a cell; zero and negative values give 0.
						if(buffer2[x1] > 0) {
							mskpxs = true;
						}
						if(buffer2[x1] > 0) {
							mask2[y1][x1] = 1;
						} else {
							mask2[y1][x1] = 0;
						}
					}
				}
				// Every non-null input requires at least one masked pixel.
				Assert.check(mskpxs);
				PoissonSolver solver = new PoissonSolver(m,mask2);
				double[][] result1 = solver.compute();
				Assert.check(result1 != null);
				for(y=0;y<n3;y++) {
					for(x=0;x<n2;x++) {
						buffer2[x] = (float) result1[y][x];
					}
					result[i].writeRegion(0, y, n2-1, y, buffer2);
				}
				input = null;
			} else {
				result[i] = null;
			}
		}
		
		return result;
	}
	
	// The inputs are indexed as layer, row, column, and exactly three layers are required; the
	// mask must match the size of layer 0.
	public static FloatImage[] solveFromStack(float[][][] inputs, FloatImage mask) {
		Assert.check(inputs.length == 3);
		final int n3 = inputs[0].length;
		final int n2 = inputs[0][0].length;
		Assert.check(mask.getHeight() == n3);
		Assert.check(mask.getWidth() == n2);
		FloatImage[] result = FloatGrid.createArray("",n2,n3,3);
		double[][] m = new double[n3][n2];
		int[][] mask2 = new int[n3][n2];
		Assert.check(m != null && mask2 != null);
		// The mask's own data array is the row buffer. It is refilled from the mask for each layer
		// before it is overwritten with solved rows.
		float[] buffer2 = mask.getData();
		for(int i=0;i<inputs.length;i++) {
			System.out.println("" + i + "");
			int x,y;
			{
					
					for(y=0;y<n3;y++) {
						for(x=0;x<n2;x++) {
							
							m[y][x] = inputs[i][y][x];
						}
					}							
					int y1,x1;
					boolean mskpxs = false;
					for(y1=0;y1<n3;y1++) {
						mask.readRegion(0, y1, n2-1, y1, buffer2);
						for(x1=0;x1<n2;x1++) {
							if(buffer2[x1] > 0) {
								mskpxs = true;
							}
							if(buffer2[x1] > 0) {
								mask2[y1][x1] = 1;
							} else {
								mask2[y1][x1] = 0;
							}
						}
					}
					Assert.check(mskpxs);
					PoissonSolver solver = new PoissonSolver(m,mask2);
					double[][] result1 = solver.compute();
					Assert.check(result1 != null);
					for(y=0;y<n3;y++) {
						for(x=0;x<n2;x++) {
							buffer2[x] = (float) result1[y][x];
						}
						result[i].writeRegion(0, y, n2-1, y, buffer2);
					}
				
			}
		}
		
		return result;
	}
	
	// Writes one line per row with space-separated values. The column count comes from the first
	// row. An IOException is passed to Assert.fatal.
	public static void writeMatrix(double[][] a,String filename) {
		try {
			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(filename)));
			int y,x;
			for(y=0;y<a.length;y++) {
				for(x=0;x<a[0].length;x++) {
					pw.print("" + a[y][x] + " ");
				}
				pw.println("");
			}
			pw.close();
		} catch(IOException ex) {
			Assert.fatal(ex);
		}
	}
	
	// Works like solveMaskedFloat but on short samples held in a row buffer from newRow. The
	// result holds four layers.
	public static Grid[] solveMasked(Grid[] inputs, Grid mask) {
		final int n3 = inputs[0].getHeight();
		final int n2 = inputs[0].getWidth();
		Assert.check(mask.getHeight() == n3);
		Assert.check(mask.getWidth() == n2);
		Grid[] result = inputs[0].createLayers("",n2,n3,4);
		double[][] m = new double[n3][n2];
		int[][] mask2 = new int[n3][n2];
		Assert.check(m != null && mask2 != null);
		short[] buffer2 = inputs[0].newRow();
		for(int i=0;i<inputs.length;i++) {
			System.out.println("" + i + "");
			Grid input = inputs[i];
			if(input != null) {
				int x,y;
				int y1,x1;
				for(y=0;y<n3;y++) {
					int y0 = y;
					input.readRegion(0, y0, n2-1, y0, buffer2);					
					
					for(x=0;x<n2;x++) {
						m[y][x] = buffer2[x];
					}
				}
				boolean mskpxs = false;
				for(y1=0;y1<n3;y1++) {
					mask.readRegion(0, y1, n2-1, y1, buffer2);					
					for(x1=0;x1<n2;x1++) {
						if(buffer2[x1] > 0) {
							mskpxs = true;
						}
						if(buffer2[x1] > 0) {
							mask2[y1][x1] = 1;
						} else {
							mask2[y1][x1] = 0;
						}
					}
				}
				PoissonSolver solver = new PoissonSolver(m,mask2);
				double[][] result1 = solver.compute();
				Assert.check(result1 != null);
				for(y=0;y<n3;y++) {
					for(x=0;x<n2;x++) {
						// The cast truncates toward zero, so 3.7 becomes 3 and -3.7 becomes -3.
						buffer2[x] = (short) result1[y][x];
					}
					result[i].writeRegion(0, y, n2-1, y, buffer2);
				}
				input = null;
			} else {
				result[i] = null;
			}
		}
		
		return result;
	}

}
