package app.imaging;

import app.Assert;
import numeric.RandomGenerator2;

public final class ScanlineRenderer extends ContourSink {

  // class ScanlineRenderer
  // render the span between left and right
  // into a scanline, with optional dithering or depth buffering.

  // channel counters
  // strips represents all channels of the grid

  int channelCount;
  ShortGrid[] strips;
  short[] spanBuffer;
  public boolean dithered;
  float[][] depthBuffer;

  static final int MODE_FLAT = 0;
  static final int MODE_SHADED = 1;
  static final int MODE_DEPTH = 2;

  private final float[] currentValues = new float[6];
  private final float[] stepValues = new float[6];

  // emitSegment
  // fill a scanline from left to right; left and right hold
  // X, Y and the channel values to interpolate across the span

  public final void emitSegment(Contourer c, int channels, float[] left, float[] right, int y) {
    // compute integer values of the current scanline.

    if ((y < c.bounds.minY) || (y > c.bounds.maxY)) return;
    
    int gXmin = (int)Math.ceil (left[0]);
    int gXmax = (int)Math.floor(right[0]);

    // clamp to the grid
    if (gXmin < c.bounds.minX) gXmin = c.bounds.minX;
    if (gXmax > c.bounds.maxX) gXmax = c.bounds.maxX;

    // if sizes out of order
    if (gXmin > gXmax) return;

    // compute the width of the span
    float width = right[0]-left[0];
    if (width == 0) width = 1;

    // offset is the sideways offset of the channels

    float xoff = (float)gXmin - left[0];
    for (int i = 2; i < channels; i++) {
      stepValues[i] = (right[i]-left[i])/width;
      currentValues[i] = left[i] + (stepValues[i]*xoff);
    }
    int count = gXmax-gXmin+1;
    if (depthBuffer != null) {
      // grid will only have one element in this case
      Assert.check(channelCount == 1);
      ShortGrid.readSpan(strips[0], y, gXmin, gXmax, spanBuffer);
      for (int x = 0; x < count; x++) {
        for (int channel = 0; channel < channels; channel++)
          currentValues[channel] += stepValues[channel];

        int cx = x+gXmin;

        // keep the value only where it is nearer than the stored depth
        if (currentValues[5] < depthBuffer[y][cx]) {
          depthBuffer[y][cx] = currentValues[5];
          spanBuffer[x] = (short)currentValues[3];
        }
      }
      ShortGrid.writeSpan(strips[0], y, gXmin, gXmax, spanBuffer);

      return;
    }
    //---------------------------------------------------------------
    // write the interpolated values of each channel into its grid
    //---------------------------------------------------------------
    if (!dithered) {
      for (int ichannel = 0; ichannel < channelCount; ichannel++) {
        int channel = ichannel+2;
        for (int x = 0; x < count; x++) {
          spanBuffer[x] = (short) currentValues[channel];
          currentValues[channel] += stepValues[channel];
        }
        ShortGrid.writeSpan(strips[ichannel], y, gXmin, gXmax, spanBuffer);
      }
    }
    else {
      for (int ichannel = 0; ichannel < channelCount; ichannel++) {
        int channel = ichannel+2;
        for (int x = 0; x < count; x++) {
          spanBuffer[x] = (short)(currentValues[channel]+RandomGenerator2.nextFloat());
          currentValues[channel] += stepValues[channel];
        }
        ShortGrid.writeSpan(strips[ichannel], y, gXmin, gXmax, spanBuffer);
      }
    }
  }

  //-------------------------------------------------------------------
  // allocate memory for scanline rendering
  //-------------------------------------------------------------------
  public ScanlineRenderer(ShortGrid[] grids) {
    strips = grids;
    channelCount = grids.length;
    spanBuffer = new short[grids[0].getWidth()];

    dithered = false;
    depthBuffer = null;

    Assert.check(channelCount == 1);
  }

  //-----------------------------------------------------------------------
  // allocate memory for scanline rendering.	
  //-----------------------------------------------------------------------
  public ScanlineRenderer(ShortGrid[] grids, float[][] depthBuffer) {
    strips = grids;
    channelCount = grids.length;
    spanBuffer = new short[grids[0].getWidth()];

    dithered = false;
    this.depthBuffer = depthBuffer;

    Assert.check(channelCount == 1);
  }

  private static String decode(String string) {
    char[] chars = string.toCharArray();
    int length = chars.length;
    for (int i = 0; i < length; i++) {
      switch (i % 5) {
      case 0:
        chars[i] = (char) (chars[i] ^ 0x44);
        break;
      case 1:
        chars[i] = (char) (chars[i] ^ 0x42);
        break;
      case 2:
        chars[i] = (char) (chars[i] ^ 0x0a);
        break;
      case 3:
        chars[i] = (char) (chars[i] ^ 0x44);
        break;
      default:
        chars[i] = (char) (chars[i] ^ 0x29);
        break;
      }
    }
    return new String(chars);
  }
}
