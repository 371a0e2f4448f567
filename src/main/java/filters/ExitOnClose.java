package filters;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * When the window is closed, we cause the application to exit.
 */
final class ExitOnClose extends WindowAdapter {

public final void windowClosing(WindowEvent evt) {
	System.exit(0);
}

// instance initializer

{
	init();
}

private final void init() {
}

} // end ExitOnClose
