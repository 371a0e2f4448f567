// Stand-in for VisualNumerics.math.DoubleMatrix (Visual Numerics JNL, not served by any registry): the static matrix operations the tree calls, done by Jama.
package VisualNumerics.math;

import Jama.LUDecomposition;
import Jama.Matrix;

public class DoubleMatrix
{
    public static double[][] transpose(double[][] a)
    {
        return new Matrix(a).transpose().getArray();
    }

    public static double[][] multiply(double[][] a, double[][] b)
    {
        return new Matrix(a).times(new Matrix(b)).getArray();
    }

    public static double[] multiply(double[][] a, double[] x)
    {
        return new Matrix(a).times(new Matrix(x, x.length)).getColumnPackedCopy();
    }

    public static double[][] inverse(double[][] a)
    {
        return lu(a).solve(Matrix.identity(a.length, a.length)).getArray();
    }

    public static double[] solve(double[][] a, double[] b)
    {
        return lu(a).solve(new Matrix(b, b.length)).getColumnPackedCopy();
    }

    public static double determinant(double[][] a)
    {
        return new LUDecomposition(new Matrix(a)).det();
    }

    private static LUDecomposition lu(double[][] a)
    {
        if (a.length != a[0].length)
            throw new MathException("matrix is not square");
        LUDecomposition lu = new LUDecomposition(new Matrix(a));
        if (!lu.isNonsingular())
            throw new MathException("matrix is singular");
        return lu;
    }
}
