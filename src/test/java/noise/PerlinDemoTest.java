/*
 * Runs PerlinDemo and parses each printed "x value" line. It checks that x starts at −5 and rises
 * strictly while staying below 5, and that the values stay within [−1, 1] while going past ±0.3.
 * It then checks PerlinNoise directly for repeatable values and a zero at a lattice point.
 */
package noise;

import static org.junit.jupiter.api.Assertions.*;
import static support.Programs.stdout;

import org.junit.jupiter.api.Test;

class PerlinDemoTest {

    @Test
    void printsNoiseAlongThePath() {
        String[] lines = stdout(() -> PerlinDemo.main(new String[0])).trim().split("\\R");
        // One extra line beyond 500 is allowed.
        assertTrue(lines.length >= 500 && lines.length <= 501, "lines: " + lines.length);
        assertEquals(-5.0f, Float.parseFloat(lines[0].split(" ")[0]));
        // min and max start at 0, so the swing checks pass only if some values really fall below
        // −0.3 and rise above 0.3; prevX at −6 is below the first x.
        float min = 0, max = 0, prevX = -6;
        for (String line : lines) {
            String[] f = line.split(" ");
            float x = Float.parseFloat(f[0]), v = Float.parseFloat(f[1]);
            assertTrue(x > prevX && x < 5.0f, line);
            prevX = x;
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        // noise swings both ways but stays within [-1, 1]
        assertTrue(min < -0.3f && min >= -1f, "min " + min);
        assertTrue(max > 0.3f && max <= 1f, "max " + max);
        // the same point always gives the same value, and a lattice point gives 0
        NoiseSource n = new PerlinNoise();
        assertEquals(n.sample(1.3f, 0.7f, 2.1f), n.sample(new float[] {1.3f, 0.7f, 2.1f}));
        // Every coordinate of (2, 3, 1) is a whole number, which makes it a lattice point.
        assertEquals(0f, n.sample(2f, 3f, 1f));
    }
}
