/*
 * Computes a dense two-component flow field between two multichannel frames, refining it from a
 * coarse pyramid level down to full resolution, and provides three command-line drivers built on
 * that solver. The constructor reads configuration, builds pyramids from the backward channels and
 * allocates per-level flow pyramids. run() fills frames2 from the forward channels and calls
 * solve(), which zeroes the pyramids, lets solveLevels() iterate level by level, and adds the
 * level-0 result into flowX and flowY. The static fields are shared state that runMultiscale sets
 * before its helper methods read them, and main picks a driver by the last argument.
 */
package unnamed;

import app.Assert;
import app.Utils;
import app.image.PageRange;
import app.imaging.FloatGrids;
import app.imaging.FloatImage;
import app.imaging.FloatMatrix;
import app.imaging.Grid;
import app.imaging.ImageConverter;
import cli.ArgParser;
import filters.Filter;
import numeric.MathUtil;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Properties;

public final class FlowSolver2 extends FlowPipeline2{
  
  /**
   * Passed unchanged as the last argument of the per-level stack builders in relax and smooth.
   */
  static boolean enabled = true;
  /**
   * Set by runMultiscale from the factor that loadPair reports; processIndex, processLevel and
   * checkLevel load every later frame with it, so all frames share one scale.
   */
  static float scaleFactor = 0.0f;
  /**
   * Frame loader used by the static helpers; it is null until runMultiscale assigns it, so those
   * helpers must not run before that.
   */
  static Filter loader = null;
  /**
   * Numbered frame sequence that the static helpers resolve indices against with pathAt;
   * runMultiscale assigns it.
   */
  static PageRange flowFile;
  /**
   * Full-resolution size taken from the first frame in runMultiscale and used to allocate every
   * flow buffer there.
   */
  static int width, height, levelCount;
  /**
   * Used by formatName; it stays null until runMultiscale creates it.
   */
  static DecimalFormat formatter;
  /**
   * When true, processLevel swaps the two frames before solving and negates the resulting flow.
   */
  static boolean reverse = false;
  
  /**
   * Per-level flow grids indexed [level][row][col], as sized by allocPyramid; solve adds
   * flowFwd[0] into flowX and flowBwd[0] into flowY, so the pair holds the two components of one
   * flow.
   */
  float[][][] flowFwd;
  float[][][] flowBwd;
  float step;
  
  /**
   * Full-resolution width and height of the forward channels, set in the constructor and used to
   * size flowX, flowY and the pyramids.
   */
  int cols;
  int rows;
  
  /**
   * Working copy of the forward channels: run fills it, and solve then replaces it with its frames
   * argument.
   */
  Grid[] frames2;
  /**
   * Pyramids built from frames2 in solve and compared against the constructor's pyramids built
   * from the backward channels.
   */
  ImagePyramid[] levels;
  
  Properties props;
  /**
   * When non-null, run warps the forward channels with these before solving; loadConfig replaces
   * it when a "rects" property is present.
   */
  ArgChecker[] filters;
  
  /**
   * Set by loadConfig and passed to buildChannels, so it affects both the constructor's pyramids
   * and those built in solve.
   */
  boolean useAlt = false;
  
  //properties:
  int iterations = 4;
  int stride = 1;
  /**
   * loadConfig runs in the constructor and overwrites this value, defaulting to 32 when the
   * "coarsest" property is absent.
   */
  int coarsestSize = 16;
  
  /**
   * Needs the constructor's setup, including frames2 and the flowX/flowY grids, and passes those
   * same grids to solve as the accumulation target.
   */
  final void run() throws IOException{
    if(filters != null){
      // The forward channels are warped into frames2, and the rectangle filters, current flow and
      // properties are passed along; verbose level 2 dumps the warped result.
      FlowPipeline2.warpFrames(forwardChannels, frames2, filters, flowX, flowY, props);
      
      if(verbose > 1){
        ImageConverter.writePpm(frames2, "rectwarp.ppm");
      }
    }else{
      // Without filters, frames2 still receives a fresh copy, so solve always works on data
      // separate from forwardChannels.
      ImageConverter.copyChannels(forwardChannels, frames2);
    }
    solve(frames2, flowX, flowY);
  }
  
  /**
    @param frames: the channels to align
    @param flowX, flowY: flow components, the result is accumulated into them
  */
  final void solve(Grid[] frames, float[][] flowX, float[][] flowY) 
    throws IOException
  {
    // Storing the arguments in the fields means the caller's grids receive the accumulated flow.
    this.frames2 = frames;
    this.flowX = flowX;
    this.flowY = flowY;
    
    // The stage is always built, but the kernel exists only when a "kernel" property is set; a
    // non-null kernel makes solveLevels use smooth instead of relax.
    Processor diff = FlowPipeline2.createStage(props);
    Kernel flt = props.get("kernel") == null ? null : FlowPipeline2.createFilter(props);
    
    // These pyramids, built from frames2, are matched against this.frames (built from the backward
    // channels in the constructor), which is passed to solveLevels as blurs.
    levels = FlowPipeline2.buildChannels(frames2, useAlt);
    if(verbose > 1){
      ImagePyramid.writeAll(levels, "levels");
    }
    
    // Every level is cleared so that a repeated solve does not start from an earlier estimate.
    FlowPipeline2.zeroPyramid(flowFwd);
    FlowPipeline2.zeroPyramid(flowBwd);
    solveLevels(levels, this.frames, diff, flt);
    
    Recorder rec = new Recorder(this.flowX, decodeString(""));
    rec.record(flowFwd[0], decodeString(""));
    // The level-0 pyramid result is added onto, not copied over, whatever flowX and flowY already
    // hold; the constructor starts them at zero.
    FloatGrids.addGrids(this.flowX, this.flowFwd[0], this.flowX);
    FloatGrids.addGrids(this.flowY, this.flowBwd[0], this.flowY);
    rec.record(this.flowX, decodeString(""));
    if(verbose > 1){
      FloatGrids.getRange(decodeString(""), this.flowX, null);
      FloatGrids.getRange(decodeString(""), this.flowY, null);
    }
  }
    
