package app.viewer.ui;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JMenu;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The second viewer's frame (needs a display, e.g. xvfb-run): opens on a picture file and zooms. */
class ImageFrameTest {

    @TempDir
    Path dir;

    @Test
    void opensOnAPictureAndZoomsInAndOut() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        File png = dir.resolve("a.png").toFile();
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        ImageFrame f = new ImageFrame(png.getPath());
        try {
            f.setVisible(true);
            assertEquals(30, f.getCanvas().getPreferredSize().width);
            JMenu zoom = f.getJMenuBar().getMenu(0);
            assertFalse(zoom.getItem(1).isEnabled());
            zoom.getItem(0).doClick();
            assertEquals(60, f.getCanvas().getPreferredSize().width);
            assertEquals(40, f.getCanvas().getPreferredSize().height);
            zoom.getItem(1).doClick();
            assertEquals(30, f.getCanvas().getPreferredSize().width);
        } finally {
            f.dispose();
        }
    }
}
