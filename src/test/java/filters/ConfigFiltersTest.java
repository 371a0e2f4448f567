/*
 * Checks each filter class on one 24x20 RGB image. The image is written before every test into the
 * temporary directory and also read into in as the reference. Filters are given the file path:
 * process returns FloatImage planes, and processScaled, with a scale factor, returns Grid planes.
 * Where a filter's output can be computed from in, single samples are compared with it. Elsewhere
 * the test checks the plane count, the 24x20 size, and that a plane is not constant.
 */
package filters;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.imaging.FloatImage;
import app.imaging.Grid;

/** The filters unnamed.ConfigReader hands to the flow programs: each loads the image through process/processScaled. */
class ConfigFiltersTest {

    @TempDir Path dir;
    /**
     * path and in are reset by image() before each test, so a test may change in without affecting
     * the others.
     */
    String path;
    Grid[] in;

    @BeforeEach
    void image() throws Exception {
        path = TestImages.write(dir, "in.ppm", TestImages.rgb(24, 20));
        in = TestImages.read(path);
    }

    /**
     * There must be n planes, each of the test image's size, 24x20.
     */
    static void assertSize(int n, FloatImage[] f) {
        assertEquals(n, f.length);
        for (FloatImage i : f) {
            assertEquals(24, i.getWidth());
            assertEquals(20, i.getHeight());
        }
    }

    /**
     * True when some sample differs from the one at (0,0). A NaN sample never counts as a
     * difference.
     */
    static boolean varies(FloatImage f) {
        float v = f.getValue(0, 0);
        for (int y = 0; y < f.getHeight(); y++)
            for (int x = 0; x < f.getWidth(); x++)
                if (f.getValue(x, y) != v && !Float.isNaN(f.getValue(x, y)))
                    return true;
        return false;
    }

    @Test
    void imageLoaderLoadsTheImageAsIs() throws Exception {
        ImageLoader f = new ImageLoader();
        assertFalse(f.isMulti());
        Grid[] g = f.processScaled(path, 1.0f);
        // At scale 1.0 the loaded grid must hold the file's samples unchanged.
        assertEquals(in[0].getValue(7, 3), g[0].getValue(7, 3));
        assertEquals(in[2].getValue(12, 10), f.process(path)[2].getValue(12, 10), 0f);
    }

    @Test
    void logFilterTakesTheLogOfEachSample() throws Exception {
        LogFilter f = new LogFilter();
        assertFalse(f.isMulti());
        // c maps log(4096), the log of the largest sample plus one, onto 4095. A sample s becomes
        // c·log(s+1), rounded by adding 0.5 and truncating, so 0 stays 0 and 4095 stays 4095.
        float c = 4095f / (float) Math.log(4096);
        assertEquals((short) (.5f + c * (float) Math.log(in[1].getValue(7, 9) + 1)), f.processScaled(path, 1.0f)[1].getValue(7, 9));
        assertEquals((short) (.5f + c * (float) Math.log(in[2].getValue(3, 4) + 1)), f.process(path)[2].getValue(3, 4), 0f);
    }

    @Test
    void passthroughPutsTheCornerMapInTheThirdChannel() throws Exception {
        PassthroughFilter f = new PassthroughFilter();
        assertTrue(f.isMulti());
        FloatImage[] r = f.process(path);
        assertSize(3, r);
        // in is turned the same way, so its first two planes can be compared sample by sample with
        // the filter's. The third plane is only checked for variation.
        ColorPlaneTool.rotateHueChannels(in, false);
        assertEquals(in[0].getValue(3, 4), r[0].getValue(3, 4), 0f);
        assertEquals(in[1].getValue(20, 15), r[1].getValue(20, 15), 0f);
        assertTrue(varies(r[2]));
        Grid[] s = f.processScaled(path, 1.0f);
        assertEquals(3, s.length);
    }

    @Test
    void averageFilterNormalizesTheMeanOfTwoChannels() throws Exception {
        AverageFilter f = new AverageFilter(5);
        assertTrue(f.isMulti());
        FloatImage[] r = f.process(path);
        assertSize(1, r);
        assertTrue(varies(r[0]));
        // Even at scale 100 a single plane must come back.
        assertEquals(1, f.processScaled(path, 100f).length);
    }

    @Test
    void pairFilterNormalizesTwoChannels() throws Exception {
        FloatImage[] r = new PairFilter(5).process(path);
        assertSize(2, r);
        assertTrue(varies(r[0]) && varies(r[1]));
    }

    @Test
    void thresholdFilterGivesNormalizedCornerAndRankPlanes() throws Exception {
        FloatImage[] r = new ThresholdFilter(5).process(path);
        assertSize(3, r);
        assertTrue(varies(r[0]) && varies(r[2]));
    }

    @Test
    void contrastFilterThresholdsItsSecondPlaneToTwoLevels() throws Exception {
        FloatImage[] r = new ContrastFilter(5).process(path);
        assertSize(2, r);
        java.util.Set<Float> levels = new java.util.HashSet<>();
        for (int y = 0; y < 20; y++)
            for (int x = 0; x < 24; x++)
                levels.add(r[1].getValue(x, y));
        // Every sample of the second plane must take one of at most two values.
        assertTrue(levels.size() <= 2, levels.toString());
    }

    @Test
    void dualAverageFilterGivesTwoPlanes() throws Exception {
        FloatImage[] r = new DualAverageFilter(5).process(path);
        assertSize(2, r);
        assertTrue(varies(r[0]) && varies(r[1]));
    }

    @Test
    void blendFilterGivesTwoEdgePlanes() throws Exception {
        BlendFilter f = new BlendFilter(5);
        FloatImage[] r = f.process(path);
        assertSize(2, r);
        assertTrue(varies(r[0]) && varies(r[1]));
        // processScaled must return the same two planes as Grids, at the image width.
        Grid[] s = f.processScaled(path, 1.0f);
        assertEquals(2, s.length);
        assertEquals(24, s[0].getWidth());
    }
}
