/*
 * Formats int, float and double vectors and matrices as text on a PrintWriter, writes float and
 * double data to a file or to the shared standard-output writer, and offers shape checks, type
 * conversions and element-wise arithmetic on plain Java arrays. The print, printPair and save
 * methods read the two static NumberFormat fields, so a setDecimalPlaces call changes the digits
 * of every later real-valued output, and most separators and labels come from the private decrypt
 * helper. Each print overload without a writer delegates to its writer version using the static
 * stdout writer. add, min and max size a result from the first operand and hand it to the matching
 * Into method, whose checks go through the assert helpers and app.Assert. Matrices are taken as
 * rectangular with sizes read from row zero, so an outer array of length zero makes the methods
 * that read m[0] throw.
 */
package numeric;

import app.Assert;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;

public final class MatrixPrinter {

    /**
     * Wraps System.out once and is shared by every print overload without a writer and by save
     * when the filename matches the decoded name; callers here flush it but never close it, so
     * System.out stays usable afterwards.
     */
    public static PrintWriter stdout = new PrintWriter(System.out);

    /**
     * Formatter for every float and double value printed or saved; it is static and mutable, so
     * setDecimalPlaces changes all later output. After the static block, 2.5 prints as 2.500 and
     * 1234.5 as 1234.500 in a locale with a dot decimal separator.
     */
    public static NumberFormat preciseFormat = NumberFormat.getInstance();

    /**
     * Given zero fraction digits in the static block; grouping keeps the locale default, so 12345
     * can print as 12,345 in an English locale.
     */
    public static NumberFormat intFormat;

    static {
        // Equal minimum and maximum fraction digits make every real value show exactly that many
        // digits, padded with zeros or rounded; disabling grouping keeps large values as one
        // unbroken token.
        preciseFormat.setMinimumFractionDigits(3);
        preciseFormat.setMaximumFractionDigits(3);
        preciseFormat.setGroupingUsed(false);
        intFormat = NumberFormat.getInstance();
        intFormat.setMinimumFractionDigits(0);
        intFormat.setMaximumFractionDigits(0);
    }

    /**
     * Sets both limits to places, so setDecimalPlaces(1) turns 3.14159 into 3.1 and 2 into 2.0 for
     * every later call that formats reals; the formatter rounds rather than truncating.
     */
    public static final void setDecimalPlaces(final int places) {
        preciseFormat.setMinimumFractionDigits(places);
        preciseFormat.setMaximumFractionDigits(places);
    }

    /**
     * Writes to the shared stdout writer and flushes it, so the text is out before the call
     * returns.
     */
    public static final void print(final String title, final int[][] m) {
        print(MatrixPrinter.stdout, title, m);
        MatrixPrinter.stdout.flush();
    }

    /**
     * Prints the title on its own line, then one line per row: a decoded prefix, then each value
     * followed by a decoded separator. The column count comes from row zero, so every row needs at
     * least that many entries, and an empty outer array throws ArrayIndexOutOfBoundsException at
     * m[0].
     */
    public static final void print(final PrintWriter pw, final String title, final int[][] m) {
        final int rows = m.length;
        final int cols = m[0].length;
        pw.println(title);
        for (int i = 0; i < rows; i++) {
            pw.print(decrypt(""));
            // Rows of up to ten values print in full; wider rows print columns 0 to 3, a decoded
            // marker, then the last two columns. With 12 columns that is indices 0, 1, 2, 3, then
            // 10 and 11, and columns 4 to 9 are left out.
            if (cols <= 10) {
                for (int j = 0; j < cols; j++) {
                    pw.print(intFormat.format(m[i][j]) + decrypt(""));
                }
            } else {
                for (int j = 0; j < 4; j++) {
                    pw.print(intFormat.format(m[i][j]) + decrypt(""));
                }
                pw.print(decrypt(""));
                for (int j = cols - 2; j < cols; j++) {
                    pw.print(intFormat.format(m[i][j]) + decrypt(""));
                }
            }
            pw.println("");
        }
        // Flushing without closing sends the text on but leaves pw open for the caller to keep
        // writing.
        pw.flush();
    }

    public static final void print(final String title, final float[][] m) {
        print(MatrixPrinter.stdout, title, m);
        MatrixPrinter.stdout.flush();
    }

