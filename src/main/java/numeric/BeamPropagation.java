/*
 * Filters real 2D data in the frequency domain by holding a complex field as two equal square
 * Grid2D layers. Each complex value keeps its first component in amplitude and its second in
 * phase. Data enters the amplitude layer through fromImage or fromArray, with phase left zero.
 * propagate transforms it with row FFTs and then column FFTs, shiftBoth centres the spectrum, a
 * WindowFunction or mask weights it, shiftBoth restores it, and runSimulation inverts it. Only the
 * amplitude layer is written back out. The static flags debug and linearScaling are shared by
 * every instance and decide progress printing and where the 1/N factors are applied.
 */
package numeric;

import app.Assert;
import app.ComplexPrinter;
import app.imaging.FloatGrids;
import app.imaging.Grid;
import app.imaging.ImageConverter;

//
// Fourier filtering of complex fields held as two square power-of-two grids
//
public final class BeamPropagation {

    /**
     * When set, methods print progress every 100 rows or columns, and applyMask also reports value
     * ranges; setDebug changes it for all instances.
     */
    public static boolean debug = false;
    public static WindowFunction window = new RaisedCosineWindow();
    /**
     * With linearScaling set, propagate divides by N each time it runs; otherwise only
     * runSimulation divides, by N*N. A forward plus inverse pass therefore scales by 1/(N*N)
     * either way.
     */
    static boolean linearScaling = false;

    /**
     * Both layers are created with the same log2 size in the constructor, and methods index both
     * with the amplitude layer's dimensions.
     */
    Grid2D amplitude;
    Grid2D phase;

    String label;

    //
    // simple utilities
    //

    // log2 of the square grid size needed to hold the given pixels
    public static final int largerPowerOfTwo(int a, int b) {
        int s = a;
        if (b > s) s = b;
        // Only the larger dimension matters because the grid is square; for example, a 600 by 400
        // image passes 600.
        return MathUtil.log2Ceil(s);
    }

    public final int getWidth() {
        return amplitude.size;
    }

    public final int getHeight() {
        // Same as the width because the grid is square.
        return amplitude.size;
    }

    public static final void setDebug(boolean b) {
        debug = b;
    }
    
    public final float[] createBuffer() {
        // The buffer has the grid's side length, so it suits readRow and writeRow on either layer.
        return amplitude.newRow();
    }

    // multiply complex numbers stored as {re, im} (c = ab)
    static final void multiplyComplex(float[] a, float[] b, float c[]) {
        // c must be a distinct array: if it were a, c[0] would overwrite a[0] before the second
        // line reads it. Example (1+2i)(3+4i): 3-8 = -5 and 4+6 = 10, giving -5+10i.
        c[0] = a[0] * b[0] - a[1] * b[1];
        c[1] = a[0] * b[1] + a[1] * b[0];
    }
    
    //
    // 2D FFT of the field: rows first, then columns
    //
    public static final void propagate(BeamPropagation d) {

        int h = d.amplitude.getHeight();
        int w = d.amplitude.getWidth();

        if (debug) {
            ComplexPrinter.print(decodeString(""), w, h);
        }

        // Buffers are allocated once and reused; row y of both layers forms the two components of
        // one 1D transform of length 2^log2Width.
        float[] ax = d.amplitude.newRow();
        float[] px = d.phase.newRow();

        // fft rows
        for (int y = 0; y < h; y++) {
            if (debug && y % 100 == 0) {
                ComplexPrinter.print(decodeString(""), y);
            }
            d.amplitude.readRow(y, ax);
            d.phase.readRow(y, px);
            Fft1D.fftInPlace(ax, px, d.amplitude.getLog2Width());
            d.amplitude.writeRow(y, ax);
            d.phase.writeRow(y, px);
        }

        // The column pass runs on the row-transformed data, which completes the separable 2D
        // transform; column buffers have the row length because the grid is square.
        float[] ay = d.amplitude.newColumn();
        float[] py = d.amplitude.newColumn();

        // fft columns
        for (int x = 0; x < w; x++) {
            if (debug && x % 100 == 0) {
                ComplexPrinter.print(decodeString(""), x);
            }
            d.amplitude.readColumn(x, ay);
            d.phase.readColumn(x, py);
            Fft1D.fftInPlace(ay, py, d.amplitude.getLog2Height());
            d.amplitude.writeColumn(x, ay);
            d.phase.writeColumn(x, py);
        }

        // In linear mode this applies the first 1/N; the propagate call inside runSimulation
        // applies the second.
        if (linearScaling) normalize(d);

    }

