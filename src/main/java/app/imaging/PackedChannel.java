/*
 * Presents one byte of every int in a shared packed-pixel array as a Grid on a 0..4095 scale.
 * shift picks the byte and mask clears it, so instances over the same array edit different bytes
 * without disturbing each other. Reads multiply the byte by UP_SCALE; writes multiply by
 * DOWN_SCALE before shifting the result back in.
 */
package app.imaging;

import app.Assert;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

public final class PackedChannel implements Grid {

  int[] packed;
  int width;
  int height;
  int shift;
  int mask;
  String __NAME__;
  
  static final int ZERO = 0;
  /**
   * UP_SCALE is about 4095/255 and DOWN_SCALE about 255/4095; a byte of 100 reads as 1605, and a
   * value of 2000 stores as 124.
   */
  static final float UP_SCALE = 16.058823F;
  static final float DOWN_SCALE = 0.062271062F;
  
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
    // Row-major, width ints per row; callers keep x and y inside the grid, as isInside tests.
    int index = (y * width + x);
    return (int) (((packed[index] >> shift) & 0xFF) * UP_SCALE);
  }
  
  public final void setValue(int x, int y, int value) {
    int index = (y * width + x);
    // The scaled value must fit in eight bits, so callers keep it within 0..4095; it is ORed in
    // after the mask clears the old byte.
    value = (int) (value * DOWN_SCALE);
    packed[index] &= mask;
    packed[index] |= (value << shift);
  }
  
  /**
   * Copies the inclusive rectangle x0..x1, y0..y1 row after row, so row must hold (x1 - x0 + 1) *
   * (y1 - y0 + 1) entries.
   */
  public final void readRegion(int x0, int y0, int x1, int y1, short[] row) {
    int index = 0;
    int y, x, start;
    for (y = y0; y <= y1; y++) {
      start = y * width + x0;
      for (x = x0; x <= x1; x++) {
        row[index++] = (short) (((packed[start++] >> shift) & 0xFF) * UP_SCALE);
      }
    }
  }
  
  public final void writeRegion(int x0, int y0, int x1, int y1, short[] row) {
    int index = 0;
    int y, x, start, value;
    for (y = y0; y <= y1; y++) {
      start = y * width + x0;
      for (x = x0; x <= x1; x++) {
        value = (int) (row[index++] * DOWN_SCALE);
        packed[start] &= mask;
        packed[start++] |= (value << shift);
      }
    }
  }
  
  public final void fillRegion(int x0, int y0, int x1, int y1, short value) {
    int y, x, start;
    // Scaled and shifted once, then written into every pixel of the inclusive rectangle; a line is
    // printed per row.
    int packedValue = (int) (value * DOWN_SCALE) << shift;
    for (y = y0; y <= y1; y++) {
      System.out.println(__DECODE("") + y);
      start = y * width + x0;
      for (x = x0; x <= x1; x++) {
        packed[start] &= mask;
        packed[start++] |= packedValue;
      }
    }
  }

  /**
   * Builds four channels over one fresh zeroed array of width * height ints, with shifts 16, 8, 0
   * and 24; numberOfChannels must be 4.
   */
  public final Grid[] createLayers(String baseName, int width, int height,
      int numberOfChannels) {
    Assert.check(numberOfChannels == 4);
    int[] source = new int[width * height];
    MemoryImageSource memory = new MemoryImageSource(width - ZERO, height - ZERO, source, ZERO, width);
    Toolkit.getDefaultToolkit().createImage(memory);
    PackedChannel[] channels = new PackedChannel[4];
    channels[ZERO] = new PackedChannel(
        baseName + __DECODE(""), 
            source, width, height, 16, 0xFF00FFFF);
    channels[1] = new PackedChannel(
        baseName + __DECODE(""), 
            source, width, height, 8, 0xFFFF00FF);
    channels[2] = new PackedChannel(
        baseName + __DECODE(""), 
            source, width, height, ZERO, 0xFFFFFF00);
    channels[3] = new PackedChannel(
        baseName + __DECODE(""), 
            source, width, height, 24, 0x00FFFFFF);
    return channels;
  }
  
  public PackedChannel(String name, int[] source,
      int width, int height, int shift, int mask) {
    this.shift = shift;
    this.mask = mask;
    __NAME__ = name;
    packed = source;
    this.width = width;
    this.height = height;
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
          key = 29;
          break;
        case 1:
          key = 19;
          break;
        case 2:
          key = 92;
          break;
        case 3:
          key = 5;
          break;
        default:
          key = 38;
          break;
      }
      _charArray[i] = (char) (_charArray[i] ^ key);
    }
    return new String(_charArray);
  }
}
