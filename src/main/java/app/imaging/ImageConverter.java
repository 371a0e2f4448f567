/*
 * Moves pixel data between Grid planes of short values, AWT Images and BufferedImages, and several
 * image file formats, and adds per-plane arithmetic, resampling, line drawing and statistics. Grid
 * values run from 0 to 4095: display and 8-bit writers multiply by 0.062271062 to reach 0 to 255,
 * and 8-bit readers multiply by 16.058823 to go back. Most routines work one scan line at a time:
 * they get a buffer from newRow(), fill it with readRegion over one row, transform it, and store
 * it with writeRegion or pass it to an image. readAuto and writeAuto choose a reader or writer by
 * file extension. Multi-plane routines expect planes of equal size, and checkSize and checkSizes
 * enforce this through Assert.
 */
package app.imaging;

import app.Assert;
import app.Utils;
import app.image.ImageFile;
import app.image.ImageFormat;
import app.image.ImageUtils;
import app.packing.DefaultProfile;
import app.packing.PackedImageFile;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Conversions between Grids, images and image files.
 */
public final class ImageConverter {
	static final int UNIT = 1;

	/**
	 * Assemble three Grids into an Image that can be displayed with
	 * drawImage()
	 */
	public static final Image toImage(Grid r, Grid g, Grid b) {
		int[] pixels;
		short[] row1, row2, row3;
		int i, x, y, w, h;
		float scale;

		// Fails through Assert unless all three grids share one width and height, because the loop
		// reads every row of g and b using the size of r.
		checkSizes(r, g, b);
		w = r.getWidth();
		h = r.getHeight();
		pixels = new int[w * h];
		row1 = r.newRow();
		row2 = r.newRow();
		row3 = r.newRow();
		// Maps the grid range onto 8 bits: a value of 2048 gives 127.53, which the int cast
		// truncates to 127, and 4095 gives about 255.
		scale = 0.062271062F;
		for (y = 0; y < h; y++) {
			r.readRegion(0, y, (w - 1), y, row1);
			g.readRegion(0, y, (w - 1), y, row2);
			b.readRegion(0, y, (w - 1), y, row3);
			// Index of the first pixel of row y in the row-major pixel array.
			i = y * w;
			for (x = 0; x < w; x++) {
				// Packs opaque ARGB: alpha 0xFF in the top byte, then the red, green and blue
				// bytes.
				pixels[i] = 0xFF000000
						| ((int) (row1[x] * scale) << 16)
						| ((int) (row2[x] * scale) << 8)
						| ((int) (row3[x] * scale));
				i++;
			}
		}

		MemoryImageSource s;

		// Offset 0 and scan width w match the row-major layout filled above.
		s = new MemoryImageSource(w, h, pixels, 0, w);

		return Toolkit.getDefaultToolkit().createImage(s);
	}

	/**
	 * Assemble four Grids into an Image that can be displayed with drawImage()
	 */
	public static final Image toImageAlpha(Grid r, Grid g, Grid b, Grid a) {
		int[] pixels;
		short[] row1, row2, row3, row4;
		int x, y, w, h, y0, x0, i;
		float scale;

		// Checks r, g and b against each other, then a against b, so all four planes end up
		// matching.
		checkSizes(r, g, b);
		checkSize(b, a);
		w = r.getWidth();
		h = r.getHeight();
		pixels = new int[w * h];
		row1 = r.newRow();
		row2 = r.newRow();
		row3 = r.newRow();
		row4 = r.newRow();
		scale = 0.062271062F;
		for (y = 0; y < h; y++) {
			y0 = y;
			r.readRegion(0, y0, (w - 1), y0, row1);
			g.readRegion(0, y0, (w - 1), y0, row2);
			b.readRegion(0, y0, (w - 1), y0, row3);
			a.readRegion(0, y0, (w - 1), y0, row4);

			i = y * w;
			int r1, g1, b1;

			for (x = 0; x < w; x++) {
				x0 = x;
				r1 = (int) (row1[x0] * scale);
				g1 = (int) (row2[x0] * scale);
				b1 = (int) (row3[x0] * scale);
				// Alpha comes from the fourth plane and uses the same scale as the colours, so a
				// plane value of 0 gives a fully transparent pixel.
				pixels[i] = ((int) (row4[x0] * scale) << 24)
						| (r1 << 16) | (g1 << 8) | b1;
				i++;
			}
		}

		MemoryImageSource s;

		s = new MemoryImageSource(w, h, pixels, 0, w);

		return Toolkit.getDefaultToolkit().createImage(s);
	}

	/**
	 * Convert an image (Grid array) to an Image
	 * 
	 * @param channels
	 *          Grid[]
	 * @return Image
	 */
	public static final Image toImageArray(Grid[] channels) {
		// Four planes are taken as red, green, blue and alpha, and three as RGB. One plane becomes
		// gray by passing the same grid for all three colours. Any other count fails through
		// Assert, and null is returned if Assert.fail comes back.
		if (channels.length == 4) {
			return toImageAlpha(channels[0], // red
					channels[1], // green
					channels[2], // blue
					channels[3]);
		} else if (channels.length == 3) {
			return toImage(channels[0], channels[1], channels[2]);
		} else if (channels.length == 1) {
			// grayscale
			return toImage(channels[0], channels[0], channels[0]);
		} else {
			Assert.fail(decodeString(""));
			return null;
		}
	}

	/**
	 * Build an Image from the part of three Grids inside the given bounds.
	 * 
	 * @param bounds
	 *          region to convert
	 * @return Image
	 */
	public static final Image toImageRegion(Grid r, Grid g, Grid b, IntRect bounds) {
		int[] pixels;
		short[] row1, row2, row3;
		int i, x, y, w, h;
		float scale;

		// Bounds are inclusive at both ends, so minX 10 to maxX 19 gives a width of 10.
		w = 1 + bounds.maxX - bounds.minX;
		h = 1 + bounds.maxY - bounds.minY;
		pixels = new int[w * h];
		row1 = r.newRow();
		row2 = r.newRow();
		row3 = r.newRow();
		scale = 0.062271062F;
		// i runs straight through the output array because the region rows are packed with no
		// gaps.
		i = 0;
		for (y = bounds.minY; y <= bounds.maxY; y++) {
			r.readRegion(bounds.minX, y, bounds.maxX, y, row1);
			g.readRegion(bounds.minX, y, bounds.maxX, y, row2);
			b.readRegion(bounds.minX, y, bounds.maxX, y, row3);
			// x indexes the row buffers from 0, while s only counts the columns from minX to maxX.
			x = 0;
			for (int s = bounds.minX; s <= bounds.maxX; s++) {
				pixels[i] = 0xFF000000
						| ((int) (scale * row1[x]) << 16)
						| ((int) (scale * row2[x]) << 8)
						| ((int) (scale * row3[x]));
				x++;
				i++;
			}
		}
		// Unlike toImage, this method builds the result with ImageUtils.imageFromPixels.
		return ImageUtils.imageFromPixels(pixels, w, h);
	}

	/**
	 * Convert three Grids to an RGB buffered image
	 */
	public static final BufferedImage toBufferedImage(Grid r, Grid g, Grid b) {
		checkSizes(r, g, b);
		int w = r.getWidth();
		int h = r.getHeight();
		// TYPE_INT_RGB ignores the top byte, so drawToBufferedImage can write packed pixels
		// without alpha.
		BufferedImage bufImage = new BufferedImage(w, h,
				BufferedImage.TYPE_INT_RGB);
		ImageConverter.drawToBufferedImage(r, g, b, bufImage);
		return bufImage;
	}

	public static final void drawToBufferedImage(Grid r,
			Grid g, Grid b,
			BufferedImage bufImage) {
		final int w = r.getWidth(), h = r.getHeight();
		// The target image must already have exactly the grids' size; a mismatch fails through
		// Assert.
		Assert.check(bufImage.getWidth() == w);
		Assert.check(bufImage.getHeight() == h);

		short[] row1, row2, row3;
		int x, y, i;

		// Holds one converted scan line, which is passed to setRGB one row at a time instead of
		// one pixel at a time.
		int[] pixelColors = new int[w];
		float scale;

		row1 = r.newRow();
		row2 = r.newRow();
		row3 = r.newRow();
		scale = 0.062271062F;
		for (y = 0; y < h; y++) {
			r.readRegion(0, y, (w - 1), y, row1);
			g.readRegion(0, y, (w - 1), y, row2);
			b.readRegion(0, y, (w - 1), y, row3);
			i = y * w;
			for (x = 0; x < w; x++) {
				pixelColors[x] = ((int) (row1[x] * scale) << 16)
						| ((int) (row2[x] * scale) << 8) | ((int) (row3[x] * scale));
				i++;
			}
			// Writes one row of w pixels at (0, y), reading pixelColors from offset 0 with scan
			// size w.
			bufImage.setRGB(0, y, w, 1, pixelColors, 0, w);
		}
	}