    //
    //  inverse transform: conjugate, forward transform, conjugate,
    //  then normalize
    //
    public static final void runSimulation(BeamPropagation d) {
        if (debug) {
            ComplexPrinter.print(decodeString(""));
        }
        // Conjugating before and after a forward transform yields N*N times the inverse 2D
        // transform, and normalize removes that factor unless linear mode has already divided
        // twice.
        negateAll(d);  // conjugate before
        propagate(d);
        negateAll(d);  // conjugate after

        if (!linearScaling) normalize(d);
    }

    //
    // complex conjugate: negate every value of the phase grid
    //
    public static final void negateAll(BeamPropagation d) {
        int h = d.amplitude.getHeight();
        int w = d.amplitude.getWidth();

        // Only the second layer changes, since conjugation flips the sign of the second component;
        // one row buffer is reused.
        float[]  vec = d.phase.newRow();

        for (int y = 0; y < h; y++) {
            d.phase.readRow(y, vec);
            for (int x = 0; x < w; x++) {
                vec[x] = -vec[x];
            }
            d.phase.writeRow(y, vec);
        }
    }

    //
    // divide both grids by N (linear scaling) or by N * N
    //
    public static final void normalize(BeamPropagation d) {
        if (debug) ComplexPrinter.print(decodeString(""));
        int N = d.amplitude.getHeight();
        Assert.check(N == d.amplitude.getWidth());
        float s;
        if (linearScaling) s = N;
        else s = N * N;
        // The reciprocal is taken once so each element needs only a multiply; N = 256 gives 1/256
        // in linear mode and 1/65536 otherwise.
        s = (float) (1.0 / s);
        float[] ax = d.amplitude.newRow();
        float[] px = d.phase.newRow();
        for (int y = 0; y < N; y++) {
            d.amplitude.readRow(y, ax);
            d.phase.readRow(y, px);
            for (int x = 0; x < N; x++) {
                ax[x] *= s;
                px[x] *= s;
            }
            d.amplitude.writeRow(y, ax);
            d.phase.writeRow(y, px);
        }
    }

    //
    // quadrant shifting
    // swap halves so the frequency origin moves between corner and centre
    //

    public final void shiftBoth() {
        // For even sides, swapping halves twice restores the grid, which is why the process
        // methods call shiftBoth before and after weighting.
        swapHalves(this.amplitude);
        swapHalves(this.phase);
    }

    public static final void swapHalves(Grid2D d) {

        int m = d.getHeight();
        int mh = m / 2;
        int n = d.getWidth();
        int nh = n / 2;

        float[] vec = d.newRow(); // reuse

        // The row pass swaps left and right halves, and the column pass then swaps top and bottom,
        // so diagonal quadrants trade places. With side 8, columns 0..3 swap with 4..7 and cell
        // (0,0) ends at (4,4); a side of 1 leaves the grid unchanged.
        for (int y = 0; y < m; y++) {
            d.readRow(y, vec);
            for (int x = 0; x < nh; x++) {
                int y0 = x + nh;
                float aux = vec[x];
                vec[x] = vec[y0];
                vec[y0] = aux;
            }
            d.writeRow(y, vec);
        }

        vec = d.newColumn();

        for (int x = 0; x < n; x++) {
            d.readColumn(x, vec);
            for (int y = 0; y < mh; y++) {
                int y0 = y + mh;
                float aux = vec[y];
                vec[y] = vec[y0];
                vec[y0] = aux;
            }
            d.writeColumn(x, vec);
        }
    }

    // checkerboard alternating signs
    public static final void applyCheckerboard(Grid2D d) {

        int m = d.getHeight();
        int n = d.getWidth();

        float[] vec = d.newRow(); // reuse

        for (int y = 0; y < m; y++) {
            d.readRow(y, vec);
            for (int x = 0; x < n; x++) {
                // (x + y) & 1 is 1 for odd sums, so cells (0,1) and (1,0) are negated while (0,0)
                // and (1,1) keep their sign.
                if (1 == ((x + y) & 1)) {
                    vec[x] = -vec[x];
                }
            }
            d.writeRow(y, vec);
        }
    }

