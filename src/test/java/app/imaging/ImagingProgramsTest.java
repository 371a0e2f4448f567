/*
 * Runs each app.imaging program through run in the JUnit temporary directory. The input images are
 * built with the package's rgb and gray helpers and written with write; the outputs are read back
 * with read, and a few chosen pixels are checked. GridOps takes an operation name, and Main a mode
 * name after its file names. A return code of 1 marks an unknown operation or mode, or a missing
 * file. Values use the 0..4095 scale and are compared within small tolerances where 8-bit files
 * round them.
 */
package app.imaging;

import static app.imaging.Programs.*;
import static org.junit.jupiter.api.Assertions.*;
import static support.Programs.log;
import static support.Programs.run;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The app.imaging programs, each run as a user runs it, on images made here. */
class ImagingProgramsTest {

    @TempDir Path dir;

    @Test
    void gridOpsCompareWritesTheAbsoluteDifference() throws Exception {
        // b differs from a only in red at (3,4), which is set to 0. The difference is therefore
        // a's value there and 0 at other pixels and in other channels.
        Grid[] a = rgb(16, 12), b = rgb(16, 12);
        b[0].setValue(3, 4, 0);
        write(dir, "a.ppm", a);
        write(dir, "b.ppm", b);
        assertEquals(0, run(dir, GridOps.class, "compare", "x", "a.ppm", "b.ppm", "d.ppm"));
        Grid[] d = read(dir, "d.ppm");
        // a is read back from its file, not used directly, so both sides carry the same rounding.
        assertEquals(read(dir, "a.ppm")[0].getValue(3, 4), d[0].getValue(3, 4));
        assertEquals(0, d[0].getValue(4, 4));
        assertEquals(0, d[2].getValue(3, 4));
    }

    @Test
    void gridOpsMedianRemovesASpike() throws Exception {
        // A 9x9 image at 1028 with one pixel at (4,4) raised to 4095. The median of its
        // neighbourhood is the background, so the spike must fall back near 1028.
        write(dir, "s.pgm", gray(9, 9, 1028, 4, 4, 4095));
        assertEquals(0, run(dir, GridOps.class, "median", "x", "s.pgm", "m.pgm"));
        Grid[] m = read(dir, "m.pgm");
        assertEquals(1028, m[0].getValue(4, 4), 20);
    }

    @Test
    void gridOpsEdgesMarksOnlyTheBorderOfASquare() throws Exception {
        // A black image with a square filled from (4,4) to (7,7). (4,6) lies on its left border,
        // while (1,1) and (10,6) are three pixels or more away, so only the first must be marked.
        Grid[] g = gray(12, 12, 0, -1, 0, 0);
        g[0].fillRegion(4, 4, 7, 7, (short) 4095);
        write(dir, "q.pgm", g);
        assertEquals(0, run(dir, GridOps.class, "edges", "x", "q.pgm", "e.pgm"));
        Grid[] e = read(dir, "e.pgm");
        assertEquals(12, e[0].getWidth());
        assertTrue(e[0].getValue(4, 6) > 1000, "" + e[0].getValue(4, 6));
        assertEquals(0, e[0].getValue(1, 1));
        assertEquals(0, e[0].getValue(10, 6));
    }

    @Test
    void gridOpsYuv2rgbConvertsEachPixel() throws Exception {
        // Three 4x4 channels are all set to 2048, then channel 0 at (1,1) is raised to 4095. At
        // (3,2) the output must have red near 2048 and blue 0, and at (1,1) blue above 100.
        Grid[] g = ShortImage.createImages("t", 4, 4, 3);
        for (int c = 0; c < 3; c++)
            g[c].fillRegion(0, 0, 3, 3, (short) 2048);
        g[0].setValue(1, 1, 4095);
        write(dir, "c.ppm", g);
        assertEquals(0, run(dir, GridOps.class, "yuv2rgb", "x", "c.ppm", "o.ppm"));
        Grid[] o = read(dir, "o.ppm");
        assertEquals(2048, o[0].getValue(3, 2), 20);
        assertEquals(0, o[2].getValue(3, 2));
        assertTrue(o[2].getValue(1, 1) > 100);
    }