	/**
	 * Draw the grids resampled to the size of the buffered image
	 */
	public static final void drawResampled(Grid r,
			Grid g, Grid b,
			BufferedImage bufImage) {
		final int w = r.getWidth(), h = r.getHeight();
		int x, y;
		int[] pixelColors;
		int w1 = bufImage.getWidth();
		int h1 = bufImage.getHeight();
		pixelColors = new int[w1];
		float fx, fy;
		short[] row1, row2, row3;
		row1 = r.newRow();
		row2 = r.newRow();
		row3 = r.newRow();
		float scale;
		scale = 0.062271062F;
		float scaleX;
		// Number of source rows per output row. A 400-row grid drawn into a 200-row image gives
		// 2.0, so output row 10 samples source row 20.
		float scaleY = h / (float) h1;
		// Diagnostic print of the grid height, the image height and the y ratio.
		System.out.println(decodeString("")
				+ h + decodeString("") + h1 + decodeString("") + scaleY);
		for (y = 0; y < h1; y++) {
			fy = (y * scaleY);
			// Grid width over image width, the x counterpart of scaleY; it is recomputed each row
			// but never changes.
			scaleX = w / (float) w1;
			for (x = 0; x < w1; x++) {
				fx = (x * scaleX);
				// Each colour is sampled bilinearly at the fractional source point before the
				// scale to 8 bits, so non-integer positions blend the four nearest grid values.
				pixelColors[x] = ((int) (scale * sampleBilinear(r, fx, fy)) << 16)
						| ((int) (scale * sampleBilinear(g, fx, fy)) << 8)
						| ((int) (scale * sampleBilinear(b, fx, fy)));
			}
			bufImage.setRGB(0, y, w1, 1, pixelColors, 0, w1);
		}
	}

	public static final void drawScaled(Grid r,
			Grid g, Grid b,
			BufferedImage bufImage, float scale) {
		final int w = r.getWidth(), h = r.getHeight();
		int x, y;
		int[] pixelColors;
		int w1 = bufImage.getWidth();
		int h1 = bufImage.getHeight();
		pixelColors = new int[w1];
		float fx, fy;
		short[] row1, row2, row3;
		row1 = r.newRow();
		row2 = r.newRow();
		row3 = r.newRow();
		float scaleColor;
		scaleColor = 0.062271062F;
		// Output pixel (x, y) samples the grid at (x / scale, y / scale), so scale 2 magnifies and
		// output pixel 5 reads source position 2.5. The output size comes from bufImage, and
		// sampleBilinear clamps points past the grid edge to the last row or column.
		float scaleX = 1.0f / scale;
		float scaleY = 1.0f / scale;
		System.out.println(decodeString("")
				+ h + decodeString("") + h1 + decodeString("") + scaleY);
		for (y = 0; y < h1; y++) {
			fy = (y * scaleY);
			scaleX = 1.0f / scale;
			for (x = 0; x < w1; x++) {
				fx = (x * scaleX);
				pixelColors[x] = ((int) (scaleColor * sampleBilinear(r, fx, fy)) << 16)
						| ((int) (scaleColor * sampleBilinear(g, fx, fy)) << 8)
						| ((int) (scaleColor * sampleBilinear(b, fx, fy)));
			}
			bufImage.setRGB(0, y, w1, 1, pixelColors, 0, w1);
		}
	}

	public static final Grid[] splitChannels(Image img) {
		Grid[] channels;
		Grid red;
		Grid green;
		Grid blue;
		Grid alpha;

		// With a null observer, getWidth and getHeight return -1 while the size is still unknown,
		// so loadImageFile waits for the size before it calls this.
		int w = img.getWidth(null), h = img.getHeight(null);

		red = new ShortImage(decodeString(""), w, h);
		green = new ShortImage(decodeString(""), w, h);
		blue = new ShortImage(decodeString(""), w, h);
		alpha = new ShortImage(decodeString(""), w, h);
		// Always makes four planes, so readPixelsInto also stores alpha.
		channels = new ShortImage[4];
		channels[0] = red;
		channels[1] = green;
		channels[2] = blue;
		channels[3] = alpha;
		readPixelsInto(channels, img);
		return channels;
	}

	/**
	 * Write the pixels of an image into an existing set of Grids. Does not
	 * create Grids.
	 * 
	 * @param channels
	 *          Grid[]
	 * @param img
	 *          Image
	 */
	public static final void readPixelsInto(Grid[] channels,
			Image img) {
		int w, h, w1, h1, x, y;
		int i, rgba;
		int[] pixels;
		short[][] row;
		boolean useAlpha;
		short r, g, bl, a;

		w = img.getWidth(null);
		h = img.getHeight(null);
		// The returned ints are read below as packed ARGB in row-major order, with the image width
		// w as the stride.
		pixels = ImageUtils.grabPixels(img);
		// Red, green and blue planes are required; a fourth plane, if present, receives alpha.
		Assert.check(channels.length >= 3);
		useAlpha = channels.length > 3;

		float scale;

		// Inverse of the display scale: the 8-bit value 128 times 16.058823 is 2055.53, stored as
		// 2055.
		scale = 16.058823F;
		w1 = channels[0].getWidth();
		h1 = channels[0].getHeight();
		// Copies only the overlap of image and grid. A 640-wide image read into a 320-wide grid
		// fills columns 0 to 319 only.
		if (w < w1) {
			w1 = w;
		}
		if (h < h1) {
			h1 = h;
		}
		// One buffer per channel, sized to the copied width; alpha is converted even when it is
		// not written.
		row = new short[4][w1];
		for (y = 0; y < h1; y++) {
			for (x = 0; x < w1; x++) {
				// The index uses the image width rather than w1 because pixels holds the whole
				// image.
				rgba = pixels[(y * w) + x];
				a = (short) ((rgba >> 24) & 0x000000FF);
				r = (short) ((rgba >> 16) & 0x000000FF);
				g = (short) ((rgba >> 8) & 0x000000FF);
				bl = (short) (rgba & 0x000000FF);
				row[0][x] = (short) (scale * r);
				row[1][x] = (short) (scale * g);
				row[2][x] = (short) (scale * bl);
				row[3][x] = (short) (scale * a);
			}
			for (i = 0; i < 3; i++) {
				channels[i].writeRegion(0, y, (w1 - 1), y, row[i]);
			}
			if (useAlpha) {
				// alpha
				channels[3].writeRegion(0, y, (w1 - 1), y, row[3]);
			}
		}
	}

	public static final Grid[] loadImage(String path) {
		System.out.println(decodeString(""));
		return loadImageFile(path);
	}

	public static final Grid[] loadImageFile(String path) {
		Image img;
		Grid[] channels;
		int i;
		System.out.println(new StringBuffer(decodeString(""))
				.append(path)
				.toString());
		// Toolkit.getImage loads asynchronously, so the size is polled below before the pixels are
		// split.
		img = Toolkit.getDefaultToolkit().getImage(path);
		// wait for image to load
		try {
			i = 0;
			// Polls every 100 ms until the width is known. If checkImage reports ERROR, the load
			// fails through Assert with the path in the message.
			while (img.getWidth(null) == -1) {
				if ((Toolkit.getDefaultToolkit().checkImage(img, -1, -1, null) & ImageObserver.ERROR) != 0)
					Assert.fail(new StringBuffer(decodeString("")).append(path).toString());
				Thread.sleep(100);
				// After more than five polls, about half a second, a message is printed on every
				// further poll.
				if (++i > 5)
					System.out.println(decodeString(""));
			}
			i = 0;
			while (img.getHeight(null) == -1) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
		}
		// Always returns four planes, with alpha in the last one.
		channels = splitChannels(img);
		return channels;
	}

	public static final void loadChannels(Grid[] channels, String path) {
		System.out.println(decodeString(""));
		loadChannelsFile(channels, path);
	}

	public static final void loadChannelsFile(Grid[] channels, String path)
			 {
		Image img;
		int i;
		// Waits the same way as loadImageFile, but writes into grids the caller supplies, clipped
		// to their size by readPixelsInto.
		img = Toolkit.getDefaultToolkit().getImage(path);
		// wait for image to load
		try {
			i = 0;
			while (img.getWidth(null) == -1) {
				if ((Toolkit.getDefaultToolkit().checkImage(img, -1, -1, null) & ImageObserver.ERROR) != 0)
					Assert.fail(new StringBuffer(decodeString("")).append(path).toString());
				Thread.sleep(100);
				if (++i > 5)
					System.out.println(decodeString(""));
			}
			i = 0;
			while (img.getHeight(null) == -1) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
		}
		readPixelsInto(channels, img);
	}

