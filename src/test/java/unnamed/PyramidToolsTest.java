/*
 * The tests run FilterBank, Pyramid and PyramidDemo in a temporary directory on 64x48 inputs made
 * by Run, with each program's exit code required to be 0. They then read the written level images
 * back and check their sizes and a few sampled values against the input.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.imaging.Grid;
import support.Programs;

/** FilterBank, Pyramid and PyramidDemo write their levels (the "show" mode opens a window). */
class PyramidToolsTest {
    @TempDir Path dir;

    void writeColor(String name, int w, int h) throws Exception {
        Run.writeColor(dir.resolve(name), w, h);
    }

    @Test
    void filterBankWritesMinAndMaxPyramids() throws Exception {
        writeColor("img.ppm", 64, 48);
        assertEquals(0, Programs.run(dir, FilterBank.class, "write", "img.ppm"), Programs.log(dir));
        Grid min = Run.read(dir.resolve("min.pgm"))[0], max = Run.read(dir.resolve("max.pgm"))[0];
        for (String n : new String[] {"minofmax.pgm", "maxofmin.pgm"})
            assertEquals(126, Run.read(dir.resolve(n))[0].getHeight());
        assertEquals(64, min.getWidth());
        assertEquals(64 + 32 + 16 + 8 + 4 + 2, min.getHeight());
        int below = 0;
        // This block is rows 64..87 and columns 0..31, which is 768 pixels below the first 64
        // rows. Min may never exceed max there, and it must be strictly lower at more than 100 of
        // those pixels.
        for (int y = 64; y < 64 + 24; y++)
            for (int x = 0; x < 32; x++) {
                assertTrue(min.getValue(x, y) <= max.getValue(x, y));
                if (min.getValue(x, y) < max.getValue(x, y)) below++;
            }
        assertTrue(below > 100);
    }

    @Test
    void pyramidWritesOneImagePerLevel() throws Exception {
        Run.writePattern(dir.resolve("img.pgm"), 64, 48, 0, 0);
        assertEquals(0, Programs.run(dir, Pyramid.class, "lev", "img.pgm"), Programs.log(dir));
        Grid in = Run.read(dir.resolve("img.pgm"))[0];
        // The level files have no extension, so each one is copied under a .pgm name and the copy
        // is read.
        Grid l0 = Run.read(copyAs("lev0", "l0.pgm"))[0];
        Grid l3 = Run.read(copyAs("lev3", "l3.pgm"))[0];
        assertEquals(64, l0.getWidth());
        assertEquals(48, l3.getHeight());
        // Level 0 keeps the input's width and must stay within 32 grey levels of the input at
        // (20,20).
        assertTrue(Math.abs(l0.getValue(20, 20) - in.getValue(20, 20)) <= 32);
        // lev5 must exist, so at least six levels, lev0 to lev5, are written.
        assertTrue(dir.resolve("lev5").toFile().exists());
    }

    Path copyAs(String from, String to) throws Exception {
        // Files.copy fails if the target already exists; each target name is used once per test.
        return java.nio.file.Files.copy(dir.resolve(from), dir.resolve(to));
    }

    @Test
    void pyramidDemoWritesAPyramidPerChannel() throws Exception {
        writeColor("img.ppm", 64, 48);
        assertEquals(0, Programs.run(dir, PyramidDemo.class, "demo", "img.ppm"), Programs.log(dir));
        for (int c = 0; c < 3; c++) {
            Grid g = Run.read(dir.resolve("demo" + c + ".pgm"))[0];
            assertEquals(126, g.getHeight());
        }
        Grid r = Run.read(dir.resolve("demo0.pgm"))[0], g = Run.read(dir.resolve("demo1.pgm"))[0];
        // In the input, red is v and green is 255-v, so their sum is 255 at each pixel; the
        // expected 4080 is 16 × 255, checked to within 100.
        assertTrue(Math.abs(r.getValue(10, 10) + g.getValue(10, 10) - 4080) < 100);
    }
}
