/*
 * Checks each program of package numeric in two ways. Its main runs either in a child JVM through
 * run, which asserts exit status 0 and returns the child's log, or in this JVM through
 * Programs.stdout, which captures System.out. Static methods of the same classes are then called
 * on small inputs whose answers are known in closed form. One-element arrays such as p, w, r and
 * err carry results out of the lambdas given to stdout, since those lambdas may capture only
 * effectively final locals. Files are read and written in the JUnit temporary directory, which is
 * also the children's working directory.
 */
package numeric;

import static org.junit.jupiter.api.Assertions.*;
import static support.Programs.stdout;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import support.Programs;

/** One test per program of package numeric (the windowed MixtureDemo: its EM fit only). */
class NumericProgramsTest {

    @TempDir
    Path dir;

    /** Runs a main that calls System.exit in its own JVM, in dir. */
    static String run(Path dir, String cls, String... args) throws Exception {
        // The supplier builds the failure message only when the assertion fails.
        assertEquals(0, Programs.run(dir, cls, args), () -> cls + " failed");
        return Programs.log(dir);
    }

    /** Writes a 32x32 P6 image with the given green channel, runs BeamPropagation, returns the PGM's pixels. */
    int[] beam(int[] green, String scale) throws Exception {
        // The header is 13 bytes; pixel data starts at index 13, three bytes for each of the 1024
        // pixels.
        byte[] hdr = "P6\n32 32\n255\n".getBytes();
        byte[] img = new byte[hdr.length + 3 * 1024];
        System.arraycopy(hdr, 0, img, 0, hdr.length);
        for (int i = 0; i < 1024; i++) {
            // Red is fixed at 200 and green takes the caller's value; blue keeps the array's
            // initial 0, so only green varies.
            img[hdr.length + 3 * i] = (byte) 200;
            img[hdr.length + 3 * i + 1] = (byte) green[i];
        }
        Files.write(dir.resolve("in.ppm"), img);
        run(dir, "numeric.BeamPropagation", "in.ppm", scale, "out.pgm");
        byte[] out = Files.readAllBytes(dir.resolve("out.pgm"));
        // The output must be a binary PGM whose header is also 13 bytes long, so its pixels start
        // at byte 13.
        assertEquals("P5\n32 32\n255\n", new String(out, 0, 13));
        int[] px = new int[1024];
        // & 0xff turns the signed bytes back into 0..255.
        for (int i = 0; i < 1024; i++) px[i] = out[13 + i] & 0xff;
        return px;
    }

    @Test
    void beamPropagationFiltersTheSecondChannel() throws Exception {
        int[] green = new int[1024];
        // Blocks 4 columns wide alternate with bands of 4 rows: i=37 is x 5, y 1, where (1+0)%2 is
        // odd, giving 40+5*5 = 65.
        for (int i = 0; i < 1024; i++) green[i] = ((i % 32) / 4 + i / 128) % 2 == 0 ? 20 : 40 + 5 * (i % 32);
        // Values run from 20 to 195 and all fit in a byte, so the round trip can be compared
        // exactly.
        assertArrayEquals(green, beam(green, "1000"));        // a window that passes all frequencies
        java.util.Arrays.fill(green, 100);
        int[] low = beam(green, "0.5");                       // a narrow window keeps the constant
        for (int v : low) assertEquals(100, v);
    }

    @Test
    void complexGridResizeInterpolatesTheSampledFunction() throws Exception {
        String out = stdout(() -> ComplexGrid.main(new String[0]));
        assertEquals(8 + 16, out.lines().filter(l -> !l.isEmpty()).count());
        // band-limited grid: doubling the spectrum and transforming back keeps the old samples at even points
        int w = 8, h = 4;
        // Each axis holds one frequency, below half the grid size, so enlarging the spectrum adds
        // nothing new.
        double[][] d = new double[w][h];
        for (int i = 0; i < w; i++)
            for (int j = 0; j < h; j++)
                d[i][j] = Math.cos(2 * Math.PI * i / w) + Math.sin(2 * Math.PI * j / h);
        ComplexGrid cg = new ComplexGrid(d);
        cg.transform();
        // The expected value is 8*4/2 = 16; the sin term adds nothing at this index.
        assertEquals(w * h / 2.0, cg.toComplexMatrix()[1][0][0], 1e-9);   // cos term: N/2 at frequency (1,0)
        // Resizing to 16x8 and transforming again gives twice the sample density:
        // cos(πi/8)+sin(πj/4) equals the old samples at even i and j.
        cg.resize(2 * w, 2 * h);
        cg.transform();
        double[][] r = cg.toRealMatrix();
        for (int i = 0; i < 2 * w; i++)
            for (int j = 0; j < 2 * h; j++)
                assertEquals(Math.cos(Math.PI * i / w) + Math.sin(Math.PI * j / h), r[i][j], 1e-9);
        // any grid: the half-size terms are split too, so the old samples stay at the even points
        for (int i = 0; i < w; i++)
            for (int j = 0; j < h; j++)
                d[i][j] = i * j % 5;
        // i*j%5 is not band-limited; for example d[3][3] = 9%5 = 4 must come back at r[6][6].
        cg = new ComplexGrid(d);
        cg.transform();
        cg.resize(2 * w, 2 * h);
        cg.transform();
        r = cg.toRealMatrix();
        for (int i = 0; i < w; i++)
            for (int j = 0; j < h; j++)
                assertEquals(d[i][j], r[2 * i][2 * j], 1e-9);
    }