	public static final void saveJpeg(Grid[] channels,
			int compression,
			String path) throws IOException {
		BufferedImage img;

		// Fewer than three planes are written as gray by repeating the first plane.
		if (channels.length >= 3) {
			img = toBufferedImage(channels[0], channels[1], channels[2]);
		} else {
			img = toBufferedImage(channels[0], channels[0], channels[0]);
		}
		FilterOutputStream setSource;

		setSource = new BufferedOutputStream(new FileOutputStream(path));
		JPEGImageEncoder encoder;

		// Uses the com.sun.image.codec.jpeg encoder over a buffered file stream.
		encoder = JPEGCodec.createJPEGEncoder(setSource);
		JPEGEncodeParam k;

		k = JPEGCodec.getDefaultJPEGEncodeParam(img);
		// Quality 1.0 is the highest setting; false does not force baseline quantization tables.
		k.setQuality(1F, false);
		encoder.encode(img, k);
		// Closing the stream flushes the buffered bytes to the file.
		setSource.close();
	}

	// ---------------------------------------------------------------------
	/**
	 * Read RGB data from a binary PPM image or a binary PGM image.
	 * 
	 * @param file
	 *          String
	 * @throws IOException
	 */
	public static final Grid[] readPnm(String file) throws IOException {
		// Opens the file only to read the header; readPnmInto then reopens it and parses the
		// header again before it reads the pixels.
		BufferedInputStream reader = new BufferedInputStream(new FileInputStream(
				file));
		// read header
		String formatStr = Utils.readLine(reader);
		// P5 is binary gray and P6 is binary RGB. Each header is read as the magic line, then at
		// most one comment line starting with #, then a line holding width and height.
		if (formatStr.equals("P5")) {
			String nextLine = Utils.readLine(reader);
			if (nextLine.startsWith("#")) {
				nextLine = Utils.readLine(reader);
			}
			reader.close();
			StringTokenizer st = new StringTokenizer(nextLine);
			int w = Integer.parseInt(st.nextToken());
			int h = Integer.parseInt(st.nextToken());
			System.out.println(new StringBuffer(decodeString(""))
					.append(w)
					.append("")
					.append(h)
					.toString());
			Grid[] channels;
			// Gray files give one plane.
			channels = new ShortImage[1];
			channels[0] = new ShortImage(decodeString(""), w, h);
			readPnmInto(channels, file);
			return channels;
		} else if (formatStr.equals("P6")) {
			String nextLine = Utils.readLine(reader);
			if (nextLine.startsWith("#")) {
				nextLine = Utils.readLine(reader);
			}
			reader.close();
			StringTokenizer st = new StringTokenizer(nextLine);
			int w = Integer.parseInt(st.nextToken());
			int h = Integer.parseInt(st.nextToken());
			Grid[] channels;
			// RGB files give three planes, one per colour.
			channels = new ShortImage[3];
			channels[0] = new ShortImage(decodeString(""), w, h);
			channels[1] = new ShortImage(decodeString(""), w, h);
			channels[2] = new ShortImage(decodeString(""), w, h);
			readPnmInto(channels, file);
			return channels;
		} else {
			reader.close();
			// Any other magic string fails through Assert, with the file name and the magic string
			// in the message.
			Assert.fail(new StringBuffer(decodeString(""))
					.append(file)
					.append(decodeString(""))
					.append(formatStr)
					.toString());
			return null;
		}
	}

	public static final void readPnmInto(Grid[] channels, String file) {
		BufferedInputStream reader;
		int i, h, w, cols, rows, count, l;
		// A header line starting with this marker is taken as a single comment line and skipped.
		String eol = "#";
		Grid red = channels[0];
		short[] rowR, rowG, rowB;
		byte[] rowBytes;
		// Row buffers come from the first grid, whose width and height also limit how much of the
		// file is copied.
		rowR = red.newRow();
		rowG = red.newRow();
		rowB = red.newRow();

		float scale;

		scale = 16.058823F;
		String buf;
		StringTokenizer st;
		try {
			String formatStr;
			reader = null;
			// A 10000-byte buffer sits over the file stream for the row reads.
			reader = new BufferedInputStream(new FileInputStream(file), 10000);

			formatStr = Utils.readLine(reader);
			if (formatStr.equals("P5")) {
				// read header lines
				buf = Utils.readLine(reader);
				if (buf.startsWith(eol)) {
					buf = Utils.readLine(reader);
				}
				st = new StringTokenizer(buf);
				cols = Integer.parseInt(st.nextToken());
				rows = Integer.parseInt(st.nextToken());
				rowBytes = new byte[cols];
				// Skips the maximum-value line; the sample bytes follow it directly.
				buf = Utils.readLine(reader);
				// Copies only the overlap: a 500 by 400 file read into a 300 by 300 grid fills
				// rows 0 to 299 and columns 0 to 299.
				w = Math.min(red.getWidth(), cols);
				h = Math.min(red.getHeight(), rows);
				count = 0;
				for (i = 0; i < h; i++) {
					count = 0;
					// InputStream.read can return fewer bytes than requested, so the loop reads
					// the rest of the row until all cols bytes are in. The whole file row is read
					// even when w is smaller, which keeps the stream on the start of the next row.
					count = reader.read(rowBytes, count, cols);
					while (count < cols) {
						// End of stream, -1 on the first read or a later one, fails through Assert
						// with the file name.
						int got = (count < 0) ? -1 : reader.read(rowBytes, count, cols - count);
						if (got < 0)
							Assert.fail(file);
						count += got;
					}
					for (int x = 0; x < w; x++) {
						// Java bytes are signed; adding 256 turns -1 back into 255.
						int s = rowBytes[x];
						if (s < 0)
							s += 256;
						rowR[x] = (short) (scale * s);
					}
					// The single gray row goes to every channel, so a three-plane set receives
					// equal red, green and blue.
					for (int k = 0; k < channels.length; k++) {
						channels[k].writeRegion(0, i, (w - 1), i, rowR);
					}
				} // for h
			}
			else if (formatStr.equals("P6")) {
				// read header lines
				buf = Utils.readLine(reader);
				if (buf.startsWith(eol)) {
					buf = Utils.readLine(reader);
				}
				st = new StringTokenizer(buf);
				cols = Integer.parseInt(st.nextToken());
				rows = Integer.parseInt(st.nextToken());
				// Three bytes per pixel, interleaved red, green, blue.
				rowBytes = new byte[3 * cols];
				buf = Utils.readLine(reader);
				count = 0;
				w = Math.min(red.getWidth(), cols);
				h = Math.min(red.getHeight(), rows);
				for (i = 0; i < h; i++) {
					count = 0;
					count = reader.read(rowBytes, count, 3 * cols);
					while (count < 3 * cols) {
						int got = (count < 0) ? -1 : reader.read(rowBytes, count, 3 * cols - count);
						if (got < 0)
							Assert.fail(file);
						count += got;
					}
					for (int x = 0; x < w; x++) {
						// l is the offset of pixel x's red byte; green and blue follow it.
						l = 3 * x;
						int sr = rowBytes[l];
						int sg = rowBytes[l + 1];
						int sb = rowBytes[l + 2];
						if (sr < 0)
							sr += 256;
						if (sg < 0)
							sg += 256;
						if (sb < 0)
							sb += 256;
						rowR[x] = (short) (scale * sr);
						rowG[x] = (short) (scale * sg);
						rowB[x] = (short) (scale * sb);
					}
					if (channels.length > 0) {
						channels[0].writeRegion(0, i, (w - 1), i, rowR);
					}
					if (channels.length > 1) {
						channels[1].writeRegion(0, i, (w - 1), i, rowG);
					}
					if (channels.length > 2) {
						channels[2].writeRegion(0, i, (w - 1), i, rowB);
					}
					if (channels.length > 3) {
						// A fourth channel, if present, is filled on each row with 0x0FFF, which
						// is 4095, the top of the grid range.
						channels[3].fillRegion(0, i, (w - 1), i, (short) 0x0FFF);
					}
				} // for h
			}
			else {
				Assert.fail(new StringBuffer(decodeString(""))
						.append(file)
						.append(decodeString(""))
						.append(formatStr)
						.toString());
			}
			reader.close();
		} catch (IOException ex) {
			// Read errors are printed along with the file name and are not rethrown.
			ex.printStackTrace();
			System.err
					.println(new StringBuffer(decodeString(""))
							.append(file)
							.toString());
			System.err.println(ex.getMessage());
		}
	}