    //
    // multiply both the amplitude and phase layers by
    // the same window function, origin at the grid centre
    //
    static final void applyWindow(Grid2D d1, Grid2D d2, WindowFunction win, float scale) {
        Grid2D.checkSameSize(d1, d2);
        if (debug) {
            System.out.println(decodeString(""));
        }

        int h = d1.getHeight();
        float fh = h;
        // Coordinates are centred on index h/2, matching a spectrum already moved by shiftBoth.
        int dx = h / 2; // assume square for now
        // delta is 2/(scale*h) per cell. For h = 256 and scale 1, x = 0 gives u = -1, x = 128
        // gives 0 and x = 255 gives 127/128, so a unit-radius window just reaches the edges; scale
        // 0.5 doubles delta and shrinks the window to half the grid.
        float delta = 2.0f / scale / fh;
        float ldelta = delta / 2;

        float[] ax = d1.newRow(); // reuse
        float[] px = d2.newRow(); // reuse

        for (int y = 0; y < h; y++) {
            if (debug && y % 100 == 0) {
                System.out.println(new StringBuffer(decodeString("")).append(y).toString());
            }
            d1.readRow(y, ax);
            if (d2 != null) d2.readRow(y, px);
            else px = null;
            float v = delta * (y - dx);
            for (int x = 0; x < h; x++) {
                float u = delta * (x - dx);
                // The same real weight multiplies both components, scaling each complex value's
                // magnitude without changing its angle.
                float fz = win.weight(u,v);
                ax[x] *= fz;
                if(px!=null) px[x] *= fz;
            }
            d1.writeRow(y, ax);
            if (d2 != null) d2.writeRow(y, px);
        }
    }

    //
    // multiply both grids element by element with a real mask
    //
    static final void applyMask(Grid2D d1, Grid2D d2, float[][] mask) {
        Grid2D.checkSameSize(d1, d2);

        if (debug) {
            FloatGrids.getRange(decodeString(""), d1.getData(), null);
            if (d2 != null) {
                FloatGrids.getRange(decodeString(""), d2.getData(), null);
            }
            FloatGrids.getRange(decodeString(""), mask, null);
        }

        // mask is [y][x] and must match the grid size
        int h = d1.getHeight();
        int w = d1.getWidth();
        // The mask must match the full power-of-two grid, not the original image; only the first
        // mask row's length is checked.
        Assert.check(h == mask.length);
        Assert.check(w == mask[0].length);

        float[] ax = d1.newRow(); // reuse
        float[] px = d2.newRow();

        for (int y = 0; y < h; y++) {
            if (debug && y % 100 == 0) {
                System.out.println(new StringBuffer(decodeString("")).append(y).toString());
            }
            d1.readRow(y, ax);
            if (d2 != null) d2.readRow(y, px);
            else px = null;
            for (int x = 0; x < w; x++) {
                // Callers apply the mask between shiftBoth calls, so mask[y][x] addresses the
                // centred spectrum.
                float ampm = mask[y][x];
                ax[x] *= ampm;
                if(px!=null) px[x] *= ampm;
            }
            d1.writeRow(y, ax);
            if (d2 != null) d2.writeRow(y, px);
        }
        if (debug) {
            FloatGrids.getRange(decodeString(""), d1.getData(), null);
            if (d2 != null) FloatGrids.getRange(decodeString(""), d2.getData(), null);
        }
    }

    // window with the frequency origin at the grid corners (unshifted)
    public static final void applyWindowCentered(Grid2D d1, Grid2D d2, WindowFunction win, float scale) {
        Grid2D.checkSameSize(d1, d2);

        int h = d1.getHeight();
        float fh = h;
        int dx = h / 2;
        float sf = 2.0f / scale;
        
        float[] ax = d1.newRow(); // reuse
        float[] px = d2.newRow(); // reuse
        for (int y = 0; y < h; y++) {
            if (debug && y % 100 == 0) {
                System.out.println(new StringBuffer(decodeString("")).append(y).toString());
            }
            d1.readRow(y, ax);
            d2.readRow(y, px);
            int j = y;
            // Indices at or above h/2 wrap to negative values, placing the origin at index 0. With
            // h = 8, y = 5 becomes j = -3, and for scale 1, v = 2 * -3 / 8 = -0.75.
            if (j >= dx) j -= h;
            float v = sf * j / fh;
            
            for (int x = 0; x < h; x++) {
                int i = x;
                if (i >= dx) i -= h;
                float u = sf * i / fh;
                
                float z = win.weight(u,v);
                
                u = z;
                ax[x] *= u;
                px[x] *= u;
            }
            d1.writeRow(y, ax);
            d2.writeRow(y, px);
        }
    }