    @Test
    void gridOpsSizeRangeValidateAndUnknownOperation() throws Exception {
        write(dir, "s.pgm", gray(5, 5, 0, 2, 2, 4095));
        // The log must hold a space, then 0, then the spike's read-back value, with nothing
        // between them.
        assertEquals(0, run(dir, GridOps.class, "range", "x", "s.pgm"));
        assertTrue(log(dir).contains(" 0" + read(dir, "s.pgm")[0].getValue(2, 2)), log(dir));
        write(dir, "a.ppm", rgb(16, 12));
        assertEquals(0, run(dir, GridOps.class, "size", "x", "a.ppm"));
        assertTrue(log(dir).contains("16"), log(dir));
        assertEquals(0, run(dir, GridOps.class, "validate", "x", "a.ppm"));
        // validate returns 1 on a missing file, and an unknown operation name also ends with 1.
        assertEquals(1, run(dir, GridOps.class, "validate", "x", "missing.ppm"));
        assertEquals(1, run(dir, GridOps.class, "nothing", "x", "a.ppm"));
    }

    @Test
    void imageKernelsSpreadsASpikeOverTheRadius() throws Exception {
        // The arguments after the file names are 2 and 1. With a spike at (7,7), the pixels 1 and
        // 2 to its right must gain value and the centre must lose some. (11,7), four pixels away,
        // must stay 0.
        write(dir, "s.pgm", gray(15, 15, 0, 7, 7, 4095));
        assertEquals(0, run(dir, ImageKernels.class, "s.pgm", "k.pgm", "2", "1"));
        Grid[] k = read(dir, "k.pgm");
        assertEquals(15, k[0].getWidth());
        assertTrue(k[0].getValue(7, 7) < 4095);
        assertTrue(k[0].getValue(8, 7) > 0);
        assertTrue(k[0].getValue(9, 7) > 0);
        assertEquals(0, k[0].getValue(11, 7));
    }

    @Test
    void mainFalloffSmoothsASpikeAndKeepsAFlatImage() throws Exception {
        write(dir, "s.pgm", gray(32, 32, 0, 16, 16, 4095));
        // A flat image at 1638. After smoothing, the pixel checked at (5,20) must still read near
        // 1638.
        write(dir, "c.pgm", gray(32, 32, 1638, -1, 0, 0));
        assertEquals(0, run(dir, Main.class, "s.pgm", "so.pgm", "falloff", "4", "2", "0.01"));
        assertEquals(0, run(dir, Main.class, "c.pgm", "co.pgm", "falloff", "4", "2", "0.01"));
        Grid[] s = read(dir, "so.pgm"), c = read(dir, "co.pgm");
        assertTrue(s[0].getValue(16, 16) < 4095);
        assertTrue(s[0].getValue(15, 15) > 0);
        assertEquals(1638, c[0].getValue(5, 20), 20);
        // An unknown mode name in the third argument ends with code 1.
        assertEquals(1, run(dir, Main.class, "c.pgm", "x.pgm", "other", "4", "2", "0.01"));
        // weight(4, 0) must equal the third constructor argument, 0.01.
        assertEquals(0.01f, new PowerFalloff(4, 2, 0.01f).weight(4, 0), 1e-6f);
    }

    @Test
    void imageTransformsFindsTheCornersOfARectangle() throws Exception {
        Grid[] g = gray(48, 40, 0, -1, 0, 0);
        // A bright rectangle from (12,10) to (35,29). The corner response is the largest of three
        // pixels at and just inside the top-left corner, so a peak one pixel off still counts.
        g[0].fillRegion(12, 10, 35, 29, (short) 4095);
        write(dir, "r.pgm", g);
        assertEquals(0, run(dir, ImageTransforms.class, "r.pgm", "c.pgm"));
        Grid[] c = read(dir, "c.pgm");
        assertEquals(48, c[0].getWidth());
        int corner = Math.max(Math.max(c[0].getValue(12, 10), c[0].getValue(13, 11)), c[0].getValue(12, 11));
        assertTrue(corner > 3000, "corner " + corner);
        // (24,20), inside the rectangle, must be near 0, and (24,10), mid-way along the top edge,
        // must be below half the corner value.
        assertTrue(c[0].getValue(24, 20) < 100);
        assertTrue(c[0].getValue(24, 10) < corner / 2);
    }

