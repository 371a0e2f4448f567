/*
 * Builds angular kernel images, splits them into radial bands, and either applies each band to an
 * input image or collects the bands. generate gives every pixel a window weight per channel by its
 * angle from the centre, folds opposite pixels together and scales the channels to sum to one per
 * pixel. generatePyramid repeatedly clones the kernels, fades the clone radially, subtracts it to
 * leave a band, hands the band on, and continues with the faded clone at half the radius.
 * processFiles keeps a static running sum across all writeLevel calls.
 */
package app.raster.kernel;

import app.Assert;

import app.imaging.FloatGridIO;
import app.imaging.FloatGrids;
import app.imaging.FloatImage;
import app.imaging.FloatMatrix;
import app.imaging.Grid;
import app.imaging.ImageConverter;

import numeric.BeamPropagation;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Builds a set of angular kernels and a radial pyramid of them,
 * and applies each pyramid level to a set of images.
 */
public class ImageSynth {

  static int debugLevel=1;

  /**
   * Enables both the running sum in writeLevel and the merged PGM written when generatePyramid
   * gets no image.
   */
  public static boolean mergeResults = true;
  public static boolean saveIntermediates = true;
  public static boolean verifyOutput = true;

  /**
   * Half-width of the radial cosine ramp in units of the ramp radius; at zero a pixel exactly on
   * the radius gives the ramp zero over zero.
   */
  public static float softness = 0.5f;

  /**
   * Writes one pixel's weight into every channel; x and y are offsets from the centre, shifted
   * back by size/2 so the write lands on the pixel generate is visiting.
   */
  private static final void splatWeighted (int x, int y, int size,
      double angle, WindowFunction2 window, FloatImage[] images) {
    int half = size/2;
    int channels = images.length;
    double angleThreshold = Math.PI; // condition to reject if more than 180deg
    for (int i=0; i<channels; i++) {
      // Channel i is centred on direction i*pi/channels, with the offset stretched by channels:
      // with 4 channels, channel 1 gets rel 0 at angle pi/4 and rel pi at angle pi/2.
      double rel = (angle-i*Math.PI/channels)*channels;
      double weight = 0f;
      // An offset of pi or more keeps weight 0, so the window only sees values strictly inside
      // (-pi, pi).
      if (rel>-angleThreshold && rel<angleThreshold)
        weight = window.apply(rel);
      FloatImage image = images[i%channels];
      if (debugLevel>1) System.out.println (decode("")+x+""+y+""+half+decode("")+(x+half)
        +""+(y+half)+decode("")+(half-x)+""+(half-y));
      image.setValue (half+x, half+y, (float)weight);
    }
  }

  // mirror each image through its centre and sum opposite pixels
  private static final void foldSymmetric (FloatImage[] images, int size) {
    int half = size/2;
    int channels = images.length;
    for (int i=0; i<channels; i++) {
      for (int y=0; y<size; y++) {
        int negY = half-(y-half);
        int posY = half+(y-half);
        for (int x=0; x<size; x++) {
          int negX = half-(x-half);
          int posX = half+(x-half);
          // For an even size the reflection of row or column 0 is index size, so those edge cells
          // are skipped; each off-centre pair is reached from both of its ends.
          if (negX<size && negY<size) {
            float negCell = images[i].getValue (negX, negY);
            float posCell = images[i].getValue (posX, posY);
            float merged = negCell+posCell;
            images[i].setValue (posX, posY, merged);
            images[i].setValue (negX, negY, merged);
          }
        }
      }
    }
  }

  /**
   * Works row by row across all channels at once; a pixel whose channel total is not positive is
   * left unchanged, while weights 0.6 and 0.2 on two channels become 0.75 and 0.25.
   */
  private static final void normalizeColumns (FloatImage[] images, int size) {
    int channels = images.length;
    float[][] pixels = new float[channels][size];
    for (int y=0; y<size; y++) {
      for (int i=0; i<channels; i++) {
        images[i].readRegion (0, y, size-1, y, pixels[i]);
      }
      for (int x=0; x<size; x++) {
        // scan across channels and sum
        float total = 0f;
        for (int i=0; i<channels; i++) {
          total += pixels[i][x];
        }
        if (total>0f) {
          float invTotal = 1f/total;
          // scale so the channels sum to one at this pixel
          for (int i=0; i<channels; i++) {
            pixels[i][x] *= invTotal;
          }
        }
      }
      for (int i=0; i<channels; i++) {
        images[i].writeRegion (0, y, size-1, y, pixels[i]);
      }
    }
  }

