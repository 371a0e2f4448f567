/*
 * Receives marker selection and deselection events from an ImageCanvas.
 */
package app.viewer.ui;

public interface PixelListener {
    void handleEvent(PixelEvent e);
}
