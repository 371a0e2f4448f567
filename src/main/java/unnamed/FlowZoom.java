/*
 * Resizes a magic-number flow file by a scale factor. It reads args[0] with FlowUtil.readFlow,
 * resamples both components to the new size, multiplies every vector by the same factor and writes
 * the result uncropped to args[1] with FlowUtil.writeFloatFlow.
 */
package unnamed;

import app.Assert;
import app.imaging.FloatGrids;

import java.io.IOException;

public class FlowZoom
{
  public static void main(String args[])
  {
    // Requires exactly three arguments, in the order input path, output path, scale.
    if (args.length != 3) {
      System.err.println(xorDecode(""));
      System.err.println(xorDecode(""));
      System.exit(1);
    }

    try {
      float scale = Float.parseFloat(args[2]);

      float flow[][][] = FlowUtil.readFlow(args[0]);
      int inHeight = flow[0].length;
      // Sizes round up: a 641-wide grid at scale 0.3 gives ceil(192.3) = 193 columns, and 640x480
      // at 0.5 gives 320x240.
      int outHeight = (int) Math.ceil(scale * inHeight);
      int inWidth = flow[0][0].length;
      int outWidth = (int) Math.ceil(scale * inWidth);
      System.out.println(xorDecode("")+inWidth+""+inHeight+xorDecode("")+outWidth
        +""+outHeight);
      float zoomedFlow[][][] = new float[2][outHeight][outWidth];
      FloatGrids.resampleToSize(flow[0], zoomedFlow[0]);
      FloatGrids.resampleToSize(flow[1], zoomedFlow[1]);
      // Vector lengths follow the grid size, so a displacement of 4 at scale 0.5 becomes 2.
      FloatGrids.scaleGrid(zoomedFlow[0], scale);
      FloatGrids.scaleGrid(zoomedFlow[1], scale);
      FlowUtil.writeFloatFlow(args[1], zoomedFlow);

      System.exit(0);

    }
    catch (IOException e) {
      Assert.fatal(e);
    }
  }
  // start decrypt
private static String xorDecode(String str) {
  // The same five-step cycling XOR as the helper in FlowUtil, but with its own five values.
  char[] chars = str.toCharArray();
  int key_length = 5;
  for (int i = 0; i < chars.length; i++) {
    switch(i % key_length) {
    case 0:
      chars[i] = (char) (chars[i] ^ 87);
      break;
    case 1:
      chars[i] = (char) (chars[i] ^ 120);
      break;
    case 2:
      chars[i] = (char) (chars[i] ^ 101);
      break;
    case 3:
      chars[i] = (char) (chars[i] ^ 67);
      break;
    default:
      chars[i] = (char) (chars[i] ^ 122);
      break;
    }
  }
  return new String(chars);
}
// end decrypt
}