	private static final void writeLine(BufferedOutputStream setSource,
			String s) throws IOException {
		// The byte count is taken from the character count, which matches for single-byte text
		// such as "P6\n", the width and height digits and "255\n".
		byte[] b = s.getBytes();
		setSource.write(b, 0, s.length());
	}

	/**
	 * Write an image (Grid array) in binary PPM format.
	 * 
	 * @param channels
	 *          Grid
	 * @throws IOException
	 */
	public static final void writePpm(Grid[] channels, String file)
			throws IOException {
		System.out.println(decodeString(""));
		// A single plane is written as a P5 gray file instead of P6.
		if (channels.length == 1) {
			// grayscale
			ImageConverter.writePgm(channels[0], file);
		} else {
			byte[] rowBytes;
			int i, x, y, n;
			float scale;

			i = channels.length;
			// Three bytes per pixel of the first plane's width, but never less than 64 bytes.
			rowBytes = new byte[Math.max(
					3 * channels[0].getWidth(),
					64)];

			short[] r, g, b;

			r = channels[0].newRow();
			g = channels[0].newRow();
			b = channels[0].newRow();
			BufferedOutputStream writer;

			writer = new BufferedOutputStream(new FileOutputStream(file));
			// The header is magic P6, a text line from decodeString, width and height, then the
			// maximum value 255; the pixel bytes follow it.
			writeLine(writer, new String(
					"P6\n"));
			writeLine(writer, new String(decodeString("")));
			writeLine(writer,
					new StringBuffer()
							.append(channels[0].getWidth())
							.append(" ")
							.append(channels[0].getHeight())
							.append("\n")
							.toString());
			writeLine(writer, new String(
					"255\n"));
			n = channels[0].getWidth();
			for (y = 0; y < channels[0].getHeight(); y++) {
				scale = 0.062271062F;
				channels[0].readRegion(0, y, (n - 1), y, r);
				channels[1].readRegion(0, y, (n - 1), y, g);
				// Blue is read only when at least three planes exist.
				if (i > 2) {
					channels[2].readRegion(0, y, (n - 1), y, b);
				}
				int shref;
				int os = 0;
				for (x = 0; x < n; x++) {
					// Rounds to the nearest 8-bit value: 2048 gives 0.5 + 127.53 = 128.03, so 128.
					// Values above 127 are lowered by 256 so the byte keeps the same bit pattern;
					// for example, 200 becomes -56, which is 0xC8.
					shref = (int) (0.5f + (scale * r[x]));
					if (shref > 127)
						shref -= 256;
					rowBytes[os++] = (byte) shref;
					shref = (int) (0.5f + (scale * g[x]));
					if (shref > 127)
						shref -= 256;
					rowBytes[os++] = (byte) shref;
					shref = (int) (0.5f + (scale * b[x]));
					if (shref > 127)
						shref -= 256;
					rowBytes[os++] = (byte) shref;
				}
				// Writes exactly 3 * n bytes, not the whole buffer, because the buffer may be
				// padded up to 64.
				writer.write(rowBytes, 0, 3 * n);
			}
			writer.close();
		}
	}

	public static final void writePgm(Grid channel, String file)
			throws IOException {
		byte[] rowBytes;
		int x, y, n, shref;
		float scale;

		// One byte per pixel, with at least 64 bytes.
		rowBytes = new byte[Math.max(channel.getWidth(), 64)];

		short[] row;

		row = channel.newRow();
		BufferedOutputStream writer;

		writer = new BufferedOutputStream(new FileOutputStream(file));
		writeLine(writer, new String(
				"P5\n"));
		// The header is magic P5, a text line from decodeString, width and height, then 255.
		writeLine(writer, new String(decodeString("")));
		writeLine(writer,
				new StringBuffer()
						.append(channel.getWidth())
						.append(" ")
						.append(channel.getHeight())
						.append("\n")
						.toString());
		writeLine(writer, new String(
				"255\n"));
		for (y = 0; y < channel.getHeight(); y++) {
			n = channel.getWidth();
			scale = 0.062271062F;
			channel.readRegion(0, y, (channel.getWidth() - 1), y, row);

			for (x = 0; x < n; x++) {
				// Rounds and wraps into a signed byte the same way as writePpm.
				shref = (int) (0.5f + (scale * row[x]));
				if (shref > 127)
					shref -= 256;
				rowBytes[x] = (byte) shref;
			}
			// Writes exactly n bytes per row, never the padding.
			writer.write(rowBytes, 0, n);
		}
		writer.close();
	}

	// ---------------------------------------------------------------------

	/**
	 * Read volumetric pixel data from an image file.
	 * Returns result in Grids; one per slice
	 */
	public static final Grid[] readVolume(String filePath)
			throws IOException {
		Grid[] channels;

		// The ImageFile opened for reading supplies width, height and frame count. Each frame
		// becomes one grid, so the array index is the z coordinate.
		ImageFile f = new ImageFile(ImageFormat.Read, filePath);
		System.out.println(f);
		int w, h, z;
		int x, y;
		short[] row;
		byte[] bytes;
		float scale;
		float lineargain = 1.0F;
		w = f.getWidth();
		h = f.getHeight();
		z = f.getFrames();
		channels = new Grid[z];
		row = new short[w];
		bytes = new byte[w];

		// Byte files scale 0 to 255 up to the grid range, where 255 * 16.058823 is about 4095;
		// other files use 0.062485695, which is about 4095 / 65535.
		if (f.isByte()) {
			scale = 16.058823F;
		} else {
			scale = 0.062485695F;
		}
		// allocate grids
		for (int i = 0; i < channels.length; i++) {
			// Each grid is named by the file path followed by its frame index.
			channels[i] = new ShortImage(
					new StringBuffer()
							.append(filePath)
							.append("")
							.append(i)
							.toString(),
					w,
					h);
		}
		for (y = 0; y < h; y++) {
			for (int i = 0; i < channels.length; i++) {
				// Rows are read bottom-up: file row h - 1 - y fills grid row y, so grid row 0 is
				// the file's last row. A failed read prints the row number and ends the process
				// with status 1.
				if (!f.readRowBytes(i, h - 1 - y, bytes)) {
					System.err.println(new StringBuffer(decodeString(""))
							.append(y)
							.toString());
					System.exit(1);
				}
				for (x = 0; x < w; x++) {
					int sa;
					sa = bytes[x];
					if (sa < 0) {
						sa = 256 + sa;
					}
					// Adding 0.5 before the short cast rounds to the nearest value.
					row[x] = (short) (0.5f + (scale * sa));
				}
				channels[i].writeRegion(0, y, (w - 1), y, row);
			}
		} // y
		f.close();
		return channels;
	}

	/**
	 * Write volumetric pixel data to an image file. Uses
	 * the array index of the Grid array as the z coord
	 */
	public static final void writeVolume(Grid[] channels,
			String nameHeader)
			throws IOException {
		// Writes without either colour flag, so the 0.062271062 scale is used.
		ImageConverter.writeVolumeWith(channels, nameHeader, false, false);
	}

	/**
	 * Write volumetric pixel data to an image file. Uses
	 * the array index of the Grid array as the z coord
	 */
	public static final void writeVolumeWith(Grid[] channels,
			String nameHeader,
			boolean colorImage,
			boolean colorImage8) throws IOException {
		int w, h, x, y, z, yy;

		w = channels[0].getWidth();
		h = channels[0].getHeight();
		z = channels.length;
		int format = colorImage ? 102 : 103;
		int packing = colorImage8 ? 105 : 104;
		// the file is always written with the codes 103 and 104
		ImageFile f = new ImageFile(ImageFormat.Write,
				nameHeader,
				w, h, z,
				103, 104);
		System.out.println(new StringBuffer(decodeString(""))
				.append(f)
				.toString());
		short[] row;
		row = channels[0].newRow();
		byte[] bytes = new byte[w];
		float scale;
		float lineargain = 1.0f;
		// With colorImage8, values are multiplied by 16.003662, about 65535 / 4095. Otherwise 4095
		// maps to about 255.
		if (colorImage8) {
			scale = 16.003662F;
		} else {
			scale = 0.062271062F;
		}
		for (y = 0; y < h; y++) {
			for (z = 0; z < channels.length; z++) {
				// yy flips the rows to mirror readVolume: grid row 0 goes to file row h - 1.
				yy = h - 1 - y;
				channels[z].readRegion(0, y, (w - 1), y, row);
				// compress
				for (x = 0; x < w; x++) {
					// Adds 0.5 to round before the byte cast, and the cast keeps the low 8 bits.
					bytes[x] = (byte) (0.5f + (scale * row[x]));
				}
				f.writeRowBytes(z, yy, bytes);
			}
		}
		f.close();
	}

