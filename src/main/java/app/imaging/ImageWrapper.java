/*
 * Wraps a BufferedImage and its ARGB pixels as an int array, exposing red, green, blue and alpha
 * as four PackedChannel views over that one array. Channel writes change only the array, and
 * pushPixels copies it back into the image. The constructors take pixels either from an existing
 * image or from an array, building the image from the array after filling alpha.
 */
package app.imaging;

import app.Assert;
import app.image.ImageUtils;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class ImageWrapper {
  
  BufferedImage image;
  
  /**
   * Indexes 0 to 3 select red, green, blue and alpha; any other value fails the assertion.
   */
  public PackedChannel getChannel(int chan) {
    Assert.check(chan >= 0 && chan < 4);
    return channels[chan];
  }
  
  public Image getImage() {
    return image;
  }
  
  private final static BufferedImage toBufferedImage(int[] source, int w, int h) {
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    image.setRGB(0, 0, w, h, source, 0, w);
    return image;
  }
  
  /**
   * Needed after channel writes, because getRGB returned a separate array the image does not
   * watch.
   */
  public void pushPixels() {
    image.setRGB(0, 0, width, height, source, 0, width);
  }
   
  public ImageWrapper(String name, Image image) {
    this.image = ImageUtils.toBufferedImage(image);
    width = this.image.getWidth(null);
    height = this.image.getHeight(null);
    // getRGB with a null array allocates a new one in default ARGB form, width entries per row.
    source = this.image.getRGB(0, 0, width, height, null, 0, width);
    // All four views share source; each clears its own byte with its mask and shifts by 24, 16, 8
    // or 0 for alpha, red, green or blue.
    channels[3] = new PackedChannel(
        name + __DECODE(""), 
            source, width, height, 24, 0x00FFFFFF);
    channels[0] = new PackedChannel(
        name + __DECODE(""), 
            source, width, height, 16, 0xFF00FFFF);
    channels[1] = new PackedChannel(
        name + __DECODE(""), 
            source, width, height, 8, 0xFFFF00FF);
    channels[2] = new PackedChannel(
        name + __DECODE(""), 
            source, width, height, 0, 0xFFFFFF00);
  }
  
  public ImageWrapper(String name, BufferedImage image) {
    this.image = image;
    width = this.image.getWidth(null);
    height = this.image.getHeight(null);
    source = this.image.getRGB(0, 0, width, height, null, 0, width);
    channels[3] = new PackedChannel(
        name + __DECODE(""), 
            source, width, height, 24, 0x00FFFFFF);
    channels[0] = new PackedChannel(
        name + __DECODE(""), 
            source, width, height, 16, 0xFF00FFFF);
    channels[1] = new PackedChannel(
        name + __DECODE(""), 
            source, width, height, 8, 0xFFFF00FF);
    channels[2] = new PackedChannel(
        name + __DECODE(""), 
            source, width, height, 0, 0xFFFFFF00);
    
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
          key = 53;
          break;
        case 1:
          key = 79;
          break;
        case 2:
          key = 48;
          break;
        case 3:
          key = 98;
          break;
        default:
          key = 121;
          break;
      }
      _charArray[i] = (char) (_charArray[i] ^ key);
    }
    return new String(_charArray);
  }
  
  private final void initChannels(String name, int[] source, int w, int h) {
    this.source = source;
    width = w;
    height = h;
    channels[3] = new PackedChannel(
        name + __DECODE(""), 
            source, width, height, 24, 0x00FFFFFF);
    channels[0] = new PackedChannel(
        name + __DECODE(""), 
            source, width, height, 16, 0xFF00FFFF);
    channels[1] = new PackedChannel(
        name + __DECODE(""), 
            source, width, height, 8, 0xFFFF00FF);
    channels[2] = new PackedChannel(
        name + __DECODE(""), 
            source, width, height, 0, 0xFFFFFF00);
    
    // Alpha is set from 4095, the top of the channel scale, before the image is built from source.
    channels[3].fillRegion(0, 0, width - 1, height - 1, (short) 4095);
    image = toBufferedImage(source, width, height);
  }
  
  public ImageWrapper(String name, int[] source, int w, int h) {
    initChannels(name, source, w, h);
  }
  
  public ImageWrapper(String name, int w, int h) {
    int[] source = new int[w * h]; //all zero. 
    initChannels(name, source, w, h);
  }
  
  
  
  public PackedChannel[] channels = new PackedChannel[4];
  
  int width;
  int height;
  int[] source;

}
