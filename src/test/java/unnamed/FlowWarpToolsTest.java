/*
 * Each test writes synthetic 8-bit frames with Run.writePattern or raw bytes, and constant flow
 * files with Run.writeFlow, into a fresh temporary directory. It then runs one program there
 * through Programs.run, which must return 0 and otherwise shows the program's log. Finally it
 * reads back the images or the flow the program wrote and compares sampled pixels with the input
 * read at the offset the flow predicts.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.imaging.Grid;
import support.Programs;

/** FlowRunner2, FlowRunner3, FlowWarper and FlowPatch on frames and constant flows made here. */
class FlowWarpToolsTest {
    @TempDir Path dir;

    /**
     * Writes frames.0001.pgm to frames.000n.pgm at 64x48, with frame k shifted by (k*dx, k*dy), so
     * (0,0) gives identical frames; the file names fit the range argument "frames.0001-0002.pgm".
     */
    void frames(int n, double dx, double dy) throws Exception {
        for (int k = 1; k <= n; k++)
            Run.writePattern(dir.resolve(String.format("frames.%04d.pgm", k)), 64, 48, k * dx, k * dy);
    }

    @Test
    void flowRunner3WarpsByFractionsOfTheFlow() throws Exception {
        frames(2, 0, 0);
        for (int k = 1; k <= 2; k++)
            Run.writeFlow(dir.resolve("flow" + k), 64, 48, 4f, 2f);
        // With the "2" argument the test expects outputs named 1.ppm, 2.ppm and up to 4.ppm. It
        // checks the contents of the first two and only the existence of the fourth.
        assertEquals(0, Programs.run(dir, FlowRunner3.class, "frames.0001-0002.pgm", "flow", "2"), Programs.log(dir));
        Grid f1 = Run.read(dir.resolve("frames.0001.pgm"))[0];
        Grid same = Run.read(dir.resolve("1.ppm"))[0], half = Run.read(dir.resolve("2.ppm"))[0];
        assertTrue(dir.resolve("4.ppm").toFile().exists());
        // The sample grid covers x 5..54 and y 5..39, so the offsets x+2 and y+1 stay inside the
        // 64x48 frame; the tolerance is one grey level.
        for (int y = 5; y < 40; y += 7)
            for (int x = 5; x < 55; x += 7) {
                assertEquals(f1.getValue(x, y), same.getValue(x, y), 1);
                // 2.ppm is frame 1 moved by half the constant flow (4,2), that is (2,1); for
                // example, output (5,5) is compared with input (7,6).
                assertEquals(f1.getValue(x + 2, y + 1), half.getValue(x, y), 1);
            }
    }

    @Test
    void flowRunner2CarriesTheStartImageAlongTheFlow() throws Exception {
        frames(2, 0, 0);
        // The start image is shifted by (10,0), so it differs from both frames and its content can
        // be told apart in the output.
        Run.writePattern(dir.resolve("start.pgm"), 64, 48, 10, 0);
        for (int k = 1; k <= 2; k++)
            Run.writeFlow(dir.resolve("flow" + k), 64, 48, 3f, 2f);
        assertEquals(0, Programs.run(dir, FlowRunner2.class, "frames.0001-0002.pgm", "flow", "start.pgm"), Programs.log(dir));
        Grid start = Run.read(dir.resolve("start.pgm"))[0], carried = Run.read(dir.resolve("carried2.ppm"))[0];
        assertTrue(dir.resolve("blended2.ppm").toFile().exists());
        // carried2.ppm at (x,y) must equal start at (x+3,y+2), which is the start image moved once
        // by the full flow (3,2).
        for (int y = 5; y < 40; y += 7)
            for (int x = 5; x < 55; x += 7)
                assertEquals(start.getValue(x + 3, y + 2), carried.getValue(x, y), 1);
    }

    @Test
    void flowWarperAveragesAlongTheFlow() throws Exception {
        byte[] b = new byte[64 * 48];
        // Each row is the same ramp of 3 per column, so a horizontal shift of s pixels changes a
        // value by 3s; the largest value, 3*63=189, still fits an unsigned PGM byte.
        for (int i = 0; i < b.length; i++) b[i] = (byte) (3 * (i % 64));
        Files.write(dir.resolve("frames.0001.pgm"), concat("P5\n64 48\n255\n".getBytes("US-ASCII"), b));
        Files.write(dir.resolve("frames.0002.pgm"), concat("P5\n64 48\n255\n".getBytes("US-ASCII"), b));
        Run.writeFlow(dir.resolve("flow1"), 64, 48, 3f, 0f);
        Run.writeFlow(dir.resolve("flow2"), 64, 48, 0f, 0f);
        // flow1 is (3,0) and flow2 is zero, so output 1 must shift and output 2 must stay put.
        assertEquals(0, Programs.run(dir, FlowWarper.class, "frames.0001-0002.pgm", "flow", "1.0"), Programs.log(dir));
        Grid in = Run.read(dir.resolve("frames.0001.pgm"))[0], out = Run.read(dir.resolve("1.ppm"))[0];
        Grid still = Run.read(dir.resolve("2.ppm"))[0];
        for (int x = 2; x < 55; x += 5) {
            // The expected value is the mean of the input at x+1 and x+2; at x=2 that is
            // (9+12)/2=10.5. The tolerance of 17 is about 5.7 pixels of ramp.
            assertEquals((in.getValue(x + 1, 9) + in.getValue(x + 2, 9)) / 2.0, out.getValue(x, 9), 17);
            assertEquals(in.getValue(x, 9), still.getValue(x, 9), 17); // a zero vector keeps the pixel
        }
    }

    /**
     * Returns a new array holding a followed by b, used to put the PGM header in front of the
     * pixel bytes.
     */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    @Test
    void flowPatchFindsTheShiftOfAMovingPattern() throws Exception {
        // Eleven frames f0..f10 at 80x64, with frame k shifted by (k, 0.5k), so each step moves
        // the pattern by (1, 0.5).
        for (int k = 0; k <= 10; k++)
            Run.writePattern(dir.resolve("f" + k + ".pgm"), 80, 64, k, 0.5 * k);
        Files.writeString(dir.resolve("method.txt"), "x\n");
        assertEquals(0, Programs.run(dir, FlowPatch.class, "f.pgm", "5", "out", "method.txt"), Programs.log(dir));
        float[][][] f = FlowUtil.readFlow(dir.resolve("out").toString());
        // The flow is indexed [component][y][x], so this reads u at row 32, column 40; u and v are
        // expected to be the negated per-frame shift, -1 and -0.5, within 0.05.
        assertEquals(-1.0, f[0][32][40], 0.05);
        assertEquals(-0.5, f[1][32][40], 0.05);
    }
}