  // keep pixels inside the radius, fade them out with a cosine ramp beyond it
  private static final void applyRadialFalloff (FloatImage[] images, int size,
      int maxHalfSize) {
    int channels = images.length;
    float[][] pixels = new float[channels][size];
    // Distances below are divided by half, so the ramp centre sits maxHalfSize*half/size pixels
    // out: 128 pixels for size 512 and maxHalfSize 256.
    float relativeRange = ((float)maxHalfSize)/size;
    int half = size/2;
    for (int y=0; y<size; y++) {
      float relY = ((float)(y-half))/half;
      float yCenterSquared = relY*relY;
      for (int i=0; i<channels; i++) {
        images[i].readRegion (0, y, size-1, y, pixels[i]);
      }
      for (int x=0; x<size; x++) {
        float relX = ((float)(x-half)/half);
        float distance =
          (float)Math.sqrt (relX*relX+yCenterSquared);  // 0..1.414
        float adjustedDrop =
          (((float)distance-relativeRange)/relativeRange);
        // With softness 0.5 and radius 0.5, distance 0.25 or less keeps its value, distance 0.5 is
        // multiplied by 0.5 through the half cosine, and 0.75 or more becomes 0.
        if (adjustedDrop<-softness)
          continue;
        double weight = 0f;
        if (adjustedDrop>softness)
          weight = 0.0f;
        else {
          double cosineWindow = 0.5+
            0.5*Math.cos((float)Math.PI*(
                (double)(adjustedDrop+softness)/(2f*softness)));
          weight = cosineWindow;
        }
        for (int i=0; i<channels; i++)
          pixels[i][x] *= weight;
      }
      for (int i=0; i<channels; i++) {
        images[i].writeRegion (0, y, size-1, y, pixels[i]);
      }
    }
  }

  // subtract each low-pass image from the matching high-pass image, in place
  static void combineInto (FloatImage[] high, FloatImage[] low,
    FloatImage[] template) {
    // template is only length-checked; every element must be a FloatMatrix or the casts throw.
    int channels = high.length;
    Assert.check (low.length==channels);
    Assert.check (template.length==channels);
    for (int i=0; i<channels; i++) {
      FloatGrids.subtractGrids (((FloatMatrix)high[i]).getData2(), ((FloatMatrix)low[i]).
        getData2(), ((FloatMatrix)high[i]).getData2());
    }
  }

  // produces a block of angular kernels, one per channel
  public static FloatImage[] generate (int channels, int size,
      WindowFunction2 window) throws IOException {
    // create and name output images
    FloatImage[] combined = new FloatImage[channels];
    for (int i=0; i<channels; i++) {
      combined[i] = new FloatMatrix (decode("")+i, size, size);
    }

    // find angle for every pixel around the centre
    int midX = size/2;
    int midY = midX;
    for (int y=0; y<size; y++) {
      int relY = y-midY;
      for (int x=0; x<size; x++) {
        int relX = x-midX;
        double angle = Math.atan2 (relY, relX);
        splatWeighted (relX, relY, size, angle, window,
          combined);
      }
    }
    // Channels only get weight around their own direction, so folding through the centre adds the
    // opposite direction too.
    foldSymmetric (combined, size);
    for (int i=0; i<channels; i++) {
      // atan2(0,0) is 0, so the centre would otherwise weight only channel 0; with 1 in every
      // channel, normalization leaves 1/channels each.
      combined[i].setValue (size/2, size/2, 1f);
    }

    normalizeColumns (combined, size);
    if (debugLevel>0 && saveIntermediates) {
      for (int i=0; i<channels; i++) {
        FloatGridIO.saveGray (combined[i],
          combined[i].getName()+decode(""));
      }
    }
    return combined;
  }

  /**
   * With an image, each band goes to writeLevel and null is returned; without one, the list holds
   * the bands outermost first, then the residual. Size 512 with minHalfSize 16 gives bands at half
   * sizes 256, 128, 64, 32 and 16 and a residual tagged 8.
   */
  public static ArrayList generatePyramid (Grid[] convertedImage,
      int channels, int originalSize, int minHalfSize,
      WindowFunction2 window) throws IOException {

    ArrayList combinedLimited = new ArrayList();
    // build the full-size kernels
    FloatImage[] highStage =
      generate (channels, originalSize, window);
    // do pyramid stages, halving the radius each time
    int currentHalfSize = originalSize/2;
    while (currentHalfSize>=minHalfSize) {
      System.out.println (decode("")+currentHalfSize);
      FloatImage[] lowStage = FloatGridIO.cloneAll (
        decode("")+currentHalfSize, highStage);
      applyRadialFalloff (lowStage, originalSize, currentHalfSize);
      // highStage now keeps only what lies outside the current falloff; adding lowStage back
      // restores it.
      combineInto (highStage, lowStage, highStage);
      if (convertedImage!=null)
        writeLevel (convertedImage, highStage, currentHalfSize);
      else
        combinedLimited.add (highStage);
      if (saveIntermediates)
        saveLevel (highStage, currentHalfSize);
      highStage = lowStage;
      currentHalfSize /= 2;
    }
    if (convertedImage!=null)
      writeLevel (convertedImage, highStage, currentHalfSize);
    else
      combinedLimited.add (highStage);
    if (saveIntermediates)
      saveLevel (highStage, currentHalfSize);

    if (mergeResults && (convertedImage==null))
      mergeLevels (combinedLimited, originalSize);

    if (convertedImage==null)
      return combinedLimited;
    return null;
  }

