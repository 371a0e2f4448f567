/*
 * Lets the user drag one of four warp corners with the mouse and then redraws the warped image.
 * mousePressed picks the corner nearest the click and stores the press point as its source
 * position. mouseReleased stores the release point as that corner's target position, builds a
 * Homography from the full source and target corner arrays, and renders the warp with both curve
 * arrays. It then shows lowerCurves on the viewer. The chosen corner index lives in the static
 * Homography.counter, so each release depends on the press that came before it.
 */
package app.imaging;

import app.Assert;
import app.canvas.ImageViewer;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class PointDragListener extends MouseAdapter {

  // handles mouse dragging of the warp corner points
  private final Grid[] upperCurves;
  private final Grid[] lowerCurves;
  private final ImageViewer listener;

  PointDragListener(Grid[] upperCurves, Grid[] lowerCurves,
      ImageViewer listener) {
    this.upperCurves = upperCurves;
    this.lowerCurves = lowerCurves;
    this.listener = listener;
    init();
  }

  private final void init() {
  }

  public final void mousePressed(MouseEvent e) {
    int x = e.getX();
    int y = e.getY();
    System.out.println(decode("") + x + " " + y);
    // The index goes into shared static state so that mouseReleased writes the target of the same
    // corner; the check below requires it to lie in 0..3.
    Homography.counter = Homography.findNearestCorner(x, y);

    Assert.check(Homography.counter >= 0 && Homography.counter < 4);
    Homography.getSourceCorners()[Homography.counter][0] = x;
    Homography.getSourceCorners()[Homography.counter][1] = y;
  }

  public final void mouseReleased(MouseEvent e) {
    System.out.print(decode(""));
    int x = e.getX();
    int y = e.getY();
    System.out.println("" + x + " " + y);
    // This uses whatever index the last press stored; a release with no earlier press falls back
    // on that stored value.
    Homography.getTargetCorners()[Homography.counter][0] = x;
    Homography.getTargetCorners()[Homography.counter][1] = y;

    System.out.println(Homography.getSourceCorners()[Homography.counter][0]
        + "" + Homography.getSourceCorners()[Homography.counter][1]
        + decode("")
        + Homography.getTargetCorners()[Homography.counter][0] + ""
        + Homography.getTargetCorners()[Homography.counter][1]);
    // The homography is built from all four corner pairs, so corners not dragged this time keep
    // their earlier source and target positions.
    Homography homography = new Homography(Homography.getSourceCorners(),
        Homography.getTargetCorners());

    // A failure while printing is only logged, and the warp below still runs.
    try {
      Homography.printMatrices(homography, Homography.getSourceCorners(),
          Homography.getTargetCorners());
    }

    catch (Exception ex) {
      System.err.println(ex);
      ex.printStackTrace();
    }

    homography.renderWarp(upperCurves, lowerCurves);
    ImageViewer m_Canvas = listener;
    m_Canvas.setImage(ImageConverter.toImageArray(lowerCurves));
  }

  private static String decode(String string) {
    char[] chars = string.toCharArray();
    int length = chars.length;
    for (int i = 0; i < length; i++) {
      switch (i % 5) {
      case 0:
        chars[i] = (char) (chars[i] ^ 0x2c);
        break;
      case 1:
        chars[i] = (char) (chars[i] ^ 0x16);
        break;
      case 2:
        chars[i] = (char) (chars[i] ^ 0x58);
        break;
      case 3:
        chars[i] = (char) (chars[i] ^ 0x26);
        break;
      default:
        chars[i] = (char) (chars[i] ^ 0x4d);
        break;
      }
    }
    return new String(chars);
  }

}