	// ---------------------------------------------------------------------
	/**
	 * Assumes the file has 3 images r, g and b.
	 */
	public static final Grid[] readStack(String filePath)
			throws IOException {
		System.out.println(new StringBuffer(decodeString(""))
				.append(filePath)
				.toString());
		// PackedImageFile is opened with true here, while writeStack passes false; its width,
		// height and row origin describe the stored layers.
		PackedImageFile f = new PackedImageFile(filePath, true);
		int w, h, y, row0;
		w = f.getWidth();
		h = f.getHeight();
		System.out.println(new StringBuffer().append(filePath).append(" ")
				.append(w).append(" ").append(h).toString());
		Grid[] channels;
		channels = new Grid[3];
		File f1 = new File(filePath);
		String name = f1.getName();
		// Each plane is named by the file's base name plus a suffix from decodeString.
		channels[0] = new ShortImage(
				new StringBuffer().append(name)
						.append(decodeString("")).toString(),
				w, h);
		channels[1] = new ShortImage(
				new StringBuffer().append(name)
						.append(decodeString("")).toString(),
				w, h);
		channels[2] = new ShortImage(
				new StringBuffer().append(name)
						.append(decodeString("")).toString(),
				w, h);
		short[] row1 = new short[w];
		short[] row2 = new short[w];
		short[] row3 = new short[w];
		// read stored rows into grids
		float scale = 4.0029325F;
		// Stored rows start at the row origin, so grid row y reads file row y + row0.
		row0 = f.getRowOrigin();
		for (y = 0; y < h; y++) {
			f.readLayerPlanarAt(y + row0, row1, row2, row3, 0);
			for (int x = 0; x < w; x++) {
				// The compound assignment casts the float product back to short, which truncates
				// it.
				row1[x] *= scale;
				row2[x] *= scale;
				row3[x] *= scale;
			}

			channels[0].writeRegion(0, y, (w - 1), y, row1);
			channels[1].writeRegion(0, y, (w - 1), y, row2);
			channels[2].writeRegion(0, y, (w - 1), y, row3);
		} // y
		return channels;
	}

	/**
	 * Writes interleaved rgb.
	 */
	public static final void writeStack(Grid[] channels,
			String filePath)
			throws IOException {
		Grid gRed, gGreen, gBlue;
		int x, y, w, h;
		float scale;

		gRed = channels[0];
		gGreen = channels[1];
		gBlue = channels[2];
		w = gRed.getWidth();
		h = gRed.getHeight();
		PackedImageFile f = new PackedImageFile(filePath, false);

		// The header is written from a DefaultProfile of the grid size before any layer is
		// written.
		DefaultProfile profile = new DefaultProfile(w, h);
		f.writeHeader(profile);
		// Holds one interleaved row of red, green and blue per pixel, which is 3 * w shorts.
		short[] shortrow = new short[w * 3];
		short[] row1, row2, row3;
		int s = 0;
		// 4095 * 0.24981685 is about 1023, the inverse of readStack's scale.
		scale = 0.24981685F;

		row1 = gRed.newRow();
		row2 = gRed.newRow();
		row3 = gRed.newRow();
		for (y = 0; y < h; y++) {
			gRed.readRegion(0, y, (w - 1), y, row1);
			gGreen.readRegion(0, y, (w - 1), y, row2);
			gBlue.readRegion(0, y, (w - 1), y, row3);

			for (x = 0, s = 0; x < w; x++) {
				shortrow[s++] = (short) (scale * row1[x]);
				shortrow[s++] = (short) (scale * row2[x]);
				shortrow[s++] = (short) (scale * row3[x]);
			}
			// Writes row y into layer 0 with no row-origin offset.
			f.writeLayerAt(y, shortrow, 0);
		} // y
		f.close();
	}

	/**
	 * Read pixel data from a file, choosing the reader by the file extension.
	 */
	public static final Grid[] readAny(String fileName) throws IOException {
		return readAuto(fileName);
	}

	/**
	 * Read pixel data from a file. Expects the filename suffix to indicate the
	 * file format
	 */
	public static final Grid[] readAuto(String fileName) throws IOException {
		System.out.println(new StringBuffer(decodeString(""))
				.append(fileName)
				.toString());
		// The extension is compared with its leading dot.
		String ext = Utils.getExtension(fileName);
		Grid[] channels;
		// Formats that Toolkit can decode go through loadImageFile, which always returns four
		// planes including alpha.
		if (ext.equals(".gif")
				|| ext.equals(".jpg")
				|| ext.equals(".jpeg")
				|| ext.equals(".png")
				|| ext.equals(".xbm")) {
			channels = loadImageFile(fileName);
		} else if (ext.equals(".ppm") ||
				ext.equals(".pgm")) {
			channels = readPnm(fileName);
		} else if (ext.equals(".cin")) {
			channels = readStack(fileName);
		} else if (ext.equals(".rgb")
				|| ext.equals(".sgi")) {
			channels = readVolume(fileName);
		} else if (ext.equals(".bmp") || ext.equals(".dib")) {
			// BMP and DIB files are read by BmpIO.
			channels = BmpIO.read(fileName);
		} else {
			// An unknown extension fails through Assert with the extension in the message, and
			// null is returned if Assert.fail comes back.
			Assert.fail(new StringBuffer(decodeString(""))
					.append(ext)
					.append(decodeString("")).toString());
			channels = null;
		}
		return channels;
	}

	/**
	 * Write pixel data to a file. Expects the filename suffix to indicate the
	 * file format
	 * 
	 * @throws IOException
	 */
	public static final void writeAuto(Grid[] channels, String name)
			throws IOException {
		String ext = Utils.getExtension(name);
		// A null extension fails through Assert before any comparison.
		if (ext == null) {
			Assert.fail(decodeString(""));
		}
		if (ext.equals(".jpg") || ext.equals(".jpeg")) {
			ImageConverter.saveJpeg(channels, 95, name);
		} else if (ext.equals(".ppm")
				|| ext.equals(".pgm")) {
			// Both .ppm and .pgm go to writePpm, which chooses P5 or P6 by the number of planes,
			// not by the extension.
			ImageConverter.writePpm(channels, name);
		} else if (ext.equals(".cin")) {
			ImageConverter.writeStack(channels, name);
		} else if (ext.equals(".rgb")
				|| ext.equals(".sgi")) {
			// .rgb and .sgi go through writeVolume, which writes one frame per plane.
			ImageConverter.writeVolume(channels, name);
		} else {
			Assert.fail(new StringBuffer(decodeString(""))
					.append(ext)
					.append(decodeString(""))
					.toString());
		}
	}

	/**
	 * Write a single grid to a file. Expects the filename suffix to indicate
	 * the file format
	 * 
	 * @throws IOException
	 */
	public static final void writeSingle(Grid grid,
			String name) throws IOException {
		// A one-plane array makes writeAuto produce gray output for JPEG and PNM, since both
		// writers treat a single plane as gray.
		Grid[] arr = new Grid[1];
		arr[0] = grid;
		ImageConverter.writeAuto(arr, name);
	}

	// ---------------------------------------------------------------------
	/**
	 * Copy pixels from one set of channel grids to a different set. Note: array
	 * sizes must be the same.
	 */
	public static final void copyChannels(Grid[] source,
			Grid[] destination) {
		int n, i;
		n = source.length;
		// Only the plane counts are checked here; copyPlane checks the size of each pair.
		Assert.check(destination.length == n);
		for (i = 0; i < n; i++) {
			copyPlane(source[i], destination[i]);
		}
	}

	public static final Grid[] copyChannelsNamed(String name,
			Grid[] img) {
		int n, i;
		n = img.length;
		Grid[] source = new Grid[n];
		for (i = 0; i < n; i++) {
			String name1 = new StringBuffer().append(name).append("").append(i)
					.toString();
			// Every new plane takes the first input plane's size, so copyPlane fails through
			// Assert if a later input differs.
			source[i] = new ShortImage(name1, img[0].getWidth(), img[0]
					.getHeight());
		}
		Assert.check(source.length == n);
		for (i = 0; i < n; i++) {
			copyPlane(img[i], source[i]);
		}
		return source;
	}

	/** Create named copies of the given grids. */
	public static final Grid[] createCopies(String name,
			Grid[] source) {
		int n, i;
		String name1;
		Grid[] dest = new Grid[source.length];
		for (i = 0; i < source.length; i++) {
			// Names are name followed directly by the index, for example copy0, copy1.
			name1 = new StringBuffer().append(name).append(i).toString();
			ShortImage g = new ShortImage(name1, source[0].getWidth(),
					source[0].getHeight());
			ImageConverter.copyPlane(source[i], g);
			dest[i] = g;
		}
		return dest;
	}

