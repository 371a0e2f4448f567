/*
 * Drives an ImageViewer window through its own menu items, each found by its action command. The
 * test checks the page shown, the preferred size of the zoomed panel, capture and restore, a saved
 * JPEG, and a page replaced by one of another size. Two solid 40x30 pages, red and blue, let a
 * single pixel tell which page is current. The test is skipped when no display is present, and the
 * finally block disposes of the window even if an assertion fails. Last, the viewer run as a
 * program on a missing file must return 1 within 30 seconds.
 */
package app.canvas;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The viewer window (needs a display, e.g. xvfb-run): pages, zoom, capture/restore and the JPEG it saves. */
class ImageViewerTest {

    @TempDir
    Path dir;

    /**
     * Searches every menu in the bar for the item whose action command matches. fail throws, so
     * the return after the loops exists only to satisfy the compiler.
     */
    static JMenuItem item(ImageViewer v, String command) {
        JMenuBar mb = v.getJMenuBar();
        for (int i = 0; i < mb.getMenuCount(); i++) {
            JMenu m = mb.getMenu(i);
            for (int j = 0; j < m.getItemCount(); j++)
                if (command.equals(m.getItem(j).getActionCommand())) return m.getItem(j);
        }
        return fail("no menu command " + command);
    }

    static BufferedImage filled(int rgb) {
        // Every pixel gets the same ARGB value, so any sampled point, such as (5,5), shows which
        // page is current.
        BufferedImage im = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 30; y++)
            for (int x = 0; x < 40; x++) im.setRGB(x, y, rgb);
        return im;
    }

    @Test
    void menuCommandsTurnPagesZoomAndSaveJpeg() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        ImageViewer v = new ImageViewer(new BufferedImage[] { filled(0xffff0000), filled(0xff0000ff) });
        try {
            item(v, "next page").doClick();
            assertEquals(0xff0000ff, v.getCurrentImage().getRGB(5, 5));
            item(v, "previous page").doClick();
            assertEquals(0xffff0000, v.getCurrentImage().getRGB(5, 5));
            item(v, "2").doClick();
            assertEquals(0xff0000ff, v.getCurrentImage().getRGB(5, 5));
            // At the starting zoom, zoom out is disabled. One zoom in then doubles the panel's
            // preferred width from 40 to 80, and zoom out brings it back to 40.
            assertFalse(item(v, "zoom out").isEnabled());
            item(v, "zoom in").doClick();
            assertEquals(80, v.getCurrentPanel().getPreferredSize().width);
            item(v, "zoom out").doClick();
            assertEquals(40, v.getCurrentPanel().getPreferredSize().width);
            // Capture takes the current page, the blue page 2. After that page is overwritten with
            // green, restore must bring the blue back.
            item(v, "capture").doClick();
            assertTrue(item(v, "restore").isEnabled());
            v.setCurrentImage(filled(0xff00ff00));
            item(v, "restore").doClick();
            assertEquals(0xff0000ff, v.getCurrentImage().getRGB(5, 5));
            File jpg = dir.resolve("page.jpg").toFile();
            // Saves page 0, the red one. JPEG is lossy, so the check reads only the red byte (bits
            // 16 to 23) and asks for more than 200, not an exact value.
            v.saveJpeg(0, jpg.getPath());
            BufferedImage back = ImageIO.read(jpg);
            assertEquals(40, back.getWidth());
            assertTrue(((back.getRGB(20, 15) >> 16) & 255) > 200);   // the red page
            v.setImageAt(new BufferedImage(60, 30, BufferedImage.TYPE_INT_ARGB), 0);   // another page, another size
            // The rebuilt panel for page 0 must sit inside the window and take the new image's
            // width of 60.
            assertTrue(javax.swing.SwingUtilities.isDescendingFrom(v.getPanel(0), v));
            assertEquals(60, v.getPanel(0).getPreferredSize().width);
        } finally {
            v.dispose();
        }
        assertEquals(1, support.Programs.runWithin(dir, 30, java.util.List.of(), ImageViewer.class.getName(), "missing.png"));
    }
}
