/*
 * Opens the two window programs on a small test image when a display exists, finds the frame each
 * one shows, checks it and disposes it.
 */
package filters;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The two window programs (skipped without a display). */
class WindowsTest {

    @TempDir Path dir;

    /**
     * Scans from the end of the frame list down to index before and returns the first visible
     * frame, or null if there is none.
     */
    static Frame shown(int before) {
        Frame[] f = Frame.getFrames();
        for (int i = f.length - 1; i >= before; i--)
            if (f[i].isVisible())
                return f[i];
        return null;
    }

    @Test
    void channelGraphOpensAPlotOfTheRow() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        String path = TestImages.write(dir, "in.ppm", TestImages.rgb(16, 12));
        // Only frames at this index or later are searched, so a window left from earlier cannot
        // pass as the plot.
        int before = Frame.getFrames().length;
        ChannelGraph.plotFile(path, 0, 5);
        Frame f = shown(before);
        assertNotNull(f);
        // The title must end with the row number 5 given to plotFile.
        assertTrue(f.getTitle().endsWith("5"));
        f.dispose();
    }

    @Test
    void imageViewerTestShowsTheImage() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        String path = TestImages.write(dir, "in.ppm", TestImages.rgb(16, 12));
        ImageViewerTest.main(new String[] {path});
        // ImageViewerTest keeps its frame and view in static fields, which the test reads after
        // main returns.
        assertNotNull(ImageViewerTest.frame);
        assertTrue(ImageViewerTest.frame.isVisible());
        assertNotNull(ImageViewerTest.view);
        ImageViewerTest.frame.dispose();
    }
}
