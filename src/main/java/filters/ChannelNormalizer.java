/*
 * Rescales three float channels in place: one pass makes each pixel's channel values sum to one,
 * and the other scales each channel so that all three have the same total. Both passes walk the
 * images row by row with readRegion and writeRegion. normalizeAndBalance and the interactive main
 * alternate the two passes, and main also copies the results into the short grids after each pass.
 */
package filters;

import VelvaNix.NativeGridFactory;
import app.Assert;
import app.Utils;
import app.imaging.FloatGridIO;
import app.imaging.FloatImage;
import app.imaging.FloatGrid;
import app.imaging.Grid;
import app.imaging.ImageSource;

/**
 * Normalize the channels of a color image.
 */
public final class ChannelNormalizer {

  /**
   * Turns on the diagnostic prints in balanceChannels; nothing in this class sets it.
   */
  private static boolean verbose = false;

  /**
   * Divide each pixel's channel values by their sum.
   */
  private static final void normalizeChannels(FloatImage[] src) {
    // Sizes come from the first channel only, and the other two are read with the same row bounds,
    // so they must be at least as large.
    int n = src[0].getHeight();
    int width = src[0].getWidth();
    float[] row0 = src[0].getData();
    float[] row1 = src[0].getData();
    float[] row2 = src[0].getData();
    for (int y = 0; y < n; y++) {
      src[0].readRegion(0, y, width-1, y, row0);
      src[1].readRegion(0, y, width-1, y, row1);
      src[2].readRegion(0, y, width-1, y, row2);
      for (int i = 0; i < width; i++) {
        float t = row0[i] + row1[i] + row2[i];
        // A zero sum is skipped so that 0/0 does not store NaN, and black pixels stay zero;
        // otherwise values 1, 2 and 1 become 0.25, 0.5 and 0.25.
        if (t != 0.0f) {
          row0[i] /= t;
          row1[i] /= t;
          row2[i] /= t;
        }
      }
      src[0].writeRegion(0, y, width-1, y, row0);
      src[1].writeRegion(0, y, width-1, y, row1);
      src[2].writeRegion(0, y, width-1, y, row2);
    }
  }

  /**
   * Scale each channel so that all channels have the same total intensity.
   */
  private static final void balanceChannels(FloatImage[] src) {

    int n = src[0].getHeight();
    int width = src[0].getWidth();
    float[] row0 = src[0].getData();
    float[] row1 = src[0].getData();
    float[] row2 = src[0].getData();

    // compute total intensities for each channel
    double t0 = 0;
    double t1 = 0;
    double t2 = 0;
    for (int y = 0; y < n; y++) {
      src[0].readRegion(0, y, width-1, y, row0);
      src[1].readRegion(0, y, width-1, y, row1);
      src[2].readRegion(0, y, width-1, y, row2);
      for (int i = 0; i < width; i++) {
        t0 += row0[i];
        t1 += row1[i];
        t2 += row2[i];
      }
    }

    // target total intensity per channel
    float newT = width*n/3.f;
    if (verbose) {
      System.out.println(decode("") + t0);
      System.out.println(decode("") + newT/t0);
    }

    // balance channels
    for (int y = 0; y < n; y++) {
      src[0].readRegion(0, y, width-1, y, row0);
      src[1].readRegion(0, y, width-1, y, row1);
      src[2].readRegion(0, y, width-1, y, row2);
      for (int i = 0; i < width; i++) {
        // Each channel is multiplied by newT over its own total, so its new total equals newT and
        // the three together equal width*n; for example, 300x200 gives newT 20000, and a channel
        // totalling 40000 is halved.
        row0[i] = (float) ((float) row0[i]*newT/t0);
        row1[i] = (float) ((float) row1[i]*newT/t1);
        row2[i] = (float) ((float) row2[i]*newT/t2);
      }
      src[0].writeRegion(0, y, width-1, y, row0);
      src[1].writeRegion(0, y, width-1, y, row1);
      src[2].writeRegion(0, y, width-1, y, row2);
    }

  }

  /**
   * Repeatedly normalize pixels and balance channels.
   */
  public static final void normalizeAndBalance(FloatImage[] src) {

    // Runs a fixed 20 rounds with no convergence test; because balancing comes last, the channel
    // totals end equal while per-pixel sums may drift from one.
    for (int nIter = 0; nIter < 20; nIter++) {

      normalizeChannels(src);
      balanceChannels(src);
    }
  }

  /**
   * Primary test harness. Open image, normalize, balance, and repeat.
   * Keep values in range 0-4095.
   */
  public static final void main( String[] args) {
    try {

      ImageSource is = new NativeGridFactory();
      is.open();
      Grid[] colors = is.getImages();
      // At least three grids are needed because only the first three are wrapped and rescaled; any
      // extra grids are listed but left alone.
      Assert.check(colors.length >= 3);

      System.out.println(decode(""));
      // list the source images
      for (int i = 0; i < colors.length; i++) {
        System.out.println(decode("") + colors[i]);
      }

      // create float images from the source channels
      FloatImage[] predImages = new FloatImage[3];
      for (int i = 0; i < 3; i++) {
        predImages[i] = new FloatGrid(colors[i], i);
      }

      float[] range = new float[2];
      final float R = 4095.f;
      for (int nIter = 0; nIter < 5; nIter++) {

        normalizeChannels(predImages);
        FloatGridIO.computeRange(decode(""), predImages[0], range);
        FloatGridIO.copyToShortsRange( predImages, colors, R, 0);
        FloatGridIO.computeRange(decode(""), predImages[0], range);
        // Each pass blocks here, so a full run takes ten presses of Enter.
        Utils.waitForEnter();
        balanceChannels(predImages);
        FloatGridIO.copyToShortsRange( predImages, colors, R, 0);
        FloatGridIO.computeRange(decode(""), predImages[0], range);
        Utils.waitForEnter();
      }

      is.close();
    }
    catch (Exception e) {
      // Any exception is printed to stderr, and main returns without reaching close.
      System.err.println(e);
    }
  }

  /**
   * Simple decoder for obfuscated strings.
   */
  private static String decode(String s) {
    char c[] = s.toCharArray();
    for (int i = 0, n = c.length; i < n; i++) {
      switch (i % 5) {
      case 0:
        c[i] ^= 58;
        break;
      case 1:
        c[i] ^= 11;
        break;
      case 2:
        c[i] ^= 65;
        break;
      case 3:
        c[i] ^= 35;
        break;
      default:
        c[i] ^= 27;
        break;
      }
    }
    return new String(c);
  }

}
