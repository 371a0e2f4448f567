/*
 * Command-line tool that loads the grids named by the first argument from a NativeGridFactory
 * image source. It writes them to the file named by the second argument through
 * ImageConverter.writeAuto.
 */
package filters;

import app.imaging.Grid;
import app.imaging.ImageConverter;
import app.imaging.ImageSource;

import VelvaNix.NativeGridFactory;

/**
 * This is a standalone main that just saves channels to files.
 */
public
class ChannelSaver {

private static final void fail(String message) {
	if (message != null) {
		System.err.println(decode("") + message);
	}
	System.err.println(decode(""));
	System.exit(0);
}

public static void main(String args[]) {
	try {
		// Anything other than exactly two arguments ends the program in fail, which exits with
		// status 0.
		if (args.length != 2) {
			fail(null);
		}
		ImageSource server = new NativeGridFactory();
		server.open();
		Grid[] images = server.loadImages(args[0]);
		int number = images.length;
		ImageConverter.writeAuto(images, args[1]);
		System.exit(0);
	} catch (Exception e) {
		// Exceptions are printed, and main then returns without calling System.exit.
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
			case 0: c = 0x63; break;
			case 1: c = 0x5d; break;
			case 2: c = 0x30; break;
			case 3: c = 0x74; break;
			default: c = 0x21;
		}
		a[i] ^= c;
	}
	return new String(a);
}

}
