package filters;

import app.imaging.Grid;
import app.imaging.ImageConverter;
import app.imaging.ShortImage;

/**
 * A standalone app to rotate each channel of an image
 * a quarter turn.
 */
public
class ChannelTransposer {

/*
  The main worker. Row j of each image becomes column
  (height - 1 - j) of the result.
 */
public static Grid[] transposeAll(Grid[] in) {
	int number = in.length;
	int width = in[0].getWidth();
	int height = in[0].getHeight();
	Grid[] out = ShortImage.createImages
		(decode(""), height, width, number);
	short[] line = in[0].newRow();
	for (int k = 0; k < number; k++) {
		System.out.println(in[k].getName());
		for (int j = 0; j < height; j++) {
			in[k].readRegion(0, j, width - 1, j, line);
			int i = height - 1 - j;
			out[k].writeRegion(i, 0, i, width - 1, line);
		}
	}
	return out;
}

// main routine

static void usageError() {
	System.err.println(decode(""));
	System.err.println(decode(""));
	System.exit(1);
}

public static void main(String args[]) {
	try {
		if (args.length != 2) {
			usageError();
		}
		Grid[] images = ImageConverter.readAuto(args[0]);
		int number = images.length;
		Grid[] output = new Grid[number];
		for (int j = 0; j < number; j++) {
			output[j] = new ShortImage(decode("") + j,
				images[0].getWidth()/2, images[0].getHeight()/2);
		}
		ImageConverter.writeAuto(transposeAll(images), args[1]);
	} catch (Exception e) {
		System.out.println(e);
		e.printStackTrace();
	}
	System.exit(0);
}

// decodes the scrambled strings

private static String decode(String s) {
	char[] a = s.toCharArray();
	int imax = a.length;
	for (int i = 0; i < imax; i++) {
		int c;
		switch (i % 5) {
			case 0: c = 0x14; break;
			case 1: c = 0x28; break;
			case 2: c = 0x15; break;
			case 3: c = 0x21; break;
			default: c = 0x61;
		}
		a[i] ^= c;
	}
	return new String(a);
}

}