  /**
    The results are written into the fields 'flowFwd' and 'flowBwd'.
  */
  private final void solveLevels(ImagePyramid[] levels, ImagePyramid[] blurs, 
    Processor diff, Kernel flt) throws IOException
  {
    
    // One warped pyramid per channel; it holds the first-frame levels moved by the current flow
    // estimate.
    ImagePyramid[] warped = new ImagePyramid[levels.length];
    for(int i = 0; i < levels.length; i++){
      warped[i] = new ImagePyramid(decodeString("")+i, levels[i]);
    }
    // startLevel begins at 1 and rises while the level is taller than coarsestSize, stopping at
    // levelCount-1 at most; e.g. with level heights 480, 240, 120, 60, 30 and coarsestSize 32, it
    // stops at level 4.
    int levelCount = levels[0].getLevelCount();
    int startLevel = 1;
    while(startLevel < levelCount - 1 && warped[0].getLevel(startLevel).getHeight() > coarsestSize){
      startLevel++;
    }
    
    // Only the start level is cleared here, because each finer level gets its starting values from
    // scaleByTwo at the end of the coarser level.
    FloatGrids.clearGrid(flowFwd[startLevel]);
    FloatGrids.clearGrid(flowBwd[startLevel]);
    
    // Seeds warped with the unwarped start level, matching the zero flow there.
    ChannelOps.copyChannels(levels, warped, startLevel);
    for(
        int level = startLevel;
        level >= 0;
        level--)
    {
      float[][] flowForward = flowFwd[level];
      float[][] flowBackward = flowBwd[level];
      FloatGrids.getRange(decodeString("")+level+decodeString(""), flowForward, null);
      Recorder rec = null;
      if(verbose > 1){
        rec = new Recorder(flowForward, "trace"+level+".txt");
      }
      // The increment buffers, newFlowBwd and significance are sized to this level, matching the
      // level's flow grids.
      float[][] delta = new float[flowForward.length][flowForward[0].length];
      float[][] newFlowBwd = new float[flowBackward.length][flowBackward[0].length];
      
      float[][] significance = new float[flowBackward.length][flowBackward[0].length];
      int repeats = iterations;
      // Each pass computes an increment, adds it to the level flow and re-warps, so the next pass
      // measures only the motion that is left.
      for(int rep = 0; rep < repeats; rep++){
        // The increments are added into the flow below, so any values left over from the previous
        // pass would be added a second time.
        FloatGrids.clearGrid(delta);
        FloatGrids.clearGrid(newFlowBwd);
        
        if(flt == null) relax(level, rep, blurs, warped, delta, newFlowBwd, significance, null, diff);
        else smooth(level, rep, startLevel, blurs, warped, delta, 
          newFlowBwd, significance, null, flt);
        FloatGrids.getRange(decodeString(""), delta, null);
        if(rec != null){
          rec.record(delta, decodeString("")+level+decodeString("")+rep+decodeString(""));
        }
        
        // Significance is mapped to 0..1 for the PGM export; this happens on every pass whatever
        // the verbose level, and each pass overwrites the same per-level file.
        FloatGrids.rescaleRange(significance, 0f, 1f);
        FloatGrids.exportPgm(significance, "significance"+level+".pgm");
        
        // Both components are updated in place in flowFwd[level] and flowBwd[level] through the
        // local aliases.
        FloatGrids.addGrids(flowForward, delta, flowForward);
        FloatGrids.addGrids(flowBackward, newFlowBwd, flowBackward);
        if(rec != null){
          rec.record(flowForward, decodeString("")+level+decodeString("")+rep+decodeString(""));
        }
        
        // The source levels are re-warped with the full accumulated flow, not just the increment,
        // so warped always matches the current estimate.
        FlowPipeline2.warpWithFlow(ImagePyramid.extractLevels(levels, level), 
          ImagePyramid.extractLevels(warped, level), flowForward, 
          flowBackward);
          
        if(verbose > 1){
          context.showLevel(levels, warped, blurs, level, rep);
        }
      }
      // Except at full resolution, scaleByTwo carries the flow to the next finer level, and that
      // level is warped with it before its own passes begin.
      if(level > 0){
        //scale the forward & backward flows:
        FlowPipeline2.scaleByTwo(flowForward, flowFwd[(level-1)]);
        FlowPipeline2.scaleByTwo(flowBackward, flowBwd[(level-1)]);
        FloatGrids.exportPgm(flowFwd[(level-1)], "flow"+(level-1)+".pgm");
        FlowPipeline2.warpWithFlow(ImagePyramid.extractLevels(levels, (level-1)), 
          ImagePyramid.extractLevels(warped, (level-1)),
          flowFwd[(level-1)], flowBwd[(level-1)]);
        
        if(verbose > 1){
          FlowPipeline2.writeTriples(ImagePyramid.extractLevels(warped, (level-1)), decodeString("")+(level-1)+decodeString(""));
        }
      }
    }
    if(verbose > 1){
      ImagePyramid.writeAll(warped, "warped");
      normalizeAndSave(flowFwd, decodeString(""));
    }
  }
  
