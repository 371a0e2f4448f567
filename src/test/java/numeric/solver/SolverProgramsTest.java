/*
 * Checks each program of numeric.solver. The image-filling programs run in a child JVM on a 64x64
 * PGM ramp with a square hole of zeros; holeError fits a line a+bx to the known pixels and
 * measures how far the filled hole strays from it. ramp and writePgm produce the input, readPgm
 * parses any output into {w, h, pixels}, and run asserts exit status 0, using the tail of the log
 * as the message. The remaining tests call classes in this JVM, through Programs.stdout when they
 * print, on small inputs with known answers: a plane, a linear field or a flat field.
 */
package numeric.solver;

import static org.junit.jupiter.api.Assertions.*;
import static support.Programs.stdout;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import support.Programs;

/**
 * One test per program of numeric.solver. The raster solvers get a linear ramp with a hole of
 * zeros (no data); a plane is harmonic and biharmonic, so the fill must continue the ramp.
 */
class SolverProgramsTest {

    @TempDir
    Path dir;

    /**
     * The hole covers x and y from 20 to 39, 400 pixels; outside it the ramp runs from 10 at x 0
     * to 199 at x 63.
     */
    static final int N = 64, H0 = 20, H1 = 40;   // image size, hole [H0,H1)^2

    static boolean inHole(int x, int y) {
        return x >= H0 && x < H1 && y >= H0 && y < H1;
    }

    /** A 64x64 8-bit PGM with value 10+3x, 0 in the hole. */
    Path ramp() throws Exception {
        byte[] px = new byte[N * N];
        for (int y = 0; y < N; y++)
            for (int x = 0; x < N; x++)
                px[y * N + x] = (byte) (inHole(x, y) ? 0 : 10 + 3 * x);
        return writePgm("ramp.pgm", N, N, px);
    }

    Path writePgm(String name, int w, int h, byte[] px) throws Exception {
        // Binary PGM header: P5, width, height and maxval 255, each followed by one whitespace
        // byte.
        byte[] hdr = ("P5\n" + w + " " + h + "\n255\n").getBytes(StandardCharsets.US_ASCII);
        byte[] all = new byte[hdr.length + px.length];
        System.arraycopy(hdr, 0, all, 0, hdr.length);
        System.arraycopy(px, 0, all, hdr.length, px.length);
        return Files.write(dir.resolve(name), all);
    }

    /** Reads a binary 8-bit PGM: {w, h, pixels...}. */
    static int[] readPgm(Path p) throws Exception {
        // Reads four whitespace-separated tokens: magic, width, height and maxval. The magic is
        // not a number and is stored as 0; maxval is parsed but not used.
        byte[] d = Files.readAllBytes(p);
        int[] v = new int[4];
        int i = 0;
        for (int k = 0; k < 4; k++) {
            while (Character.isWhitespace(d[i])) i++;
            int j = i;
            while (!Character.isWhitespace(d[j])) j++;
            v[k] = k == 0 ? 0 : Integer.parseInt(new String(d, i, j - i, StandardCharsets.US_ASCII));
            i = j;
        }
        // Skips one whitespace byte after maxval; the binary pixels start there.
        i++;
        int w = v[1], h = v[2];
        // Width and height go in slots 0 and 1 and the pixels follow in row order, so pixel (x,y)
        // is r[2+y*w+x].
        int[] r = new int[2 + w * h];
        r[0] = w;
        r[1] = h;
        for (int k = 0; k < w * h; k++) r[2 + k] = d[i + k] & 0xff;
        return r;
    }

    /** Largest distance of the hole's pixels from the line a+bx fitted to rows 1..h-2 outside it. */
    static double holeError(Path p) throws Exception {
        int[] img = readPgm(p);
        int w = img[0], h = img[1];
        assertEquals(N, w);
        assertEquals(N, h);
        // Least squares over rows 1 to h-2, leaving out the first and last rows and skipping hole
        // pixels.
        double n = 0, sx = 0, sxx = 0, sv = 0, sxv = 0;
        for (int y = 1; y < h - 1; y++)
            for (int x = 0; x < w; x++)
                if (!inHole(x, y)) {
                    double v = img[2 + y * w + x];
                    n++; sx += x; sxx += x * x; sv += v; sxv += x * v;
                }
        // Normal equations for v = a+bx: b = (nΣxv - ΣxΣv)/(nΣx² - (Σx)²), a = (Σv - bΣx)/n; on
        // the untouched ramp they give a 10 and b 3.
        double b = (n * sxv - sx * sv) / (n * sxx - sx * sx), a = (sv - b * sx) / n;
        // Fails on any output whose slope has fallen to 2 or below.
        assertTrue(b > 2, "the ramp must survive");
        double err = 0;
        for (int y = H0; y < H1; y++)
            for (int x = H0; x < H1; x++)
                err = Math.max(err, Math.abs(img[2 + y * w + x] - (a + b * x)));
        return err;
    }

