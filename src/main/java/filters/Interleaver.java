package filters;

import app.Assert;

import app.imaging.Grid;

import java.io.IOException;

/**
 * A quick and easy standalone filter app to interleave
 * the lines of an image: each odd line is replaced by a copy
 * of the line above it.
 */
public
class Interleaver {


// Everything happens here.

public static void interleaveAll(Grid[] images) {
	for (Grid img : images) {
		interleave(img);
	}
}

public static void interleave(Grid img) {
	int h = img.getHeight();
	int w = img.getWidth();
	short[] line = img.newRow();
	// every odd row j gets a copy of row j-1:
	for (int j = 1; j < h; j += 2) {
		img.readRegion(0, j-1, w - 1, j-1, line);
		img.writeRegion(0, j, w - 1, j, line);
	}
}

// driver

public static void processFile(String fromFile,
	String toFile) throws IOException {
	Grid[] images = app.imaging.ImageConverter.readAuto(fromFile);
	interleaveAll(images);
	app.imaging.ImageConverter.writeAuto(images, toFile);
}

// main() just processes the argument pair as input and output file

public static void main(String args[]) {
	try {
		processFile(args[0], args[1]);
	} catch (IOException e) {
		Assert.fatal(e);
	}
	System.exit(0);
}

} // end of Interleaver
