/*
 * Adapts the short array of a BasicPixelProviderShort to the Grid interface. Samples are stored on
 * the provider's 0..maxValue range and converted on every access: reads multiply by 4095 /
 * maxValue and writes by maxValue / 4095, so callers see a 0..4095 scale. toProvider goes the
 * other way, copying any Grid into a new provider.
 */
package app.imaging;

import com.dqimages.BasicPixelProviderShort;
import com.dqimages.RectangularImageRegion;

public final class ShortChannel implements Grid {
    
  short[] data;
  int width;
  int height;
  float toFloatScale;
  float fromFloatScale;
  String __NAME__;
  BasicPixelProviderShort pixels;
  
  public ShortChannel(BasicPixelProviderShort source, String chanName) {
    pixels = source;
    __NAME__ = chanName;
    // Size comes from the provider viewed as a RectangularImageRegion, so a source that does not
    // implement it makes the cast throw ClassCastException.
    width = ((RectangularImageRegion) pixels).getW();
    height = ((RectangularImageRegion) pixels).getH();
    data = pixels.getData();
    // Example: with maxValue 1023 a stored 512 reads as 2049. The constructor also prints
    // maxValue.
    toFloatScale = 4095.0F / pixels.maxValue;
    fromFloatScale = pixels.maxValue / 4095.0F;
    System.out.println(__DECODE("") + pixels.maxValue);
  }
  
  /**
   * XORs each character with one of five keys chosen by its position mod 5.
   */
  private static String __DECODE(String input) {
    char[] _charArray = input.toCharArray();
    int _length = _charArray.length;
    for (int i = 0; i < _length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 59;
          break;
        case 1:
          key = 105;
          break;
        case 2:
          key = 81;
          break;
        case 3:
          key = 14;
          break;
        default:
          key = 78;
          break;
      }
      _charArray[i] = (char) (_charArray[i] ^ key);
    }
    return new String(_charArray);
  }
  
  public final String getName() {
    return __NAME__;
  }
  
  public final int getWidth() {
    return width;
  }
  
  public final int getHeight() {
    return height;
  }
  
  public final boolean isInside(int x, int y) {
    return x >= 0 && x < width && y >= 0 && y < height;
  }
  
  public final short[] newRow() {
    return new short[width];
  }
  
  public final void printInfo() {
    System.out.println(__NAME__ + " " + width + " " + height);
  }

  
  public final int getValue(int x, int y) {
    // Row-major index; x and y must lie inside the grid.
    int index = (y * width + x);
    return (int) (toFloatScale * data[index]);
  }
  
  public final void setValue(int x, int y, int value) {
    int index = (y * width + x);
    data[index] = (short) (fromFloatScale * value);
  }
  
  public final void readRegion(int x0, int y0, int x1, int y1, short[] row) {
    int index = 0;
    int y, x, start;
    for (y = y0; y <= y1; y++) {
      start = y * width + x0;
      for (x = x0; x <= x1; x++) {
        row[index++] = (short) (toFloatScale * data[start++]);
      }
    }
  }
  
  public final void writeRegion(int x0, int y0, int x1, int y1, short[] row) {
    int index = 0;
    int y, x, start;
    for (y = y0; y <= y1; y++) {
      start = y * width + x0;
      for (x = x0; x <= x1; x++) {
        data[start++] = ((short) (fromFloatScale * row[index++]));
      }
    }
  }
  
  public final void fillRegion(int x0, int y0, int x1, int y1, short value) {
    // Converted to the stored range once, before the inclusive rectangle is filled.
    value = (short) (fromFloatScale * value);
    int y, x, start;
    for (y = y0; y <= y1; y++) {
      start = y * width + x0;
      for (x = x0; x <= x1; x++) {
        data[start++] = value;
      }
    }
  }

  /**
   * Ignores this channel's data: each new channel gets its own width by height provider at offset
   * 0, 0, named baseName plus its index.
   */
  public final Grid[] createLayers(String baseName, int width, int height,
      int numberOfChannels) {
    ShortChannel[] channels = new ShortChannel[numberOfChannels];
    for (int i = 0; i < numberOfChannels; i++) {
      channels[i] = new ShortChannel(
          new BasicPixelProviderShort(0, 0, width, height), baseName + i);
    }
    return channels;
  }

  static final int NO_OFFSET = 0;
  
  public static final BasicPixelProviderShort toProvider(Grid channel) {
    int h = channel.getHeight();
    int w = channel.getWidth();
    BasicPixelProviderShort provider = new BasicPixelProviderShort(NO_OFFSET, NO_OFFSET, w, h);
    short[] data = provider.getData();
    int index = 0;
    short[] row = channel.newRow();
    // Scales each 0..4095 sample by about 0.2498, so 2000 becomes 499; rows fill the provider's
    // array in order, width entries each.
    float cf = 0.24981685F;
    for (int r = 0; r < h; r++) {
      channel.readRegion(0, r, w - 1, r, row);
      for (int col = 0; col < w; col++) {
        data[index++] = (short) (cf * row[col]);
      }
    }
    return provider;
  }
  
}