  /**
   * Builds three per-channel image stacks for this level from both pyramid sets, then lets the
   * stage write the flow increments and significance; solveLevels passes blurs as levels and
   * warped as levels2.
   */
  final void relax(
      int level, 
      int rep,
      ImagePyramid[] levels, 
      ImagePyramid[] levels2,
      float[][] newFlowFwd,
      float[][] newFlowBwd,
      float[][] significance,
      float[][] bug,
      Processor diff
    )
    throws IOException
  {
    // Both relax and smooth build the same three stacks, so the two solvers receive identical
    // inputs.
    FloatImage[] srcs = buildBfsFromCells(levels, level, enabled);
    FloatImage[] bfs = buildBfsAlt(levels, level, enabled);
    FloatImage[] tensors = diffStack(levels, levels2, level, enabled);
    
    if(verbose > 1){
      FlowPipeline2.dumpDebugFrames(rep, level, levels2, levels, srcs, bfs, tensors);
    }
    // The solver instance is passed last, so the stage can read its fields.
    diff.process(level, rep, srcs, bfs, tensors, newFlowFwd, newFlowBwd, significance, bug, this);
  }
  
  /**
    Runs the kernel over the level in strips of 50 rows, each padded by
    the kernel size above and below.
  */
  final void smooth(
      int level, 
      int rep,
      int maxLevel,
      ImagePyramid[] levels, 
      ImagePyramid[] levels2,
      float[][] newFlowFwd,
      float[][] newFlowBwd,
      float[][] significance,
      float[][] bug,
      Kernel flt
    )
    throws IOException
  {
    FloatImage[] srcs = buildBfsFromCells(levels, level, enabled);
    FloatImage[] bfs = buildBfsAlt(levels, level, enabled);
    FloatImage[] tensors = diffStack(levels, levels2, level, enabled);
    
    if(verbose > 1){
      FlowPipeline2.dumpDebugFrames(rep, level, levels2, levels, srcs, bfs, tensors);
    }
    
    // Sizes come from the level's increment grid, not the full-resolution frame, and principals is
    // the channel count.
    int height = newFlowFwd.length;
    int width = newFlowFwd[0].length;
    int principals = srcs.length;
    
    int stripHeight = 50;
    if(verbose > 0){
      System.out.println(decodeString("")+width+""+height);
    }
    
    // The pool hands out rows of level width, which the per-row derivative arrays below are filled
    // from.
    FloatArrayPool pool = new FloatArrayPool(width);
    float[][][] srcPixels = new float[principals][][];
    float[][][] bfsPixels = new float[principals][][];
    float[][][] tensorPixels = new float[principals][][];
    // Each stack element must be a FloatMatrix, or the cast throws ClassCastException.
    for(int i = 0; i < principals; i++){
      srcPixels[i] = ((FloatMatrix)srcs[i]).getData2();
      bfsPixels[i] = ((FloatMatrix)bfs[i]).getData2();
      tensorPixels[i] = ((FloatMatrix)tensors[i]).getData2();
    }
    
    // The outer arrays span the full level height, but accumulateTensors fills only the padded
    // rows of the current strip, and pool.release hands them back after the kernel runs.
    float[][][] pDIffPhiX = new float[principals][height][]; 
    float[][][] pDIffPhiY = new float[principals][height][];
    float[][][] pDIffCx = new float[principals][height][];
    float[][][] pDIffCy = new float[principals][height][];
    float[][][] pDIffCt = new float[principals][height][];
    
    // The kernel is reset before the first strip, since compute runs strip by strip and accumulate
    // then update follow once per level.
    flt.reset();
    int filterSize = flt.getSize();
    // Example: height 120 and filter size 5 give strips 0..49 (padded 0..54), 50..99 (padded
    // 45..104) and 100..119 (padded 95..119); padding is clamped at both edges.
    for(int y0 = 0; y0 < height; y0 += stripHeight){
      int y1 = y0+stripHeight-1;
      if(y1 >= height){
        y1 = height-1;
      }
      
      int yTop = y0-filterSize;
      if(yTop < 0){
        yTop = 0;
      }
      int yBottom = y1+filterSize;
      if(yBottom >= height){
        yBottom = height-1;
      }
      int x0 = 0;
      int x1 = width-1;
      
      // Rows yTop..yBottom are prepared so the kernel can read the filterSize rows beyond each
      // side of the strip.
      accumulateTensors(width, height, yTop, yBottom, pool,
        srcs, bfs, tensors,
        srcPixels, bfsPixels, tensorPixels,
        pDIffPhiX, pDIffPhiY, pDIffCx, pDIffCy, pDIffCt);
      // The kernel receives the unpadded bounds y0..y1 with the full width, while its inputs cover
      // the padded rows.
      flt.compute(level, rep, x0, x1, y0, y1, 
        srcPixels, bfsPixels, tensorPixels, 
        pDIffPhiX, pDIffPhiY, pDIffCx, pDIffCy, pDIffCt,  
        newFlowFwd,newFlowBwd,significance, bug, this);
        
      pool.release(yTop, yBottom, principals, pDIffPhiX, pDIffPhiY, pDIffCx, pDIffCy,
        pDIffCt);
    }
    
    // After every strip has run, the kernel combines its per-strip work and then updates the whole
    // level at once.
    flt.accumulate(newFlowFwd, newFlowBwd, this);
    
    System.out.println(decodeString(""));
    flt.update(level, rep, maxLevel, 0, width-1, 0, height-1, newFlowFwd, newFlowBwd,
      srcPixels, bfsPixels, tensorPixels, this);
    System.out.println(decodeString(""));
  }
  

