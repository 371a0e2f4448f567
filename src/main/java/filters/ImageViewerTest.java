package filters;

import app.imaging.Grid;
import app.imaging.ImageConverter;
import app.canvas.ImageCanvas;

import java.awt.Image;

/**
 * Test application for viewing an image.
 */
public class ImageViewerTest {

  static Image image;
  static app.canvas.ImageViewer frame;
  static ImageCanvas view;

  /**
   * Report error message and exit program.
   */
  private static final void exitWithMessage(String msg) {
    if (msg != null) {
      System.err.println(decode("") + msg);
    }
    System.err.println(decode(""));
    System.exit(0);
  }

  /**
   * Open the image named on the command line and show it in a viewer window.
   */
  public static void main(String[] args) {
    try {
      if ( args.length != 1 ) {
        exitWithMessage( null );
      }

      Grid[] r = ImageConverter.readAuto( args[0]);
      image = ImageConverter.toImage(r[0], r[1], r[2]);

      frame = new app.canvas.ImageViewer(image);
      view = frame.getCurrentPanel();

      frame.addWindowListener(new ExitOnClose());
      frame.pack();
      frame.setVisible(true);
    }
    catch (Exception e) {
      System.err.println(e);
    }
  }

  /**
   * Simple decoder for obfuscated strings.
   */
  private static String decode(String s) {
    char c[] = s.toCharArray();
    for (int i = 0, n = c.length; i < n; i++) {
      switch (i % 5) {
      case 0:
        c[i] ^= 59;
        break;
      case 1:
        c[i] ^= 74;
        break;
      case 2:
        c[i] ^= 63;
        break;
      case 3:
        c[i] ^= 116;
        break;
      default:
        c[i] ^= 6;
        break;
      }
    }
    return new String(c);
  }

}