    /**
     * Same layout and ten-column limit as the int version, but values go through preciseFormat, so
     * the digit count follows the latest setDecimalPlaces call.
     */
    public static final void print(final PrintWriter pw, final String title, final float[][] m) {
        final int rows = m.length;
        final int cols = m[0].length;
        pw.println(title);
        for (int i = 0; i < rows; i++) {
            pw.print(decrypt(""));
            if (cols <= 10) {
                for (int j = 0; j < cols; j++) {
                    pw.print(preciseFormat.format(m[i][j]) + decrypt(""));
                }
            } else {
                for (int j = 0; j < 4; j++) {
                    pw.print(preciseFormat.format(m[i][j]) + decrypt(""));
                }
                pw.print(decrypt(""));
                for (int j = cols - 2; j < cols; j++) {
                    pw.print(preciseFormat.format(m[i][j]) + decrypt(""));
                }
            }
            pw.println("");
        }
        pw.flush();
    }

    public static final void print(final String title, final double[][] m) {
        print(MatrixPrinter.stdout, title, m);
        MatrixPrinter.stdout.flush();
    }

    /**
     * Double counterpart of the float version; values are formatted by the same shared
     * preciseFormat.
     */
    public static final void print(final PrintWriter pw, final String title, final double[][] m) {
        final int rows = m.length;
        final int cols = m[0].length;
        pw.println(title);
        for (int i = 0; i < rows; i++) {
            pw.print(decrypt(""));
            if (cols <= 10) {
                for (int j = 0; j < cols; j++) {
                    pw.print(preciseFormat.format(m[i][j]) + decrypt(""));
                }
            } else {
                for (int j = 0; j < 4; j++) {
                    pw.print(preciseFormat.format(m[i][j]) + decrypt(""));
                }
                pw.print(decrypt(""));
                for (int j = cols - 2; j < cols; j++) {
                    pw.print(preciseFormat.format(m[i][j]) + decrypt(""));
                }
            }
            pw.println("");
        }
        pw.flush();
    }

    public static final void print(final String title, final int[] m) {
        print(MatrixPrinter.stdout, title, m);
        MatrixPrinter.stdout.flush();
    }

    /**
     * Prints the title line, then the whole vector on one line with the same ten-value limit: a
     * 15-element vector shows elements 0 to 3, a marker, then 13 and 14. An empty vector prints
     * only the title, the prefix and a line end.
     */
    public static final void print(final PrintWriter pw, final String title, final int[] m) {
        final int length = m.length;
        pw.println(title);
        pw.print(decrypt(""));
        if (length <= 10) {
            for (int i = 0; i < length; i++) {
                pw.print(intFormat.format(m[i]) + decrypt(""));
            }
        } else {
            for (int i = 0; i < 4; i++) {
                pw.print(intFormat.format(m[i]) + decrypt(""));
            }
            pw.print(decrypt(""));
            for (int i = length - 2; i < length; i++) {
                pw.print(intFormat.format(m[i]) + decrypt(""));
            }
        }
        pw.println("");
        pw.flush();
    }

    public static final void print(final String title, final float[] m) {
        print(MatrixPrinter.stdout, title, m);
        MatrixPrinter.stdout.flush();
    }

    /**
     * Float vector form; each element goes through preciseFormat.
     */
    public static final void print(final PrintWriter pw, final String title, final float[] m) {
        final int length = m.length;
        pw.println(title);
        pw.print(decrypt(""));
        if (length <= 10) {
            for (int i = 0; i < length; i++) {
                pw.print(preciseFormat.format(m[i]) + decrypt(""));
            }
        } else {
            for (int i = 0; i < 4; i++) {
                pw.print(preciseFormat.format(m[i]) + decrypt(""));
            }
            pw.print(decrypt(""));
            for (int i = length - 2; i < length; i++) {
                pw.print(preciseFormat.format(m[i]) + decrypt(""));
            }
        }
        pw.println("");
        pw.flush();
    }

    public static final void print(final String title, final double[] m) {
        print(MatrixPrinter.stdout, title, m);
        MatrixPrinter.stdout.flush();
    }

    public static final void print(final PrintWriter pw, final String title, final double[] m) {
        final int length = m.length;
        pw.println(title);
        pw.print(decrypt(""));
        if (length <= 10) {
            for (int i = 0; i < length; i++) {
                pw.print(preciseFormat.format(m[i]) + decrypt(""));
            }
        } else {
            for (int i = 0; i < 4; i++) {
                pw.print(preciseFormat.format(m[i]) + decrypt(""));
            }
            pw.print(decrypt(""));
            for (int i = length - 2; i < length; i++) {
                pw.print(preciseFormat.format(m[i]) + decrypt(""));
            }
        }
        pw.println("");
        pw.flush();
    }

