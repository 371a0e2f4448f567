/*
 * Adds flow fields element by element, either in memory or from two flow files into a third.
 * sumFlows splits each flow into its two components and hands them to addArrays, which does the
 * arithmetic.
 */
package unnamed;

import app.Assert;

import java.io.IOException;

public class FlowSum
{
  public static void sumFiles(String file0, String file1, String out_file) throws IOException
  {
    float[][][] arrays0 = FlowUtil.readFlow(file0);
    float[][][] arrays1 = FlowUtil.readFlow(file1);
    // The sum overwrites arrays1 in place before it is written out.
    sumFlows(arrays0, arrays1, arrays1);
    FlowUtil.writeFloatFlow(out_file, arrays1);
  }

  public static void sumFlows(float[][][] flow0, float[][][] flow1, float[][][] flow_sum)
  {
    addArrays(flow0[0], flow0[1],
              flow1[0], flow1[1],
              flow_sum[0], flow_sum[1]);
  }

  public static void addArrays(float[][] u0, float[][] v0,
                               float[][] u1, float[][] v1, 
                               float[][] u_sum, float[][] v_sum)
  {
    // Sizes come from u0 alone, with u1 and u_sum checked against them; an output may be the same
    // arrays as an input, since each element is read before the same index is written.
    int width = u0.length;
    int height = u0[0].length;

    Assert.check(u1.length == width && u1[0].length == height);
    Assert.check(u_sum.length == width && u_sum[0].length == height);

    System.out.println(decode("") + height + "" + width);
    for (int i = 0; i < width; i++) {
      for (int j = 0; j < height; j++) {
        u_sum[i][j] = u0[i][j] + u1[i][j];
        v_sum[i][j] = v0[i][j] + v1[i][j];
      }
    }
  }

  public static void main(String[] args)
  {
    // Expects exactly three arguments, two input flow files then the output file; otherwise it
    // prints a message and exits with status 1.
    if (args.length != 3) {
      System.err.println(decode(""));
      System.exit(1);
    }

    try {
      sumFiles(args[0], args[1], args[2]);
      System.exit(0);
    } catch (IOException e) {
      Assert.fatal(e);
    }
  }

  private static String decode (String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 21; break;
        case 1: key = 102; break;
        case 2: key = 72; break;
        case 3: key = 78; break;
        default: key = 43; break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }
}
