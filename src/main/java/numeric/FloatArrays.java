package numeric;

/** Small float array helpers used by FourierSeries. */
public class FloatArrays {

    /** n random values in [-1,1), as SignalOps.fillRandom makes them. */
    public static float[] randomValuesAlt(int n) {
        float[] a = new float[n];
        SignalOps.fillRandom(a);
        return a;
    }

    /** The first n values of a. */
    public static float[] copyPrefix(float[] a, int n) {
        return java.util.Arrays.copyOf(a, n);
    }

    /** A new array of n values, all v. */
    public static float[] filled(float v, int n) {
        float[] a = new float[n];
        java.util.Arrays.fill(a, v);
        return a;
    }
}
