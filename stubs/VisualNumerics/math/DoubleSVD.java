// Stand-in for VisualNumerics.math.DoubleSVD (Visual Numerics JNL, not served by any registry): singular value decomposition a = U*diag(S)*V', done by Jama.
package VisualNumerics.math;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

public class DoubleSVD
{
    private double[] s;
    private double[][] u;
    private double[][] v;

    public DoubleSVD(double[][] a)
    {
        Matrix m = new Matrix(a);
        // Jama's SVD holds only for rows >= columns: a wide matrix is done through its transpose.
        boolean wide = m.getRowDimension() < m.getColumnDimension();
        SingularValueDecomposition svd = new SingularValueDecomposition(wide ? m.transpose() : m);
        s = svd.getSingularValues();
        u = (wide ? svd.getV() : svd.getU()).getArray();
        v = (wide ? svd.getU() : svd.getV()).getArray();
    }

    /** Singular values, in descending order. */
    public double[] S()
    {
        return s;
    }

    public double[][] U()
    {
        return u;
    }

    public double[][] V()
    {
        return v;
    }
}
