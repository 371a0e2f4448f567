package app.imaging;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import app.Assert;
import app.Utils;
import app.image.ImageUtils;
import numeric.RandomGenerator2;

// Utility methods to work with rectangular float[][] grids.
// Contains allocator counterparts, io, rescaling, resampling, etc.
public final class FloatGrids {


	// ================= io =================

	// store the grid to a file
	public static final void saveGrid(float[][] f, String fname) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fname)));
		out.writeInt(32123); // magic
		int w = f[0].length;
		out.writeInt(w);
		int h = f.length;
		out.writeInt(h);
		out.writeInt(1);
		for (float[] row : f) {
			for (int i = 0; i < w; i++) {
				float p = row[i];
				out.writeFloat(p);
			}
		}
		out.close();
	}


	// load a grid saved with saveGrid()
	public static final FloatMatrix loadGrid(String fname) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(fname)));
		Assert.check(in.readInt() == 32123);
		int w = in.readInt();
		int h = in.readInt();
		Assert.check(in.readInt() == 1);
		FloatMatrix I = new FloatMatrix(fname, w, h);
		float[][] ii = I.getData2();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float v = in.readFloat();
				ii[y][x] = v;
			}
		}
		in.close();
		return I;
	}


	// stores a gray-scale image, mapping the data range onto 0..255
	public static final void exportPgm(float[][] im, String fname) throws IOException {
		int hh = im.length;
		int ww = im[0].length;
		float[] r = new float[2];
		getRange(null, im, r);
		float a = 1;
		float b = r[0];
		// v-b is in range 0..(r1-r0) and must be mapped to 0..255.
		if (r[1] > b) {
			a = 255 / (r[1] - b);
		}
		writePgm(im, fname, a, b);
	}



	// write a gray-scale image with one byte per pixel after a text header.
	// The pixel value is shifted by b and scaled by a before writing to disk
	public static final void writePgm(float[][] im, String fname, float a, float b) throws IOException {
		int hh = im.length;
		int ww = im[0].length;
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(fname));
		byte[] b255 = new byte[Math.max(ww, 64)];
		{
			String s = "P5\n";
			Utils.writeString(out, new String(s));
			s = xorDecode( "");
			Utils.writeString(out, new String(s));
			s = ww + " " + hh + "\n";
			Utils.writeString(out, s);
			s = "255\n";
			Utils.writeString(out, new String(s));
		}
		for (int y = 0; y < hh; y++) {
			float[] row = im[y];
			for (int x = 0; x < ww; x++) {
				int v = (int) (0.5f + a * (row[x] - b));
				if (v > 127) {
					v -= 256;
				}
				b255[x] = (byte) v;
			}
			out.write(b255, 0, ww);
		}
		out.close();
	}

	// ================= manipulating grids =================

	// "deep copy" of grid
	public static final float[][] cloneGrid(float[][] fz) {
		float[][] gz = new float[fz.length][fz[0].length];
		copyInto(fz, gz);
		return gz;
	}


	// copy one grid into another. Sizes must be the same
	public static final void copyInto(float[][] fz, float[][] fx) {
		int h = fz.length;
		Assert.checkWithMessage(fx.length == h, xorDecode( ""));
		int w = fz[0].length;
		Assert.checkWithMessage(fx[0].length == w, xorDecode( ""));
		for (int i=0; i<h; i++) {
			float[] row=fz[i];
			float[] dd=fx[i];
			for (int j=0; j<w; j++) {
				float vv = row[j];
				dd[j] = vv;
			}
		}
	}


	// fill array with zero
	public static final void clearGrid(float[][] f) {
		int h = f.length;
		int w = f[0].length;
		for (int i=0; i<h; i++) {
			float[] row = f[i];
			for (int j=0; j<w; j++) {
				row[j] = 0;
			}
		}
	}


	// set all pixels to specific float value
	public static final void fillGrid(float[][] f, float v) {
		int h = f.length;
		int w = f[0].length;
		for (int i = 0; i < h; i++) {
			float[] row=f[i];
			for (int j = 0; j < w; j++) {
				row[j]=v;
			}
		}
	}


	// erase image. fill with random data
	public static final void randomizeGrid(float[][] f) {
		int h = f.length;
		int w = f[0].length;
		for (int i = 0; i < h; i++) {
			float[] row=f[i];
			for (int j = 0; j < w; j++) {
				row[j] = RandomGenerator2.nextSignedFloat();
			}
		}
	}


	// add grid b to a and store result in z
	public static final void addGrids(float[][] a, float[][] b, float[][] z) {
		checkShapes(a,b,z);
		int h = a.length;
		int w = a[0].length;
		for (int i = 0; i < h; i++) {
			float[] ra=a[i];
			float[] rb=b[i];
			float[] rz=z[i];
			for (int j = 0; j < w; j++) {
				rz[j] = ra[j] + rb[j];
			}
		}
	}


	// subtract grid b from a and store result in z
	public static final void subtractGrids(float[][] a, float[][] b, float[][] z) {
		checkShapes(a,b,z);

		int h = a.length;
		int w = a[0].length;
		for (int i = 0; i < h; i++) {
			float[] ra=a[i];
			float[] rb=b[i];
			float[] rz=z[i];
			for (int j = 0; j < w; j++) {
				rz[j] = ra[j] - rb[j];
			}
		}
	}


	// scale an array of Images by a constant. Note that there's no automatic range
	// adjustment!
	public static final void scaleAll(FloatImage[] ii, float a) {
		for (int i = 0; i < ii.length; i++) {
			float[][] fd = ((FloatMatrix)ii[i]).getData2();
			scaleGrid(fd, a);
		}
	}


	// scale a grid in place by a constant. Note that there's no automatic range adjustment!
	public static final void scaleGrid(float[][] f, float a) {
		int h = f.length;
		int w = f[0].length;
		for (int i = 0; i < h; i++) {
			float[] row=f[i];
			for (int j = 0; j < w; j++) {
				row[j] = row[j] * a;
			}
		}
	}


	// rescale data range to r0..r1
	public static final void rescaleRange(float[][] im, float r0, float r1) {
		float[] r = new float[2];
		getRange(null, im, r);
		float a = 1;
		float b = r[0];
		if (r[1] > b) {
			a = (r1 - r0) / (r[1] - b);
		}
		// now map to range r0..r1
		float b2 = b;
		float a2 = a;
		int h = im.length;
		int w = im[0].length;
		for (int y = 0; y < h; y++) {
			float[] row=im[y];
			for (int x = 0; x < w; x++) {
				float v = (row[x] - b2) * a2 + r0;
				row[x] = v;
			}
		}
	}



	// ================= compare grids =================

	// compare two grids; stores the min/max difference in expl, or prints
	// the differences when expl is null
	public static final void compareGrids(float[][] z0, float[][] z1, float[] expl) {
		checkSameShape(z0,z1);
		int hh = z0.length;
		int ww = z0[0].length;
		float lo=Float.POSITIVE_INFINITY;
		float hi=Float.NEGATIVE_INFINITY;
		for (int y = 0; y < hh; y++) {
			for (int x = 0; x < ww; x++) {
				float v = z1[y][x] - z0[y][x];
				if (v<lo) {
					lo=v;
				}
				if (v>hi) {
					hi=v;
				}
				if (expl==null && Math.abs(v) > .001) {
					System.out.println("" + y + "" + x + xorDecode( "") + z1[y][x] + xorDecode( "") + z0[y][x]);
				}
			}
		}
		if (expl!=null) {
			expl[0]=lo;
			expl[1]=hi;
		}
		else {
			System.out.println(xorDecode( "") + lo + xorDecode( "") + hi);
		}
	}



	// ================= image (grid) resampling (e.g. scaling) =================


	// sample gray-scale image at (x,y) with bilinear interpolation
	public static final float bilinearSample(float[][] im, int w3, int h3, float x, float y) {
		int x0 = (int)x;
		int y0 = (int)y;
		float xx = x - x0;
		float yy = y - y0;
		int x1 = x0+1;
		int y1 = y0+1;
		if (y1==h3) {
			y1=h3-1;
		}
		if (x1==w3) {
			x1=w3-1;
		}
		float ima = im[y0][x0];
		float imb = im[y0][x1];
		float imc = im[y1][x0];
		float imd = im[y1][x1];
		float q = ima + xx * (imb - ima);
		q = q + yy * ((imc + xx * (imd - imc)) - q);
		return q;

	}


	// shrink grid to half size using a light Gaussian filter
	public static final float[][] halfSize(float[][] im, boolean doSystem) {
		float[][] ss = new float[im.length/2][im[0].length/2];
		downsampleInto(im, ss, doSystem);
		return ss;
	}


	// resample im into im3 using a light Gaussian filter.
	// doSystem aligns the corner pixels of both grids.
	public static final void downsampleInto(float[][] im, float[][] im3, boolean doSystem) {
		int w3 = im3[0].length;
		int h3 = im3.length;
		int w0 = im[0].length;
		int h0 = im.length;
		int w0i = w0-1;
		float iscaleY = (float)(h0-1)/(h3-1);
		float iscaleX = (float)(w0-1)/(w3-1);
		if (!doSystem) {
			iscaleY = (float)h0/h3;
			iscaleX = (float)w0/w3;
		}
		for (int y3 = 0; y3 < h3; y3++) {
			int y00v = (int)(0.5f+y3*iscaleY);
			int y00 = y00v-1;
			if (y00<0) {
				y00=0;
			}
			int y10 = y00v+1;
			if (y10>=h0) {
				y10=h0-1;
			}
			float[] r0 = im[y00];
			float[] r1 = im[y00v];
			float[] r2 = im[y10];

			float[] r3 = im3[y3];
			for (int x3 = 0; x3 < w3; x3++) {
				int x00v = (int)(0.5f+x3*iscaleX);
				int x00 = x00v-1;
				if (x00<0) {
					x00=0;
				}
				int x10 = x00v+1;
				if (x10>w0i) {
					x10=w0i;
				}

				float v00 = r0[x00];
				float v01 = r0[x00v];
				float v02 = r0[x10];

				float v10 = r1[x00];
				float v11 = r1[x00v];
				float v12 = r1[x10];

				float v20 = r2[x00];
				float v21 = r2[x00v];
				float v22 = r2[x10];

				// light Gaussian filter
				r3[x3] = (0.0625f*v00+0.125f*v01+0.0625f*v02)+
				(0.125f*v10+0.25f*v11+0.125f*v12)+
				(0.0625f*v20+0.125f*v21+0.0625f*v22);
			}
		}
	}


	// nearest-neighbour resampling of im into im3
	public static final void nearestDownsample(float[][] im, float[][] im3, boolean doSystem) {
		int w3 = im3[0].length;
		int h3 = im3.length;
		int w0 = im[0].length;
		int h0 = im.length;
		float iscaleY = (float)(h0-1)/(h3-1);
		float iscaleX = (float)(w0-1)/(w3-1);
		if (!doSystem) {
			iscaleY = (float)h0/h3;
			iscaleX = (float)w0/w3;
		}
		for (int y3 = 0; y3 < h3; y3++) {
			int y0 = (int)(0.5f+y3*iscaleY);
			float[] src0 = im[y0];
			float[] dst = im3[y3];
			for (int x3 = 0; x3 < w3; x3++) {
				int x0 = (int)(0.5f+x3*iscaleX);
				float v00 = src0[x0];
				dst[x3] = v00;
			}
		}
	}


	// resample im to im3 with the given scaling factor, using bilinear interpolation.
	// A scale<1 means that im3 is smaller in relation to im.
	public static final void resampleScaled(float[][] im, float[][] im3, float ss) {
		int h0 = im.length;
		int w0 = im[0].length;
		int h3 = im3.length;
		int w3 = im3[0].length;
		float iscaleX = 1/ss;
		float iscaleY = 1/ss;
		for (int y3 = 0; y3 < h3; y3++) {
			float y = y3*iscaleY;
			float[] rowDest = im3[y3];
			for (int x3 = 0; x3 < w3; x3++) {
				float x = x3*iscaleX;
				float q = bilinearSample(im, w0, h0, x, y);
				rowDest[x3] = q;
			}
		}
	}


	// resample im to the size of im3, scaling by the ratio of the grid sizes
	public static final void resampleToSize(float[][] im, float[][] im3) {
		int h0 = im.length;
		int w0 = im[0].length;
		int h3 = im3.length;
		int w3 = im3[0].length;
		float iscaleX = (float)w0/w3;
		float iscaleY = (float)h0/h3;
		for (int y3 = 0; y3 < h3; y3++) {
			float y = y3*iscaleY;
			float[] rowDest = im3[y3];
			for (int x3 = 0; x3 < w3; x3++) {
				float x = x3*iscaleX;
				float q = bilinearSample(im, w0, h0, x, y);
				rowDest[x3] = q;
			}
		}
	}


	// resample im to im3 so that the corner pixels of both grids coincide
	public static final void resampleCorners(float[][] im, float[][] im3) {
		int h0 = im.length;
		int w0 = im[0].length;
		int h3 = im3.length;
		int w3 = im3[0].length;
		float iscaleX = (float)(w0-1)/(w3-1);
		float iscaleY = (float)(h0-1)/(h3-1);
		for (int y3 = 0; y3 < h3; y3++) {
			float y = y3*iscaleY;
			float[] rowDest = im3[y3];
			for (int x3 = 0; x3 < w3; x3++) {
				float x = x3*iscaleX;
				float q = bilinearSample(im, w0, h0, x, y);
				rowDest[x3] = q;
			}
		}
	}



	// double the grid size, estimating intermediate pixels by interpolating
	// existing pixels. f2 must be twice the size of ff in both directions.
	public static final void upsampleInto(float[][] ff, float[][] f2) {

		int h2 = 2*ff.length;
		int w2 = 2*ff[0].length;
		Assert.check(f2.length==h2);
		Assert.check(f2[0].length==w2);
		int w2i = w2-1;
		int h2i = h2-1;
		for (int y=0; y<h2; y+=2) {
			for (int x=0; x<w2; x+=2) {
				f2[y][x] = ff[y/2][x/2];
			}
		}
		for (int y=1; y<h2i; y+=2) {
			for (int x=0; x<w2; x+=2) {
				float v = (f2[y+1][x]+f2[y-1][x])/2;
				f2[y][x] = v;
			}
		}
		for (int y=0; y<h2; y++) {
			for (int x=1; x<w2i; x+=2) {
				float v = (f2[y][x+1]+f2[y][x-1])/2;
				f2[y][x] = v;
			}
		}

		// the last column and row have no right/lower neighbour; copy them from their predecessor
		for (int y=0; y<h2; y++) {
			f2[y][w2i] = f2[y][w2i-1];
		}
		for (int x=0; x<w2; x++) {
			f2[h2i][x] = f2[h2i-1][x];
		}
	}

	// similar to above routine. dest sizes are 2*source sizes.
	public static final float[][] upsample(float[][] ff) {
		float[][] f2 = new float[2*ff.length][2*ff[0].length];
		upsampleInto(ff, f2);
		return f2;
	}

	private static final void runDemo() {
		int w = 5;
		int h = 5;
		float[][] ff = new float[h][w];
		randomizeGrid(ff);
		float[][] z0 = upsample(ff);
		float[][] z1 = new float[h*2][w*2];
		resampleToSize(ff, z1);
		compareGrids(z0, z1, null);
	}




	// ================= checks =================


	// check that fz and fx have the same size
	public static final void checkSameShape(float[][] fz, float[][] fx) {
		int hh=fz.length;
		int ww=fz[0].length;
		Assert.check(fx.length==hh);
		Assert.check(fx[0].length==ww);
	}


	// check that fz, fx, fy have the same size
	public static final void checkShapes(float[][] fz, float[][] fx, float[][] fy) {
		int hh=fz.length;
		int ww=fz[0].length;
		Assert.check(fx.length==hh);
		Assert.check(fx[0].length==ww);
		Assert.check(fy.length==hh);
		Assert.check(fy[0].length==ww);
	}



	// ================= counterparts =================

	// shape counterparts for float image data

	// new matrix with the same size as f
	public static final FloatMatrix cloneWithName(String name, FloatMatrix f) {
		return new FloatMatrix(name, f.getWidth(), f.getHeight());
	}


	// new grid with the same size as z[][]
	public static final float[][] newGridLike(float[][] z) {
		return new float[z.length][z[0].length];
	}



	// ================= range =================


	// search and detect min for im
	public static final float minValue(float[][] ff) {
		float lo = Float.POSITIVE_INFINITY;
		int h = ff.length;
		int w = ff[0].length;
		for (int y=0; y<h; y++) {
			float r[] = ff[y];
			for (int x=0; x<w; x++) {
				float v = r[x];
				if (v<lo) {
					lo=v;
				}
			}
		}
		return lo;
	}




	// search and detect max for im
	public static final float maxValue(float[][] ff) {
		float hi = Float.NEGATIVE_INFINITY;
		int h = ff.length;
		int w = ff[0].length;
		for (int y=0; y<h; y++) {
			float r[]=ff[y];
			for (int x=0; x<w; x++) {
				float v=r[x];
				if (v>hi) {
					hi=v;
				}
			}
		}
		return hi;
	}


	// search and detect min/max for im
	public static final void getRange(String name, float[][] ff, float[] expl) {
		float lo = Float.POSITIVE_INFINITY;
		float hi = Float.NEGATIVE_INFINITY;
		int w = ff[0].length;
		for (int y=0; y<ff.length; y++) {
			for (int x=0; x<w; x++) {
				float v = ff[y][x];
				if (v>hi) {
					hi=v;
				}
				if (v<lo) {
					lo=v;
				}
			}
		}
		if (expl!=null) {
			expl[0]=lo;
			expl[1]=hi;
		}
		if (name!=null) {
			System.out.println(xorDecode( "") + name + " " + lo + xorDecode( "") + hi);
		}
	}


	// compute image stats. returns array with elements 0-6:
	// min,max
	// corners (0,0), (0,mx), (my,mx), (my,0)
	// center pixel (mx/2-1, my/2-1)
	public static final float[] gridStats(float[][] ff) {
		float[] sts = new float[7];
		int ww=ff[0].length;
		int hh=ff.length;
		int mx=ww/2;
		int my=hh/2;
		float[] expl = new float[2];
		getRange(null, ff, expl);
		int k=0;
		sts[k++] = expl[0];
		sts[k++] = expl[1];
		sts[k++] = ff[0][0];
		sts[k++] = ff[0][ww-1];
		sts[k++] = ff[hh-1][ww-1];
		sts[k++] = ff[hh-1][0];
		sts[k++] = ff[my-1][mx-1];
		return sts;
	}




	// draw grid into Graphics as gray levels (f+b)*a; reports values outside 0..255
	public static final void drawGrid(float[][] ff, float a, float b,
			Graphics g, String s, ImageObserver ob) {
		System.out.println(xorDecode( "") + s + xorDecode( "") + a + xorDecode( "") + b);
		int h = ff.length;
		int w = ff[0].length;
		int[] ii = new int[w*h];
		int k = 0;
		int badAbs = 0;
		for (int y=0; y<h; y++) {
			for (int x=0; x<w; x++) {
				int v = (int)((b+ff[y][x])*a);
				if (v<0 || v>255) {
					if (v>badAbs) {
						badAbs=v;
					}
					else if (-v>badAbs) {
						badAbs=-v;
					}
				}
				ii[k++] = 0xff000000 | (v<<16) | (v<<8) | (v);
			}
		}
		if (badAbs>0) {
			System.out.println(xorDecode( "") + badAbs);
		}
		Image im2 = ImageUtils.imageFromPixels(ii, w, h);
		System.out.println(s);
		g.setClip(0, 0, im2.getWidth(null), im2.getHeight(null));
		g.drawImage(im2, 0, 0, Color.green, ob);
	}

	// ================= main =================

	// debugging tests
	public static final void main(String[] args) {
		runDemo();
	}


	private static String xorDecode( String s) {
		char[] chars = s.toCharArray();
		char[] keys = {0x5e, 0x72, 0x7d, 0x41, 0x54};
		for (int i = 0, len = chars.length, klen = keys.length; i < len; i++)
			chars[i] ^= keys[i % klen];
		return new String(chars);
	}

}