    /** Runs a program the way a user does, in its own JVM with dir as working directory. */
    String run(String cls, String... args) throws Exception {
        int rc = Programs.run(dir, cls, args);
        String out = Programs.log(dir);
        // Only the last 2000 characters of the log go into the failure message, and the supplier
        // builds it only on failure.
        assertEquals(0, rc, () -> cls + " failed: " + out.substring(Math.max(0, out.length() - 2000)));
        return out;
    }

    @Test
    void relaxSolverFillsTheHoleWithTheRamp() throws Exception {
        ramp();
        run("numeric.solver.RelaxSolver", "ramp.pgm", "out.pgm", "4");
        assertTrue(holeError(dir.resolve("out.pgm")) <= 1.5);
    }

    @Test
    void biharmonicSolverConvergesToTheRamp() throws Exception {
        ramp();
        run("numeric.solver.BiharmonicSolver", "ramp.pgm", "a.pgm", "10");
        run("numeric.solver.BiharmonicSolver", "ramp.pgm", "b.pgm", "40");
        double coarse = holeError(dir.resolve("a.pgm")), fine = holeError(dir.resolve("b.pgm"));
        // The run with the larger last argument must come closer to the line, and its error must
        // be under 12.
        assertTrue(fine < coarse && fine < 12, coarse + " " + fine);
    }

    @Test
    void diffuserFillsTheHoleWithTheRamp() throws Exception {
        ramp();
        run("numeric.solver.Diffuser", "ramp.pgm", "out.pgm", "200", "0.5");
        assertTrue(holeError(dir.resolve("out.pgm")) <= 1.5);
    }

    @Test
    void diffusionFilterFillsTheHoleWithTheRamp() throws Exception {
        ramp();
        run("numeric.solver.DiffusionFilter", "ramp.pgm", "out.pgm", "200", "1");
        assertTrue(holeError(dir.resolve("out.pgm")) <= 2);
    }

    @Test
    void laplacianDiffuserFillsTheHoleWithTheRamp() throws Exception {
        ramp();
        run("numeric.solver.LaplacianDiffuser", "ramp.pgm", "out.pgm", "500");
        assertTrue(holeError(dir.resolve("out.pgm")) <= 1.5);
    }

    @Test
    void biharmonicRelaxerConvergesToTheRamp() throws Exception {
        ramp();
        run("numeric.solver.BiharmonicRelaxer", "ramp.pgm", "a.pgm", "2000", "1");
        run("numeric.solver.BiharmonicRelaxer", "ramp.pgm", "b.pgm", "20000", "1");
        double coarse = holeError(dir.resolve("a.pgm")), fine = holeError(dir.resolve("b.pgm"));
        // Same check with a looser bound: the second run's error must be smaller and under 25.
        assertTrue(fine < coarse && fine < 25, coarse + " " + fine);
    }

    @Test
    void pyramidSmootherWritesItsStages() throws Exception {
        ramp();
        run("numeric.solver.PyramidSmoother", "ramp.pgm", "out.pgm", "10", "1");
        assertTrue(holeError(dir.resolve("out.pgm")) < 25);
        // Besides out.pgm, the program leaves pyramid.pgm and smooth.pgm, each larger than the
        // 4096 pixel bytes.
        assertTrue(Files.size(dir.resolve("pyramid.pgm")) > N * N);
        assertTrue(Files.size(dir.resolve("smooth.pgm")) > N * N);
    }

    @Test
    void multigridSolver2FillsTheHoleWithTheRamp() throws Exception {
        ramp();
        run("numeric.solver.MultigridSolver2", "ramp.pgm", "out.pgm", "3");
        double err = holeError(dir.resolve("out.pgm"));   // it solves on a resampled power-of-two grid
        assertTrue(err <= 1.5, "" + err);
    }

    @Test
    void imageResampler2ReproducesAPlane() throws Exception {
        // A 24x24 plane 10+3x+2y with an 8x8 square of zeros at x and y 8 to 15.
        int w = 24;
        byte[] px = new byte[w * w];
        for (int y = 0; y < w; y++)
            for (int x = 0; x < w; x++)
                px[y * w + x] = (byte) (x >= 8 && x < 16 && y >= 8 && y < 16 ? 0 : 10 + 3 * x + 2 * y);
        writePgm("in.pgm", w, w, px);
        run("numeric.solver.ImageResampler2", "in.pgm", "out.pgm");
        // For example, x=y=0 maps 10 to 0, and x=y=23 maps 125 to 115*255/115 = 255, each within
        // 1.
        int[] img = readPgm(dir.resolve("out.pgm"));
        for (int y = 0; y < w; y++)
            for (int x = 0; x < w; x++)   // scaled to 0..255 over the plane's range 10..125
                assertEquals((3 * x + 2 * y) * 255.0 / 115, img[2 + y * w + x], 1);
    }

