/*
 * Starts Homography on a generated checkerboard PNG and finds the visible ImageViewer frame it
 * opens. It then sends a press and a release on the canvas directly to its PointDragListener and
 * counts the pixels that differ afterwards. The test is skipped without a display, and the viewer
 * is disposed in finally.
 */
package app.imaging;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.canvas.ImageCanvas;
import app.canvas.ImageViewer;
import support.Programs;

/** The Homography window (needs a display, e.g. xvfb-run): dragging a corner marker re-renders the warp. */
class HomographyTest {

    @TempDir
    Path dir;

    @Test
    void draggingACornerWarpsThePicture() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        BufferedImage im = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        // 10-pixel squares in two colours give the picture many edges, so any change in geometry
        // alters many pixels.
        for (int y = 0; y < 120; y++)
            for (int x = 0; x < 160; x++) im.setRGB(x, y, ((x / 10 + y / 10) % 2 == 0) ? 0xffffff : 0x204080);
        Path png = dir.resolve("in.png");
        ImageIO.write(im, "png", png.toFile());
        Programs.stdout(() -> Homography.main(new String[] {png.toString()}));
        ImageViewer viewer = null;
        // When several ImageViewer frames are visible, the last one in the list is taken.
        for (Frame f : Frame.getFrames())
            if (f instanceof ImageViewer && f.isVisible()) viewer = (ImageViewer) f;
        assertNotNull(viewer);
        try {
            ImageCanvas panel = viewer.getCurrentPanel();
            BufferedImage before = viewer.getCurrentImage();
            assertEquals(160, before.getWidth());
            int[] b = before.getRGB(0, 0, 160, 120, null, 0, 160);
            // stdout only swallows what the listener prints while handling the events.
            Programs.stdout(() -> {
                for (MouseListener l : panel.getMouseListeners())
                    if (l instanceof PointDragListener) {
                        // Only a press at (52,49) and a release at (70,60) are sent, with no drag
                        // events between them, and they go straight to the listener rather than
                        // through the event queue.
                        l.mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, 52, 49, 1, false));
                        l.mouseReleased(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0, 0, 70, 60, 1, false));
                    }
            });
            int[] a = viewer.getCurrentImage().getRGB(0, 0, 160, 120, null, 0, 160);
            int changed = 0;
            for (int i = 0; i < a.length; i++) if (a[i] != b[i]) changed++;
            // More than 100 of the 19,200 pixels must differ.
            assertTrue(changed > 100, "pixels changed by the warp: " + changed);
        } finally {
            viewer.dispose();
        }
    }
}
