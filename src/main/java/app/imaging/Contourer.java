/*
 * Fills a polygon scanline by scanline: contour finds the vertex with the smallest y, then follows
 * the vertex list backwards for the left chain and forwards for the right. stepEdge sets up one
 * edge at a time, storing each field's value at the current scanline and its change per scanline.
 * Between edge changes, contour emits one span per scanline to the ContourSink and adds the steps
 * to both sides. The working arrays are fields, so one instance cannot run two contours at once.
 */
package app.imaging;

import app.Assert;

/**
 * Contourer walks the edges of a polygon scanline by scanline and
 * hands each horizontal span, with its interpolated values, to a
 * ContourSink.
 */
public final class Contourer {
  
  /**
   * Prints each vertex index with its first two values; contour calls it just before its assertion
   * fails.
   */
  public final static void printGrid(int count, float[][] grid) {
    for (int i = 0; i < count; i++) {
      System.out.println(__DECODE("") + i + " " + grid[i][0] + " " + grid[i][1]);
    }
  }

  /**
   * Scan-converts a polygon.
   * 
   * @param vertCount the number of vertices in the polygon.
   * @param fieldUnion the number of values interpolated per vertex.
   * @param grid the polygon vertices; index 1 of each vertex is its y coordinate.
   * @param sink receives one span per scanline.
   * @param reverseBound swaps the rounding of the first and the last scanline
   * of each edge.
   */
  public final void contour(int vertCount, int fieldUnion, float[][] grid,
      ContourSink sink,
      boolean reverseBound) {
    this.grid = grid;
    this.vertCount = vertCount;
    // vertStart stays -1 only when vertCount is 0 or every y is at least 1e15.
    int vertStart = -1;
    float y = 1e15f;
    for (int i = 0; i < vertCount; i++) {
      if (grid[i][1] < y) {
        y = grid[i][1];
        vertStart = i;
      }
    }
    if (vertStart < 0) {
      printGrid(vertCount, grid);
    }
    Assert.check(vertStart >= 0);
    int indexLeft = vertStart;
    int indexRight = vertStart;

    int verticesLeft = vertCount;
    // Example: a top y of 2.3 starts at scanline 2, or 3 with reverseBound; both edge ends start
    // one lower so the first edges get set up.
    int currentScanline = (int) (reverseBound ? Math.ceil(y) : Math.floor(y));
    int lScan = currentScanline - 1;
    int rScan = currentScanline - 1;

    int indexLeftEdgeEnd = -1;
    int indexRightEdgeEnd = -1;
    // verticesLeft counts edges taken by both chains together; the loop ends once all vertCount
    // edges are used.
    do {
      while ((lScan < currentScanline) && verticesLeft > 0) {
        verticesLeft--;
        indexLeftEdgeEnd = indexLeft - 1;
        if (indexLeftEdgeEnd < 0) {
          indexLeftEdgeEnd = vertCount - 1;
        }
        lScan = stepEdge(fieldUnion, grid[indexLeft], grid[indexLeftEdgeEnd],
            leftValues, leftSteps, currentScanline, lScan, reverseBound);
        indexLeft = indexLeftEdgeEnd;
      }
      while ((rScan < currentScanline) && verticesLeft > 0) {
        verticesLeft--;
        indexRightEdgeEnd = indexRight + 1;
        if (indexRightEdgeEnd >= vertCount) {
          indexRightEdgeEnd = 0;
        }
        rScan = stepEdge(fieldUnion, grid[indexRight], grid[indexRightEdgeEnd],
            rightValues, rightSteps, currentScanline, rScan, reverseBound);
        indexRight = indexRightEdgeEnd;
      }
      // Spans are emitted only while both current edges still reach the scanline; the side with
      // the smaller field 0 is passed as left.
      while (currentScanline <= lScan && currentScanline <= rScan) {
        if (leftValues[0] <= rightValues[0]) {
          sink.emitSegment(this, fieldUnion, leftValues, rightValues,
              currentScanline);
        }
        else {
          sink.emitSegment(this, fieldUnion, rightValues, leftValues,
              currentScanline);
        }
        currentScanline++;
        for (int i = 0; i < fieldUnion; i++) {
          leftValues[i] += leftSteps[i];
          rightValues[i] += rightSteps[i];
        }
      }
    } while (verticesLeft > 0);
  }

