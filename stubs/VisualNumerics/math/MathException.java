// Stand-in for VisualNumerics.math.MathException (Visual Numerics JNL, not served by any registry): thrown by DoubleMatrix when a matrix is singular.
package VisualNumerics.math;

public class MathException extends RuntimeException
{
    public MathException(String message)
    {
        super(message);
    }
}
