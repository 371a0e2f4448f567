/*
 * Computes optical flow from the first frame of a range to every other frame. run first builds
 * flows between frames at gaps of 1, 2, 4 and so on, writing each to a file named by gap and frame
 * pair; a gap-1 flow comes straight from FlowRunner, while a larger gap sums two stored half-gap
 * flows, warps the start frame by that sum and adds the residual flow to the end frame. solveRange
 * then composes the flow to each frame by reading those files in power-of-two chunks and summing
 * them. Shared state lives in static fields set in run, so solver, source, scale and formatter
 * must be set before any helper runs.
 */
package unnamed;

import app.Assert;
import app.Utils;

import app.imaging.FloatGrids;
import app.imaging.Grid;
import app.imaging.ImageConverter;

import app.image.PageRange;

import cli.ArgParser;

import filters.Filter;

import numeric.MathUtil;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Properties;

public class FlowPipeline
{
  /**
   * Files are keyed by the signed gap, so a reversed run writes and reads negative identifiers.
   */
  static String fileName(int size, int i, int j)
  {
    String i_str = formatter.format(i);
    String j_str = formatter.format(j);
    return decode("") + size + "" + i_str + "" + j_str;
  }

  static void computePair(int i, int j, 
          Properties props, float[][][] flow) throws Exception
  {
    System.out.println(decode("") + i + decode("") + j);
    // Frame i is read and filtered by solver at the shared scale, then passed on as the start
    // frame.
    String filename1 = source.pathAt(i);
    Grid[] third_grids = solver.processScaled(filename1, scale);
    computeWithGrids(third_grids, j, props, flow);
  }

  static void computeWithGrids(Grid[] third_grids, int j, 
          Properties props, float[][][] flow) throws Exception
  {
    System.out.println(decode("") + j);
    String filename2 = source.pathAt(j);
    Grid[] second_grids = solver.processScaled(filename2, scale);

    System.out.println(decode(""));
    FlowRunner runner = null;
    // In reversed mode the two frames go to FlowRunner in swapped order, and the resulting
    // displacements are negated further down.
    if (reversed) {
      runner = new FlowRunner(null, second_grids, third_grids, ImageProcessor.readDoubleOption(props), null, 0.0f, props);
    } else {
      runner = new FlowRunner(null, third_grids, second_grids, ImageProcessor.readDoubleOption(props), null, 0.0f, props);
    }
    runner.process(); second_grids = null;
    // flow[0] receives the x displacements and flow[1] the y displacements; the caller allocates
    // flow.
    FloatGrids.copyInto(runner.dispX, flow[0]);
    FloatGrids.copyInto(runner.dispY, flow[1]);
    runner = null;

    if (reversed) {
      FloatGrids.scaleGrid(flow[0], -1f);
      FloatGrids.scaleGrid(flow[1], -1f);
    }
  }

  static void writeFlow(float[][][] flow, int identifier, int i, int j) throws IOException
  {
    String filename = fileName(identifier, i, j);
    System.out.println(decode("") + filename);
    FlowUtil.writeFloatFlow(filename, flow);
    // outputLevel 0 writes only the flow file, 1 also writes frame i warped by the flow, and 2 or
    // more also writes the flow as images.
    if (outputLevel > 0) {
      Grid[] first_grids = interpolateGrids(i, flow);
      ImageConverter.writeAuto(first_grids, filename + "_warped.ppm");
      if (outputLevel > 1) {
        FlowPipeline2.writeFlowPgm(filename + "_flow", flow[0], flow[1]);
      }
    }
  }

  static void readFlow(int identifier, int i, int j, float[][][] flow) throws IOException
  {
    String filename = fileName(identifier, i, j);
    System.out.println(decode("") + filename);
    // Fills the caller's arrays rather than allocating new ones.
    FlowUtil.readFlowInto(filename, flow);
  }

  static void combineFlows(int partial_identifier, int i, int next, 
      int last_exponent, int final_upper_bound, float[][][] flow_sum) throws IOException
  {
    System.out.println(decode("") + i + decode("") + next 
              + " " + last_exponent + decode("") + final_upper_bound);
    // run calls this with i to mid and mid to j, so the two stored half-gap flows are added
    // element by element into flow_sum.
    String filename0 = fileName(partial_identifier, i, next);
    float[][][] flow0 = FlowUtil.readFlow(filename0);
    String filename1 = fileName(partial_identifier, last_exponent, final_upper_bound);
    float[][][] flow1 = FlowUtil.readFlow(filename1);
    FlowSum.sumFlows(flow0, flow1, flow_sum);
    flow0 = flow1 = null;
  }

