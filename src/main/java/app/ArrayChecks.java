package app;

/**
   Debug-only array validation hooks.
   All methods here are currently empty.
*/

public final class ArrayChecks 
{
    // object checks
    public static final void checkObject (Object o) {}
    public static final void checkObjectArray (Object[] o) {}

    // float[] checks
    public static final void checkFloatArray (float[] x) {}
    public static final void checkFloatArray2D (float[][] x) {}
    public static final void checkFloatArray3D (float[][][] x) {}
    public static final void checkFloatArray4D (float[][][][] x) {}

    // double[] checks
    public static final void checkDoubleArray (double[] x) { }
    public static final void checkDoubleArray2D (double[][] x) { }
    public static final void checkDoubleArray3D (double[][][] x) { }
    public static final void checkDoubleArray4D (double[][][][] x) { }
}