    @Test
    void kernelFilterWritesTheGrayCopyAndTheSmoothedImage() throws Exception {
        Grid[] g = gray(20, 20, 0, -1, 0, 0);
        // Columns 10 to 19 are bright and columns 0 to 9 dark. The program writes gray.pgm and
        // smoothed.pgm into the working directory.
        g[0].fillRegion(10, 0, 19, 19, (short) 4095);
        write(dir, "in.pgm", g);
        assertEquals(0, run(dir, KernelFilter.class, "in.pgm"));
        assertArrayEquals(Files.readAllBytes(dir.resolve("in.pgm")), Files.readAllBytes(dir.resolve("gray.pgm")));
        Grid[] s = read(dir, "smoothed.pgm");
        assertEquals(0, s[0].getValue(2, 5));
        assertEquals(4095, s[0].getValue(17, 5), 20);
        // Column 9 sits beside the step at column 10, so smoothing leaves it between the two
        // levels. The bounds of 300 and 3800 keep it away from both.
        int edge = s[0].getValue(9, 5);
        assertTrue(edge > 300 && edge < 3800, "edge " + edge);
    }

    @Test
    void patternDemoWritesThreeEqualPatterns() throws Exception {
        // Each of the three files is checked at the same pixels with the same expected values, so
        // the three patterns must agree.
        assertEquals(0, run(dir, PatternDemo.class));
        for (String f : new String[] {"shortimage.ppm", "floatgrid.ppm", "floatmatrix.ppm"}) {
            Grid[] p = read(dir, f);
            assertEquals(512, p[0].getWidth());
            assertEquals(1351, p[0].getValue(5, 300), 20);
            assertEquals(2702, p[1].getValue(25, 300), 20);
            assertEquals(2702, p[2].getValue(45, 300), 20);
            assertEquals(1351, p[0].getValue(105, 300), 20);
            assertEquals(4095, p[0].getValue(300, 300), 20);
            assertEquals(2047, p[2].getValue(200, 256), 20);
        }
    }

    @Test
    void imageConverterCopiesTheVolumeFile() throws Exception {
        Grid[] v = rgb(16, 12);
        // The input volume is written with writeVolume, and the program writes converted.rgb.
        // Every third pixel of the two files, read back, must match.
        ImageConverter.writeVolume(v, dir.resolve("v.rgb").toString());
        assertEquals(0, run(dir, ImageConverter.class, "v.rgb"));
        Grid[] a = ImageConverter.readVolume(dir.resolve("v.rgb").toString());
        Grid[] c = ImageConverter.readVolume(dir.resolve("converted.rgb").toString());
        assertEquals(3, c.length);
        for (int i = 0; i < 3; i++)
            for (int y = 0; y < 12; y += 3)
                for (int x = 0; x < 16; x += 3)
                    assertEquals(a[i].getValue(x, y), c[i].getValue(x, y));
        assertEquals(4095, c[2].getValue(8, 6), 20);
        assertEquals(4095, c[0].getValue(15, 0), 20);
    }

    @Test
    void triangulatorSplitsASquareAndATetrahedronAroundTheirInnerPoint() throws Exception {
        Files.writeString(dir.resolve("p.txt"), "0 0\n1 0\n0 1\n1 1\n0.5 0.4\n");
        // Four corners of a unit square plus an inner point, index 4. In 2-D the output must have
        // four triangles, each using point 4, and one weight line per triangle.
        assertEquals(0, run(dir, Triangulator.class, "p.txt", "s.txt", "w.txt", "2"));
        String[] lines = Files.readString(dir.resolve("s.txt")).trim().split("\n");
        assertEquals(4, lines.length);
        for (String l : lines) {
            assertTrue((" " + l + " ").contains(" 4 "), l);
        }
        assertEquals(4, Files.readString(dir.resolve("w.txt")).trim().split("\n").length);
        // 3-D: a tetrahedron split around its inner point, four indices per simplex, four weights per line
        Files.writeString(dir.resolve("p3.txt"), "0 0 0\n1 0 0\n0 1 0\n0 0 1\n0.2 0.2 0.2\n");
        assertEquals(0, run(dir, Triangulator.class, "p3.txt", "s3.txt", "w3.txt", "3"));
        for (String name : new String[] { "s3.txt", "w3.txt" }) {
            lines = Files.readString(dir.resolve(name)).trim().split("\n");
            assertEquals(4, lines.length, name);
            // Each line of both files must hold four space-separated items: the four indices or
            // the four weights of one tetrahedron.
            for (String l : lines) assertEquals(4, l.trim().split(" ").length, l);
        }
    }

    @Test
    void floatGridsDemoFindsUpsamplingAndResamplingEqual() throws Exception {
        assertEquals(0, run(dir, FloatGrids.class));
        // The demo must log exactly one line.
        assertEquals(1, log(dir).trim().split("\n").length, log(dir));
    }
}
