/*
 * For each operation keyword, runs ImageFilters.main in a separate JVM on a 16×12 test image. It
 * checks that the output has three channels of the same size and that enough samples changed.
 * Further checks cover outline and rotate, and an unknown keyword must produce no file.
 */
package filters;

import static org.junit.jupiter.api.Assertions.*;
import static support.Programs.log;
import static support.Programs.run;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import app.imaging.Grid;

class ImageFiltersTest {

    @TempDir Path dir;

    /** Every operation keyword of ImageFilters.main reads the image, changes it and writes it back at the same size. */
    @ParameterizedTest
    @ValueSource(strings = {"rank", "balance", "luminance", "difference", "hue", "contrast", "rotate", "outline"})
    void eachOperationFiltersTheImage(String op) throws Exception {
        Grid[] in = TestImages.rgb(16, 12);
        String src = TestImages.write(dir, "in.ppm", in);
        String dst = dir.resolve("out.ppm").toString();
        assertEquals(0, run(dir, ImageFilters.class, op, src, dst), log(dir));
        Grid[] a = TestImages.read(src), b = TestImages.read(dst);
        assertEquals(3, b.length);
        assertEquals(16, b[0].getWidth());
        assertEquals(12, b[0].getHeight());
        int changed = 0;
        for (int c = 0; c < 3; c++)
            for (int y = 0; y < 12; y++)
                for (int x = 0; x < 16; x++)
                    if (a[c].getValue(x, y) != b[c].getValue(x, y))
                        changed++;
        // The image has 3 × 16 × 12 = 576 samples, and more than 50 of them must differ from the
        // input.
        assertTrue(changed > 50, op + " changed only " + changed + " samples");
        // The outline output must be grey, with all three channels equal at every pixel.
        if (op.equals("outline"))
            for (int y = 0; y < 12; y++)
                for (int x = 0; x < 16; x++) {
                    assertEquals(b[0].getValue(x, y), b[1].getValue(x, y));
                    assertEquals(b[0].getValue(x, y), b[2].getValue(x, y));
                }
        // In the input, (5,5) lies inside the blue square (x 4..11, y 3..8) with value 3500, and
        // after rotate it must read 0.
        if (op.equals("rotate"))
            assertEquals(0, b[2].getValue(5, 5));
    }

    @Test
    void unknownOperationWritesNothing() throws Exception {
        String src = TestImages.write(dir, "in.ppm", TestImages.rgb(8, 8));
        String dst = dir.resolve("out.ppm").toString();
        // The exit code is not checked; only the absence of the output file is.
        run(dir, ImageFilters.class, "nosuch", src, dst);
        assertFalse(TestImages.exists(dst));
    }
}
