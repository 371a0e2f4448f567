/*
 * A Swing panel that draws an image enlarged by a whole-number scale factor. On top of the image
 * it draws any auxiliary layers, then registered painters, then pixel highlights and finally a red
 * marker cell. Mouse coordinates become image cells by integer division by the scale. Pointer
 * moves report the cell under the pointer to the ImageViewer. Clicks show, move or hide the marker
 * and notify marker listeners. A press and release on different cells goes to the drag listeners
 * as a Placement. The scale, the image size and the preferred size are kept in step by setScale,
 * which the constructor and setImage both call after reading the image dimensions.
 */
package app.canvas;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * ImageCanvas displays an image, tracks user choice of a pixel location, and
 * draws selection overlays.
 */

public class ImageCanvas extends JPanel implements MouseListener, MouseMotionListener {
  public static final int NONE = 0;

  private BufferedImage image;
  private ImageViewer tracker;
  /**
   * Whole-number magnification: a screen pixel is scale*cell and a cell is screen/scale. It must
   * be positive, because every mouse handler divides by it.
   */
  private int scale;
  private int imageWidth;
  private int imageHeight;
  /**
   * setScale recomputes this, and it is returned as the preferred, minimum and maximum size, so
   * layouts give the panel exactly scale*imageWidth by scale*imageHeight.
   */
  private Dimension preferredSize;
  //
  // Selected pixel
  //
  private boolean markerShown = false;
  /**
   * Image-cell coordinates of the marker. They mean something only while markerShown is true, yet
   * fireMarkerChanged still sends them in a cleared message.
   */
  private int markerX;
  private int markerY;

  /**
   * Cell of the last button press. mouseReleased compares the release cell against it to tell a
   * drag from a click.
   */
  private int pressX, pressY;

  // 
  // Observers
  //
  private Vector markerListeners = new Vector();
  /**
   * RegionListeners told about drags. The add method skips duplicates, so each listener gets one
   * callback per drag.
   */
  private Vector dragListeners = new Vector();

  // 
  // Pixel highlights
  //
  private Vector highlights = new Vector();

  //
  // Painters
  //
  private Vector painters = new Vector();

  //
  // Auxiliary layers
  //
  private java.awt.geom.AffineTransform viewTransform = 
    new java.awt.geom.AffineTransform();
  /**
   * Public and read by both rendering paths. Every element is cast to TransformedImage, so any
   * other type fails at the next paint with ClassCastException.
   */
  public Vector layers = new Vector();

  // 
  // Constructor
  //
  public ImageCanvas(BufferedImage image, ImageViewer tracker) {
    super();
    this.image = image;
    this.tracker = tracker;
    imageWidth = this.image.getWidth(null);
    imageHeight = this.image.getHeight(null);
    // This runs after the dimensions are read, because setScale builds the preferred size from
    // them. Scale 1 shows one screen pixel per image pixel.
    this.setScale(1);
    this.addMouseListener(this);
    this.addMouseMotionListener(this);
  }

  public void setViewTransform(AffineTransform viewTransform) {
    // A null argument resets the transform to identity instead of storing null, so the clone in
    // paint and renderImage always has an object to copy.
    if(viewTransform != null) 
      this.viewTransform = viewTransform;
    else 
      this.viewTransform = new AffineTransform();
  }

  public AffineTransform getViewTransform() {
    // Returns the stored instance itself, so changing it alters what the next paint draws.
    return viewTransform;
  }

  public void setImage(BufferedImage image) {
    this.image = image;
    imageWidth = image.getWidth(null);
    imageHeight = image.getHeight(null);
    // Reapplies the current scale so the preferred size follows the new image dimensions. The
    // marker and highlights are left as they are.
    setScale(scale);
  }

  //
  // Paint event handlers
  //

  BufferedImage renderImage() {    
    // Off-screen copy of the picture. It takes the same drawing steps as paint minus highlights
    // and marker, into an RGB buffer of imageWidth by imageHeight rather than the scaled size.
    BufferedImage buffer = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = (Graphics2D) buffer.getGraphics();

    //
    // Render the image
    //

    AffineTransform at = (AffineTransform) viewTransform.clone();
      // The work is done on a clone, so viewTransform stays untouched. The scale is appended after
      // the view transform, so it acts first on image coordinates: with scale 3, image pixel (2,1)
      // lands where the view transform puts (6,3).
      at.translate(0, 0);
      at.scale(scale, scale);
      g2.setComposite(AlphaComposite.SrcOver);
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                           RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                           RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      g2.drawImage(this.image, at, null);

    // Layers use only their own transform plus the scale; the view transform does not apply to
    // them.
    for(int i = 0; i < layers.size(); i++) {
      TransformedImage ti = (TransformedImage) layers.elementAt(i);
      AffineTransform xForm = (AffineTransform) ti.getTransform().clone();
      xForm.translate(0, 0);
      xForm.scale(scale, scale);
      g2.drawImage(ti.getImage(), xForm, null);
    }

    // Painters receive the buffer's Graphics2D after the image and layers, in the order they were
    // registered.
    for(int i = 0; i < painters.size(); i++)
      ((PaintListener) painters.elementAt(i)).onPaint(g2);
    return buffer;
  }

