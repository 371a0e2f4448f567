/*
 * Callback that ImageCanvas runs during paint, after the points and before the marker.
 */
package app.viewer.ui;

import java.awt.Graphics;

public interface Painter {
    void paint(Graphics g);
}
