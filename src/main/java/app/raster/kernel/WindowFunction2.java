/*
 * Maps an angle offset, strictly inside (-pi, pi) in ImageSynth, to a weight.
 */
package app.raster.kernel;

interface WindowFunction2 {
  public double apply (double xInPi);
}
