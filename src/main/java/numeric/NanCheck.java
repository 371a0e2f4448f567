/*
 * Finds the first NaN in float or double arrays of one to four dimensions, scanning in row-major
 * order. Each multi-dimensional indexOfNaN walks its outer index and calls the overload one
 * dimension lower. It turns the result into one flat index, or -1 when there is no NaN. Each
 * checkNaN calls the matching indexOfNaN and throws an Error built from the name, text from
 * decodeString and the position. Outer arrays must be non-empty, and all sub-arrays are taken to
 * be as long as the first.
 */
package numeric;

public class NanCheck {

    /**
     * Stops at the first NaN; an empty array gives -1.
     */
    public static int indexOfNaN(float[] array) {
    final int n = array.length;
    for (int i = 0; i < n; i++) {
        if (Float.isNaN(array[i])) return i;
    }
        return -1;
    }
    /**
     * Throws Error rather than an Exception, so a catch of Exception does not stop it.
     */
    public static void checkNaN(String name, float[] array) {
    int i = indexOfNaN(array);
        if (i >= 0) {
        throw new Error(name + decodeString("") + i);
        }
    }

    public static int indexOfNaN(double[] array) {
    final int n = array.length;
    for (int i = 0; i < n; i++) {
        if (Double.isNaN(array[i])) return i;
    }
        return -1;
    }
    public static void checkNaN(String name, double[] array) {
    int i = indexOfNaN(array);
        if (i >= 0) {
        throw new Error(name + decodeString("") + i);
        }
    }
    /**
     * The flat index is i*m+j with m taken from row 0; with 3 columns, a NaN at [1][2] gives 5.
     */
    public static int indexOfNaN(float[][] array) {
    final int n = array.length;
    final int m = array[0].length;
    for (int i = 0; i < n; i++) {
        float[] row = array[i];
        for (int j = 0; j < m; j++) {
        if (Float.isNaN(row[j])) {
        return i * m + j;
        }
        }
    }
        return -1;
    }
    public static void checkNaN(String name, float[][] array) {
    int i = indexOfNaN(array);
        if (i >= 0) {
        final int n = array.length;
        final int m = array[0].length;
        // Splits the flat index back into row and column: 5 with m=3 gives row 1, column 2.
        int j = i % m;
        i = i / m;
        throw new Error(name + decodeString("") + i + "" + j);
        }
    }
    public static int indexOfNaN(double[][] array) {
    final int n = array.length;
    final int m = array[0].length;
    for (int i = 0; i < n; i++) {
        double[] row = array[i];
        for (int j = 0; j < m; j++) {
        if (Double.isNaN(row[j])) {
        return i * m + j;
        }
        }
    }
        return -1;
    }
    public static void checkNaN(String name, double[][] array) {
    int i = indexOfNaN(array);
        if (i >= 0) {
        final int n = array.length;
        final int m = array[0].length;
        int j = i % m;
        i = i / m;
        throw new Error(name + decodeString("") + i + "" + j);
        }
    }
    /**
     * Each plane adds n*m to the offset; with n=2 and m=3, a NaN at [1][0][2] gives 6+2 = 8.
     */
    public static int indexOfNaN(float[][][] array) {
    final int k = array.length;
    final int n = array[0].length;
    final int m = array[0][0].length;
    for (int p = 0; p < k; p++) {
        int i = indexOfNaN(array[p]);
        if (i >= 0) {
        return p * (n * m ) + i;
        }
    }
        return -1;
    }
    public static void checkNaN(String name, float[][][] array) {
    final int k = array.length;
    final int n = array[0].length;
    final int m = array[0][0].length;
    int i = indexOfNaN(array);
        if (i >= 0) {
        // Unpacks the flat index: 8 with n*m=6 gives p=1 and remainder 2, then j=0 and i=2.
        int p = i / (n * m);
        i = i % (n * m);
        int j = i / m;
        i = i % m;
        throw new Error(name + decodeString("") + p + "" + j + "" + i);
        }
    }
    public static int indexOfNaN(double[][][] array) {
    final int k = array.length;
    final int n = array[0].length;
    final int m = array[0][0].length;
    for (int p = 0; p < k; p++) {
        int i = indexOfNaN(array[p]);
        if (i >= 0) {
        return p * (n * m ) + i;
        }
    }
        return -1;
    }
    public static void checkNaN(String name, double[][][] array) {
    final int k = array.length;
    final int n = array[0].length;
    final int m = array[0][0].length;
    int i = indexOfNaN(array);
        if (i >= 0) {
        int p = i / (n * m);
        i = i % (n * m);
        int j = i / m;
        i = i % m;
        throw new Error(name + decodeString("") + p + "" + j + "" + i);
        }
    }
    /**
     * Each block adds m*n*p, the size of one three-dimensional sub-array.
     */
    public static int indexOfNaN(float[][][][] array) {
    final int k = array.length;
    final int m = array[0].length;
    final int n = array[0][0].length;
    final int p = array[0][0][0].length;
    for (int v = 0; v < k; v++) {
        int i = indexOfNaN(array[v]);
        if (i >= 0) {
        return v * (m * n * p ) + i;
        }
    }
        return -1;
    }
    /**
     * For four dimensions the flat index is reported without splitting it into coordinates.
     */
    public static void checkNaN(String name, float[][][][] array) {
    int i = indexOfNaN(array);
        if (i >= 0) {
        throw new Error(name + decodeString("") + i);
        }
    }
    public static int indexOfNaN(double[][][][] array) {
    final int k = array.length;
    final int m = array[0].length;
    final int n = array[0][0].length;
    final int p = array[0][0][0].length;
    for (int v = 0; v < k; v++) {
        int i = indexOfNaN(array[v]);
        if (i >= 0) {
        return v * (m * n * p ) + i;
        }
    }
        return -1;
    }
    public static void checkNaN(String name, double[][][][] array) {
    int i = indexOfNaN(array);
        if (i >= 0) {
        throw new Error(name + decodeString("") + i);
        }
    }
    /**
     * XORs each character with a key picked by its position modulo 5. Running the result through
     * again restores the input, and the length never changes.
     */
    private static String decodeString(String source) {
        char[] answer = source.toCharArray();
        final int length = answer.length;
        int key;
        for (int i = 0; i < length; i++) {
            int j = i;
            char c = answer[j];
            switch (i % 5) {
            case 0:
                key = 54;
                break;

            case 1:
                key = 44;
                break;

            case 2:
                key = 57;
                break;

            case 3:
                key = 95;
                break;

            default:
                key = 25;
                break;
            }
            answer[j] = (char)(c ^ key);
        }

        return new String(answer);
    }
}
