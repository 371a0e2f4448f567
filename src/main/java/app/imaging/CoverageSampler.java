package app.imaging;

import app.Assert;

import numeric.RandomGenerator2;

/**
 * CoverageSampler samples the pixel coverage of a polygon primitive.
 * <p>
 *   Monte Carlo sampling from a quantized jitter buffer is used to
 *   perform sub pixel coverage sampling.
 * </p>
 */
public final class CoverageSampler extends ContourSink
{ final float[]      point = new float[2];

  //~ Instance/static variables ......................................................

  private static final int   sampleCount = 997;
  private              int   jitterIndex = 0;
  private static final float[] jitter = new float[sampleCount];

  static {
    // Create a jitter table from which to sample
    for (int imageSeed = 0; imageSeed < sampleCount; imageSeed++) {
      jitter[imageSeed] = 0.5f * RandomGenerator2.nextSignedFloat();
    }
  }

  //~ Methods ........................................................................


  final float sampleCoverage( final float[][] convex, final int edgeCount,
                              final float x, final float y, final int density )
  {
    final int samples = density * density;

    int    sum   = 0;
    int    debug = 5;
    float  tally;

    for (int imageSeed = 0; imageSeed < samples; imageSeed++) {
      point[0] = x + jitter[jitterIndex];
      jitterIndex = (jitterIndex + 1) % sampleCount;

      point[1] = y + jitter[jitterIndex];
      jitterIndex = (jitterIndex + 1) % sampleCount;

      if (PolygonSolver.isInsideConvex(edgeCount, convex, point)) {
        // the first samples all inside: treat the pixel as fully covered
        if ( (imageSeed == debug) && (sum == debug) ) {
          return 1.0f;
        } else {
          sum++;
        }
      }
    }

    tally = (float) sum / (float) samples;
    return tally;
  }

  /**
   * Samples the pixel coverage on a regular density x density grid.
   */
  final float gridCoverage( final float[][] convex, final int edgeCount,
                            final float x, final float y, final int density )
  {
    int sum   = 0;
    float cellSize = 1.0f / density;
    float halfCell = cellSize * 0.5f;

    for (int gridRow = 0; gridRow < density; gridRow++) {
      point[1] = y + halfCell + gridRow * cellSize - 0.5f;
      for (int gridCol = 0; gridCol < density; gridCol++) {
        point[0] = x + halfCell + gridCol * cellSize - 0.5f;
        if (PolygonSolver.isInsideConvex(edgeCount, convex, point)) {
          sum++;
        }
      }
    }
    return (float) sum / (density * density);
  }

  /**
   * The sink interface method. Decomposes trapezoids to pixels using
   * a combination of pre-fetch and offset arithmetic.
   *
   * @param contourer the source trapezoid feeder
   * @param vertexCount the number of vertex values specified
   * @param leftVert left vertex value
   * @param rightVert right vertex value
   * @param row pixel row
   */
  public final void emitSegment( final Contourer contourer, final int vertexCount,
                                 final float[] leftVert, final float[] rightVert,
                                 final int row )
  {
    //// Get ready to loop based on segment position ////

    if (row < contourer.bounds.minY || row > contourer.bounds.maxY) { // is row visible ?
      return;
    }

    int startCol =  (int) Math.ceil(leftVert[0]);
    int endCol   =  (int) Math.floor(rightVert[0]);

    if (startCol < contourer.bounds.minX) {
      startCol = contourer.bounds.minX;
    }
    if (endCol > contourer.bounds.maxX) {
      endCol = contourer.bounds.maxX;
    }

    if (startCol > endCol) {
      return;
    }

    // use the leftVert and rightVert values to step the accum[]
    // array along the span

    float divisor = rightVert[0] - leftVert[0];
    if (divisor == 0) {
      divisor = 1.0f;
    }

    float offs = startCol - leftVert[0];

    //// Populate the slopes from the left / right verticies ////

    for (int neighbor = 2; neighbor < vertexCount; neighbor++) {
      step[neighbor] = (rightVert[neighbor] - leftVert[neighbor]) / divisor;
      accum[neighbor] = leftVert[neighbor] + step[neighbor] * offs;
    }

    int   skipLen = 1 + (endCol - startCol);
    Assert.check(vertexCount - 2 == layerCount);

    //// Render the span ////

    for (int xCoord = 0; xCoord < skipLen; xCoord++) {
      coverage[xCoord] = sampleCoverage(kernels, contourer.vertCount,
                                        startCol + xCoord, row, 4);
    }

    int     lvl = 0;

    float   topVal = 4095.0f - accum[2];
    // partially covered pixels are capped at this value
    int     topValInt = 4095;

    for (int index = 0; index < layerCount; index++) {
      int vertI = 2 + index;

      ShortGrid targetGrid = layers[index];
      ShortGrid.readSpan(targetGrid, row, startCol, endCol, rowBuffer);

      for (int xCoord = 0; xCoord < skipLen; xCoord++) {
        float   alpha = coverage[xCoord];

        if (alpha >= 0.999f) { // for fully covered pixels do this simple op
          rowBuffer[xCoord] = (short) accum[vertI];
        } else { // for pixels partially covered by the polygon
          short oldVal = rowBuffer[xCoord];
          lvl = oldVal + (int) (alpha * (accum[vertI] - oldVal));

          if (lvl > topValInt) {
            lvl = topValInt;
          }
          rowBuffer[xCoord] = (short) lvl;
        }
        accum[vertI] += step[vertI];
      }
      ShortGrid.writeSpan(targetGrid, row, startCol, endCol, rowBuffer);
    }
  }

  //~ Instance/static variables ......................................................

  int             layerCount;
  ShortGrid[]     layers;
  float[][]       kernels;
  short[]         rowBuffer;
  float[]         accum = new float[6];
  float[]         step = new float[6];
  float[]         coverage;

  //~ Constructors ...................................................................

  CoverageSampler( ShortGrid layer, float[][] kernels )
  {
    super();
    layerCount = 1;
    layers = new ShortGrid[1];
    layers[0] = layer;
    this.kernels = kernels;
    rowBuffer = new short[layer.getWidth()];
    coverage = new float[layer.getWidth()];

    String s = "";
    System.out.println(unscramble(s));
  }

  CoverageSampler( ShortGrid[] layers, int layerCount, float[][] kernels )
  {
    super();

    this.layerCount = layerCount;
    this.layers = new ShortGrid[layerCount];

    for (int index = 0; index < layerCount; index++) {
      this.layers[index] = layers[index];
    }
    this.kernels = kernels;
    rowBuffer = new short[layers[0].getWidth()];
    coverage = new float[layers[0].getWidth()];

    String s = "";
    System.out.println(unscramble(s));
  }
  private static String unscramble ( String t )
  {
    char[] n = t.toCharArray();
    int no = n.length;
    for ( int i=0; i<no; i++)
    { switch ( i % 5 ) {
        case 0 : n[i] = (char) (n[i] ^ 'Y'); break;
        case 1 : n[i] = (char) (n[i] ^ 26); break;
        case 2 : n[i] = (char) (n[i] ^ '1'); break;
        case 3 : n[i] = (char) (n[i] ^ 24); break;
        default : n[i] = (char) (n[i] ^ 29);
      }
    }
    return new String(n);
  }
}
