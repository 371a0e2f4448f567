/*
 * Receives Contourer spans; the left and right arrays are the Contourer's own, changed after each
 * call.
 */
package app.imaging;

public abstract class ContourSink {
  
  public abstract void emitSegment(Contourer emitter, int fieldUnion, float[] left,
      float[] right, int scanline);
  
  protected final int KIND_ZERO = 0;
  protected final int KIND_ONE = 1;
  protected final int KIND_TWO = 2;
  
}