	/**
	 * Copy pixels from one grid to a new one
	 * 
	 * @param grid
	 *          Grid
	 * @return Grid
	 */
	public static final Grid copyChannel(String name,
			Grid grid) {
		ShortImage source = new ShortImage(name, grid.getWidth(), grid
				.getHeight());
		copyPlane(grid, source);
		return source;
	}

	public static final void copyPlane(Grid one, Grid two) {
		short[] row;
		// Sizes must match; the one row buffer from the source is reused for every row.
		checkSize(one, two);
		int w = one.getWidth();
		int h = one.getHeight();
		row = one.newRow();
		for (int y = 0; y < h; y++) {
			one.readRegion(0, y, w - 1, y, row);
			two.writeRegion(0, y, w - 1, y, row);
		}
	}

	// ---------------------------------------------------------------------
	/**
	 * Create blank grids with the same width and height as the argument grids.
	 */
	public static final Grid[] createBlanks(String name,
			Grid[] img) {
		int n, i, w, h;
		Grid[] single;
		n = img.length;
		// grids should be the same size; get the w, h from any
		w = img[0].getWidth();
		h = img[0].getHeight();
		single = new Grid[n];
		String name1;
		for (i = 0; i < n; i++) {
			// Each blank is named by name followed by its index, and all take the first grid's
			// size.
			name1 = new StringBuffer().append(name).append("").append(i).toString();
			single[i] = new ShortImage(name1, w, h);
		}
		return single;
	}

	/**
	 * Create a blank grid with the same width and height as the argument grid.
	 */
	public static final Grid createBlank(String name,
			Grid img) {
		int w, h;
		w = img.getWidth();
		h = img.getHeight();
		return new ShortImage(name, w, h);
	}

	// ---------------------------------------------------------------------
	/**
	 * Fill the destination grid with the source grid sampled at
	 * 1 / factor_ steps.
	 */
	public static final void resample(Grid source,
			Grid dest,
			float factor_) {
		int w, h, w1, h1, x0, y0;
		short[] row;
		float ax, by;
		h1 = source.getHeight();
		w1 = source.getWidth();
		h = dest.getHeight();
		w = dest.getWidth();
		// Destination pixel (x, y) samples the source at (x / factor_, y / factor_). factor_ 0.5
		// reads every second source pixel, and 2 reads at half steps.
		float factor = 1.0f / factor_;
		row = dest.newRow();
		for (y0 = 0; y0 < h; y0++) {
			by = factor * y0;
			for (x0 = 0; x0 < w; x0++) {
				ax = factor * x0;
				// The interpolated value is truncated, not rounded, by the short cast.
				row[x0] = (short) sampleBilinear(source, ax, by);
			}
			dest.writeRegion(0, y0, w - 1, y0, row);
		}
	}

	private static final void upsample(Grid source, Grid destination) {
		int w, h, w1, h1, x0, y0;

		h1 = source.getHeight();
		w1 = source.getWidth();
		h = destination.getHeight();
		w = destination.getWidth();
		// The destination must be exactly twice the source in both directions.
		Assert.check((h1 * 2 == h));
		Assert.check((w1 * 2 == w));
		float factor = .5f;
		float ax, by;
		short[] row;
		row = destination.newRow();
		for (y0 = 0; y0 < h; y0++) {
			by = factor * y0;
			for (x0 = 0; x0 < w; x0++) {
				ax = factor * x0;
				// Unlike resample, this adds 0.5 so the interpolated value is rounded.
				row[x0] = (short) (0.5f + sampleBilinear(source, ax, by));
			}
			destination.writeRegion(0, y0, w - 1, y0, row);
		}
	}

	// ---------------------------------------------------------------------
	public static final void checkChannelSizes(Grid[] source,
			Grid[] destination) {
		int i, n;
		n = source.length;

		Assert.check(destination.length == n);
		for (i = 0; i < n; i++) {
			checkSize(source[i], destination[i]);
		}
	}

	public static final void copyChannelsChecked(Grid[] source,
			Grid[] destination,
			String s) {
		int i, n;

		n = source.length;
		// Checks the plane count and the size of each pair, using s as the failure message; no
		// pixels are moved here.
		Assert.check(destination.length == n);
		for (i = 0; i < n; i++) {
			checkSizeWithMessage(source[i], destination[i], s);
		}
	}

	public static final void checkSizeWithMessage(Grid one,
			Grid two,
			String what) {
		Assert.checkWithMessage(
				(one.getWidth() == two.getWidth()) &&
				(one.getHeight() == two.getHeight()), what);
	}

	public static final void checkSize(Grid one,
			Grid two) {
		Assert.check(
				(one.getWidth() == two.getWidth()) &&
				(one.getHeight() == two.getHeight()));
	}

	/**
	 * Check that three grids have the same size.
	 * 
	 * @param r
	 *          Grid
	 * @param g
	 *          Grid
	 * @param b
	 *          Grid
	 */
	public static final void checkSizes(Grid r,
			Grid g,
			Grid b) {
		// Comparing r with g and g with b covers all three, since equal sizes are transitive.
		checkSize(r, g);
		checkSize(g, b);
	}

	// ---------------------------------------------------------------------
	public static final void addChannels(Grid gIn1,
			Grid gIn2,
			Grid gSum) {
		int x, y;
		checkSizes(gIn1, gIn2, gSum);
		int w = gIn1.getWidth();
		int h = gIn1.getHeight();
		short[] row1 = gIn1.newRow();
		// Both buffers come from gIn1, which checkSizes has already matched to gIn2.
		short[] row2 = gIn1.newRow();
		for (y = 0; y < h; y++) {
			gIn1.readRegion(0, y, (w - 1), y, row1);
			gIn2.readRegion(0, y, (w - 1), y, row2);
			for (x = 0; x < w; x++) {
				row1[x] += row2[x];
			}
			gSum.writeRegion(0, y, (w - 1), y, row1);
		}
	}

	public static final void subtractChannels(Grid gIn1,
			Grid gIn2,
			Grid gDiff) {
		int x, y;
		checkSizes(gIn1, gIn2, gDiff);
		int w = gIn1.getWidth();
		int h = gIn1.getHeight();
		short[] row1 = gIn1.newRow();
		short[] row2 = gIn1.newRow();
		for (y = 0; y < h; y++) {
			gIn1.readRegion(0, y, (w - 1), y, row1);
			gIn2.readRegion(0, y, (w - 1), y, row2);
			for (x = 0; x < w; x++) {
				row1[x] -= row2[x];
			}
			gDiff.writeRegion(0, y, (w - 1), y, row1);
		}
	}

	public static final void multiplyChannels(Grid gIn1,
			Grid gIn2,
			Grid gDiff) {
		int x, y;
		checkSizes(gIn1, gIn2, gDiff);
		int w = gIn1.getWidth();
		int h = gIn1.getHeight();
		short[] row1 = gIn1.newRow();
		short[] row2 = gIn1.newRow();
		for (y = 0; y < h; y++) {
			gIn1.readRegion(0, y, (w - 1), y, row1);
			gIn2.readRegion(0, y, (w - 1), y, row2);
			for (x = 0; x < w; x++) {
				// gIn2 works as a 0 to 4095 mask: 4095 keeps row1's value, and 2048 with 1000
				// gives (2048 / 4095) * 1000 = 500.1, stored as 500.
				row1[x] = (short) ((row2[x] / (float) 4095) * row1[x]);
			}
			gDiff.writeRegion(0, y, (w - 1), y, row1);
		}
	}

	// ---------------------------------------------------------------------
	/**
	 * Bilinear interpolation of the grid value at the point (x, y).
	 */
	public static final float sampleBilinear(Grid mask, float x, float y) {
		int ix, iy;
		float dx, dy, x1y1, x1y2, x2y1, x2y2;

		// Integer cell plus fractional offsets; the int cast truncates toward zero.
		ix = (int) x;
		iy = (int) y;
		dx = x - ix;
		dy = y - iy;
		float result;
		// Get 4 neighbors for doing bilinear interpolation
		int w = mask.getWidth();
		int h = mask.getHeight();
		// Points past the right or bottom edge use the last column or row. The neighbour step
		// below then becomes 0, so the edge value is returned whatever dx and dy are.
		if (ix >= w) {
			ix = w - 1;
		}
		if (iy >= h) {
			iy = h - 1;
		}
		// Negative coordinates are clamped to the first column or row with no fraction.
		if (x < 0.0f) {
			ix = 0;
			dx = 0;
		}
		if (y < 0.0f) {
			iy = 0;
			dy = 0;
		}
		int xp1 = 0, yp1 = 0;
		// Neighbours sit one step right and down unless the cell is on the last column or row.
		if (ix < w - 1) {
			xp1 = 1;
		}
		if (iy < h - 1) {
			yp1 = 1;
		}
		x1y1 = mask.getValue(ix, iy);
		x2y1 = mask.getValue(ix + xp1, iy);
		x1y2 = mask.getValue(ix, iy + yp1);
		x2y2 = mask.getValue(ix + xp1, iy + yp1);
		// Interpolates along x on the top and bottom rows, then along y. With 100 and 200 on top,
		// 300 and 400 below, dx 0.25 and dy 0.5: top is 125, bottom is 325, result is 125 + 0.5 *
		// 200 = 225.
		result = x1y1 + (dx * (x2y1 - x1y1)) +
				(dy * ((x1y2 + (dx * (x2y2 - x1y2))) - (x1y1 + (dx * (x2y1 - x1y1)))));
		return result;

	}