  //**********************************************************************
  //**********************************************************************
  //**********************************************************************
  
  
  static final float[][][] allocPyramid(int levelCount, int width, int height){
    // Level 0 is full size, and each later level halves both sides rounding up; e.g. 641x480
    // becomes 321x240, then 161x120.
    float[][][] flowFwd = new float[levelCount][][];
    for(int level = 0; level < flowFwd.length; level++){
      flowFwd[level] = new float[height][width];
      FloatGrids.clearGrid(flowFwd[level]);
      
      System.out.println(decodeString("")+level+decodeString("")+height+""+width+"");
      // The ceiling keeps odd sizes from losing their last row or column.
      height = (int)Math.ceil((double)height/2d);
      width = (int)Math.ceil((double)width/2d);
    }
    return flowFwd;
  }
  
  /**
   * Runs from the constructor, before any pyramid is built, so useAlt and filters are already set
   * when they are needed.
   */
  final void loadConfig(Properties props) throws IOException{
    System.out.println(decodeString(""));
    // A non-numeric value makes Integer.parseInt throw NumberFormatException; when the property is
    // absent, the default of four passes stays.
    String temp = (String)props.get("iterations");
    if(temp != null){
      iterations = Integer.parseInt(temp);
    }
    System.out.println(decodeString("")+temp);
    
    coarsestSize = ConfigReader.getInt(props, "coarsest", 32);
    
    temp = (String)props.get("altchannels");
    if(temp != null && (temp.startsWith("") || temp.startsWith(""))){
      useAlt = true;
    }
    System.out.println(decodeString("")+temp);
    
    // The rectangles from this property replace the filters given to the constructor.
    temp = (String)props.get("rects");
    if(temp != null){
      filters = FlowPipeline2.loadRects(temp);
    }
    System.out.println(decodeString("")+temp);
    
    System.out.println("\n");
  }
    
  //**********************************************************************
  //**********************************************************************
  //**********************************************************************
  
  static final String formatName(int max, int frame1, int frame2){
    // The same name is built when a flow is saved and when it is read back, so writes and reads of
    // a given step and frame pair meet on one file.
    String numStr1 = formatter.format(frame1);
    String numStr2 = formatter.format(frame2);
    return decodeString("")+max+""+numStr1+""+numStr2;
  }
  
  static final void processIndex(int index, 
      int frame1, Properties props, float[][][] frame1Flow) throws Exception{
    // Loads the start frame at the shared scale, then solves from it to frame frame1 into
    // frame1Flow.
    System.out.println(decodeString("")+index+decodeString("")+frame1);
    String frame1Name = flowFile.pathAt(index);
    Grid[] frame0Channels = loader.processScaled(frame1Name, scaleFactor);
    processLevel(frame0Channels, frame1, props, frame1Flow);
  }
  
  final static void processLevel(
      Grid[] frame0Channels,
      int frame1,
      Properties props, 
      float[][][] frame1Flow
    ) throws Exception
  {
    System.out.println(decodeString("")+frame1);
    // The second frame is loaded with the same scaleFactor, so both frames have matching sizes.
    String frame2Name = flowFile.pathAt(frame1);
    Grid[] frame2Channels = loader.processScaled(frame2Name, scaleFactor);
    
    Grid[] newFrame0;
    FlowSolver2 solver;
    // Under reverse, the frames are swapped, and the negation below turns the flow back into the
    // requested direction.
    if(reverse){
      //fwd, bwd
      solver = new FlowSolver2(frame2Channels, frame0Channels, null, 0f, props);
      newFrame0 = null;
    }else{
      //fwd, bwd
      solver = new FlowSolver2(frame0Channels, frame2Channels, null, 0f, props);
      newFrame0 = null;
    }
    solver.run();
    
    // Component 0 receives the x grid and component 1 the y grid, the layout every flow array in
    // this class uses.
    FloatGrids.copyInto(solver.flowX, frame1Flow[0]);
    FloatGrids.copyInto(solver.flowY, frame1Flow[1]);
    newFrame0 = null;
    if(reverse){
      FloatGrids.scaleGrid(frame1Flow[0], -1f);
      FloatGrids.scaleGrid(frame1Flow[1], -1f);
    }
  }
  
  static final void saveResult(
      float[][][] flow, 
      int index, 
      int start,
      int end) throws IOException
  {
    // In runMultiscale, index is the signed step, so the name records both the step and the frame
    // pair.
    String fileName = formatName(index, start, end);
    System.out.println(decodeString("")+fileName);
    FlowUtil.writeFloatFlow(fileName, flow);
    if(verbose > 0){
      FlowPipeline2.writeFlowPgm(fileName+"_flow", flow[0], flow[1]);
      // Renders the start frame warped by the saved flow, as a visual check.
      Grid[] rendered = computeLevel(start, flow);
      ImageConverter.writeAuto(rendered, fileName+"_warped.ppm");
    }
  }
  