  /**
   * Returns the last scanline the edge covers, or the old end when the edge is flat, so contour
   * moves on to the next edge. Example: from y 2.3 to 5.6 it returns 6, or 5 with reverseBound.
   */
  final int stepEdge(
      int fieldUnion, 
      float[] topEndpoint, 
      float[] bottomEndpoint,
      float[] values, 
      float[] steps, 
      int currentScanline,
      int lastFullPixelEnd, 
      boolean reverseBound) {
    float dy = (bottomEndpoint[1] - topEndpoint[1]);
    if (dy == 0.0f) {
      return lastFullPixelEnd;
    }
    // Near-flat edges are skipped too, since dividing by so small a dy would give huge steps.
    if (dy > -1e-05F && dy < 1e-05F) {
      return lastFullPixelEnd;
    }
    // dsc is negative when the scanline lies above the edge's top, and the values are then
    // extrapolated along the edge.
    float dsc = (float) currentScanline - topEndpoint[1];
    for (int i = 0; i < fieldUnion; i++) {
      steps[i] = (bottomEndpoint[i] - topEndpoint[i]) / dy;
      values[i] = topEndpoint[i] + (steps[i] * dsc);
    }
    return reverseBound ? (int) Math.floor(bottomEndpoint[1]) : (int) Math
        .ceil(bottomEndpoint[1]);
  }

  float[][] grid;
  int vertCount;

  Contourer(int minX, int minY, int maxX, int maxY) {
    bounds.minX = minX;
    bounds.minY = minY;
    bounds.maxX = maxX;
    bounds.maxY = maxY;
  }
  
  /**
   * Each public constructor sets bounds to the image's pixel rectangle, 0..width-1 by 0..height-1,
   * and prints a line.
   */
  public Contourer(Grid[] image) {
    bounds.minX = 0;
    bounds.minY = 0;
    bounds.maxX = image[0].getWidth() - 1;
    bounds.maxY = image[0].getHeight() - 1;
    System.out.println(__DECODE(""));
  }
  
  public Contourer(FloatImage[] image) {
    bounds.minX = 0;
    bounds.minY = 0;
    bounds.maxX = image[0].getWidth() - 1;
    bounds.maxY = image[0].getHeight() - 1;
    System.out.println(__DECODE(""));
  }
  
  public Contourer(Grid image) {
    bounds.minX = 0;
    bounds.minY = 0;
    bounds.maxX = image.getWidth() - 1;
    bounds.maxY = image.getHeight() - 1;
    System.out.println(__DECODE(""));
  }
  
  public Contourer(FloatImage image) {
    bounds.minX = 0;
    bounds.minY = 0;
    bounds.maxX = image.getWidth() - 1;
    bounds.maxY = image.getHeight() - 1;
    System.out.println(__DECODE(""));
  }

  static final int EDGE_ZERO = 0;
  static final int EDGE_ONE = 1;
  static final int EDGE_TWO = 2;
  static final int EDGE_THREE = 3;
  static final int EDGE_FOUR = 4;
  /**
   * Length of the four working arrays, so fieldUnion must not exceed 6.
   */
  public static final int EDGE_COUNT = 6;
  public final IntRect bounds = new IntRect();
  /**
   * Scanline edge-walking variables.
   */

  float[] leftValues = new float[EDGE_COUNT];
  float[] rightValues = new float[EDGE_COUNT];
  float[] leftSteps = new float[EDGE_COUNT];
  float[] rightSteps = new float[EDGE_COUNT];
  
  private static String __DECODE(String input) {
    char[] _charArray = input.toCharArray();
    int _length = _charArray.length;
    for (int i = 0; i < _length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 102;
          break;
        case 1:
          key = 78;
          break;
        case 2:
          key = 15;
          break;
        case 3:
          key = 73;
          break;
        default:
          key = 47;
          break;
      }
      _charArray[i] = (char) (_charArray[i] ^ key);
    }
    return new String(_charArray);
  }
}