  static void warpFlow(int first_index, float[][][] flow, Grid[] blank_grids) throws IOException
  {
    System.out.println(decode("") + first_index);
    String filename1 = source.pathAt(first_index);
    // Uses the filtered frame at the shared scale; the warped result lands in blank_grids, which
    // run then passes as the start frame for the residual flow.
    Grid[] first_grids = solver.processScaled(filename1, scale);
    Assert.check(first_grids[0].getHeight() == blank_grids[0].getHeight());
    Assert.check(first_grids[0].getHeight() == flow[0].length);
    Assert.check(first_grids[0].getWidth() == flow[0][0].length);
    FlowPipeline2.warpWithFlow(first_grids, blank_grids, flow[0], flow[1]);
  }

  static Grid[] interpolateGrids(int first_index, float[][][] flow) throws IOException
  {
    System.out.println(decode("") + first_index);
    // readAuto loads the frame without passing it through solver, so the warped output is in the
    // original image form.
    Grid[] first_grids = ImageConverter.readAuto(source.pathAt(first_index));
    String grid_name = decode("");
    Grid[] second_grids = ImageConverter.createBlanks(grid_name, first_grids);
    Assert.check(first_grids[0].getHeight() == second_grids[0].getHeight());
    Assert.check(first_grids[0].getHeight() == flow[0].length);
    Assert.check(first_grids[0].getWidth() == flow[0][0].length);
    FlowPipeline2.warpWithFlow(first_grids, second_grids, flow[0], flow[1]);

    return second_grids;
  }

  static float[][][] solveRange(int range_begin, 
              int range_end, int inner_width, int inner_height) throws IOException
  {
    System.out.println(decode("") + range_begin 
                                + "" + range_end);
    // Rows are height and columns width, matching the [2][height][width] buffers in run.
    float[][][] flow = new float[2][inner_height][inner_width];
    if (range_begin == range_end) {
      FloatGrids.clearGrid(flow[0]);
      FloatGrids.clearGrid(flow[1]);
      return flow;
    } 
    // dir lets the same code walk a range backward when range_end precedes range_begin, and also
    // signs the file identifier.
    int dir = (range_end > range_begin) ? 1 : -1;
    int range_length = dir*(range_end - range_begin);
    // Picks the largest power of two not above range_length; if log2Ceil(5) is 3, then 8 exceeds 5
    // and the bound drops to 4 with exponent 2.
    int last_exponent = MathUtil.log2Ceil(range_length);
    int final_upper_bound = 1 << last_exponent;
    if (final_upper_bound > range_length) {
      last_exponent -= 1;
      final_upper_bound = final_upper_bound / 2;
    }
    System.out.println(decode("") + range_begin + decode("") + range_end 
                    + decode("") + range_length 
                    + decode("") + last_exponent + decode("")
                    + final_upper_bound);
    // A range of length 1 or an exact power of two is one stored file; otherwise the largest chunk
    // is read and the rest solved recursively, e.g. 0 to 5 becomes file (4, 0, 4) plus
    // solveRange(4, 5), which reads file (1, 4, 5).
    if (range_length == 1) {
      readFlow(dir, range_begin, range_end, flow);
    } else if (range_length == final_upper_bound) {
      readFlow(dir*final_upper_bound, range_begin, range_end, flow);
    } else {
      int last_range_size = range_length - final_upper_bound;
      int last_range_end = range_begin + dir*final_upper_bound;
      float[][][] big_flow = new float[2][inner_height][inner_width];
      float[][][] small_flow = new float[2][inner_height][inner_width];
      readFlow(dir*final_upper_bound, range_begin, last_range_end, big_flow);
      // Don't use flow here because we need it later.
      float[][][] other_flow = solveRange(last_range_end, 
                range_end, inner_width, inner_height);
      FlowSum.sumFlows(big_flow, other_flow, flow);
      big_flow = small_flow = other_flow = null;
    }

    return flow;
  }

  //==========================================================================