    //
    // load 16-bit image rows into the amplitude grid, scaled and offset
    //
    
    public static final BeamPropagation fromImage(Grid g, float scale, float offset) {
        // The side comes from the larger image dimension. Cells beyond the image stay zero because
        // the grids and the reused buffer start zeroed and are written only up to w and h. The
        // phase layer stays zero, so the field is real.
        int p2 = largerPowerOfTwo(g.getWidth(), g.getHeight());
        BeamPropagation d = new BeamPropagation("",p2);
        float[] ax = d.amplitude.newRow(); // reuse

        int h = g.getHeight();
        int w = g.getWidth();

        short[] vec = g.newRow();
        for (int y = 0; y < h; y++) {
            g.readRegion(0, y, w - 1, y, vec);
            for (int x = 0; x < w; x++) {
                // processImage passes a scale of about 1/4095 and an offset of -2047.5, so pixel 0
                // becomes -0.5 and pixel 4095 becomes +0.5.
                ax[x] = scale * (vec[x] + offset);
            }
            d.amplitude.writeRow(y, ax);
        }
        return d;
    }

    // write the grid back into the image, counting values outside 0..4095
    public static final void writeImage(Grid2D d, Grid g, float scale, float offset, boolean sat) {

        int h = d.getHeight();
        int w = d.getWidth();
        // Only the overlap of grid and image is converted, so padding added by fromImage is
        // dropped.
        if (g.getHeight() < h) h = g.getHeight();
        if (g.getWidth() < w) w = g.getWidth();

        float[] ax = d.newRow(); // reuse
        short[] vec = g.newRow(); // to match image

        // peg is the ceiling 4095. lo and hi record the most extreme out-of-range values, and cl
        // and ch count the low and high cases.
        int peg = 0xfff, lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE, cl = 0, ch = 0;
        for (int y = 0; y < h; y++) {
            d.readRow(y, ax);
            for (int x = 0; x < w; x++) {
                // Adding 0.5 before the int cast rounds non-negative results; with scale 4095 and
                // offset 2047.5, amplitude 0.5 gives 4095 and -0.5 gives 0.
                int val = (int) (scale * ax[x] + 0.5f + offset);
                if (val < 0) {
                    if (val < lo) lo = val;
                    if (sat) val = 0;
                    cl++;
                }
                // With sat false, an out-of-range value is counted but still stored, keeping only
                // its low 16 bits through the short cast.
                if (val > peg) {
                    if (val > hi) hi = val;
                    if (sat) val = peg;
                    ch++;
                }
                vec[x] = (short) val;
            }
            g.writeRegion(0, y, g.getWidth() - 1, y, vec);
        }

        // A summary prints only when some value fell outside the range.
        if (cl > 0) System.out.println(new StringBuffer().append(cl)
            .append(decodeString("")).append(sat ? decodeString("") : "").append(decodeString("")).append(lo).toString());
        if (ch > 0) System.out.println(new StringBuffer().append(ch)
            .append(decodeString("")).append(sat ? decodeString("") : "").append(decodeString("")).append(hi).toString());
    }

    //
    // image processing from array
    //
    
    public static final void processImage(Grid g, WindowFunction win, float scale, boolean sat) {
        float offset = -2047.5f; // centre the 0..4095 range on zero
        BeamPropagation d = fromImage(g, 0.00024420023f, offset); // about 1/4095
        // writeImage reverses the load scaling, so an unfiltered pixel p returns as (int)(p + 0.5)
        // = p.
        propagate(d);
        d.shiftBoth();
        applyWindow(d.amplitude, d.phase, win, scale);
        d.shiftBoth();
        runSimulation(d);
        writeImage(d.amplitude, g, 4095.0f, -offset, sat);
    }

    /**
     * Width comes from the first row. Data lands in the top-left corner of a zero-padded
     * power-of-two grid, and the phase layer stays zero.
     */
    public static final BeamPropagation fromArray(float[][] a) {
        int h = a.length;
        int w = a[0].length;
        int p2 = largerPowerOfTwo(w, h);
        BeamPropagation d = new BeamPropagation("",p2);
        float[] ax = d.amplitude.newRow(); // reuse

        for (int y = 0; y < h; y++) {
            float[] vec = a[y];
            for (int x = 0; x < w; x++) {
                ax[x] = vec[x];
            }
            d.amplitude.writeRow(y, ax);
        }
        return d;
    }