  public void paint(Graphics g) {
    // JPanel clears the background before anything is drawn.
    super.paint(g);
    Graphics2D g2 = (Graphics2D) g;

    //
    // Render the image
    //

    AffineTransform xForm = (AffineTransform) viewTransform.clone();
      xForm.translate(0, 0);
      xForm.scale(scale, scale);
      g2.setComposite(AlphaComposite.SrcOver);
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                           RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                           RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      g2.drawImage(this.image, xForm, null);

    // Drawing order decides stacking: image, layers, painters, highlights, then marker. The marker
    // therefore sits above everything else.
    for(int i = 0; i < layers.size(); i++) {
      TransformedImage ti = (TransformedImage) layers.elementAt(i);
      xForm = (AffineTransform) ti.getTransform().clone();
      xForm.translate(0, 0);
      xForm.scale(scale, scale);
      g2.drawImage(ti.getImage(), xForm, null);
    }

    for(int i = 0; i < painters.size(); i++)
      ((PaintListener) painters.elementAt(i)).onPaint(g);

    //
    // Draw the highlights
    //

    for(int i = 0; i < highlights.size(); i++) {
      Marker h = (Marker) highlights.elementAt(i);
      g.setColor(h.color);
      // Each highlight fills one whole scaled cell. With scale 4, a highlight at (2,5) covers
      // screen pixels 8–11 across and 20–23 down.
      g.fillRect(scale*h.x, scale*h.y, scale, scale);
    }

    if(markerShown) {
      g.setColor(Color.red);
      g.fillRect(scale*markerX, scale*markerY, scale, scale);
    }
  }