    @Test
    void squareRootBenchmarkAndNewtonIterations() {
        // main prints a single float, which is only checked to lie between 0 and 30.
        float printed = Float.parseFloat(stdout(() -> SquareRoot.main(new String[0])).trim());
        assertTrue(printed > 0 && printed < 30);
        assertEquals(Math.sqrt(2), SquareRoot.sqrtDoubleNewton(2f), 1e-6);
        assertEquals(7f, SquareRoot.sqrtFiveIterations(49f), 1e-5);
    }

    @Test
    void fft1dBenchmarkSumsImaginaryInputAndMatchesDft() throws Exception {
        // The first output line must be 0 and the second 1024*19999 = 20478976.
        List<String> lines = run(dir, "numeric.Fft1D").lines().toList();
        assertEquals(0f, Float.parseFloat(lines.get(0)));
        assertEquals(1024f * 19999f, Float.parseFloat(lines.get(1)));   // DC term of 1024 values 19999i
        int n = 16;
        float[] re = new float[n], im = new float[n];
        // Damped sine input with im left at zero; the result is compared with a direct DFT using
        // e^(-2πifk/n), and the last argument is 4 for n = 16.
        for (int k = 0; k < n; k++) re[k] = (float) Math.exp(-0.375 * k) * (float) Math.sin(0.375 * k);
        float[] re0 = re.clone();
        Fft1D.fftInPlace(re, im, 4);
        for (int f = 0; f < n; f++) {
            double sr = 0, si = 0;
            for (int k = 0; k < n; k++) {
                sr += re0[k] * Math.cos(2 * Math.PI * f * k / n);
                // The minus sign follows from the negative exponent of the forward transform: the
                // imaginary part sums -x·sin.
                si -= re0[k] * Math.sin(2 * Math.PI * f * k / n);
            }
            assertEquals(sr, re[f], 1e-5);
            assertEquals(si, im[f], 1e-5);
        }
    }

    @Test
    void icaDemoWhitensToUnitCovariance() throws Exception {
        assertFalse(run(dir, "numeric.IcaDemo").isEmpty());
        // Two mixed signals; after centerColumns removes the column means, the SVD projection must
        // have identity covariance.
        double[][] x = new double[200][2];
        for (int i = 0; i < x.length; i++) {
            double a = Math.sin(i * 0.37), b = Math.cos(i * 1.91);
            x[i][0] = a + 0.5 * b;
            x[i][1] = 0.2 * a - 2 * b;
        }
        VarianceAnalysis.centerColumns(x);
        double[][][] p = new double[1][][];
        stdout(() -> p[0] = VarianceAnalysis.projectWithSvd(x));
        double[][] c = VarianceAnalysis.covariance(p[0], false, false);
        assertEquals(1, c[0][0], 1e-9);
        assertEquals(0, c[0][1], 1e-9);
        assertEquals(1, c[1][1], 1e-9);
        // FastICA on whitened sources (uniform, Gaussian): expectations over the samples find the uniform axis
        java.util.Random g = new java.util.Random(7);
        double[][] s = new double[2000][2];
        for (int i = 0; i < s.length; i++) {
            // Uniform on [-√3, √3] has variance 1, like the Gaussian column, so the sources are
            // already white.
            s[i][0] = Math.sqrt(3) * (2 * g.nextDouble() - 1);
            s[i][1] = g.nextGaussian();
        }
        double[][][] w = new double[1][][];
        stdout(() -> w[0] = IcaDemo.fastIca(s, 50));
        // The first weight vector must lie along the uniform axis: |w[0][0]| near 1, with either
        // sign accepted.
        assertEquals(1, Math.abs(w[0][0][0]), 0.02);
    }

    @Test
    void jacobiEigenOnKnownMatrix() {
        // main must print exactly 100 lines.
        assertEquals(100, stdout(() -> JacobiEigen.main(new String[0])).lines().count());
        float[][] a = {{2, 1}, {1, 2}};
        float[] d = new float[2];
        float[][] v = new float[2][2];
        // [[2,1],[1,2]] has eigenvalues 2±1; their order in d is not fixed, so max and min are
        // compared.
        JacobiEigen.jacobiEigen(a, d, v);
        assertEquals(3f, Math.max(d[0], d[1]), 1e-5);
        assertEquals(1f, Math.min(d[0], d[1]), 1e-5);
        // 3x3: every rotation also turns the rows between and before the pair; eigenvalues 2-sqrt2, 2, 2+sqrt2
        float[][] b = {{2, 1, 0}, {1, 2, 1}, {0, 1, 2}};
        float[] e = new float[3];
        JacobiEigen.jacobiEigen(b, e, new float[3][3]);
        // Sorting removes any dependence on the order jacobiEigen leaves the values in.
        java.util.Arrays.sort(e);
        assertArrayEquals(new float[] {2 - (float) Math.sqrt(2), 2, 2 + (float) Math.sqrt(2)}, e, 1e-5f);
    }

