package app.raster.kernel;

/**
 * A weighting function used to build kernel bitmaps
 *
 */
interface WindowFunction
{
public abstract double evaluate(double x);

}