    public static final void copyToArray(Grid2D d, float[][] a) {
        int h = d.getHeight();
        int w = d.getWidth();

        // Copying stops at the smaller of grid and array in each dimension, so padding rows and
        // columns are discarded.
        if (a.length < h) h = a.length;
        if (a[0].length < w) w = a[0].length;

        float[] ax = d.newRow(); // reuse

        for (int y = 0; y < h; y++) {
            d.readRow(y, ax);
            float[] vec = a[y];
            for (int x = 0; x < w; x++) {
                vec[x] = ax[x];
            }
        }
    }

    public static final void processArray(float[][] a, WindowFunction win, float scale) {
        BeamPropagation d = fromArray(a);
        propagate(d);
        d.shiftBoth();
        applyWindow(d.amplitude, d.phase, win, scale);
        d.shiftBoth();
        runSimulation(d);
        // Both layers go to FloatGrids.getRange, but only the amplitude layer is copied back into
        // a.
        FloatGrids.getRange(decodeString(""), d.amplitude.getData(), null);
        FloatGrids.getRange(decodeString(""), d.phase.getData(), null);
        copyToArray(d.amplitude, a);
    }

    // same as processArray, with a mask instead of a window function
    public static final void processArrayWithMask(float[][] a, float[][] m) {
        BeamPropagation d = fromArray(a);
        propagate(d);
        d.shiftBoth();
        applyMask(d.amplitude, d.phase, m);
        d.shiftBoth();
        runSimulation(d);
        FloatGrids.getRange(decodeString(""), d.amplitude.getData(), null);
        FloatGrids.getRange(decodeString(""), d.phase.getData(), null);
        copyToArray(d.amplitude, a);
    }

    public static final void processImageWithMask(Grid g, float[][] m, boolean sat) {
        float offset = -2047.5f; // centre the 0..4095 range on zero
        // The mask must have the padded grid's side, because applyMask checks it against the grid
        // rather than the image.
        BeamPropagation d = fromImage(g, 0.00024420023f, offset); // about 1/4095
        propagate(d);
        d.shiftBoth();
        applyMask(d.amplitude, d.phase, m);
        d.shiftBoth();
        runSimulation(d);
        FloatGrids.getRange(decodeString(""), d.amplitude.getData(), null);
        FloatGrids.getRange(decodeString(""), d.phase.getData(), null);
        writeImage(d.amplitude, g, 4095.0f, -offset, sat);
    }

    public static final void processFile(String fn, float l, String out) throws Exception {
        // readAuto returns several grids; the second is filtered in place and saved.
        Grid[] g = ImageConverter.readAuto(fn);
        System.out.println(new StringBuffer().append(g).append(" ").append(l).toString());

        WindowFunction w = new CircleWindow();
        w = new TaperedWindow();
        // The filter uses a TaperedWindow at the command-line scale l, with out-of-range pixels
        // clamped.
        processImage(g[1], w, l, true);
        ImageConverter.writePgm(g[1], out);
    }

    public static final void main(String[] args) {
        // The arguments are the input path, the window scale as a float, and the output path. Any
        // parsing or processing exception goes to Assert.fatal.
        if (args.length != 3) {
            System.err.println(decodeString(""));
            System.exit(1);
        }
        try {
            float l = Float.parseFloat(args[1]);
            processFile(args[0], l, args[2]);
        } catch (Exception e) {
            Assert.fatal(e);
        }
    }

    /**
     * Both layers share log2Size, so a value of 9 gives two zero-filled 512 by 512 grids.
     */
    public BeamPropagation(String label, int log2Size) {
        this.amplitude = new Grid2D(new StringBuffer().append(label).append(decodeString("")).toString(), log2Size);
        this.phase = new Grid2D(new StringBuffer().append(label).append(decodeString("")).toString(), log2Size);
    }
// XOR-decodes an embedded string with a repeating five-value key
private static String decodeString(String enc) {
char[] out = enc.toCharArray();
int n = out.length;
// Character i is XORed with the key for i mod 5, so the output has the input's length and applying
// the method twice restores the input.
for (int i = 0; i < n; ++i) {
char ch = out[i];
int key;
switch (i % 5) {
case 0: key = (int)('i'); break;
case 1: key = (int)('/'); break;
case 2: key = (int)('\016'); break;
case 3: key = (int)('['); break;
default: key = (int)('M'); break;
}
out[i] = (char)(ch ^ key);
}
return new String(out);
}
}