    @Test
    void localEmbeddingWritesDataAndEmbedding() throws Exception {
        // The child writes data.txt and embedding.txt into dir, 400 lines each.
        run(dir, "numeric.LocalEmbedding");
        List<String> data = Files.readAllLines(dir.resolve("data.txt"));
        List<String> emb = Files.readAllLines(dir.resolve("embedding.txt"));
        assertEquals(400, data.size());
        assertEquals(400, emb.size());
        double sum0 = 0, sum1 = 0;
        for (int i = 0; i < 400; i++) {
            String[] p = data.get(i).trim().split(" ");
            double r = 0;
            // The squared coordinates must sum to 1.
            for (String s : p) r += Double.parseDouble(s) * Double.parseDouble(s);
            assertEquals(1, r, 1e-9);                       // points on the unit sphere
            String[] e = emb.get(i).trim().split(" ");
            assertEquals(2, e.length);
            sum0 += Double.parseDouble(e[0]);
            sum1 += Double.parseDouble(e[1]);
        }
        // rows of W-I sum to 0: the last right singular vector is the constant one, left out; both columns are orthogonal to it
        assertEquals(0, sum0, 1e-6);
        assertEquals(0, sum1, 1e-6);
    }

    @Test
    void mathUtilInverseAgreesWithMatrixLibrary() {
        List<String> lines = stdout(() -> MathUtil.main(new String[0])).lines().toList();
        // At least 200 lines are required so that indexes up to 199 exist.
        assertTrue(lines.size() >= 200);
        for (int i = 1; i < 200; i += 2) {          // det, max error, ... for 100 random matrices
            assertTrue(Double.parseDouble(lines.get(i)) < 0.05, lines.get(i));
        }
    }

    @Test
    void randomGeneratorsReachTheMinimalStandardCheckValue() throws Exception {
        // Park & Miller: from seed 1, 10000 steps give 1043618065
        assertTrue(run(dir, "numeric.RandomGenerator").startsWith("1043618065"));
        // Both generators must reach the same value; startsWith allows more text after it.
        assertTrue(run(dir, "numeric.RandomGenerator2").startsWith("1043618065"));
    }

    @Test
    void varianceAnalysisPrintsTheFRatio() {
        List<String> lines = stdout(() -> VarianceAnalysis.main(new String[0])).lines().toList();
        // F comes from the last printed line and is recomputed here from VarianceAnalysis.DATA, k
        // groups of m values each.
        double f = Double.parseDouble(lines.get(lines.size() - 1));
        double[][] d = VarianceAnalysis.DATA;
        int k = d.length, m = d[0].length;
        double grand = 0;
        double[] mean = new double[k];
        for (int i = 0; i < k; i++) {
            for (double v : d[i]) mean[i] += v / m;
            // The mean of the group means equals the overall mean because every group has m
            // values.
            grand += mean[i] / k;
        }
        double between = 0, within = 0;
        for (int i = 0; i < k; i++) {
            between += m * (mean[i] - grand) * (mean[i] - grand);
            for (double v : d[i]) within += (v - mean[i]) * (v - mean[i]);
        }
        // Between-group mean square divided by within-group mean square, with k-1 and k*m-k
        // degrees of freedom: the one-way ANOVA F ratio.
        assertEquals((between / (k - 1)) / (within / (k * m - k)), f, 1e-9);
    }

    @Test
    void mixtureFitFindsTwoClusters() throws Exception {
        double[][] data = new double[100][2];
        for (int i = 0; i < 100; i++) {
            // Fifty points near x -0.5 and fifty near x 0.5, each off by at most 0.05: two
            // clusters of equal weight.
            double c = i < 50 ? -0.5 : 0.5;
            data[i][0] = c + 0.05 * Math.sin(i * 1.3);
            data[i][1] = 0.05 * Math.cos(i * 2.1);
        }
        double[][] mean = new double[2][2];
        double[][][] cov = new double[2][2][2];
        double[] weight = new double[2];
        double[][] z = new double[100][2];
        Exception[] err = new Exception[1];
        // Catching inside the lambda keeps fit's own exception rather than the RuntimeException
        // that stdout would wrap it in.
        stdout(() -> { try { MixtureDemo.fit(data, 50, mean, cov, weight, z); } catch (Exception e) { err[0] = e; } });
        assertNull(err[0]);
        // Component order is not fixed, so the lower and higher means are compared.
        double lo = Math.min(mean[0][0], mean[1][0]), hi = Math.max(mean[0][0], mean[1][0]);
        assertEquals(-0.5, lo, 0.02);
        assertEquals(0.5, hi, 0.02);
        // weight[0] is 0.5 whichever cluster it belongs to, because the two clusters are the same
        // size.
        assertEquals(0.5, weight[0], 0.02);
    }
}
