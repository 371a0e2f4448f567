package filters;

import app.Utils;

import app.canvas.ImageCanvas;
import app.canvas.ImageViewer;
import app.imaging.ChannelImage;
import app.imaging.Grid;
import app.imaging.ImageSource;

import VelvaNix.NativeGridFactory;

import java.awt.Image;

/**
 * A standalone app to show some multiplexed channels as an image.
 */
public
class ViewerApp {

// shared with the listeners and the refresh task

static Image image;
static ImageViewer frame;
static ImageCanvas canvas;

// method to print the usage and exit

private static final void fail(String message) {
	if (message != null) {
		System.err.println(decode("") + message);
	}
	System.err.println(decode(""));
	System.exit(0);
}

// main expects an image file name

public static void main(String args[]) {
	try {
		if (args.length != 1) {
			fail(null);
		}
		ImageSource server = new NativeGridFactory();
		server.open();

		// Read the input channels and list them.

		Grid[] images = server.loadImages(args[0]);
		int bands = images.length;
		System.out.println(decode(""));
		for (int j = 0; j < images.length; j++) {
			System.out.println(decode("") + images[j]);
		}

		// construct the color image that shows the channels

		int width, height;
		width = images[0].getWidth();
		height = images[0].getHeight();
		ChannelImage cimg = new ChannelImage(
			Utils.removeExtension(images[0].getName()),
			width, height);
		image = cimg.getImage();

		// We construct an ImageViewer that shows the image:

		frame = new ImageViewer(image);
		canvas = frame.getCurrentPanel();

		// Closing the window closes the server and exits.

		frame.addWindowListener(new CloseHandler(server));

		// A mouse press repaints the canvas.

		canvas.addMouseListener(new RepaintOnClick());

		// Finally, construct and start the thread that copies
		// changed channels into the displayed image.
		// This task never stops.

		Thread refresh = new Thread(new RefreshTask
			(bands, images, cimg));
		refresh.start();

		frame.pack();
		frame.setVisible(true);
	} catch (Exception e) {
		System.err.println(e);
	}
}

private static String decode(String s) {
	char[] a = s.toCharArray();
	int imax = a.length;
	for (int i = 0; i < imax; i++) {
		int c;
		switch (i % 5) {
			case 0: c = 0x5a; break;
			case 1: c = 0x19; break;
			case 2: c = 0x73; break;
			case 3: c = 0x4c; break;
			default: c = 0x17;
		}
		a[i] ^= c;
	}
	return new String(a);
}

}