	/**
	 * Computes the correlation coefficient of two square Grid areas of the
	 * given radius. Returns 0 if the norm is 0 or below the threshold.
	 */
	public static final float correlation(Grid src1,
			int src1_x, int src1_y,
			Grid src2,
			int src2_x, int src2_y,
			int radius,
			float threshold,
			boolean debug) {

		float norm, padjc;

		int ex, ey, ex1, ey1, ex2, ey2;

		float src1val, src2val;

		float src1sum, src2sum;

		float src1avg, src2avg;

		float numsum = 0, den1sum, den2sum;

		// Equal to 1 / 4095, so grid values become fractions from 0 to 1.
		float normfactor = 0.00024420023F;

		int n = 0;

		int height = src1.getHeight();
		int width = src1.getWidth();

		// Skips the work when either window lies entirely outside src1's width and height, which
		// bound both grids.
		if (!((src1_x + radius < 0) || (src2_x + radius < 0) ||
				(src1_y + radius < 0) || (src2_y + radius < 0) ||
				(src1_x - radius > width) ||
				(src2_x - radius > width) ||
				(src1_y - radius > height) ||
				(src2_y - radius > height)
				)) {

			src1sum = 0;
			src2sum = 0;
			n = 0;
			// First pass: the mean of each window over the n offsets where both positions fall
			// inside, so windows at the edge shrink to their overlap.
			for (ey = -radius; ey <= radius; ey++) {
				ey1 = src1_y + ey;
				ey2 = src2_y + ey;
				if ((ey1 >= 0) && (ey2 >= 0) && (ey1 < height) && (ey2 < height)) {
					for (ex = -radius; ex <= radius; ex++) {
						ex1 = src1_x + ex;
						ex2 = src2_x + ex;
						if ((ex1 >= 0) && (ex2 >= 0) && (ex1 < width) && (ex2 < width)) {
							src1val = src1.getValue(ex1, ey1);
							src2val = src2.getValue(ex2, ey2);
							src1val *= normfactor;
							src2val *= normfactor;
							src1sum += src1val;
							src2sum += src2val;
							n++;
						}
					}
				}
			}
			src1avg = src1sum / n;
			src2avg = src2sum / n;

			numsum = 0;
			den1sum = 0;
			den2sum = 0;
			// Second pass: sums of products of deviations from the means. numsum divided by
			// sqrt(den1sum) * sqrt(den2sum) is the Pearson coefficient, from -1 to 1, and two
			// identical windows give 1.
			for (ey = -radius; ey <= radius; ey++) {
				ey1 = src1_y + ey;
				ey2 = src2_y + ey;
				if ((ey1 >= 0) && (ey2 >= 0) && (ey1 < height) && (ey2 < height)) {
					for (ex = -radius; ex <= radius; ex++) {
						ex1 = src1_x + ex;
						ex2 = src2_x + ex;
						if ((ex1 >= 0) && (ex2 >= 0) && (ex1 < width) && (ex2 < width)) {
							src1val = src1.getValue(ex1, ey1);
							src2val = src2.getValue(ex2, ey2);

							src1val *= normfactor;
							src2val *= normfactor;

							src1val -= src1avg;
							src2val -= src2avg;

							numsum += src1val * src2val;
							den1sum += src1val * src1val;
							den2sum += src2val * src2val;
						}
					}
				}
			}
			norm = (float) (Math.sqrt(den1sum) * Math.sqrt(den2sum));
		} else {
			norm = 0.0f;
		} /* if out-of-bounds */
		padjc = 0.0f;
		// A zero norm, from a flat window or the out-of-bounds case, gives 0; so does a norm below
		// threshold, which acts as a minimum spread of the deviations.
		if (norm == padjc) {
			return padjc;
		} else if (norm < threshold) {
			return padjc;
		} else {
			return numsum / norm;
		}

	}

	/**
	 * drawLine( Grid grid, int x1, int y1, int x2, int y2, int color )
	 * draws a line into a grid from (x1, y1) to (x2, y2).
	 * If color is -1 it xors the image (so do it again to undo it)
	 */
	public static final void drawLine(Grid grid,
			int x1, int y1, int x2, int y2, int color) {
		// Always uses overwrite or complement mode, with clip passed as true.
		drawLineWithMode(grid, x1, y1, x2, y2, color, false, true);
	}

	/**
	 * Draws a line into a grid from (x1, y1) to (x2, y2).
	 * If color is -1 it xors the image (so do it again to undo it).
	 * If increment is set, color is added to the pixels, clamped to [0, 4095].
	 */
	public static final void drawLineWithMode(Grid grid,
			int x1, int y1, int x2, int y2, int color,
			boolean increment, boolean clip) {

		int dx, dy, i;
		int x, y, step;
		float error;

		// A zero-length line returns before anything is drawn, so not even the start point is set.
		dx = (x2 - x1);
		dy = (y2 - y1);

		// special case: dot
		if (dx == 0 && dy == 0) return;

		// When dx or dy is 0, that sign is -1 but never applied, because the minor-axis increment
		// is then 0 and the error never reaches 1.
		int incx = dx > 0 ? 1 : -1;
		int incy = dy > 0 ? 1 : -1;

		x = x1;
		y = y1;

		// The error starts at 0.5, so the minor coordinate steps at the midpoint and the line is
		// rounded.
		error = 0.5f;

		// Walks the longer axis one pixel per step for |dx| or |dy| steps, so (x2, y2) itself is
		// not drawn. For example, (0,0) to (4,2) has inc 0.5 and plots (0,0), (1,1), (2,1), (3,2).
		if (Math.abs(dx) > Math.abs(dy)) {
			step = Math.abs(dx);
			float inc = (float) Math.abs(dy) / (float) Math.abs(dx);
			for (i = 0; i < step; i++) {
				// Points outside the grid are skipped, but the walk still advances.
				if (grid.isInside(x, y)) {
					if (color == -1) grid.setValue(x, y, ~grid.getValue(x, y)); else
							if (increment) {
						// A negative color subtracts, and the result is clamped at 0.
						int cur = grid.getValue(x, y) + color;
						if (cur > 4095) cur = 4095;
						if (cur < 0) cur = 0;
						grid.setValue(x, y, cur);
					} else {
						grid.setValue(x, y, color);
					}
				}
				x += incx;
				error += inc;
				if (error >= 1.0f) {
					y += incy;
					error -= 1.0f;
				}
			}
		} else {
			// Steep lines swap roles: y steps every time, and x steps when the error reaches 1.
			step = Math.abs(dy);
			float inc = (float) Math.abs(dx) / (float) Math.abs(dy);
			for (i = 0; i < step; i++) {
				if (grid.isInside(x, y)) {
					if (color == -1) grid.setValue(x, y, ~grid.getValue(x, y)); else
							if (increment) {
						int cur = grid.getValue(x, y) + color;
						if (cur > 4095) cur = 4095;
						if (cur < 0) cur = 0;
						grid.setValue(x, y, cur);
					} else {
						grid.setValue(x, y, color);
					}
				}
				y += incy;
				error += inc;
				if (error >= 1.0f) {
					x += incx;
					error -= 1.0f;
				}
			}
		}
	}

	// ---------------------------------------------------------------------
	/**
	 * Stretch all channels together to the range [0, 4095],
	 * using the lowest and highest value over all channels.
	 */
	public static final void normalizeAll(Grid[] channels) {
		int k0, k1, k, i;
		// k0 and k1 are the global minimum and maximum over every plane, so all planes share one
		// gain and offset and keep their relative balance.
		k1 = Integer.MIN_VALUE;
		k0 = Integer.MAX_VALUE;
		for (i = 0; i < channels.length; i++) {
			k = minValue(channels[i]);
			if (k < k0) k0 = k;
			k = maxValue(channels[i]);
			if (k > k1) k1 = k;
		}
		System.out.println(new StringBuffer()
				.append(decodeString(""))
				.append(k0)
				.append(decodeString(""))
				.append(k1)
				.toString());
		float gain = 1;
		k = k0;
		// A flat image, where k1 equals k0, keeps gain 1, which only shifts every value to 0.
		if (k1 > k0) {
			// For a minimum of 100 and a maximum of 2100, gain is 4095 / 2000 = 2.0475, and 2100
			// maps to 0.5 + 4095 = 4095.5, stored as 4095.
			gain = 4095.0f / (k1 - k0);
		}
		for (i = 0; i < channels.length; i++) {
			applyLinear(channels[i], gain, k);
		}
	}

