/*
 * Reads and writes two-component flow fields, kept as a pair of float grids u and v indexed
 * [row][column], in two binary formats, and converts files between them from the command line. The
 * legacy format has six float header values and stores v negated. The other format starts with
 * MAGIC_NUMBER and six ints, and stores v unchanged. Both headers hold the full width and height,
 * the output width and height, and a crop offset, and only the centred output window is written.
 * Readers allocate or fill full-size grids and put the window back at that offset; main picks a
 * conversion by the input extension.
 */
package unnamed;

import app.Assert;
import app.Utils;
import app.imaging.FloatGrids;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FlowUtil
{
  /**
   * Written first as an int by writeFlowCrop; readFlowHeader, readFlow and readFlowInto throw
   * IOException when a file's first int differs from it.
   */
  public static final int MAGIC_NUMBER = 76567;

  /**
   * Writes the legacy format: six float header values, then outputHeight rows of outputWidth (u,
   * -v) float pairs taken from the centred window of the grids. Output sizes must not exceed the
   * grid size, and both grids must be the same size; otherwise the crop offset goes negative or
   * indexing runs past a grid and throws.
   */
  public static void writeFloatFlowCrop(String path,
    float uGrid[][], float vGrid[][], boolean willNegate,
    int outputWidth, int outputHeight) throws IOException
  {
    System.out.println(xorDecode("")+path);
    // When willNegate is set, both grids are scaled by -1 through FloatGrids.scaleGrid before
    // anything is written.
    if (willNegate) {
      FloatGrids.scaleGrid(uGrid, -1.0f);
      FloatGrids.scaleGrid(vGrid, -1.0f);
    }

    int inputHeight = uGrid.length;
    int inputWidth = uGrid[0].length;

    DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(
        path + xorDecode(""))));

    // Centres the window, and integer division leaves any odd remainder on the far side: input 641
    // and output 512 give cropX 64, so columns 64..575 are written, 64 columns are dropped on the
    // left and 65 on the right.
    int cropX = (inputWidth - outputWidth) / 2;
    int cropY = (inputHeight - outputHeight) / 2;
    System.out.println(xorDecode("")+inputWidth + "" + inputHeight);
    System.out.println(xorDecode("")+outputWidth + "" + outputHeight);
    System.out.println(xorDecode("")+cropX + "" + cropY);

    // write flow header as floats, checking each value survives the conversion
    float value;

    // Each header value goes through float and is checked to round-trip. A float holds every int
    // up to 2^24 exactly, so 16777217 would become 16777216 and fail the check.
    value = (float) inputWidth;
    Assert.check((int) value == inputWidth);
    stream.writeFloat(value);

    value = (float) inputHeight;
    Assert.check((int) value == inputHeight);
    stream.writeFloat(value);

    value = (float) outputWidth;
    Assert.check((int) value == outputWidth);
    stream.writeFloat(value);

    value = (float) outputHeight;
    Assert.check((int) value == outputHeight);
    stream.writeFloat(value);

    value = (float) cropX;
    Assert.check((int) value == cropX);
    stream.writeFloat(value);

    value = (float) cropY;
    Assert.check((int) value == cropY);
    stream.writeFloat(value);

    // write flow data
    for (int yi = 0; yi < outputHeight; yi++) {
      int y0 = yi + cropY;
      for (int xi = 0; xi < outputWidth; xi++) {
        int x0 = xi + cropX;
        stream.writeFloat(uGrid[y0][x0]);
        // In this format v is stored negated; readFloatFlow negates it back on read.
        stream.writeFloat(-vGrid[y0][x0]);
      }
    }

    // Closing flushes the buffered output; without it the tail of the data may never reach the
    // file.
    stream.close();
  }

  /**
   * Reads only the six legacy header floats into header[0..5]: full width, full height, output
   * width, output height, cropX, cropY. header needs at least six slots, and the casts truncate
   * each float to int.
   */
  public static void readFloatFlowHeader(String path, int header[]) throws IOException
  {
    DataInputStream stream = new DataInputStream(
      new BufferedInputStream(new FileInputStream(path)));

    int fullWidth = (int) stream.readFloat();
    int fullHeight = (int) stream.readFloat();
    int outputWidth = (int) stream.readFloat();
    int outputHeight = (int) stream.readFloat();
    int cropX = (int) stream.readFloat();
    int cropY = (int) stream.readFloat();
    
    header[0] = fullWidth;
    header[1] = fullHeight;
    header[2] = outputWidth;
    header[3] = outputHeight;
    header[4] = cropX;
    header[5] = cropY;

    stream.close();
  }

  /**
   * Reads a legacy file into a new full-size {u, v} pair. Only the stored window at the crop
   * offset is filled; every other cell keeps the default 0.0f. This format has no magic number, so
   * any file with enough bytes is read as flow.
   */
  public static float[][][] readFloatFlow(String path) throws IOException
  {
    float flow[][][] = new float[2][][];

    DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));

    // read flow header
    int inputWidth = (int) stream.readFloat();
    int inputHeight = (int) stream.readFloat();
    int outputWidth = (int) stream.readFloat();
    int outputHeight = (int) stream.readFloat();
    int cropX = (int) stream.readFloat();
    int cropY = (int) stream.readFloat();
    System.out.println(xorDecode("")+path+xorDecode("")+inputWidth
      +""+inputHeight+xorDecode("")+outputWidth+""+outputHeight
      +xorDecode("")+cropX+""+cropY);

    float uGrid[][] = new float[inputHeight][inputWidth];
    float vGrid[][] = new float[inputHeight][inputWidth];
    flow[0] = uGrid;
    flow[1] = vGrid;

    // read data
    for (int yi = 0; yi < outputHeight; yi++) {
      int y1 = yi + cropY;
      for (int xi = 0; xi < outputWidth; xi++) {
        int x1 = xi + cropX;
        float u = stream.readFloat();
        float v = stream.readFloat();
        uGrid[y1][x1] = u;
        // Undoes the negation of v applied by writeFloatFlowCrop.
        vGrid[y1][x1] = -v;
      }
    }

    stream.close();
    return flow;
  }

  /**
   * Unpacks a {u, v} pair and writes it in legacy format through the grid overload.
   */
  public static void writeFloatFlowCrop(String path,
    float flow[][][], boolean willNegate, int outputWidth, int outputHeight) throws IOException
  {
    writeFloatFlowCrop(path, flow[0], flow[1], willNegate, outputWidth, outputHeight);
  }

  /**
   * Writes the whole pair in the magic-number format without cropping: the output size equals the
   * grid size, so both crop offsets are 0.
   */
  public static void writeFloatFlow(String path, float flow[][][]) throws IOException
  {
    int inputHeight = flow[0].length;
    int inputWidth = flow[0][0].length;
    writeFlowCrop(path, flow[0], flow[1], false, inputWidth, inputHeight);
  }

  /**
   * Writes the magic-number format: MAGIC_NUMBER, six int header values, then outputHeight rows of
   * outputWidth (u, v) float pairs from the centred window. Ints need none of the round-trip
   * checks of the legacy writer. The size preconditions are the same as for writeFloatFlowCrop.
   */
  public static void writeFlowCrop(String path,
    float uGrid[][], float vGrid[][], boolean willNegate, int outputWidth, int outputHeight)
    throws IOException
  {
    // The readers pass the path through the same call, so a name given without the extension
    // resolves to the same file on both sides.
    path = Utils.addExtensionIfMissing(path, xorDecode(""));

    System.out.println(xorDecode("")+path);
    if (willNegate) {
      FloatGrids.scaleGrid(uGrid, -1.0f);
      FloatGrids.scaleGrid(vGrid, -1.0f);
    }

    int inputHeight = uGrid.length;
    int inputWidth = uGrid[0].length;

    DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));

    // Same centring as the legacy writer: 480 rows with an output of 400 give cropY 40, so rows
    // 40..439 are written.
    int cropX = (inputWidth - outputWidth) / 2;
    int cropY = (inputHeight - outputHeight) / 2;
    System.out.println(xorDecode("")+inputWidth + "" + inputHeight);
    System.out.println(xorDecode("")+outputWidth + "" + outputHeight);
    System.out.println(xorDecode("")+cropX + "" + cropY);

    // write flow header
    stream.writeInt(MAGIC_NUMBER);
    stream.writeInt(inputWidth);
    stream.writeInt(inputHeight);
    stream.writeInt(outputWidth);
    stream.writeInt(outputHeight);
    stream.writeInt(cropX);
    stream.writeInt(cropY);

    // write flow data
    for (int yi = 0; yi < outputHeight; yi++) {
      int y0 = yi + cropY;
      for (int xi = 0; xi < outputWidth; xi++) {
        int x0 = xi + cropX;
        stream.writeFloat(uGrid[y0][x0]);
        stream.writeFloat(vGrid[y0][x0]);
      }
    }

    stream.close();
  }

  /**
   * Checks MAGIC_NUMBER, then reads the six header ints into header[0..5] in the legacy header's
   * order without touching the data; header needs six slots.
   */
  public static void readFlowHeader(String path, int header[]) throws IOException
  {
    path = Utils.addExtensionIfMissing(path, xorDecode(""));

    DataInputStream stream = new DataInputStream(
      new BufferedInputStream(new FileInputStream(path)));

    // read flow header
    int magic = stream.readInt();
    // On a mismatch the message goes to standard error and an IOException is thrown before any
    // data is read.
    if (magic != MAGIC_NUMBER) {
      String message = xorDecode("")+path;
      System.err.println(message);
      throw new IOException(message);
    }

    int fullWidth = stream.readInt();
    int fullHeight = stream.readInt();
    int outputWidth = stream.readInt();
    int outputHeight = stream.readInt();
    int cropX = stream.readInt();
    int cropY = stream.readInt();
    
    header[0] = fullWidth;
    header[1] = fullHeight;
    header[2] = outputWidth;
    header[3] = outputHeight;
    header[4] = cropX;
    header[5] = cropY;

    stream.close();
  }

  /**
   * Reads a magic-number file into a new full-size {u, v} pair. Cells outside the stored window
   * stay 0.0f, and v is kept as stored with no sign change.
   */
  public static float[][][] readFlow(String path) throws IOException
  {
    path = Utils.addExtensionIfMissing(path, xorDecode(""));

    float flow[][][] = new float[2][][];

    DataInputStream stream = new DataInputStream(
      new BufferedInputStream(new FileInputStream(path)));

    // read flow header
    int magic = stream.readInt();
    if (magic != MAGIC_NUMBER) {
      String message = xorDecode("")+path;
      System.err.println(message);
      throw new IOException(message);
    }

    int inputWidth = stream.readInt();
    int inputHeight = stream.readInt();
    int outputWidth = stream.readInt();
    int outputHeight = stream.readInt();
    int cropX = stream.readInt();
    int cropY = stream.readInt();
    System.out.println(xorDecode("")+path+xorDecode("")+inputWidth
      +""+inputHeight+xorDecode("")+outputWidth+""+outputHeight
      +xorDecode("")+cropX+""+cropY);

    float uGrid[][] = new float[inputHeight][inputWidth];
    float vGrid[][] = new float[inputHeight][inputWidth];
    flow[0] = uGrid;
    flow[1] = vGrid;

    // read data
    for (int yi = 0; yi < outputHeight; yi++) {
      int y1 = yi + cropY;
      for (int xi = 0; xi < outputWidth; xi++) {
        int x1 = xi + cropX;
        float u = stream.readFloat();
        float v = stream.readFloat();
        uGrid[y1][x1] = u;
        vGrid[y1][x1] = v;
      }
    }

    stream.close();
    return flow;
  }

  /**
   * Like readFlow, but fills a pair the caller supplies so its grids can be reused across files.
   * Cells outside the stored window keep whatever values they held before.
   */
  public static void readFlowInto(String path, float flow[][][]) throws IOException
  {
    path = Utils.addExtensionIfMissing(path, xorDecode(""));

    DataInputStream stream = new DataInputStream(
      new BufferedInputStream(new FileInputStream(path)));

    // read flow header
    int magic = stream.readInt();
    if (magic != MAGIC_NUMBER) {
      String message = xorDecode("")+path;
      System.err.println(message);
      throw new IOException(message);
    }

    int fullWidth = stream.readInt();
    int fullHeight = stream.readInt();
    int outputWidth = stream.readInt();
    int outputHeight = stream.readInt();
    int cropX = stream.readInt();
    int cropY = stream.readInt();
    System.out.println(xorDecode("")+path+xorDecode("")+fullWidth
      +""+fullHeight+xorDecode("")+outputWidth+""+outputHeight
      +xorDecode("")+cropX+""+cropY);

    Assert.check(flow[0].length >= fullHeight);  // ensure room for data
    Assert.check(flow[0][0].length >= fullWidth);

    float uGrid[][] = flow[0];
    float vGrid[][] = flow[1];

    // read data
    for (int yi = 0; yi < outputHeight; yi++) {
      int y1 = yi + cropY;
      for (int xi = 0; xi < outputWidth; xi++) {
        int x1 = xi + cropX;
        float u = stream.readFloat();
        float v = stream.readFloat();
        uGrid[y1][x1] = u;
        vGrid[y1][x1] = v;
      }
    }

    stream.close();
  }

  /**
   * Scales both components by -1 through FloatGrids.scaleGrid, reversing every vector.
   */
  public static void negateFlow(float flow[][][])
  {
    FloatGrids.scaleGrid(flow[0], -1.0f);
    FloatGrids.scaleGrid(flow[1], -1.0f);
  }

  /**
   * Converts args[0] from the magic-number format to legacy at args[1], with willNegate set.
   * Traced for a vector (u, v): negation gives (-u, -v), and the legacy writer stores (-u, v).
   * convertLegacyToFlow reads that back as (-u, -v) and negates it to (u, v), so a round trip
   * restores the input.
   */
  public static void convertFlowToLegacy(String args[])
  {
    boolean shrink = false;
    try {
      float flow[][][] = readFlow(args[0]);
      int width = flow[0][0].length;
      int height = flow[0].length;
      int outWidth = width;
      int outHeight = height;
      if (shrink) {
        outWidth = (int) (0.8 * width);
        outHeight = (int) (0.8 * height);
        outHeight = (int) (0.4 * height);
        System.out.println(xorDecode("")+outWidth + "" + outHeight);
      }
      // The output size equals the input size here, so the whole grid is written with zero crop.
      writeFloatFlowCrop(args[1], flow[0], flow[1], true, outWidth, outHeight);
      // Exits with status 0 on success; an IOException goes to Assert.fatal instead.
      System.exit(0);

    } catch (IOException e) {
      Assert.fatal(e);
    }
  }

  /**
   * Reverse of convertFlowToLegacy: reads legacy args[0], negates both grids and writes the
   * magic-number format to args[1].
   */
  public static void convertLegacyToFlow(String args[])
  {
    boolean shrink = false;
    try {
      float flow[][][] = readFloatFlow(args[0]);
      int width = flow[0][0].length;
      int height = flow[0].length;
      int outWidth = width;
      int outHeight = height;
      if (shrink) {
        outWidth = (int) (0.8 * width);
        outHeight = (int) (0.8 * height);
        outHeight = (int) (0.4 * height);
        System.out.println(xorDecode("")+outWidth + "" + outHeight);
      }
      writeFlowCrop(args[1], flow[0], flow[1], true, outWidth, outHeight);
      System.exit(0);

    } catch (IOException e) {
      Assert.fatal(e);
    }
  }

  /**
   * Prints three usage lines to standard error and exits with status 1, so a caller never
   * continues past this call.
   */
  static void printUsage()
  {
    System.err.println(xorDecode(""));
    System.err.println(xorDecode(""));
    System.err.println(xorDecode(""));
    System.exit(1);
  }

  /**
   * Expects exactly two arguments, the input path then the output path. The direction of
   * conversion is chosen only from the input path's extension; any other extension prints usage
   * and exits.
   */
  public static void main(String args[])
  {
    if (args.length != 2) {
      printUsage();
    }

    String inPath = args[0];

    String ext = Utils.getExtension(inPath);
    if (ext.equals(".flo")) {
      convertFlowToLegacy(args);
    }
    else if (ext.equals(".legacy")) {
      convertLegacyToFlow(args);
    }
    else {
      printUsage();
    }
  }
  // start decrypt
private static String xorDecode(String str) {
  // XORs each character with one of five fixed values, picked by its index modulo 5. XOR is its
  // own inverse, so applying the method twice returns the input.
  char[] chars = str.toCharArray();
  int key_length = 5;
  for (int i = 0; i < chars.length; i++) {
    switch(i % key_length) {
    case 0:
      chars[i] = (char) (chars[i] ^ 85);
      break;
    case 1:
      chars[i] = (char) (chars[i] ^ 55);
      break;
    case 2:
      chars[i] = (char) (chars[i] ^ 23);
      break;
    case 3:
      chars[i] = (char) (chars[i] ^ 89);
      break;
    default:
      chars[i] = (char) (chars[i] ^ 119);
      break;
    }
  }
  return new String(chars);
}
// end decrypt
}
