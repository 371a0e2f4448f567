/*
 * Checks the flow-file programs by writing small constant flow fields into a temporary directory
 * with Run.writeFlow, running each program there through Programs.run and reading the result back
 * with FlowUtil.readFlow. A nonzero exit code fails the test, with Programs.log of the directory
 * as the message. Constant inputs let one mean per component stand for every pixel.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.imaging.Grid;
import support.Programs;

/** FlowSum, FlowZoom, FlowExporter and FlowUtil on flow files made here. */
class FlowFilesTest {
    /**
     * JUnit gives each test a new temporary directory, and every input, output and program run is
     * resolved against it, so the tests share no files.
     */
    @TempDir Path dir;

    @Test
    void flowSumAddsBothFlows() throws Exception {
        // The sum of the constant fields (1.5,-2) and (0.5,3) is (2,1) at each pixel, which the
        // two means check.
        Run.writeFlow(dir.resolve("a"), 16, 12, 1.5f, -2f);
        Run.writeFlow(dir.resolve("b"), 16, 12, 0.5f, 3f);
        assertEquals(0, Programs.run(dir, FlowSum.class, "a", "b", "sum"), Programs.log(dir));
        float[][][] f = FlowUtil.readFlow(dir.resolve("sum").toString());
        assertEquals(2.0, Run.mean(f[0]), 1e-6);
        assertEquals(1.0, Run.mean(f[1]), 1e-6);
    }

    @Test
    void flowZoomResamplesToTheScaledSize() throws Exception {
        Run.writeFlow(dir.resolve("a"), 16, 12, 1.5f, -2f);
        // Scale 0.5 on a 16x12 field gives 12*0.5 = 6 rows and 16*0.5 = 8 columns, since f[c] is
        // indexed [y][x].
        assertEquals(0, Programs.run(dir, FlowZoom.class, "a", "z", "0.5"), Programs.log(dir));
        float[][][] f = FlowUtil.readFlow(dir.resolve("z").toString());
        assertEquals(6, f[0].length);
        assertEquals(8, f[0][0].length);
        assertEquals(0.75, Run.mean(f[0]), 1e-6); // the vectors are in the new pixels too
        assertEquals(-1.0, Run.mean(f[1]), 1e-6);
    }

    @Test
    void flowExporterWritesUAndVToTwoImages() throws Exception {
        // u equals x and v equals y. So the u image must grow along a row and stay constant down a
        // column, and the v image the reverse.
        float[][][] f = new float[2][8][10];
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 10; x++) {
                f[0][y][x] = x;
                f[1][y][x] = y;
            }
        FlowUtil.writeFloatFlow(dir.resolve("f").toString(), f);
        assertEquals(0, Programs.run(dir, FlowExporter.class, "f", "ex"), Programs.log(dir));
        // The output prefix "ex" gets the suffixes _u.pgm and _v.pgm, one image per component.
        Grid u = Run.read(dir.resolve("ex_u.pgm"))[0], v = Run.read(dir.resolve("ex_v.pgm"))[0];
        assertEquals(10, u.getWidth());
        assertTrue(u.getValue(9, 0) > u.getValue(0, 0) && u.getValue(0, 7) == u.getValue(0, 0));
        assertTrue(v.getValue(0, 7) > v.getValue(0, 0) && v.getValue(9, 0) == v.getValue(0, 0));
    }

    @Test
    void flowUtilConvertsToLegacyAndBack() throws Exception {
        Run.writeFlow(dir.resolve("a.flo"), 6, 4, 1.5f, -2f);
        assertEquals(0, Programs.run(dir, FlowUtil.class, "a.flo", "leg.legacy"), Programs.log(dir));
        try (DataInputStream in = new DataInputStream(new FileInputStream(dir.resolve("leg.legacy").toFile()))) {
            // DataInputStream reads big-endian floats, so the legacy file must begin with the
            // width 6 and then the height 4.
            assertEquals(6f, in.readFloat());
            assertEquals(4f, in.readFloat());
        }
        assertEquals(0, Programs.run(dir, FlowUtil.class, "leg.legacy", "back"), Programs.log(dir));
        float[][][] f = FlowUtil.readFlow(dir.resolve("back").toString());
        assertEquals(1.5, Run.mean(f[0]), 1e-6);
        assertEquals(-2.0, Run.mean(f[1]), 1e-6);
        // An input named a.txt, which this test never writes, must make the program exit with 1.
        assertEquals(1, Programs.run(dir, FlowUtil.class, "a.txt", "x"));
    }

    @Test
    void readFlowRejectsAFileWithoutTheMagicNumber() throws Exception {
        // 64 zero bytes lack the magic number, so readFlow must throw an IOException instead of
        // returning a field.
        Files.write(dir.resolve("bad"), new byte[64]);
        assertThrows(IOException.class, () -> FlowUtil.readFlow(dir.resolve("bad").toString()));
    }
}
