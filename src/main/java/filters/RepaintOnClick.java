package filters;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * When the canvas is clicked, we cause the canvas to paint itself.
 */
final class RepaintOnClick extends MouseAdapter {

public final void mousePressed(MouseEvent event) {
	ViewerApp.canvas.repaint();
}

// instance initializer

{
	init();
}

private final void init() {
}

} // end RepaintOnClick