    /**
     * Prints m and n side by side, row i of m, a decoded gap, then row i of n on one line. Shapes
     * are compared with Assert.check on row counts and row zero only. The cut-off here is five
     * columns, so with six columns it prints indices 0 to 3, the marker, then 4 and 5.
     */
    public static final void printPair(final PrintWriter pw, final String title, final double[][] m, final double[][] n) {
        final int rows = m.length;
        final int cols = m[0].length;
        Assert.check(n.length == m.length);
        Assert.check(n[0].length == m[0].length);
        pw.println(title);
        for (int i = 0; i < rows; i++) {
            pw.print(decrypt(""));
            if (cols <= 5) {
                for (int j = 0; j < cols; j++) {
                    pw.print(preciseFormat.format(m[i][j]) + decrypt(""));
                }
            } else {
                for (int j = 0; j < 4; j++) {
                    pw.print(preciseFormat.format(m[i][j]) + decrypt(""));
                }
                pw.print(decrypt(""));
                for (int j = cols - 2; j < cols; j++) {
                    pw.print(preciseFormat.format(m[i][j]) + decrypt(""));
                }
            }
            // This gap is what separates the row of m from the row of n on the same output line.
            pw.print(decrypt(""));
            if (cols <= 5) {
                for (int j = 0; j < cols; j++) {
                    pw.print(preciseFormat.format(n[i][j]) + decrypt(""));
                }
            } else {
                for (int j = 0; j < 4; j++) {
                    pw.print(preciseFormat.format(n[i][j]) + decrypt(""));
                }
                pw.print(decrypt(""));
                for (int j = cols - 2; j < cols; j++) {
                    pw.print(preciseFormat.format(n[i][j]) + decrypt(""));
                }
            }
            pw.println("");
        }
        pw.flush();
    }

    /**
     * Float pair version with the same five-column cut-off and the same checks.
     */
    public static final void printPair(final PrintWriter pw, final String title, final float[][] m, final float[][] n) {
        final int rows = m.length;
        final int cols = m[0].length;
        Assert.check(n.length == m.length);
        Assert.check(n[0].length == m[0].length);
        pw.println(title);
        for (int i = 0; i < rows; i++) {
            pw.print(decrypt(""));
            if (cols <= 5) {
                for (int j = 0; j < cols; j++) {
                    pw.print(preciseFormat.format(m[i][j]) + decrypt(""));
                }
            } else {
                for (int j = 0; j < 4; j++) {
                    pw.print(preciseFormat.format(m[i][j]) + decrypt(""));
                }
                pw.print(decrypt(""));
                for (int j = cols - 2; j < cols; j++) {
                    pw.print(preciseFormat.format(m[i][j]) + decrypt(""));
                }
            }
            pw.print(decrypt(""));
            if (cols <= 5) {
                for (int j = 0; j < cols; j++) {
                    pw.print(preciseFormat.format(n[i][j]) + decrypt(""));
                }
            } else {
                for (int j = 0; j < 4; j++) {
                    pw.print(preciseFormat.format(n[i][j]) + decrypt(""));
                }
                pw.print(decrypt(""));
                for (int j = cols - 2; j < cols; j++) {
                    pw.print(preciseFormat.format(n[i][j]) + decrypt(""));
                }
            }
            pw.println("");
        }
        pw.flush();
    }