  public void setScale(int factor) {
    // The new scale takes effect for mouse mapping at once. invalidate only marks the layout
    // stale; it does not repaint by itself.
    scale = factor;
    preferredSize = new Dimension(scale*imageWidth, scale*imageHeight);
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

  public void addPainter(PaintListener listener) {
    // A painter already registered (by equals) is ignored, so it is called once per paint.
    if(! painters.contains(listener)) painters.addElement(listener);
  }

  /**
   * Returns whether the painter had been registered.
   */
  public boolean removePainter(PaintListener listener) {
    return painters.removeElement(listener);
  }

  //
  // Marker handling 
  //

  public boolean isMarkerShown() {
    return markerShown;
  }

  public int[] getMarkerPosition() {
    // Returns a fresh {x, y} array, so callers cannot move the marker through it. Returns null
    // while no marker is shown.
    if(! markerShown) return null;
    int[] pos = new int[2];
    pos[0] = markerX;
    pos[1] = markerY;
    return pos;
  }

  public void setMarker(int x, int y) {
    // Cells outside the image are ignored without error. Unlike clicks, setMarker and clearMarker
    // do not notify marker listeners.
    if(x >= 0 && x < imageWidth && y >= 0 && y < imageHeight) {
      markerShown = true;
      markerX = x;
      markerY = y;
      repaint();
    }
  }

  public void clearMarker() {
    if(markerShown) {
      markerShown = false;
      repaint();
    }
  }

  //
  //  Highlight handling
  //

  public void addHighlight(Marker p) {
    // There is no duplicate check, so a position added twice needs two removals.
    highlights.addElement(p);
    repaint();
  }
  
  public void removeHighlight(Marker marker) {
    // Matches by isSamePosition rather than identity and removes only the first match. It repaints
    // only when something was removed.
    for(int i = 0; i < highlights.size(); i++) {
      Marker q = (Marker) highlights.elementAt(i);
      if(marker.isSamePosition(q)) {
        highlights.removeElementAt(i);
        repaint();
        return;
      }
    }
  }

  public void clearHighlights() {
    // Repaints even when the list was already empty.
    highlights.removeAllElements();
    repaint();
  }

  //
  //  Mouse event handling
  //

  public void mouseClicked(MouseEvent event) {
    int x = event.getX(), y = event.getY();
    // Integer division gives the clicked cell: at scale 4, a click at (13, 9) is cell (3, 2).
    int ix = x/scale, iy = y/scale;
    // While the marker is shown, a click on its own cell hides it, a click on another image cell
    // moves it there, and a click outside the image hides it. While hidden, an image cell shows
    // the marker there and outside clicks do nothing. Each change notifies listeners before
    // repainting.
    if(markerShown) {
      if(ix >= 0 && ix < imageWidth && iy >= 0 && iy < imageHeight) {
        if(ix == markerX && iy == markerY) {
          markerShown = false;
          this.fireMarkerChanged();
          repaint();
        } else {
          markerX = ix;
          markerY = iy;
          markerShown = true;
          this.fireMarkerChanged();
          repaint();
        }
      } else {
        markerShown = false;
        this.fireMarkerChanged();
        repaint();
      }
    } else {
      if(ix >= 0 && ix < imageWidth && iy >= 0 && iy < imageHeight) {
        markerShown = true;
        markerX = ix;
        markerY = iy;
        this.fireMarkerChanged();
        repaint();
      }
    }
  }

  public void mousePressed(MouseEvent event) {
    int x = event.getX(), y = event.getY();
    // Convert the screen coords to screen grid pixels
    pressX = x/scale;
    // Stored as cells, not screen pixels, so a small motion within one cell does not count as a
    // drag.
    pressY = y/scale;
  }

  public void mouseReleased(MouseEvent event) {
    int x = event.getX(), y = event.getY();
    // Convert the screen coords to screen grid pixels
    int ix = x/scale;
    int iy = y/scale;
    // A release in the press cell counts as a click, not a region. No Placement is built when no
    // drag listener is registered.
    if(ix == pressX && iy == pressY) return;
    if(dragListeners.size() == 0) return;
    // The Placement receives press then release cells as they are, unsorted, so the end cell may
    // lie above or left of the start.
    Placement placement = new Placement(pressX, pressY, ix, iy, this);
    for(int i = 0; i < dragListeners.size(); i++)
      ((RegionListener) dragListeners.elementAt(i)).onRegion(placement);
  }
  
  public void mouseEntered(MouseEvent event) {
  }
  
  public void mouseExited(MouseEvent event) {
  }

  //
  // Notify interested listeners that the marker has changed
  // (kind 0: marker shown, kind 1: marker cleared)
  //

  private final void fireMarkerChanged() {
    // Kind 0 means shown and 1 means cleared. The message always carries the current
    // markerX/markerY, so a cleared message reports the last position.
    int assetType = markerShown? 0 : 1;
    Message message =
      new Message(assetType, markerX, markerY, this);
    for(int i = 0; i < markerListeners.size(); i++)
      ((MessageListener) markerListeners.elementAt(i)).onMessage(message);
  }

  public void addMarkerListener(MessageListener listener) {
    // contains uses equals, so an equal listener is not added twice.
    if(! markerListeners.contains(listener)) {
      markerListeners.addElement(listener);
    }
  }

  public void removeMarkerListener(MessageListener listener) {
    markerListeners.removeElement(listener);
  }

  public void addDragListener(RegionListener listener) {
    if(! dragListeners.contains(listener)) {
      dragListeners.addElement(listener);
    }
  }

  public void removeDragListener(RegionListener listener) {
    dragListeners.removeElement(listener);
  }

  //
  //  Mouse position handling
  //

  public void mouseDragged(MouseEvent event) { 
    // Dragging reports the pixel under the pointer just as plain movement does.
    mouseMoved(event); 
  }

  public void mouseMoved(MouseEvent event) {
    int x = event.getX(), y = event.getY();
    // Convert the screen coords to screen grid pixels
    int ix = x/scale;
    int iy = y/scale;
    // Positions past the image, such as blank panel area when the panel is larger, are not
    // reported to the tracker.
    if(ix >= 0 && ix < imageWidth && iy >= 0 && iy < imageHeight) {
      tracker.showPixelInfo(ix, iy);
    }
  }

  //
  // Coordinate conversions
  //

  public int[] pixelToCell(int x, int y) {
    int[] cell = new int[2];  
    // Java division truncates toward zero, so x = -3 at scale 4 gives 0, not -1.
    cell[0] = x/scale;
    cell[1] = y/scale;
    return cell;
  }

  public int[] eventToCell(MouseEvent event) {
    // Uses the event's coordinates, which are relative to this component.
    return pixelToCell(event.getX(), event.getY());
  }

  public int[] cellToPixel(int xc, int yc) {
    int[] pixel = new int[2];
    // Gives the cell's top-left screen pixel: cell (3,2) at scale 4 maps to (12,8), and
    // pixelToCell maps that back.
    pixel[0] = scale*xc;
    pixel[1] = scale*yc;
    return pixel;
  }

}