    @Test
    void interpolatorsPassThroughTheirPoints() {
        for (Runnable main : new Runnable[] {
                () -> GaussianRbfInterpolator.main(new String[0]),
                () -> ThinPlateSplineInterpolator.main(new String[0]) }) {
            // Lines are indexed from the end, so any text printed before the samples does not
            // shift them.
            List<String> lines = stdout(main::run).lines().toList();
            int n = lines.size();
            assertEquals(0f, Float.parseFloat(lines.get(n - 21)), 1e-5);   // at (0,0)
            assertEquals(0.5f, Float.parseFloat(lines.get(n - 11)), 1e-5); // at (.5,.5)
        }
        // a plane is reproduced exactly by the thin-plate spline
        double[][] locs = {{0, 0}, {1, 0}, {0, 1}, {1, 1}, {0.3, 0.6}};
        double[] vals = new double[5];
        for (int i = 0; i < 5; i++) vals[i] = 1 + 2 * locs[i][0] - locs[i][1];
        Interpolant tps = new ThinPlateSplineInterpolator(locs, vals);
        // Four square corners and one inner point lie on the plane 1+2x-y; at (0.7, 0.2) it gives
        // 1+1.4-0.2 = 2.2.
        assertEquals(1 + 2 * 0.7 - 0.2, tps.evaluate(0.7f, 0.2f), 1e-4);
    }

    @Test
    void regionLabelerSolvesThePoissonFill() throws Exception {
        // The child writes poisson.pgm, 50 by 40 pixels, into dir.
        run("numeric.solver.RegionLabeler");
        int[] img = readPgm(dir.resolve("poisson.pgm"));
        assertEquals(50, img[0]);
        assertEquals(40, img[1]);
        // a linear field is harmonic: the solver must give it back in the masked region
        double[][] v = new double[12][15];
        int[][] mask = new int[12][15];
        for (int y = 0; y < 12; y++)
            for (int x = 0; x < 15; x++) {
                v[y][x] = 3 + 0.5 * x - 2 * y;
                // The masked cells, x 3 to 11 and y 3 to 8, are zeroed so their values must come
                // from the boundary; (5,4) must come back as 3+2.5-8 = -2.5.
                if (x > 2 && x < 12 && y > 2 && y < 9) { mask[y][x] = 1; v[y][x] = 0; }
            }
        // masked cells on the grid's edge: a flat field stays flat
        double[][] flat = new double[4][5];
        int[][] edge = new int[4][5];
        for (double[] row : flat) java.util.Arrays.fill(row, 7);
        // Four masked cells, each on the border: one in the top row, two in the right column and
        // one in the bottom row.
        edge[0][0] = edge[1][4] = edge[2][4] = edge[3][2] = 1;
        double[][][] r = new double[2][][];
        // Both solvers run under stdout so their printing is captured; r carries the results out
        // of the lambda.
        stdout(() -> { r[0] = new PoissonSolver(v, mask).compute(); r[1] = new PoissonSolver(flat, edge).compute(); });
        java.nio.file.Files.deleteIfExists(java.nio.file.Path.of("coeffs.txt")); // the solver saves its coefficients in the working directory
        for (int y = 0; y < 12; y++)
            for (int x = 0; x < 15; x++)
                assertEquals(3 + 0.5 * x - 2 * y, r[0][y][x], 1e-9);
        for (double[] row : r[1])
            for (double cell : row)
                assertEquals(7, cell, 1e-9);
    }

    @Test
    void imageTestsLaplaceFillMatchesPoissonReference() throws Exception {
        run("numeric.solver.ImageTests");
        // Each of the five images must be 40 pixels wide.
        for (String f : new String[] {"input.pgm", "poisson.pgm", "laplace.pgm", "multigrid.pgm", "filter.pgm"})
            assertEquals(40, readPgm(dir.resolve(f))[0], f);
        int[] poisson = readPgm(dir.resolve("poisson.pgm"));
        int[] laplace = readPgm(dir.resolve("laplace.pgm"));
        int[] multigrid = readPgm(dir.resolve("multigrid.pgm"));
        // Compares every pixel from slot 2 on: laplace within 1 of poisson, multigrid within 3.
        for (int k = 2; k < poisson.length; k++) {
            assertEquals(poisson[k], laplace[k], 1);
            assertEquals(poisson[k], multigrid[k], 3);
        }
    }

    @Test
    void relaxationSolverApproachesPiecewiseLinear() {
        // State is static: initialize comes first, and values is read only after 200000 calls to
        // smoothOnce.
        RelaxationSolver.initialize();
        for (int i = 0; i < 200000; i++) RelaxationSolver.smoothOnce();
        // Expected: v[230] = -0.9+0.95 = 0.05, halfway along its linear piece, and v[75] = -0.5,
        // halfway along the other.
        float[] v = RelaxationSolver.values;
        assertEquals(-0.9f + 70 * 1.9f / 140, v[230], 1e-3);   // between fixed points 160 (-0.9) and 300 (1)
        assertEquals(-0.5f, v[75], 1e-3);                       // between the end (0) and 150 (-1)
    }
}
