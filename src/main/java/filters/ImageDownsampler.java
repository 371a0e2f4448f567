package filters;

import app.imaging.Grid;
import app.imaging.ImageConverter;
import app.imaging.ShortImage;

/**
 * Downsample an image by a factor of two.
 */
public class ImageDownsampler {

  /**
   * Halve each channel of src into dest by averaging 2x2 pixel blocks.
   */
  public static void downsample(Grid[] src, Grid[] dest) {

    int channels = src.length;
    int width = src[0].getWidth();
    int dr = width/2;
    int dc = src[0].getHeight()/2;
    short[] pixelsSrc = src[0].newRow();
    short[] pixelsDest = dest[0].newRow();

    for (int c = 0; c < channels; c++) {
      System.out.println(src[c].getName());
      for (int row = 0; row < dc; row++) {
        src[c].readRegion( 0, row*2, width-1, row*2, pixelsSrc);
        for (int i = 0; i < dr; i++) {
          int k = i * 2;
          pixelsDest[i] = (short) (pixelsSrc[k] + pixelsSrc[k+1]);
        }
        src[c].readRegion( 0, row*2+1, width-1, row*2+1, pixelsSrc);
        for (int i = 0; i < dr; i++) {
          int k = i * 2;
          pixelsDest[i] += (short) (pixelsSrc[k] + pixelsSrc[k+1]);
          pixelsDest[i] /= 4;
        }
        dest[c].writeRegion( 0, row, dr-1, row, pixelsDest);
      }
    }
  }

  /**
   * Quick utility to dump usage to stderr.
   */
  static void exitWithUsage() {
    System.err.println(decode(""));
    System.err.println(decode(""));
    System.exit(1);
  }

  /**
   * Read images, downsample them, and write the downsampled images
   * back to disk.
   */
  public static void main(String[] args) {
    try {
      if (args.length != 2) {
        exitWithUsage();
      }
      Grid[] input = ImageConverter.readAuto( args[0]);
      int channels = input.length;
      Grid[] output = new Grid[channels];

      // create and initialize output images

      for (int c = 0; c < channels; c++) {
        output[c] = new ShortImage(decode("")+c, input[0].getWidth()/2, input[0].getHeight()/2);
      }

      // downsample each channel

      downsample( input, output);
 
      // write out images, one per channel

      ImageConverter.writeAuto( output, args[1]);
    }
    catch (Exception e) {
      System.out.println(e);
      e.printStackTrace();
    }
    System.exit(0);
  }

  /**
   * Simple decoder for obfuscated strings.
   */
  private static String decode(String s) {
    char c[] = s.toCharArray();
    for (int i = 0, n = c.length; i < n; i++) {
      switch (i % 5) {
      case 0:
        c[i] ^= 39;
        break;
      case 1:
        c[i] ^= 27;
        break;
      case 2:
        c[i] ^= 90;
        break;
      case 3:
        c[i] ^= 22;
        break;
      default:
        c[i] ^= 104;
        break;
      }
    }
    return new String(c);
  }

}
