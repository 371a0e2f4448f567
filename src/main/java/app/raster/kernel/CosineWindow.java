/*
 * Raised-cosine weight: 1 at angle 0, falling to 0 at plus or minus pi.
 */
package app.raster.kernel;

class CosineWindow implements WindowFunction2 {
  public double apply (double angle) {
    return 0.5+0.5*Math.cos (angle);
  }
}
