/*
 * Stores a square float grid of side 2^bits as data[y][x] and exposes it through copy-in and
 * copy-out row and column buffers. Callers allocate buffers once with newRow or newColumn and
 * reuse them across loops. readRow, writeRow and readColumn assert that the buffer length equals
 * the side. Helpers compare sizes and multiply grids cell by cell.
 */
package numeric;

import app.Assert;
import app.ComplexPrinter;
import app.imaging.FloatGrids;

//
// for FFT and other 2D sized array operations
//
public final class Grid2D {
    
    String label;
    
    // assume square for now
    int log2Size;
    int size;

    float[][] data;

    public final int getWidth() { return size; }
    public final int getHeight() { return size; }
    public final int getLog2Width() { return log2Size; }
    public final int getLog2Height() { return log2Size; }
    public final float[][] getData() { return data; }
    
    public static final void checkSameSize(Grid2D d1, Grid2D d2) {
        // Comparing sides is enough because every grid is square.
        Assert.check(d1.size == d2.size);
    }

    public static final void checkAllSameSize(Grid2D a, Grid2D b, Grid2D c) {
        // b and c are each checked against a.
        a.checkSameSize(a ,b);
        a.checkSameSize(a, c);
    }

    // allocate buffers compatible with the grid
    public final float[] newRow() {
        return new float[size];
    }
    public final float[] newColumn() {
        return new float[size]; // grid is square
    }
    
    // copy row y into the supplied array
    public final void readRow(int y, float[] row) {
        Assert.check(row.length==size);
        // Values are copied, so later changes to row do not affect the grid.
        float[] vec = data[y];
        for (int x = 0; x < size; x++) {
            row[x] = vec[x];
        }
    }

    // copy the supplied array into row y
    public final void writeRow(int y, float[] row) {
        Assert.check(row.length == size);
        float[] vec = data[y];
        for (int x = 0; x < size; x++) {
            vec[x] = row[x];
        }
    }

    // read column
    public final void readColumn(int x, float[] col) {
        
        Assert.check(col.length == size);
        for (int y = 0; y < size; y++) {
            col[y] = data[y][x];
        }
    }

    public final void writeColumn(int x, float[] col) {
        for (int y = 0; y < size; y++) {
            data[y][x] = col[y];
        }
    }
    
    public final void release() {
        FloatGrids.clearGrid(this.data);
    }

    public final void scale(float scale) {
        if (BeamPropagation.debug) ComplexPrinter.print(
            new StringBuffer(decodeString("")).append(scale).toString());
        FloatGrids.scaleGrid(this.getData(), scale);
    }
    
    public static final void multiplyInPlace(Grid2D a, Grid2D b) {
        if (BeamPropagation.debug) ComplexPrinter.print(decodeString(""));
        multiplyInto(a, b, a);
    }

    public static final void multiplyInto(Grid2D a, Grid2D b, Grid2D into) {
        if (BeamPropagation.debug) ComplexPrinter.print(decodeString(""));
        int H = a.getHeight();
        // Buffers are sized from a, and readRow asserts they fit b, so b must have a's side. into
        // may be a itself, because each row is read fully before the product row is written.
        int W = a.getWidth();
        float[] as = a.newRow();
        float[] bs = a.newRow();
        float[] vec = a.newRow();
        for (int y = 0; y < H; y++) {
            a.readRow(y, as);
            b.readRow(y, bs);
            for (int x = 0; x < W; x++) {
                vec[x] = as[x] * bs[x];
            }
            into.writeRow(y, vec);
        }
    }

    public Grid2D(String label, int bits) {
        this.label = label;
        this.log2Size = bits;
        // bits = 9 gives a 512 by 512 grid, zero-filled by Java.
        this.size = 1<<log2Size;
        this.data = new float[size][size];
    }

// XOR-decodes an embedded string with a repeating five-value key
private static String decodeString(String enc) {
char[] out = enc.toCharArray();
int n = out.length;
for (int i = 0; i < n; ++i) {
char ch = out[i];
int key;
switch (i % 5) {
case 0: key = (int)('s'); break;
case 1: key = (int)('\030'); break;
case 2: key = (int)('J'); break;
case 3: key = (int)('\030'); break;
default: key = (int)(' '); break;
}
out[i] = (char)(ch ^ key);
}
return new String(out);
}
}