    /**
     * m is float and n is double, yet both pass through the one preciseFormat, so they show the
     * same number of digits.
     */
    public static final void printPair(final PrintWriter pw, final String title, final float[][] m, final double[][] n) {
        final int rows = m.length;
        final int cols = m[0].length;
        Assert.check(n.length == m.length);
        Assert.check(n[0].length == m[0].length);
        pw.println(title);
        for (int i = 0; i < rows; i++) {
            pw.print(decrypt(""));
            if (cols <= 5) {
                for (int j = 0; j < cols; j++) {
                    pw.print(preciseFormat.format(m[i][j]) + decrypt(""));
                }
            } else {
                for (int j = 0; j < 4; j++) {
                    pw.print(preciseFormat.format(m[i][j]) + decrypt(""));
                }
                pw.print(decrypt(""));
                for (int j = cols - 2; j < cols; j++) {
                    pw.print(preciseFormat.format(m[i][j]) + decrypt(""));
                }
            }
            pw.print(decrypt(""));
            if (cols <= 5) {
                for (int j = 0; j < cols; j++) {
                    pw.print(preciseFormat.format(n[i][j]) + decrypt(""));
                }
            } else {
                for (int j = 0; j < 4; j++) {
                    pw.print(preciseFormat.format(n[i][j]) + decrypt(""));
                }
                pw.print(decrypt(""));
                for (int j = cols - 2; j < cols; j++) {
                    pw.print(preciseFormat.format(n[i][j]) + decrypt(""));
                }
            }
            pw.println("");
        }
        pw.flush();
    }

