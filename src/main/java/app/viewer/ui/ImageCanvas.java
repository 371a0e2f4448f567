/*
 * Shows one region of an image enlarged by an integer scale, then draws colored points, overlays
 * and a single selection marker on top. Mouse clicks become marker selections, which are reported
 * to pixel listeners. setView fixes the region and the scale, and the preferred, minimum and
 * maximum sizes all equal scale times the view size. The view and the marker use screen rows, with
 * the top row as 0. Points and listener events use a bottom-up Y, where the image's bottom row is
 * 0. Mouse motion passes the image pixel under the cursor to the owning frame.
 */
package app.viewer.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JPanel;

public class ImageCanvas extends JPanel
  implements MouseListener, MouseMotionListener {
    public static final int ORIGIN = 0x0;

    private Image image;
    private ImageFrame frame;
    /**
     * Top-left corner of the visible region, in image pixels.
     */
    private int viewX;
    private int viewY;

    private int viewWidth;
    private int viewHeight;
    /**
     * Screen pixels per image pixel; the mouse handlers divide by it, so it must not be zero.
     */
    private int scale;
    private int imageWidth;
    private int imageHeight;

    private Dimension preferredSize;

    /**
     * markerX and markerY mean something only while this is true; markerY is a screen row.
     */
    private boolean hasMarker = false;
    private int markerX;
    private int markerY;

    /**
     * PixelListener elements; addPixelListener keeps out duplicates.
     */
    private Vector pixelListeners = new Vector();
    private Vector points = new Vector();
    private Vector overlays = new Vector();

    public Image getImage() {
        return image;
    }

    /**
     * Resets the view to the whole image at scale 1, which discards any zoom.
     */
    void setImage(Image image) {
        this.image = image;
        imageWidth = this.image.getWidth(null);
        imageHeight = this.image.getHeight(null);
        setView(0, 0, imageWidth, imageHeight, 1);
        repaint();
    }

    public Graphics getGraphicsContext() {
        Graphics g;
        g = getGraphics();
        g.translate(ORIGIN, ORIGIN);
        return g;
    }

    /**
     * Draws in layers: image, points, overlays, then the marker, so the marker ends up on top.
     * With viewWidth 100 and scale 3, source columns viewX to viewX+99 are stretched onto
     * destination columns 0 to 299.
     */
    public void paint(Graphics g) {
        super.paint(g);
        int sourceX1,sourceY1,sourceX2,sourceY2;
        int destX1,destY1,destX2,destY2;
        sourceX1 = viewX;
        sourceY1 = viewY;
        sourceX2 = viewX + viewWidth - 1;
        sourceY2 = viewY + viewHeight - 1;
        destX1 = 0;
        destY1 = 0;
        destX2 = scale * viewWidth - 1;
        destY2 = scale * viewHeight - 1;
        g.drawImage(image, destX1, destY1, destX2, destY2, sourceX1,
                    sourceY1, sourceX2, sourceY2, frame);
        int size = points.size();
        // Points use a bottom-up Y axis, so they are flipped for drawing.
        for (int x = 0; x < size; x++) {
            ColorPoint p = (ColorPoint) points.elementAt(x);
            g.setColor(p.color);
            // Example: imageHeight 50, viewY 0, scale 2 and p.y 0 give top edge 2*49 = 98, which
            // is the image's bottom row.
            g.fillRect(scale * (p.x - viewX),
                       scale * (imageHeight - 1 - p.y - viewY),
                       scale, scale);
        }

        g.translate(ORIGIN, ORIGIN);
        size = overlays.size();

        for (int x = 0; x < size; x++) {
            // Overlays get the same Graphics, so they paint in canvas coordinates and are not
            // scaled.
            Painter o = (Painter) overlays.elementAt(x);
            o.paint(g);
        }

        // The marker is one image pixel, so it fills a scale-by-scale square.
        if (hasMarker) {
            g.setColor(Color.red);
            g.fillRect(scale * (markerX - viewX),
                       scale * (markerY - viewY),
                       scale, scale);
        }

    }

    /**
     * invalidate only marks the layout stale; the caller must validate so that an enclosing scroll
     * pane picks up the new preferred size.
     */
    public void setView(int viewX, int viewY, int viewW, int viewH, int scale) {
        this.viewX = viewX;
        this.viewY = viewY;
        viewWidth = viewW;
        viewHeight = viewH;
        this.scale = scale;
        preferredSize = new Dimension(scale * viewWidth, scale * viewHeight);
        invalidate();
    }

    public Dimension getPreferredSize() {
        return preferredSize;
    }

    public Dimension getMaximumSize() {
        return preferredSize;
    }

    public Dimension getMinimumSize() {
        return preferredSize;
    }

    /**
     * y is bottom-up. Out-of-range input is ignored and leaves any existing marker as it was.
     * Listeners are not notified here, only on clicks. Example: imageHeight 100 and y 0 store
     * markerY 99.
     */
    public void setMarker(int x, int y) {
        //this is added so the marker is not set outside the bounds of the image
        if (x >= 0 && x < imageWidth && y >= 0 && y < imageHeight) {
            hasMarker = true;

            // The marker is kept in screen rows, so Y is flipped.
            markerX = x;
            markerY = imageHeight - 1 - y;
            repaint();
        }
    }

    /**
     * Clears without notifying listeners, and repaints only when a marker was present.
     */
    public void clearMarker() {
        if (hasMarker) {
            hasMarker = false;
            repaint();
        }
    }

    public void addPoint(ColorPoint cp) {
        points.addElement(cp);
        repaint();
    }

    public void clearPoints() {
        points.removeAllElements();
        repaint();
    }

    public void addOverlay(Painter o) {
        overlays.addElement(o);
        repaint();
    }

    public void clearOverlays() {
        overlays.removeAllElements();
        repaint();
    }

    /**
     * Integer division maps the click to an image pixel: with scale 3, x 10 becomes column 3 +
     * viewX. If a marker exists, a click outside the image or on the marker itself removes it, and
     * any other click moves it. If there is no marker, a click inside the image creates one. Every
     * change notifies listeners and then repaints.
     */
    public void mouseClicked(MouseEvent e) {
        int x, y, imageX, imageY;
        x = e.getX();
        y = e.getY();
        imageX = x / scale + viewX;
        imageY = y / scale + viewY;

        if (hasMarker) {
            if (imageX < 0 || imageX >= imageWidth || imageY < 0
                || imageY >= imageHeight) {
                hasMarker = false;
                notifyListeners();
                repaint();
            } else if (imageX == markerX && imageY == markerY) {
                hasMarker = false;
                notifyListeners();
                repaint();
            } else {
                markerX = imageX;
                markerY = imageY;
                hasMarker = true;
                notifyListeners();
                repaint();
            }
        } else {
            if (imageX >= 0 && imageX < imageWidth && imageY >= 0
                && imageY < imageHeight) {
                hasMarker = true;
                markerX = imageX;
                markerY = imageY;
                notifyListeners();
                repaint();
            }
        }
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * Sends SELECTED or DESELECTED with markerX and a flipped markerY. On deselect these are the
     * last marker's coordinates. Example: imageHeight 100 and markerY 99 give event y 0.
     */
    private final void notifyListeners() {
        PixelEvent pe;

        // Listeners get Y with the origin at the bottom row.
        pe = new PixelEvent(hasMarker ? PixelEvent.SELECTED : PixelEvent.DESELECTED,
                            markerX, imageHeight - 1 - markerY, this);
        for (int x = 0; x < pixelListeners.size(); x++) {
            ((PixelListener) pixelListeners.elementAt(x)).handleEvent(pe);
        }
    }

    public void onPixelEvent(PixelEvent pe) {
    }


    /**
     * Duplicates are detected with contains, which uses equals.
     */
    public void addPixelListener(PixelListener l) {
        if (!pixelListeners.contains(l))
            pixelListeners.addElement(l);
    }

    public void removePixelListener(PixelListener l) {
        pixelListeners.removeElement(l);
    }

    public void mouseDragged(MouseEvent e) {
        mouseMoved(e);
    }

    /**
     * Passes screen-row coordinates, and showPixelInfo flips them for display. Positions outside
     * the image are ignored.
     */
    public void mouseMoved(MouseEvent e) {
        int x, y, imageX, imageY;
        x = e.getX();
        y = e.getY();
        imageX = x / scale + viewX;
        imageY = y / scale + viewY;

        if (imageX >= 0 && imageX < imageWidth && imageY >= 0
            && imageY < imageHeight) {
            frame.showPixelInfo(imageX, imageY);
        }
    }

    /**
     * Reads the image size right away, so the caller must make sure the size is already known;
     * ImageFrame waits for it first. The canvas registers itself for its own mouse events.
     */
    ImageCanvas(Image image, ImageFrame frame) {
        super();
        this.image = image;
        this.frame = frame;
        imageWidth = this.image.getWidth(null);
        imageHeight = this.image.getHeight(null);
        setView(0, 0, imageWidth, imageHeight, 1);
        addMouseListener(this);
        addMouseMotionListener(this);
    }
}
