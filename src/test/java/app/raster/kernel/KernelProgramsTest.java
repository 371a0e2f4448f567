package app.raster.kernel;

import static org.junit.jupiter.api.Assertions.*;
import static support.Programs.log;
import static support.Programs.run;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.imaging.Grid;
import app.imaging.Programs;

/** ImageSynth and HalftoneGenerator split an image into masked frames that add up to it again. */
class KernelProgramsTest {

    @TempDir Path dir;

    /** sum over the frames of (frame - 2047.5), plus 2047.5, against the input, at a few pixels of the two
        smooth channels (the blue square's hard edge rings beyond 0..4095, where each frame is clipped) */
    static void assertFramesAddUp(Grid[] in, Grid[][] frames) {
        // Only channels 0 and 1 are checked. Steps of 7 rows and 9 columns sample a sparse grid of
        // pixels.
        for (int c = 0; c < 2; c++)
            for (int y = 1; y < in[0].getHeight(); y += 7)
                for (int x = 2; x < in[0].getWidth(); x += 9) {
                    float sum = 2047.5f;
                    for (Grid[] f : frames)
                        sum += f[c].getValue(x, y) - 2047.5f;
                    // A tolerance of 250 out of 4095 absorbs the rounding of each frame, summed
                    // over as many as 24 frames.
                    assertEquals(in[c].getValue(x, y), sum, 250, c + " " + x + "," + y);
                }
    }

    @Test
    void halftoneGeneratorWritesFourFramesThatAddUpToTheImage() throws Exception {
        Programs.write(dir, "in.ppm", Programs.rgb(40, 30));
        assertEquals(0, run(dir, HalftoneGenerator.class, "in.ppm", "t"));
        Grid[] in = Programs.read(dir, "in.ppm");
        Grid[][] frames = new Grid[4][];
        for (int k = 0; k < 4; k++) {
            // Frames are named from the prefix argument "t" plus a two-digit index, from t00.ppm
            // to t03.ppm.
            frames[k] = Programs.read(dir, "t0" + k + ".ppm");
            assertEquals(40, frames[k][0].getWidth());
        }
        assertFramesAddUp(in, frames);
        assertTrue(Files.exists(dir.resolve("sum.ppm")));
        // Without the prefix argument the program exits with status 1.
        assertEquals(1, run(dir, HalftoneGenerator.class, "in.ppm"));
    }

    @Test
    void imageSynthWritesEveryLevelAndTheLevelsAddUpToTheImage() throws Exception {
        Programs.write(dir, "in.ppm", Programs.rgb(300, 20));
        assertEquals(0, run(dir, ImageSynth.class, "in.ppm"), log(dir));
        Grid[] in = Programs.read(dir, "in.ppm");
        int[] levels = {256, 128, 64, 32, 16, 8};
        Grid[][] frames = new Grid[levels.length * 4][];
        for (int l = 0; l < levels.length; l++)
            for (int i = 0; i < 4; i++)
                frames[4 * l + i] = Programs.read(dir, "" + levels[l] + i + ".ppm");
        // frames[23] is the last file, "83.ppm" (level 8, frame 3).
        assertEquals(300, frames[23][0].getWidth());
        assertFramesAddUp(in, frames);
    }
}