  static final void writeFlow(
    int max, 
    int frame1, 
    int frame2, 
    float[][][] flow
  ) throws IOException{
    // Reads, not writes, the stored flow named by formatName into flow.
    String fileName = formatName(max, frame1, frame2);
    System.out.println(decodeString("")+fileName);
    FlowUtil.readFlowInto(fileName, flow);
  }
  
  static final void compareFlows(
    int max, 
    int frame1, 
    int frame2, 
    int fromStart,
    int fromEnd,
    float[][][] flow)
  throws IOException{
    System.out.println(decodeString("")+frame1+decodeString("")+frame2+" "+fromStart+decodeString("")+fromEnd);
    // Reads the two half-step flows, start to pivot and pivot to end, and chains them with
    // sumFlows into flow.
    float[][][] flowA = FlowUtil.readFlow(formatName(max, frame1, frame2));
    float[][][] flowB = FlowUtil.readFlow(formatName(max, fromStart, fromEnd));
    
    FlowSum.sumFlows(flowA, flowB, flow);
    flowA = null;
    flowB = null;
  }
  
  static final void checkLevel(
    int frame1, 
    float[][][] flow, 
    Grid[] frame0Channels
  ) throws IOException{
    // Loads frame frame1 at the shared scale, and the asserts require it to match both the target
    // grids and the flow in size.
    System.out.println(decodeString("")+frame1);
    String frame2Name = flowFile.pathAt(frame1);
    Grid[] frame2Channels = loader.processScaled(frame2Name, scaleFactor);
    
    Assert.check(frame2Channels[0].getHeight() == frame0Channels[0].getHeight());
    Assert.check(frame2Channels[0].getHeight() == flow[0].length);
    Assert.check(frame2Channels[0].getWidth() == flow[0][0].length);
    
    // The given grids are overwritten with the warped frame; runMultiscale relies on this to fill
    // warpedFrame0.
    FlowPipeline2.warpWithFlow(frame2Channels, frame0Channels, flow[0], flow[1]);
  }
  
  static final Grid[] computeLevel(int frame1, float[][][] flow) throws IOException{
    System.out.println(decodeString("")+frame1);
    // Reads the frame with readAuto, without the loader's scaling, so the flow must already have
    // the file's own size, as the asserts require.
    Grid[] frame0Channels = ImageConverter.readAuto(flowFile.pathAt(frame1));
    Grid[] warped = ImageConverter.createBlanks(decodeString(""), frame0Channels);
    
    Assert.check(frame0Channels[0].getHeight() == warped[0].getHeight());
    Assert.check(frame0Channels[0].getHeight() == flow[0].length);
    Assert.check(frame0Channels[0].getWidth() == flow[0][0].length);
    
    FlowPipeline2.warpWithFlow(frame0Channels, warped, flow[0], flow[1]);
    return warped;
  }
  

  /**
   * Builds the flow from time0 to time1 out of stored power-of-two step flows, taking the largest
   * step first and adding the rest recursively.
   */
  static final float[][][] buildFlow(int time0, int time1, int width, int height)
    throws IOException
  {
    System.out.println(decodeString("")+time0+""+time1);
    float[][][] flow = new float[2][height][width];
    // Equal times mean no motion, so a zero flow is returned without reading any file.
    if(time0 == time1){
      FloatGrids.clearGrid(flow[0]);
      FloatGrids.clearGrid(flow[1]);
      return flow;
    }
    
    // major becomes the largest power of two not above dt; e.g. dt 6 gives log2Ceil 3, then major
    // 8 > 6, so msb becomes 2 and major 4, leaving minor 2.
    int dir = (time1 > time0) ? 1 : -1;
    int dt = dir*(time1-time0);
    int msb = MathUtil.log2Ceil(dt);
    int major = 1<<msb;
    int minor;
    if(major > dt){
      msb -= 1;
      major /= 2;
    }
    System.out.println(decodeString("")+time0+decodeString("")+time1+decodeString("")+dt+decodeString("")+msb+decodeString("")+major);
    // A distance of one is read directly under the step dir, matching what runMultiscale saves for
    // step ±1.
    if(dt == 1){
      writeFlow(dir, time0, time1, flow);
      return flow;
    }
    if(dt == major){
      writeFlow(dir*major, time0, time1, flow);
      return flow;
    }
    minor = dt - major;
    
    float[][][] flow0 = new float[2][height][width];
    float[][][] flow1 = new float[2][height][width];
    // Reads the major step from time0, then recurses from its end; e.g. 6 frames becomes step 4
    // plus a read of step 2.
    writeFlow(dir*major, time0, time0+dir*major, flow0);
    // The recursion ends because each call removes a power of two from the remaining distance.
    FlowSum.sumFlows(flow0, buildFlow(time0+dir*major, time1, width, height), flow);
    return flow;
  }
  
  //**********************************************************************
  //**********************************************************************
  //**********************************************************************
  
