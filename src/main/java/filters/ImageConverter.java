package filters;

import app.Assert;

import java.io.IOException;

/**
 * A standalone that reads an image file and writes it out again
 * under a new name.
 */
public
class ImageConverter {


public static void main(String[] args) {
	if (args.length != 2) {
		System.out.println(decode(""));
		System.exit(1);
	}
	try {
		app.imaging.ImageConverter.writeAuto(
			app.imaging.ImageConverter.readAuto(args[0]), args[1]);
		System.exit(0);
	} catch (IOException e) {
		Assert.fatal(e);
	}
}

// decodes the scrambled strings

private static String decode(String s) {
	char[] a = s.toCharArray();
	int imax = a.length;
	for (int i = 0; i < imax; i++) {
		int c;
		switch (i % 5) {
			case 0: c = 0x38; break;
			case 1: c = 0x11; break;
			case 2: c = 0x54; break;
			case 3: c = 0x08; break;
			default: c = 0x0f;
		}
		a[i] ^= c;
	}
	return new String(a);
}

} // end of ImageConverter
