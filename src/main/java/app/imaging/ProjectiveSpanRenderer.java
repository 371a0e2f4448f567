/*
 * Fills one horizontal span of every target grid by sending each output pixel back through a 3x3
 * projective matrix into source coordinates and sampling the texture with the same index
 * bilinearly. The source coordinates are computed once per span into projectedX and projectedY and
 * reused for every channel. Textures and targets pair up by index, and all scratch buffers take
 * their size from the width of targets[0].
 */
package app.imaging;

import app.Assert;

class ProjectiveSpanRenderer extends ContourSink {

  double[][] matrix;
  int count;
  Grid[] textures;
  Grid[] targets;

  // one output span buffer per channel

  short[][] spanBuffers;

  // save a few cycles by storing the projected X and Y of each pixel
  float[] projectedX;
  float[] projectedY;

  /**
   * Only left[0] and right[0] are used, rounded inward and clipped to the contourer's bounds; for
   * example, left 2.3 and right 7.8 cover pixels 3 to 7.
   */
  public void emitSegment(Contourer c, int channels, float[] left, float[] right, int scan) {

    if ((scan < c.bounds.minY) || (scan > c.bounds.maxY))
      return;

    int gXmin = (int) Math.ceil(left[0]);
    int gXmax = (int) Math.floor(right[0]);

    if (gXmin < c.bounds.minX)
      gXmin = c.bounds.minX;
    if (gXmax > c.bounds.maxX)
      gXmax = c.bounds.maxX;

    if (gXmin > gXmax)
      return;

    //---------------------------------------------------------------
    // project each pixel of the span back into the source textures
    //---------------------------------------------------------------

    float sx, sy, sw;
    float x;
    float a = (float) matrix[0][0];
    // Terms that depend on y are multiplied by scan once, so only the x terms change inside the
    // pixel loop.
    float b = (float) (matrix[0][1] * scan);
    float c1 = (float) matrix[0][2];
    float d = (float) matrix[1][0];
    float e = (float) (matrix[1][1] * scan);
    float f = (float) matrix[1][2];
    float g = (float) matrix[2][0];
    float h = (float) (matrix[2][1] * scan);
    float i = (float) matrix[2][2];

    float[] xProj = projectedX;
    float[] yProj = projectedY;
    short[][] outProj = spanBuffers;

    for (int xi = gXmin; xi <= gXmax; xi++) {
      x = xi;

      // This is the perspective divide; an identity matrix gives sw = 1, sx = x and sy = scan.
      sw = 1.0f / (g * x + h + i);
      sx = (a * x + b + c1) * sw;
      sy = (d * x + e + f) * sw;

      // These arrays are indexed by absolute x, so they must be wider than gXmax, which holds
      // because their length is the target width.
      xProj[xi] = sx;
      yProj[xi] = sy;
    }

    for (int ichannel = 0; ichannel < count; ichannel++) {

      for (int xi = gXmin; xi <= gXmax; xi++) {

        // compute output image value at xi location
        float ow = ImageConverter.sampleBilinear(textures[ichannel], xProj[xi],
            yProj[xi]);
        // The cast truncates toward zero, so 12.9 becomes 12 before it is narrowed to short.
        int iw = (int) ow;

        outProj[ichannel][xi - gXmin] = (short) iw;
      }

      // The span buffer starts at index 0 for gXmin and is written back as row scan, from gXmin to
      // gXmax.
      targets[ichannel].writeRegion(gXmin, scan, gXmax, scan, outProj[ichannel]);
    }
  }

  ProjectiveSpanRenderer(Grid[] textures, Grid[] targets, double[][] matrix) {
    this.matrix = matrix;
    this.textures = textures;
    this.targets = targets;
    count = textures.length;

    // Each texture needs a matching target, since the channel loop indexes both arrays with the
    // same index.
    Assert.check(count == targets.length);
    projectedX = new float[targets[0].getWidth()];
    projectedY = new float[targets[0].getWidth()];

    // make scanline buffers
    spanBuffers = new short[count][targets[0].getWidth()];
  }
}
