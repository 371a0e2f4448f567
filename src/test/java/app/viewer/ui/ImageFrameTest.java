/*
 * Opens an ImageFrame on a 30x20 PNG written to the temporary directory. The test clicks the first
 * two items of the first menu to zoom in and out, and sends a synthetic mouse move to fill the
 * status field. It skips when no display is present and disposes of the frame in finally. After
 * the image is replaced by a 40x25 one, the same mouse position must report a different row. Last,
 * the constructor on a missing file must throw IllegalArgumentException within 30 seconds.
 */
package app.viewer.ui;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The second viewer's frame (needs a display, e.g. xvfb-run): opens on a picture file, zooms, and shows the
 * pixel under the mouse in a status field that the window paints. */
class ImageFrameTest {

    @TempDir
    Path dir;

    @Test
    void opensOnAPictureAndZoomsInAndOut() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        File png = dir.resolve("a.png").toFile();
        BufferedImage picture = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
        // 0x0a141e is red 10, green 20, blue 30, which is how the status text must end when the
        // mouse is at (5,3).
        picture.setRGB(5, 3, 0x0a141e);
        ImageIO.write(picture, "png", png);
        ImageFrame f = new ImageFrame(png.getPath());
        try {
            f.setVisible(true);
            assertEquals(30, f.getCanvas().getPreferredSize().width);
            JMenu zoom = f.getJMenuBar().getMenu(0);
            // Item 1, zoom out, starts disabled. Item 0 doubles the preferred size to 60x40, and
            // item 1 brings the width back to 30.
            assertFalse(zoom.getItem(1).isEnabled());
            zoom.getItem(0).doClick();
            assertEquals(60, f.getCanvas().getPreferredSize().width);
            assertEquals(40, f.getCanvas().getPreferredSize().height);
            zoom.getItem(1).doClick();
            assertEquals(30, f.getCanvas().getPreferredSize().width);
            f.getCanvas().dispatchEvent(new MouseEvent(f.getCanvas(), MouseEvent.MOUSE_MOVED,
                    System.currentTimeMillis(), 0, 5, 3, 0, false));
            // The status field is the content pane's second component.
            JTextField status = (JTextField) f.getContentPane().getComponent(1);
            assertTrue(status.getText().endsWith("10 20 30"), status.getText());
            Rectangle field = SwingUtilities.convertRectangle(status.getParent(), status.getBounds(), f);
            // The field's bounds, converted to frame coordinates, must lie inside the frame's own
            // rectangle.
            assertTrue(new Rectangle(f.getWidth(), f.getHeight()).contains(field), field.toString());
            f.replaceImage(new BufferedImage(40, 25, BufferedImage.TYPE_INT_RGB));   // rows now count from 24 down
            f.getCanvas().dispatchEvent(new MouseEvent(f.getCanvas(), MouseEvent.MOUSE_MOVED,
                    System.currentTimeMillis(), 0, 5, 3, 0, false));
            // With 25 rows counted from the bottom, mouse row 3 becomes 25 - 1 - 3 = 21. The text
            // is x 5 and y 21 with no separator, then the black pixel's 0 0 0.
            assertEquals("5210 0 0", status.getText());
        } finally {
            f.dispose();
        }
        // The preemptive timeout makes a constructor that hangs fail after 30 seconds instead of
        // blocking the test run.
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(30), () -> assertThrows(IllegalArgumentException.class,
                () -> new ImageFrame(dir.resolve("missing.png").toString())));
    }
}
