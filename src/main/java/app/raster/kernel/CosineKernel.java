package app.raster.kernel;

/**
 * class CosineKernel is a raised cosine window: 0.5 + 0.5 cos(x)
 *
 */
class CosineKernel implements WindowFunction
{
public double evaluate( double arg )
{	return 0.5 + 0.5 * Math.cos( arg );
}
}
