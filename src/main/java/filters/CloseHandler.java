package filters;

import app.imaging.ImageSource;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * When the window is closed, we close the image server and exit.
 */
final class CloseHandler extends WindowAdapter {

private final ImageSource server;

public final void windowClosing(WindowEvent event) {
	server.close();
	System.exit(0);
}

// constructor

CloseHandler(ImageSource server) {
	this.server = server;
	init();
}

// initializer method

private final void init() {
}

} // end CloseHandler