  /**
   * For each kernel channel, works on fresh copies of the input grids, passes each with that
   * channel's data to processImageWithMask, logs the range before and after, and writes a PPM
   * named with the half size and channel index.
   */
  static void writeLevel (Grid[] convertedImage, FloatImage[] toMask,
    int level) throws IOException {
    BeamPropagation.debug = true;
    for (int i=0; i<toMask.length; i++) {
      // create uninitialized arrays
      Grid[] masked =
        ImageConverter.createBlanks (decode(""), convertedImage);
      // now restore original
      ImageConverter.copyChannels (convertedImage, masked);
      for (int j=0; j<masked.length; j++) {
        ImageConverter.computeRange (decode(""), masked[j],
          null);
        BeamPropagation.processImageWithMask (masked[j], ((FloatMatrix)toMask[i]).getData2(),
          verifyOutput);
        ImageConverter.computeRange (decode(""), masked[j],
          null);
      }
      ImageConverter.writeAuto (masked,
        decode("")+level+""+i+".ppm");

      if (mergeResults)
        processFiles (masked);
    }
  }

  static void saveLevel (FloatImage[] highStage, int currentSize) throws
    IOException {
    int channels = highStage.length;
    for (int j=0; j<channels; j++) {
      FloatGridIO.saveGray (highStage[j],
        decode("")+currentSize+""+j+decode(""));
    }
  }

  /**
   * Running sum shared by every processFiles call: created on the first call from that call's
   * grids and never cleared.
   */
  static Grid[] cachedFiles = null;
  // accumulates every processed level and writes the running sum, offset by -2047
  static void processFiles (Grid[] files) throws IOException {
    if (cachedFiles==null)
      cachedFiles = ImageConverter.createBlanks (decode(""), files);
    int channels = files.length;
    for (int i=0; i<channels; i++) {
      ImageConverter.addChannels (files[i], cachedFiles[i],
        cachedFiles[i]);
    }
    // The offset goes onto a copy so the running sum stays unshifted; sum.ppm is rewritten with
    // the total so far on each call.
    Grid[] diffedImage = ImageConverter.createCopies (decode(""),
      cachedFiles);
    for (int j=0; j<channels; j++) {
      ImageConverter.offset (diffedImage[j], -2047);
    }
    ImageConverter.writeAuto (diffedImage, "sum.ppm");
  }

  /**
   * Each band is one stage minus the next and the residual is the last stage, so the total
   * telescopes to generate's kernels summed over all channels, up to float rounding.
   */
  static void mergeLevels (ArrayList pyramid, int outputSize) throws
    IOException {
    FloatMatrix cumulative = new FloatMatrix (decode(""),
      outputSize, outputSize);

    for (int levelIndex=0; levelIndex<pyramid.size(); levelIndex++) {
      FloatImage[] channels = ( (FloatImage[])pyramid.get (levelIndex));
      for (int channelIndex=0; channelIndex<channels.length;
          channelIndex++) {
        FloatGrids.addGrids (((FloatMatrix)channels[channelIndex]).getData2(),
          cumulative.getData2(),
          cumulative.getData2());
      }
    }
    FloatGrids.exportPgm (cumulative.getData2(), decode(""));
  }

  public static void main (String[] args) {
    try {
      int outputSize = 512;
      int channels = 4;
      generatePyramid (ImageConverter.readAuto (args[0]),
          channels, outputSize, 16,
          new CosineWindow());
    }
    catch (Exception e) {
      Assert.fatal (e);
    }
  }

  // strings are stored XOR-scrambled with a repeating five-value key
  private static String decode (String s) {
    char[] chars = s.toCharArray();
    int length = chars.length;
    for (int i=0; i<length; i++) {
      int key;
      switch (i%5) {
        case 0:
          key = 39;
          break;
        case 1:
          key = 109;
          break;
        case 2:
          key = 44;
          break;
        case 3:
          key = 23;
          break;
        default:
          key = 121;
          break;
      }
      chars[i] = (char)(chars[i]^key);
    }
    return new String(chars);
  }
}