	/** Stretch the values of a grid to the range [0, 4095]. */
	public static final void normalize(Grid v) {
		int k;
		float gain;
		short[] ext = new short[2];
		// With a non-null name, computeRange also prints the range; ext receives the minimum, then
		// the maximum.
		ImageConverter.computeRange(decodeString(""), v, ext);
		gain = 1;
		if (ext[1] > ext[0]) {
			gain = 4095.0f / (ext[1] - ext[0]);
		}
		// The minimum becomes the offset, so it maps to 0.
		k = ext[0];
		System.out.println(new StringBuffer(decodeString("")).append(gain)
				.toString());
		applyLinear(v, gain, k);
	}

	/** Apply the gain and the average to all channels specified */
	public static final void applyLinearAll(Grid[] ch, float gain, int ave) {
		for (int i = 0; i < ch.length; i++)
			applyLinear(ch[i], gain, ave);
	}

	/** Apply the gain and the average to all channels specified */
	public static final void applyLinear(Grid grid, float gain, int ave) {
		short[] row;
		int w = grid.getWidth();
		row = grid.newRow();
		for (int y = 0; y < grid.getHeight(); y++) {
			grid.readRegion(0, y, w - 1, y, row);
			for (int x = 0; x < w; x++) {
				// Subtracts ave, multiplies by gain, then adds 0.5 before the short cast. That
				// rounds non-negative results; a negative one such as -1.2 becomes -0.7 and
				// truncates to 0.
				row[x] = (short) (0.5f + (gain * (row[x] - ave)));
			}
			grid.writeRegion(0, y, w - 1, y, row);
		}
	}

	/**
	 * Multiply the pixels by factor.
	 * Scale all image data taking into account all channels
	 */
	public static final void scaleAll(Grid[] channels, float factor) {
		int width, height, depth, y, z;
		short[] row;
		height = channels[0].getHeight();
		width = channels[0].getWidth();
		depth = channels.length;
		// One buffer sized from the first plane serves every plane, so all planes share its width.
		row = new short[width];
		for (y = 0; y < height; y++) {
			for (z = 0; z < depth; z++) {
				channels[z].readRegion(0, y, (width - 1), y, row);
				for (int x = 0; x < width; x++) {
					// Truncates toward zero and does not clamp.
					row[x] = (short) (factor * row[x]);
				}
				channels[z].writeRegion(0, y, (width - 1), y, row);
			}
		}
	}

	// ---------------------------------------------------------------------
	public static final void offset(Grid grid, int value) {
		short[] row;
		row = grid.newRow();
		for (int y = 0; y < grid.getHeight(); y++) {
			int w = grid.getWidth();
			grid.readRegion(0, y, w - 1, y, row);
			for (int x = 0; x < w; x++) {
				// Adds in place with no clamp to the grid range.
				row[x] += value;
			}
			grid.writeRegion(0, y, w - 1, y, row);
		}
	}

	public static final int minValue(Grid grid) {
		short[] row;
		// A grid with no pixels returns Integer.MAX_VALUE.
		int min = Integer.MAX_VALUE;
		row = grid.newRow();
		int w = grid.getWidth();
		for (int y = 0; y < grid.getHeight(); y++) {
			grid.readRegion(0, y, grid.getWidth() - 1, y, row);
			for (int x = 0; x < w; x++) {
				if (row[x] < min) min = row[x];
			}
		}
		return min;
	}

	public static final int maxValue(Grid mask) {
		short[] row;
		// A grid with no pixels returns Integer.MIN_VALUE.
		int max = Integer.MIN_VALUE;
		row = mask.newRow();
		int w = mask.getWidth();
		for (int y = 0; y < mask.getHeight(); y++) {
			mask.readRegion(0, y, mask.getWidth() - 1, y, row);
			for (int x = 0; x < w; x++) {
				if (row[x] > max) max = row[x];
			}
		}
		return max;
	}

	// ---------------------------------------------------------------------
	/**
	 * Return the highest and lowest pix values in the grid
	 */
	public static final void computeRange(String name, Grid v, short[] vals) {
		int y, w;
		short[] row;
		int maxv, minv;
		maxv = Integer.MIN_VALUE;
		minv = Integer.MAX_VALUE;
		w = v.getWidth();
		row = v.newRow();
		for (y = 0; y < v.getHeight(); y++) {
			v.readRegion(0, y, v.getWidth() - 1, y, row);
			for (int x = 0; x < w; x++) {
				if (row[x] > maxv) {
					maxv = row[x];
				}
				if (row[x] < minv) {
					minv = row[x];
				}
			}
		}
		// vals may be null to only print, and name may be null to only fill vals.
		if (vals != null) {
			vals[0] = (short) minv;
			vals[1] = (short) maxv;
		}
		if (name != null) {
			System.out.println(new StringBuffer()
					.append(decodeString(""))
					.append(name)
					.append(" ")
					.append(minv)
					.append(decodeString(""))
					.append(maxv).toString());
		}
	}

	public static final void compareChannels(String name,
			Grid source,
			Grid destination,
			int[] diff
			) {
		short[] rowSource, rowDestination;
		int x0, y0, k;

		int h, w;
		rowSource = source.newRow();
		rowDestination = destination.newRow();
		h = source.getHeight();
		w = source.getWidth();
		int mink, maxk;

		mink = Integer.MAX_VALUE;
		maxk = Integer.MIN_VALUE;
		for (y0 = 0; y0 < h; y0++) {
			source.readRegion(0, y0, w - 1, y0, rowSource);
			destination.readRegion(0, y0, w - 1, y0, rowDestination);
			for (x0 = 0; x0 < w; x0++) {
				// The difference is destination minus source.
				k = rowDestination[x0] - rowSource[x0];
				if (k < mink) {
					mink = k;
				}
				if (k > maxk) {
					maxk = k;
				}
				// Without a diff array, each differing pixel is printed with its row, column and
				// both values.
				if (diff == null) {
					if (Math.abs(k) > 0) {
						System.out.println(new StringBuffer("")
								.append(y0).append("")
								.append(x0).append(decodeString(""))
								.append(rowDestination[x0])
								.append(decodeString("")).append(rowSource[x0])
								.toString());
					}
				}
			}
		}
		// With a diff array, index 0 gets the most negative difference and index 1 the most
		// positive; both are 0 when the planes match.
		if (diff != null) {
			diff[0] = mink;
			diff[1] = maxk;
		}
		if (name != null) {
			System.out.println(new StringBuffer()
					.append(name)
					.append(decodeString(""))
					.append(mink)
					.append(decodeString("")).append(maxk).toString());
		}
	}

	// ---------------------------------------------------------------------
	public static final void runTransform(String[] argv)
			throws IOException {
		Grid[] source, destination;
		// Reads the PNM named by argv[0], copies it into fresh planes, and writes them to a fixed
		// path from decodeString.
		source = readPnm(argv[0]);
		destination = createBlanks(decodeString(""),
				source);
		copyChannels(source, destination);
		writePpm(destination,
				decodeString(""));
	}

	public static final void runConvert(String[] argv)
			throws IOException {

		Grid[] plane;
		// Reads the volume file named by argv[0] and writes it back as converted.rgb in the
		// working directory.
		plane = readVolume(argv[0]);
		writeVolume(
				plane,
				"converted.rgb");
	}

	/**
	 * Converts the volume file given as the first argument.
	 */
	public static final void main(String[] argv) {
		try {
			runConvert(argv);
		} catch (Exception ex) {
			// Any exception from the conversion is passed to Assert.fatal.
			Assert.fatal(ex);
		}
	}

	private static String decodeString(String str) {
		char[] buf = str.toCharArray();
		for (int i = 0, imax = buf.length; i < imax; ++i) {
			// XORs each character with one of five constants, chosen by its index modulo 5. The
			// pattern repeats every five characters, and applying the method twice returns the
			// input.
			switch (i % 5) {
				case 0:
					buf[i] ^= 2;
					break;
				case 1:
					buf[i] ^= 113;
					break;
				case 2:
					buf[i] ^= 112;
					break;
				case 3:
					buf[i] ^= 102;
					break;
				default:
					buf[i] ^= 109;
					break;
			}
		}
		return new String(buf);
	}
}
