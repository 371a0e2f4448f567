package unnamed;

/** A correspondence read by FlowPipeline2.loadRects: point (x1,y1) in one frame matches (x2,y2) in the other. */
final class ArgChecker
{
    float x1, y1, x2, y2;

    ArgChecker (float x1, float y1, float x2, float y2)
    {
        this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2;
    }
}