    /**
     * Uses the shared stdout writer when filename equals the decoded name; otherwise it creates or
     * overwrites that file through a buffered FileWriter, which can throw IOException. The title
     * is written without a line end, and the first chunk header starts the next line.
     */
    public static final void save(final String title, final float[][] m, final String filename) throws IOException {
        PrintWriter pw;
        if (filename.equals(decrypt(""))) {
            pw = MatrixPrinter.stdout;
        } else {
            pw = new PrintWriter(new BufferedWriter(new FileWriter(filename)));
        }
        pw.print(title);
        final int rows = m.length;
        final int cols = m[0].length;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // Each row is split into chunks of seven values, each on its own line after a
                // header holding the row index, the chunk's first column and its last column. For
                // 10 columns, chunks start at j = 0 with end 6 and at j = 7 with end 9, since end
                // is capped at cols - 1.
                if (j % 7 == 0) {
                    final int end = (j + 6 >= cols) ? cols - 1 : j + 6;
                    pw.println("");
                    pw.print(decrypt("") + i + " " + j + decrypt("") + end + decrypt(""));
                }
                pw.print(preciseFormat.format(m[i][j]) + decrypt(""));
            }
            pw.println("");
        }
        // Only a writer opened here is closed; stdout is just flushed, because closing a
        // PrintWriter closes System.out beneath it for the whole program.
        if (pw == MatrixPrinter.stdout) {
            pw.flush();
        } else {
            pw.close();
        }
    }

    /**
     * Double matrix version with the same seven-value chunks and the same choice between stdout
     * and a file.
     */
    public static final void save(final String title, final double[][] m, final String filename) throws IOException {
        PrintWriter pw;
        if (filename.equals(decrypt(""))) {
            pw = MatrixPrinter.stdout;
        } else {
            pw = new PrintWriter(new BufferedWriter(new FileWriter(filename)));
        }
        pw.print(title);
        final int rows = m.length;
        final int cols = m[0].length;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (j % 7 == 0) {
                    final int end = (j + 6 >= cols) ? cols - 1 : j + 6;
                    pw.println("");
                    pw.print(decrypt("") + i + " " + j + decrypt("") + end + decrypt(""));
                }
                pw.print(preciseFormat.format(m[i][j]) + decrypt(""));
            }
            pw.println("");
        }
        if (pw == MatrixPrinter.stdout) {
            pw.flush();
        } else {
            pw.close();
        }
    }

    /**
     * Vector form: chunks of seven elements, each header giving the first and last index. For
     * length 9 the headers cover 0 to 6 and 7 to 8. An empty array writes only the title and one
     * line end.
     */
    public static final void save(final String title, final float[] m, final String filename) throws IOException {
        PrintWriter pw;
        if (filename.equals(decrypt(""))) {
            pw = MatrixPrinter.stdout;
        } else {
            pw = new PrintWriter(new BufferedWriter(new FileWriter(filename)));
        }
        pw.print(title);
        final int length = m.length;
        for (int i = 0; i < length; i++) {
            if (i % 7 == 0) {
                final int end = (i + 6 >= length) ? length - 1 : i + 6;
                pw.println("");
                pw.print(i + decrypt("") + end + decrypt(""));
            }
            pw.print(preciseFormat.format(m[i]) + decrypt(""));
        }
        pw.println("");
        if (pw == MatrixPrinter.stdout) {
            pw.flush();
        } else {
            pw.close();
        }
    }

    public static final void save(final String title, final double[] m, final String filename) throws IOException {
        PrintWriter pw;
        if (filename.equals(decrypt(""))) {
            pw = MatrixPrinter.stdout;
        } else {
            pw = new PrintWriter(new BufferedWriter(new FileWriter(filename)));
        }
        pw.print(title);
        final int length = m.length;
        // Before the chunks, writes a decoded label and the first element by String concatenation,
        // so that value appears in Double.toString form, not through preciseFormat; an empty array
        // throws here.
        pw.println(decrypt("") + m[0]);
        for (int i = 0; i < length; i++) {
            if (i % 7 == 0) {
                final int end = (i + 6 >= length) ? length - 1 : i + 6;
                pw.println("");
                pw.print(i + decrypt("") + end + decrypt(""));
            }
            pw.print(preciseFormat.format(m[i]) + decrypt(""));
        }
        pw.println("");
        if (pw == MatrixPrinter.stdout) {
            pw.flush();
        } else {
            pw.close();
        }
    }

    /**
     * Passes the length test and a decoded message to Assert.checkWithMessage, which decides what
     * a mismatch does.
     */
    public static final void assertSameLength(final int[] v1, final int[] v2) {
        Assert.checkWithMessage(v1.length == v2.length, decrypt(""));
    }

    public static final void assertSameLength(final float[] v1, final float[] v2) {
        Assert.checkWithMessage(v1.length == v2.length, decrypt(""));
    }

    public static final void assertSameLength(final double[] v1, final double[] v2) {
        Assert.checkWithMessage(v1.length == v2.length, decrypt(""));
    }

    /**
     * Compares the row counts and the lengths of row zero only; m1[0] is read only when the row
     * counts match, because && stops early, so two empty outer arrays still throw there.
     */
    public static final void assertSameShape(final int[][] m1, final int[][] m2) {
        Assert.checkWithMessage(m1.length == m2.length && m1[0].length == m2[0].length, decrypt(""));
    }

    public static final void assertSameShape(final float[][] m1, final float[][] m2) {
        Assert.checkWithMessage(m1.length == m2.length && m1[0].length == m2[0].length, decrypt(""));
    }

    public static final void assertSameShape(final double[][] m1, final double[][] m2) {
        Assert.checkWithMessage(m1.length == m2.length && m1[0].length == m2[0].length, decrypt(""));
    }

    /**
     * Checked with Assert.check and no message; for an empty m, rows of zero leads to m[0] and
     * throws, while any other rows fails the first test and stops.
     */
    public static final void assertShape(final int[][] m, final int rows, final int cols) {
        Assert.check(m.length == rows && m[0].length == cols);
    }

    public static final void assertShape(final float[][] m, final int rows, final int cols) {
        Assert.check(m.length == rows && m[0].length == cols);
    }

    public static final void assertShape(final double[][] m, final int rows, final int cols) {
        Assert.check(m.length == rows && m[0].length == cols);
    }

    /**
     * Plain length test passed to Assert.check.
     */
    public static final void assertLength(final int[] v, final int length) {
        Assert.check(v.length == length);
    }

    public static final void assertLength(final float[] v, final int length) {
        Assert.check(v.length == length);
    }

    public static final void assertLength(final double[] v, final int length) {
        Assert.check(v.length == length);
    }

    /**
     * Fills ranges[j] with the smallest and largest value of column j of source; a column holding
     * 3, -1 and 7 gives {-1, 7}. ranges needs one row per column, and only row zero of ranges is
     * checked for width 2.
     */
    public static final void columnRanges(final double[][] source, final double[][] ranges) {
        final int cols = source[0].length;
        Assert.checkWithMessage(cols == ranges.length, decrypt(""));
        Assert.checkWithMessage(ranges[0].length == 2, decrypt(""));
        // Starting at positive and negative infinity lets the first value in each column replace
        // both bounds. NaN fails both comparisons and never changes a bound, so a column of only
        // NaN keeps {+Infinity, -Infinity}.
        for (int i = 0; i < cols; i++) {
            ranges[i][0] = Double.POSITIVE_INFINITY;
            ranges[i][1] = Double.NEGATIVE_INFINITY;
        }
        final int rows = source.length;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                final double val = source[i][j];
                if (val < ranges[j][0]) {
                    ranges[j][0] = val;
                }
                if (val > ranges[j][1]) {
                    ranges[j][1] = val;
                }
            }
        }
    }

    /**
     * Clones the outer array and then each row, so the result shares no row array with v and
     * writes to one do not reach the other; row lengths are kept as they are. A null row makes
     * v[i].clone() throw NullPointerException.
     */
    public static final double[][] copy(final double[][] v) {
        final double[][] copy = (double[][])v.clone();
        for (int i = 0; i < copy.length; i++) {
            copy[i] = (double[])v[i].clone();
        }
        return copy;
    }

    /**
     * Widening float to double is exact, so every value survives; the new array is rectangular
     * with row zero's width.
     */
    public static final double[][] toDouble(final float[][] v) {
        final int rows = v.length;
        final int cols = v[0].length;
        final double[][] d = new double[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                d[i][j] = v[i][j];
            }
        }
        return d;
    }

    public static final double[] toDouble(final float[] v) {
        final int length = v.length;
        final double[] d = new double[length];
        for (int i = 0; i < length; i++) {
            d[i] = v[i];
        }
        return d;
    }

    /**
     * Narrowing rounds each value to the nearest float, so 0.1 reads back as about 0.10000000149,
     * and magnitudes beyond Float.MAX_VALUE become infinity.
     */
    public static final float[][] toFloat(final double[][] v) {
        final int rows = v.length;
        final int cols = v[0].length;
        final float[][] d = new float[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                d[i][j] = (float)v[i][j];
            }
        }
        return d;
    }

    /**
     * Vector form of the same narrowing into a new array.
     */
    public static final float[] toFloat(final double[] v) {
        final int length = v.length;
        final float[] d = new float[length];
        for (int i = 0; i < length; i++) {
            d[i] = (float)v[i];
        }
        return d;
    }

    /**
     * dim 0 copies column idx into a rows-by-1 array; dim 1 copies row idx into a 1-by-cols array.
     * For 3-by-4 data, slice(data, 0, 2) returns the three values of column 2 and slice(data, 1,
     * 2) the four values of row 2; idx past the matching bound throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[][] slice(final int[][] data, final int dim, final int idx) {
        final int rows = data.length;
        final int cols = data[0].length;
        final int[] sizes = {rows, cols};
        int[][] slice = null;
        if (dim == 0) {
            final int len = sizes[dim];
            slice = new int[len][1];
            for (int i = 0; i < len; i++) {
                slice[i][0] = data[i][idx];
            }
        }
        else if (dim == 1) {
            final int len = sizes[dim];
            slice = new int[1][len];
            for (int i = 0; i < len; i++) {
                slice[0][i] = data[idx][i];
            }
        }
        else {
            // Any other dim goes to Assert.checkWithMessage; if that call returns, slice is still
            // null and null is returned.
            Assert.checkWithMessage(false, decrypt(""));
        }
        return slice;
    }

    /**
     * Writes a column (dim 0, shape rows by 1) or a row (dim 1, shape 1 by cols) back into data
     * after assertShape confirms slice has exactly that shape. Storing the result of slice with
     * the same dim and idx leaves data unchanged.
     */
    public static final void setSlice(final int[][] data, final int dim, final int idx, final int[][] slice) {
        final int rows = data.length;
        final int cols = data[0].length;
        final int[] sizes = {rows, cols};
        if (dim == 0) {
            final int len = sizes[dim];
            assertShape(slice, len, 1);
            for (int i = 0; i < len; i++) {
                data[i][idx] = slice[i][0];
            }
        }
        else if (dim == 1) {
            final int len = sizes[dim];
            assertShape(slice, 1, len);
            for (int i = 0; i < len; i++) {
                data[idx][i] = slice[0][i];
            }
        }
        else {
            Assert.checkWithMessage(false, decrypt(""));
        }
    }

    /**
     * Clears elements in place using row zero's length for every row; the row arrays stay the same
     * objects, so other references see the zeros.
     */
    public static final void zero(final float[][] m) {
        final int rows = m.length;
        final int cols = m[0].length;
        for (int i = 0; i < rows; i++) {
            final float[] mi = m[i];
            for (int j = 0; j < cols; j++) {
                mi[j] = 0;
            }
        }
    }

    public static final void zero(final double[][] m) {
        final int rows = m.length;
        final int cols = m[0].length;
        for (int i = 0; i < rows; i++) {
            final double[] mi = m[i];
            for (int j = 0; j < cols; j++) {
                mi[j] = 0;
            }
        }
    }

    /**
     * Writes 1 where row index equals column index and 0 elsewhere, also for non-square arrays: a
     * 2-by-3 array becomes rows {1, 0, 0} and {0, 1, 0}.
     */
    public static final void setIdentity(final float[][] m) {
        final int rows = m.length;
        final int cols = m[0].length;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (i == j) {
                    m[i][j] = 1;
                } else {
                    m[i][j] = 0;
                }
            }
        }
    }

    public static final void setIdentity(final double[][] m) {
        final int rows = m.length;
        final int cols = m[0].length;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (i == j) {
                    m[i][j] = 1;
                } else {
                    m[i][j] = 0;
                }
            }
        }
    }

    /**
     * Allocates a result shaped like m1 and fills it through minInto.
     */
    public static final int[][] min(final int[][] m1, final int[][] m2) {
        final int[][] min = new int[m1.length][m1[0].length];
        minInto(m1, m2, min);
        return min;
    }

    /**
     * Checks m1 against m2 only, not min. Each pair is read before its slot in min is written, so
     * min may be m1 or m2 itself. Rows {3, 8} and {5, 2} give {3, 2}.
     */
    public static final void minInto(final int[][] m1, final int[][] m2, final int[][] min) {
        assertSameShape(m1, m2);
        final int rows = m1.length;
        final int cols = m1[0].length;
        for (int i = 0; i < rows; i++) {
            final int[] mi1 = m1[i];
            final int[] mi2 = m2[i];
            final int[] mmin = min[i];
            for (int j = 0; j < cols; j++) {
                final int v1 = mi1[j];
                final int v2 = mi2[j];
                mmin[j] = (v1 < v2) ? v1 : v2;
            }
        }
    }

    public static final int[][] max(final int[][] m1, final int[][] m2) {
        final int[][] max = new int[m1.length][m1[0].length];
        maxInto(m1, m2, max);
        return max;
    }

    /**
     * Mirror of minInto keeping the larger value: rows {3, 8} and {5, 2} give {5, 8}.
     */
    public static final void maxInto(final int[][] m1, final int[][] m2, final int[][] max) {
        assertSameShape(m1, m2);
        final int rows = m1.length;
        final int cols = m1[0].length;
        for (int i = 0; i < rows; i++) {
            final int[] mi1 = m1[i];
            final int[] mi2 = m2[i];
            final int[] mmax = max[i];
            for (int j = 0; j < cols; j++) {
                final int v1 = mi1[j];
                final int v2 = mi2[j];
                mmax[j] = (v1 > v2) ? v1 : v2;
            }
        }
    }

    /**
     * Returns a new array and leaves m unchanged, unlike scaleInPlace, which overwrites m;
     * scale(2, {1.5, -3}) gives {3.0, -6.0}.
     */
    public static final float[] scale(final float f, final float[] m) {
        final int len = m.length;
        final float[] scaled = new float[len];
        for (int i = 0; i < len; i++) {
            scaled[i] = m[i] * f;
        }
        return scaled;
    }

    public static final void scaleInPlace(final float f, final float[] m) {
        final int len = m.length;
        for (int i = 0; i < len; i++) {
            m[i] *= f;
        }
    }

    public static final double[] scale(final double f, final double[] m) {
        final int len = m.length;
        final double[] scaled = new double[len];
        for (int i = 0; i < len; i++) {
            scaled[i] = m[i] * f;
        }
        return scaled;
    }

    public static final void scaleInPlace(final double f, final double[] m) {
        final int len = m.length;
        for (int i = 0; i < len; i++) {
            m[i] *= f;
        }
    }

    /**
     * Result is sized from m1 and filled by addInto, which checks both operands against it.
     */
    public static final int[][] add(final int[][] m1, final int[][] m2) {
        final int[][] sum = new int[m1.length][m1[0].length];
        addInto(m1, m2, sum);
        return sum;
    }

    /**
     * Checks m2 and sum against m1 before writing; sum may be m1 or m2 because each slot is read
     * before it is written.
     */
    public static final void addInto(final int[][] m1, final int[][] m2, final int[][] sum) {
        assertSameShape(m1, m2);
        assertSameShape(m1, sum);
        final int rows = m1.length;
        final int cols = m1[0].length;
        for (int i = 0; i < rows; i++) {
            final int[] mi1 = m1[i];
            final int[] mi2 = m2[i];
            final int[] ms = sum[i];
            for (int j = 0; j < cols; j++) {
                // int sums wrap around in Java: Integer.MAX_VALUE plus 1 stores Integer.MIN_VALUE.
                ms[j] = mi1[j] + mi2[j];
            }
        }
    }

    /**
     * Computes combo = scale1 * x1 + scale2 * x2 element by element; with scale1 = 1 and scale2 =
     * -1, {4, 5} and {1, 2} give {3, 3}. combo may be x1 or x2, since each element is read before
     * it is written.
     */
    public static final void linearCombine(final float scale1, final float[] x1, final float scale2, final float[] x2, final float[] combo) {
        assertSameLength(x1, x2);
        assertSameLength(x1, combo);
        final int len = x1.length;
        for (int i = 0; i < len; i++) {
            combo[i] = scale1 * x1[i] + scale2 * x2[i];
        }
    }

    /**
     * Float matrix version with the same shape checks on x2 and combo against x1.
     */
    public static final void linearCombine(final float scale1, final float[][] x1, final float scale2, final float[][] x2, final float[][] combo) {
        assertSameShape(x1, x2);
        assertSameShape(x1, combo);
        final int rows = x1.length;
        final int cols = x1[0].length;
        for (int i = 0; i < rows; i++) {
            final float[] x1i = x1[i];
            final float[] x2i = x2[i];
            final float[] comboi = combo[i];
            for (int j = 0; j < cols; j++) {
                comboi[j] = scale1 * x1i[j] + scale2 * x2i[j];
            }
        }
    }

    /**
     * Double matrix version of the same combination.
     */
    public static final void linearCombine(final double scale1, final double[][] x1, final double scale2, final double[][] x2, final double[][] combo) {
        assertSameShape(x1, x2);
        assertSameShape(x1, combo);
        final int rows = x1.length;
        final int cols = x1[0].length;
        for (int i = 0; i < rows; i++) {
            final double[] x1i = x1[i];
            final double[] x2i = x2[i];
            final double[] comboi = combo[i];
            for (int j = 0; j < cols; j++) {
                comboi[j] = scale1 * x1i[j] + scale2 * x2i[j];
            }
        }
    }

    public static final float[][] add(final float[][] m1, final float[][] m2) {
        final float[][] sum = new float[m1.length][m1[0].length];
        addInto(m1, m2, sum);
        return sum;
    }

    /**
     * Float sums follow IEEE rules, so adding opposite infinities stores NaN instead of throwing.
     */
    public static final void addInto(final float[][] m1, final float[][] m2, final float[][] sum) {
        assertSameShape(m1, m2);
        assertSameShape(m1, sum);
        final int rows = m1.length;
        final int cols = m1[0].length;
        for (int i = 0; i < rows; i++) {
            final float[] mi1 = m1[i];
            final float[] mi2 = m2[i];
            final float[] ms = sum[i];
            for (int j = 0; j < cols; j++) {
                ms[j] = mi1[j] + mi2[j];
            }
        }
    }

    public static final double[][] add(final double[][] m1, final double[][] m2) {
        final double[][] sum = new double[m1.length][m1[0].length];
        addInto(m1, m2, sum);
        return sum;
    }

    /**
     * Double version with the same checks and the same in-place rule as the int form.
     */
    public static final void addInto(final double[][] m1, final double[][] m2, final double[][] sum) {
        assertSameShape(m1, m2);
        assertSameShape(m1, sum);
        final int rows = m1.length;
        final int cols = m1[0].length;
        for (int i = 0; i < rows; i++) {
            final double[] mi1 = m1[i];
            final double[] mi2 = m2[i];
            final double[] ms = sum[i];
            for (int j = 0; j < cols; j++) {
                ms[j] = mi1[j] + mi2[j];
            }
        }
    }

    // XORs each character with a repeating five-value key.
    private static String decrypt(String enc) {
        // toCharArray yields a new array, so the argument string is not modified, and the result
        // has the same length as the input.
        char[] chars = enc.toCharArray();
        int len = chars.length;
        for (int i = 0; i < len; i++) {
            int xor;
            // i % 5 selects the key position, so characters 0, 5 and 10 use the same value;
            // applying the same XOR twice gives back the original character.
            switch (i % 5) {
            case 0: xor = 109; break;
            case 1: xor = 59; break;
            case 2: xor = 85; break;
            case 3: xor = 15; break;
            default: xor = 98; break;
            }
            chars[i] ^= xor;
        }
        return new String(chars);
    }
}
