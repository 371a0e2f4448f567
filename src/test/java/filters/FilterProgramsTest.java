/*
 * Runs each stand-alone filter program through run, with input and output paths in the temporary
 * directory, and expects return code 0. log(dir) is passed as the failure message, so a failed run
 * shows the program's log. Inputs come from TestImages.rgb or TestImages.noise, and outputs are
 * read back and checked at pixels whose values follow from the input. ColorPlaneTool is the only
 * program called in-process, through main.
 */
package filters;

import static org.junit.jupiter.api.Assertions.*;
import static support.Programs.log;
import static support.Programs.run;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.imaging.Grid;

/** The stand-alone filter programs, each run as a user runs it, on an image made here. */
class FilterProgramsTest {

    @TempDir Path dir;

    /**
     * Always writes in.ppm, so tests that reread the input by that name get the same file.
     */
    String in(int w, int h) throws Exception {
        return TestImages.write(dir, "in.ppm", TestImages.rgb(w, h));
    }

    String out(String name) {
        return dir.resolve(name).toString();
    }

    @Test
    void edgeDetectorMarksTheEdgesOnly() throws Exception {
        assertEquals(0, run(dir, EdgeDetector.class, in(16, 12), out("e.ppm")), log(dir));
        Grid[] e = TestImages.read(out("e.ppm"));
        // blue: flat outside and inside the square, edges on its border
        assertEquals(0, e[2].getValue(0, 0));
        assertEquals(0, e[2].getValue(8, 6));
        assertTrue(e[2].getValue(4, 6) > 2000);
    }

    @Test
    void downsamplerAveragesTwoByTwoBlocks() throws Exception {
        assertEquals(0, run(dir, ImageDownsampler.class, in(16, 12), out("d.ppm")), log(dir));
        Grid[] a = TestImages.read(out("in.ppm")), d = TestImages.read(out("d.ppm"));
        // The output is half size, 8x6. Output pixel (3,2) covers input x 6 to 7 and y 4 to 5, and
        // must be near their integer mean within 40.
        assertEquals(8, d[0].getWidth());
        assertEquals(6, d[0].getHeight());
        for (int c = 0; c < 3; c++) {
            int mean = (a[c].getValue(6, 4) + a[c].getValue(7, 4) + a[c].getValue(6, 5) + a[c].getValue(7, 5)) / 4;
            assertEquals(mean, d[c].getValue(3, 2), 40);
        }
    }

    @Test
    void transposerTurnsEachChannelAQuarter() throws Exception {
        assertEquals(0, run(dir, ChannelTransposer.class, in(16, 12), out("t.ppm")), log(dir));
        Grid[] a = TestImages.read(out("in.ppm")), t = TestImages.read(out("t.ppm"));
        assertEquals(12, t[0].getWidth());
        assertEquals(16, t[0].getHeight());
        for (int c = 0; c < 3; c++)
            assertEquals(a[c].getValue(3, 2), t[c].getValue(12 - 1 - 2, 3));
    }

    @Test
    void interleaverCopiesEachEvenRowDown() throws Exception {
        assertEquals(0, run(dir, Interleaver.class, in(16, 12), out("i.ppm")), log(dir));
        Grid[] a = TestImages.read(out("in.ppm")), i = TestImages.read(out("i.ppm"));
        // Output row 5 must repeat row 4 and differ from the input's own row 5.
        assertEquals(a[1].getValue(5, 4), i[1].getValue(5, 4));
        assertEquals(a[1].getValue(5, 4), i[1].getValue(5, 5));
        assertNotEquals(a[1].getValue(5, 5), i[1].getValue(5, 5));
    }

    @Test
    void converterRewritesTheImage() throws Exception {
        assertEquals(0, run(dir, ImageConverter.class, in(16, 12), out("c.ppm")), log(dir));
        // A PPM rewritten as PPM must come out with identical bytes.
        assertArrayEquals(Files.readAllBytes(dir.resolve("in.ppm")), Files.readAllBytes(dir.resolve("c.ppm")));
        // A missing input must make the program return 1 within 30 seconds when run headless.
        assertEquals(1, support.Programs.runWithin(dir, 30, java.util.List.of("-Djava.awt.headless=true"),
                ImageConverter.class.getName(), out("missing.png"), out("m.ppm")));
    }

    @Test
    void colorPlaneToolWritesOneFilteredPlane() throws Exception {
        ColorPlaneTool.main(new String[] {in(16, 12), out("p.pgm")});
        Grid[] p = TestImages.read(out("p.pgm"));
        assertEquals(1, p.length);
        assertEquals(16, p[0].getWidth());
        assertEquals(12, p[0].getHeight());
        // red over green: brightest where red is high and green low
        assertTrue(p[0].getValue(14, 1) > p[0].getValue(1, 10));
    }

    @Test
    void pixelClassifierPaintsClustersEvenOnSidesNotMultipleOfThree() throws Exception {
        // 64 x 47: neither side a multiple of the sampling step 3
        String src = TestImages.write(dir, "n.ppm", TestImages.noise(64, 47, 4));
        assertEquals(0, run(dir, PixelClassifier.class, src, out("cls")), log(dir));
        // The output named cls is read back with ImageConverter.readPnm, and it must keep the
        // input's size of 64x47.
        Grid[] c = app.imaging.ImageConverter.readPnm(out("cls"));
        assertEquals(64, c[0].getWidth());
        assertEquals(47, c[0].getHeight());
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        for (int y = 0; y < 47; y++)
            for (int x = 0; x < 64; x++)
                colours.add(c[0].getValue(x, y) << 24 | c[1].getValue(x, y) << 12 | c[2].getValue(x, y));
        // The painted image must show more than one and at most 25 distinct colours.
        assertTrue(colours.size() > 1 && colours.size() <= 25, "colours " + colours.size());
        // Files cls0 and cls99 must also exist beside cls.
        assertTrue(TestImages.exists(out("cls0")) && TestImages.exists(out("cls99")));
    }
}