  public static final void runMultiscale(String[] args){
    try{
      ArgParser parser = new ArgParser(args);
      // Two positionals are required: the frame sequence and the mode word that main has already
      // matched.
      if(parser.parse("-verbose int level -multitree flag multitree -reverse flag reverse - string frames - string mode") == null){
        System.exit(1);
      }
      String inputFiles = parser.getString(0);
      flowFile = new PageRange(inputFiles);
      
      int i0 = flowFile.getFirst();
      int i1 = flowFile.getLast();
      
      // Defaults come from the bundled properties file, and the command-line arguments then
      // override them.
      Properties props = Utils.loadProperties("src/main/resources/flow.properties");
      Utils.parseArgs(props, args);
      
      Integer argInt = parser.findInteger("-verbose");
      if(argInt != null){
        verbose = argInt.intValue();
      }
      
      int idx = 0;
      Boolean multitree = parser.findBoolean("-multitree");
      if(multitree != null){
        boolean val = multitree.booleanValue();
      }
      
      boolean rev = false;
      Boolean revv = parser.findBoolean("-reverse");
      if(revv != null){
        rev = revv.booleanValue();
      }
      // Reverse runs from the last frame to the first, with every index step negated.
      int dir = 1;
      if(rev){
        dir = -1;
        int temp = i0;
        i0 = i1;
        i1 = temp;
      }
      
      // The static loader is set here, before any static helper that loads frames can run.
      loader = ConfigReader.createSolver(props, null);
      
      String name0 = flowFile.pathAt(i0);
      String name1 = flowFile.pathAt(i0+dir);
      float[] fltArr = new float[]{-1f};
      // The one-element array receives the scale factor that loadPair decides, and later loads
      // reuse it.
      Grid[][] inputFrames = FlowPipeline2.loadPair(loader, name0, name1, fltArr);
      scaleFactor = fltArr[0];
      System.out.println(decodeString("")+scaleFactor);
      Grid[] frame0 = inputFrames[0];
      Grid[] frame0Bwd = inputFrames[0];
      
      inputFrames = null;
      width = frame0[0].getWidth();
      height = frame0[0].getHeight();
      levelCount = frame0.length;
      
      float[][][] flow0 = new float[2][height][width];
      float[][][] flow1 = new float[2][height][width];
      
      Grid[] warpedFrame0 = ImageConverter.createBlanks(decodeString(""), frame0);
      formatter = new DecimalFormat(decodeString(""));
      
      // dt counts the frames in the range; e.g. frames 10..15 give 6.
      int dt = 1+dir*(i1-i0);
      
      // Steps are 1, 2, 4, ... (negated in reverse) while shorter than the range; for frames
      // 10..15 they are 1, 2 and 4, and pairs running past the last frame are skipped.
      for(int time0 = dir*1; dir*time0 < dt; time0 = time0*2){
        System.out.println(decodeString("")+time0);
        for(int start = i0; dir*start <= dir*i1; start += time0){
          int time1 = start+time0;
          System.out.println(decodeString("")+start+""+time1+decodeString("")+dt);
          if(dir*time1 > dir*i1){
            System.out.println(decodeString("")+time1);
            continue;
          }
          // Single steps are solved directly from the two frames and then saved for longer steps
          // to build on.
          if(Math.abs(time0) == 1){
            System.out.println(decodeString(""));
            processIndex(start, time1, props, flow0);
            saveResult(flow0, time0, start, time1);
            continue;
          }
          
          // e.g. step 4 from frame 10 gives pivot 12, splitting the pair into two step-2 flows
          // saved in the previous round.
          int pivot = start + time0/2;
          
          // The two half-step flows are summed into an initial long-step estimate.
          compareFlows(time0/2, start, pivot, pivot, time1, flow0);
          // The start frame, warped by that estimate, is what the next solve starts from.
          checkLevel(start, flow0, warpedFrame0);
          
          // Solving from the warped frame to the end frame gives a residual flow, and adding it
          // corrects the chained estimate.
          processLevel(warpedFrame0, time1, props, flow1);
          FlowSum.sumFlows(flow0, flow1, flow0);
          
          saveResult(flow0, time0, start, time1);
        }
      }
      
      // For every frame, the flow from the first frame is composed from the saved power-of-two
      // flows, written out, and used to render the warped first frame.
      for(int i = i0; dir*i <= dir*i1; i += dir){
        System.out.println(decodeString("")+i+decodeString(""));
        float[][][] flow = buildFlow(i0, i, width, height);
        String digit = formatter.format(i);
        FlowUtil.writeFloatFlow(decodeString("")+digit+decodeString(""), flow);
        Grid[] rendered = computeLevel(i0, flow);
        ImageConverter.writeAuto(rendered, decodeString("")+digit+".ppm");
      }
      
      System.exit(0);
    }catch(Exception e){
      e.printStackTrace(); System.out.flush();
      System.err.println(e);
      System.exit(1);
    }
  }
  
