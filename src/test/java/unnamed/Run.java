package unnamed;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import app.imaging.Grid;
import app.imaging.ImageConverter;

/** Test helper: makes frames and flow files (the programs run through support.Programs). */
class Run {

    /** A smooth 8-bit pattern moved by (dx,dy): value at (x,y) is pattern(x-dx, y-dy). */
    static double pattern(double x, double y) {
        // The values lie within 128 ± 90, that is 38..218, so the clamps in the writers never
        // trigger on this pattern.
        return 128 + 50 * Math.sin(x * 0.35) * Math.cos(y * 0.3) + 40 * Math.sin(0.2 * x + 0.25 * y);
    }

    /** Writes a binary PGM (8 bit) of pattern shifted by (dx,dy). */
    static void writePattern(Path file, int w, int h, double dx, double dy) throws IOException {
        byte[] b = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                b[y * w + x] = (byte) Math.max(0, Math.min(255, (int) Math.round(pattern(x - dx, y - dy))));
        try (FileOutputStream out = new FileOutputStream(file.toFile())) {
            out.write(("P5\n" + w + " " + h + "\n255\n").getBytes("US-ASCII"));
            out.write(b);
        }
    }

    /** Writes a binary PGM (8 bit) of a low-contrast texture (12 waves of random direction, frequency and phase,
     *  amplitude 6 each, from a fixed seed) moved by (dx,dy). */
    static void writeTexture(Path file, int w, int h, double dx, double dy) throws IOException {
        // Seed 1 gives every call the same 12 waves, so frames differ only by (dx,dy). The draws
        // must stay in this order for that to hold.
        java.util.Random r = new java.util.Random(1);
        double[][] k = new double[12][];
        for (int i = 0; i < k.length; i++) {
            double f = 0.08 + 0.25 * r.nextDouble(), a = 2 * Math.PI * r.nextDouble();
            k[i] = new double[] {f * Math.cos(a), f * Math.sin(a), 2 * Math.PI * r.nextDouble()};
        }
        byte[] b = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                double v = 128;
                // The sum is 128 ± 72 at most, well inside 0..255.
                for (double[] c : k) v += 6 * Math.sin(c[0] * (x - dx) + c[1] * (y - dy) + c[2]);
                b[y * w + x] = (byte) Math.max(0, Math.min(255, (int) Math.round(v)));
            }
        try (FileOutputStream out = new FileOutputStream(file.toFile())) {
            out.write(("P5\n" + w + " " + h + "\n255\n").getBytes("US-ASCII"));
            out.write(b);
        }
    }

    /** Writes a binary PPM: red = the pattern, green = its inverse, blue = a ramp. */
    static void writeColor(Path file, int w, int h) throws IOException {
        byte[] b = new byte[3 * w * h];
        for (int y = 0, i = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // The value is truncated, not rounded, so green is exactly 255 - red.
                int v = (int) pattern(x, y);
                // 4*x wraps past 255 once x reaches 64, so the blue ramp is monotone only for
                // widths up to 64.
                b[i++] = (byte) v; b[i++] = (byte) (255 - v); b[i++] = (byte) (4 * x);
            }
        try (FileOutputStream out = new FileOutputStream(file.toFile())) {
            out.write(("P6\n" + w + " " + h + "\n255\n").getBytes("US-ASCII"));
            out.write(b);
        }
    }

    /** Writes a flow file of a constant (u,v). */
    static void writeFlow(Path file, int w, int h, float u, float v) throws IOException {
        // The layout is [component][y][x]: index 0 is u, index 1 is v.
        float[][][] f = new float[2][h][w];
        for (int y = 0; y < h; y++) {
            Arrays.fill(f[0][y], u);
            Arrays.fill(f[1][y], v);
        }
        FlowUtil.writeFloatFlow(file.toString(), f);
    }

    /** Copies the default properties into dir/src/main/resources/flow.properties, with the extra lines appended. */
    static void props(Path dir, String... extra) throws IOException {
        Path p = dir.resolve("src/main/resources/flow.properties");
        Files.createDirectories(p.getParent());
        // The path is relative to the working directory, so this needs the tests to run from the
        // project root.
        String text = Files.readString(Path.of("src/main/resources/flow.properties"));
        // Appended lines follow the defaults; java.util.Properties keeps the last value of a
        // repeated key, so extras override.
        for (String e : extra) text += "\n" + e;
        Files.writeString(p, text + "\n");
    }

    /** Mean of a over the rows y0..y1-1 and columns x0..x1-1. */
    static double mean(float[][] a, int x0, int y0, int x1, int y1) {
        double s = 0;
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) s += a[y][x];
        // x1 and y1 are exclusive. An empty window divides 0.0 by 0 and gives NaN.
        return s / ((x1 - x0) * (y1 - y0));
    }

    static Grid[] read(Path file) throws IOException {
        return ImageConverter.readAuto(file.toString());
    }

    static double mean(float[][] a) {
        double s = 0;
        for (float[] r : a) for (float v : r) s += v;
        // This assumes a non-empty, rectangular array; every row is taken to be as long as row 0.
        return s / (a.length * a[0].length);
    }
}
