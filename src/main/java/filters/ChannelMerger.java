/*
 * Command-line tool that opens a NativeGridFactory image source, loads the grids named by the
 * second argument and lists them. It then passes them, with the file named by the first argument,
 * to ImageConverter.loadChannels, and requires exactly three grids.
 */
package filters;

import app.imaging.Grid;
import app.imaging.ImageConverter;
import app.imaging.ImageSource;

import VelvaNix.NativeGridFactory;

/**
 * This is a standalone main that just combines 3 channels
 * into a color image.
 */
public
class ChannelMerger {

/**
 * Prints the optional message and a usage line to standard error, then exits with status 0.
 */
private static final void fail(String message) {
	if (message != null) {
		System.err.println(decode("") + message);
	}
	System.err.println(decode(""));
	System.exit(0);
}

public static void main(String args[]) {
	try {
		if (args.length != 2) {
			fail(null);
		}
		String fileName = args[0];
		ImageSource server = new NativeGridFactory();
		server.open();
		Grid[] images = server.loadImages(args[1]);
		System.out.println(decode(""));
		for (int j = 0; j < images.length; j++) {
			System.out.println(decode("") + images[j]);
		}
		// The count is checked only after the grids are listed, so a wrong count still prints them
		// first.
		if (images.length != 3) {
			fail(decode(""));
		}
		ImageConverter.loadChannels(images, fileName);
		server.close();
		System.exit(0);
	} catch (Exception e) {
		System.err.println(e);
	}
}

// decodes the scrambled strings

private static String decode(String s) {
	char[] a = s.toCharArray();
	int imax = a.length;
	for (int i = 0; i < imax; i++) {
		int c;
		switch (i % 5) {
			case 0: c = 0x11; break;
			case 1: c = 0x4b; break;
			case 2: c = 0x39; break;
			case 3: c = 0x1a; break;
			default: c = 0x03;
		}
		a[i] ^= c;
	}
	return new String(a);
}

}