  /**
   * The local flowFile and loader hide the static fields, which this driver does not need because
   * it calls none of the static helpers.
   */
  public static final void runIterated(String[] args){
    try{
      ArgParser parser = new ArgParser(args);
      if(parser.parse("-verbose int level -multitree flag multitree -reverse flag reverse - string frames - string mode") == null){
        System.exit(1);
      }
      String inputFiles = parser.getString(0);
      PageRange flowFile = new PageRange(inputFiles);
      
      int i0 = flowFile.getFirst();
      int i1 = flowFile.getLast();
      
      Properties props = Utils.loadProperties("src/main/resources/flow.properties");
      Utils.parseArgs(props, args);
      
      Integer argInt = parser.findInteger("-verbose");
      if(argInt != null){
        verbose = argInt.intValue();
      }
      
      int idx = 0;
      Boolean multitree = parser.findBoolean("-multitree");
      if(multitree != null){
        boolean val = multitree.booleanValue();
      }
      
      boolean rev = false;
      Boolean revv = parser.findBoolean("-reverse");
      if(revv != null){
        rev = revv.booleanValue();
      }
      int dir = 1;
      if(rev){
        dir = -1;
        int temp = i0;
        i0 = i1;
        i1 = temp;
      }
      
      // Each pair is solved in two stages: the flow from the previous frame is added to the
      // running total, and a second solve from the first frame, warped by that total, adds a
      // residual.
      Filter loader = ConfigReader.createSolver(props, null);
      
      String name0 = flowFile.pathAt(i0);
      String name1 = flowFile.pathAt(i0+dir);
      float[] fltArr = new float[]{-1f};
      Grid[][] inputFrames = FlowPipeline2.loadPair(loader, name0, name1, fltArr);
      System.out.println(decodeString("")+fltArr[0]);
      Grid[] frame0 = inputFrames[0];
      Grid[] frame0Bwd = inputFrames[0];
      
      inputFrames = null;
      int width = frame0[0].getWidth();
      int height = frame0[0].getHeight();
      
      float[][] flowFwd, flowBwd;
      flowFwd = new float[height][width];
      flowBwd = new float[height][width];
      
      Grid[] warpedFrame0 = ImageConverter.createBlanks(decodeString(""), frame0);
      NumberFormat formatter = new DecimalFormat(decodeString(""));
      
      for(int i = i0+dir; dir*i <= dir*i1; i += dir){
        System.out.println(decodeString("")+i+decodeString(""));
        // Each next frame is loaded at the scale loadPair chose for the first pair.
        Grid[] frame1 = loader.processScaled(flowFile.pathAt(i), fltArr[0]);
        
        //fwd frame0, bwd frame 1
        FlowSolver2 forward = new FlowSolver2(frame0, frame1, null, 0f, props);
        forward.run();
        
        FlowPipeline2.warpWithFlow(frame0, warpedFrame0, forward.flowX, forward.flowY);
        
        if(verbose > 0){
          ImageConverter.writePpm(warpedFrame0, "forward"+i+".ppm");
          forward.exportIndexed(decodeString(""), i);
        }
        
        // The forward result is added to the running totals from frame i0, with flowFwd as x and
        // flowBwd as y.
        FloatGrids.addGrids(flowFwd, forward.flowX, flowFwd);
        FloatGrids.addGrids(flowBwd, forward.flowY, flowBwd);
        
        // frame0Bwd stays the first frame's channels, so this warp applies the total flow from the
        // start of the range.
        FlowPipeline2.warpWithFlow(frame0Bwd, warpedFrame0, flowFwd, flowBwd);
        if(verbose > 0){
          ImageConverter.writePpm(warpedFrame0, "combined"+i+".ppm");
          forward.exportIndexed(decodeString(""), i);
        }
          
        // The second solve measures what the first frame, warped by the running total, still
        // differs from frame i.
        FlowSolver2 backward = new FlowSolver2(warpedFrame0, frame1, null, 0f, props);
        backward.run();
        
        FloatGrids.addGrids(flowFwd, backward.flowX, flowFwd);
        FloatGrids.addGrids(flowBwd, backward.flowY, flowBwd);
        
        FlowPipeline2.warpWithFlow(frame0Bwd, warpedFrame0, flowFwd, flowBwd);
        if(verbose > 0){
          ImageConverter.writePpm(warpedFrame0, "backward"+i+".ppm");
          backward.exportIndexed(decodeString(""), i);
        }
        
        String digit = formatter.format(i);
        FloatGrids.saveGrid(flowFwd, "u"+digit+".grid");
        FloatGrids.saveGrid(flowBwd, "v"+digit+".grid");
        FlowUtil.writeFlowCrop(decodeString("")+digit, backward.flowX, backward.flowY, false, backward.flowX[0].length, backward.flowX.length);
        
        // The current frame becomes the start of the next pair, and a fresh blank target is sized
        // to it.
        frame0 = frame1;
        warpedFrame0 = ImageConverter.createBlanks(decodeString(""), frame0);
      }
      
      System.exit(0);
    }catch(Exception e){
      e.printStackTrace(); System.out.flush();
      System.err.println(e);
      System.exit(1);
    }
  }
  
