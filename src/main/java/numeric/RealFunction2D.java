package numeric;

/**
 * Implement this interface if you need to transform between real and
 * Fourier space and want to input a function directly instead of
 * giving an array with finite rows,cols size.
 */
public
interface RealFunction2D
{
  public abstract double apply(double x, double y);
}