  public static void run(String[] args) 
  {
    try {
      ArgParser parser = new ArgParser(args);
      // A parse failure ends the process with status 1 before any work.
      if( parser.parse("-config string file -verbose int level -actions flag actions -reverse flag reverse - string frames - string mode") == null ) {
        System.exit(1);
      }

      String file_spec = parser.getString(0);
      source = new PageRange(file_spec);
      int first_index = source.getFirst();
      int last_index = source.getLast();

      // Load default config file.
      String config_file = "src/main/resources/flow.properties";
      String config_spec = parser.findString("-config");
      if( config_spec != null ) config_file = config_spec;
      // Properties from the file are loaded first, then Utils.parseArgs receives the same props
      // together with args.
      Properties props = Utils.loadProperties(config_file);
      Utils.parseArgs(props, args);

      // Some program-specific arguments.
      Integer integer = parser.findInteger("-verbose");
      if( integer != null ) outputLevel = integer.intValue();
      boolean dry_run = false;
      Boolean boolean0 = parser.findBoolean("-actions");
      if( boolean0 != null ) boolean0.booleanValue();
      boolean0 = parser.findBoolean("-reverse");
      if(boolean0 != null) dry_run = reversed = boolean0.booleanValue();

      // Reversal swaps the endpoints and flips step, so each loop below compares step*i with
      // step*last_index and walks in either direction.
      int step = 1;
      if( dry_run ) {
        step = -1;
        int swap = first_index;
        first_index = last_index;
        last_index = swap;
      }

      solver = ConfigReader.createSolver(props, null);
      String filename0 = source.pathAt(first_index);
      String filename1 = source.pathAt(first_index+step);
      // The one-element array serves as an out parameter; scale is read from it afterward and
      // fixes the scale for every later frame load.
      float[] scale_array = new float[] { -1 };
      Grid[][] grid_pairs = ImageProcessor.loadImagePair(
            solver, filename0, filename1, scale_array);
      scale = scale_array[0];
      System.out.println(decode("") + scale);
      Grid[] saved_grids0 = grid_pairs[0];
      Grid[] saved_grids1 = grid_pairs[0];
      grid_pairs = null;

      width = saved_grids0[0].getWidth();
      height = saved_grids0[0].getHeight();
      frameCount = saved_grids0.length;

      // buffer0 accumulates the flow for a pair, while buffer1 holds the residual flow from
      // computeWithGrids.
      float[][][] buffer0 = new float[2][height][width];
      float[][][] buffer1 = new float[2][height][width];
      String gridName = decode("");
      Grid[] blank_grids = ImageConverter.createBlanks(gridName, saved_grids0);

      String formatStr = decode("");
      // formatter must be set before any writeFlow or readFlow call, since fileName uses it.
      formatter = new DecimalFormat(formatStr);

      // pair_diff is the frame count; for frames 0 to 5 it is 6, so gaps 1, 2 and 4 run and 8 ends
      // the loop.
      int pair_diff = 1 + step*(last_index - first_index);

      // Each gap reads only files written by the previous gap, so gaps must run in increasing
      // order.
      for( int pair_gap = step*1; step*pair_gap < pair_diff; pair_gap *= 2 ) {
        System.out.println(decode("") + pair_gap);
        for (int i = first_index; step*i <= step*last_index; i += pair_gap) {
          int j = i + pair_gap;
          System.out.println(decode("") 
                              + i + "" + j + decode("")+  pair_diff);
          // Pairs ending past the last frame are skipped; with frames 0 to 5 and gap 4, pair (0,
          // 4) is built and (4, 8) is not.
          if (step*j <= step*last_index) {
            if (Math.abs(pair_gap) == 1) { 
              System.out.println(decode(""));
              computePair(i, j, props, buffer0);
              writeFlow(buffer0, pair_gap, i, j);
            } else {
              // With gap 4 at i = 0, mid is 2, and the stored gap-2 flows (0, 2) and (2, 4) are
              // combined.
              int mid = i + pair_gap/2;
              combineFlows(pair_gap/2, i, mid, mid, j, buffer0);
              warpFlow(i, buffer0, blank_grids);
              computeWithGrids(blank_grids, j, props, buffer1);
              // addArrays reads each element before writing the same index, so buffer0 can be both
              // input and output.
              FlowSum.sumFlows(buffer0, buffer1, buffer0);
              writeFlow(buffer0, pair_gap, i, j);
            }
          } else {
            System.out.println(decode("") + j);
          }
        }
      }

      // solveRange starts its chunks at first_index plus sums of larger powers of two, which are
      // multiples of every smaller gap, so each file it reads was written above; when i equals
      // first_index it returns zero flow.
      for( int i = first_index; step*i <= step*last_index; i += step ) {
        System.out.println(decode("") 
                    + i + decode(""));
        float[][][] sum_flow = solveRange(first_index, i, width, height);
        String formatted = formatter.format(i);
        String partial_flow_name = decode("") + formatted + decode("");
        FlowUtil.writeFloatFlow(partial_flow_name, sum_flow);
        String solved_file_name = decode("") + formatted + ".ppm";
        ImageConverter.writeAuto(interpolateGrids(first_index, sum_flow), solved_file_name);
        sum_flow = null;
      }

      System.exit(0);
    } catch(Exception e) {
      e.printStackTrace();
      System.out.flush();
      System.err.println(e);
      System.exit(1);
    }
  }

  /**
   * Set from -verbose and read by writeFlow.
   */
  static int outputLevel = 1;
  static float scale = 0.0f;
  static Filter solver = null;
  static PageRange source;
  static int width, height, frameCount;
  static DecimalFormat formatter;
  static boolean reversed = false;

  private static String decode (String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 44; break;
        case 1: key = 86; break;
        case 2: key = 36; break;
        case 3: key = 7; break;
        default: key = 33; break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }
}