  /**
   * Solves one pair of frames, writes the warped channels of the unscaled first frame, and saves
   * the flow in two forms.
   */
  public static final void runSingle(String[] args){
    try{
      ArgParser parser = new ArgParser(args);
      if(parser.parse("-verbose int level -reverse flag reverse - string first - string second - string outa - string outb") == null){
        System.exit(1);
      }
      
      Properties props = Utils.loadProperties("src/main/resources/flow.properties");
      Utils.parseArgs(props, args);
      
      String name0 = parser.getString(0);
      String name1 = parser.getString(1);
      String outNameA = parser.getString(2);
      String outNameB = parser.getString(3);
      
      Integer argInt = parser.findInteger("-verbose");
      if(argInt != null){
        verbose = argInt.intValue();
      }
      
      Boolean revVal = parser.findBoolean("-reverse");
      boolean rev = false;
      if(revVal != null){
        rev = revVal.booleanValue();
      }
      
      System.out.println(decodeString("")+name0);
      System.out.println(decodeString("")+name1);
      System.out.println(decodeString("")+outNameA);
      System.out.println(decodeString("")+outNameB);
      System.out.println(decodeString("")+verbose);
      System.out.println(decodeString("")+rev);
      
      // The unscaled first frame is read separately from the scaled pair that the solver uses.
      Grid[] frame0Fwd = ImageConverter.readAuto(name0);
      
      Filter filter = ConfigReader.createSolver(props, null);
      Grid[][] inputFrames = FlowPipeline2.loadPair(filter, name0, name1, new float[]{-1f});
      
      //fwd, bwd
      FlowSolver2 solver = new FlowSolver2(inputFrames[0], inputFrames[1], null, 0f, props);
      
      // writeChannels receives the unscaled first frame and the first output name.
      solver.run();
      solver.writeChannels(frame0Fwd, outNameA);
      
      solver.writeFlowFiles(outNameB, rev);
      
      // The crop keeps 80% of each side, truncated; e.g. a 640x480 flow is written as 512x384.
      FlowUtil.writeFlowCrop(outNameB, solver.flowX, solver.flowY, false, (int)(0.8d*solver.flowX[0].length), (int)(0.8d*solver.flowX.length));
      if(verbose > 0){
        solver.exportIndexed(decodeString(""), 0);
      }
      
      System.exit(0);
    }catch(Exception e){
      e.printStackTrace(); System.out.flush();
      System.err.println(e);
      System.exit(1);
    }
  }
  
  public static final void main(String[] args){
    // At least one argument is required, since the last one is read before any parsing.
    if(args[args.length-1].equals("multiscale")){
      runMultiscale(args);
    }else if(args[args.length-1].equals("iterated")){
      runIterated(args);
    }else{
      runSingle(args);
    }
  }
  
  //**********************************************************************
  //**********************************************************************
  //**********************************************************************
  
  public FlowSolver2(Grid[] forwardChannels, Grid[] backwardChannels, ArgChecker[] filters, float step, Properties props) throws Exception{
    // The configuration is loaded first, because useAlt, from the configuration, decides how the
    // pyramids below are built.
    this.forwardChannels = forwardChannels;
    this.backwardChannels = backwardChannels;
    this.filters = filters;
    this.props = props;
    loadConfig(props);
    System.out.println(decodeString("")+forwardChannels.length);
    System.out.println(decodeString("")+backwardChannels.length);
    System.out.println(decodeString("")+forwardChannels[0].getWidth()+""+forwardChannels[0].getHeight());
    System.out.println(decodeString("")+backwardChannels[0].getWidth()+""+backwardChannels[0].getHeight());
    // Both channel sets must agree in size before cols and rows are taken from the forward set.
    ImageConverter.checkChannelSizes(forwardChannels, backwardChannels);
    
    cols = this.forwardChannels[0].getWidth();
    rows = this.forwardChannels[0].getHeight();
    
    // These backward-channel pyramids are built once per solver and compared against the forward
    // pyramids in each solve.
    frames = FlowPipeline2.buildChannels(backwardChannels, useAlt);
    if(verbose > 1){
      ImagePyramid.writeAll(frames, "frames");
    }
    
    int levelCount = frames[0].getLevelCount();
    frames[0].getWidthAt(0);
    frames[0].getHeightAt(0);
    
    // Both pyramids follow the full-resolution size with ceiling halving, one grid per pyramid
    // level.
    flowFwd = allocPyramid(levelCount, cols, rows);
    flowBwd = allocPyramid(levelCount, cols, rows);
    
    // Zeroed so that the sum made in solve equals the solved flow alone.
    flowX = new float[rows][cols];
    flowY = new float[rows][cols];
    FloatGrids.clearGrid(flowX);
    FloatGrids.clearGrid(flowY);
    System.out.println(decodeString("")+flowX.length+""+flowX[0].length+"");
    
    // frames2 starts as a named copy of the forward channels, and run overwrites it before
    // solving.
    frames2 = ImageConverter.copyChannelsNamed(decodeString(""), this.forwardChannels);
    if(verbose > 0){
      // The half-size viewer exists only when verbose is above 0, which covers solveLevels' use of
      // it at verbose level 2 and above.
      context = new ImageViewer(cols/2, rows/2, verbose > 1);
    }
  }
  
  // XORs each character with a repeating five-value key.
  private static String decodeString(String str) {
    char[] chars = str.toCharArray();
    int len = chars.length;
    int i = 0;
    while (i < len) {
      // The key position cycles every five characters, so the result has the same length, and each
      // character depends only on itself and its index mod 5.
      int number = i % 5;
      switch (number) {
        case 0:
          chars[i] = (char) (chars[i] ^ 107);
          break;
        case 1:
          chars[i] = (char) (chars[i] ^ 74);
          break;
        case 2:
          chars[i] = (char) (chars[i] ^ 2);
          break;
        case 3:
          chars[i] = (char) (chars[i] ^ 28);
          break;
        default:
          chars[i] = (char) (chars[i] ^ 113);
          break;
      }
      i++;
    }
    return new String(chars);
  }
  
 }
