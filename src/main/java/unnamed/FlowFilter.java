package unnamed;

/** A correspondence read by ImageProcessor.readBoxes: point (x0,y0) in one frame matches (x1,y1) in the other. */
final class FlowFilter
{
  float x0, y0, x1, y1;

  FlowFilter(float x0, float y0, float x1, float y1)
  {
    this.x0 = x0; this.y0 = y0; this.x1 = x1; this.y1 = y1;
  }
}
