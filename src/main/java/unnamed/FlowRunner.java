/*
 * Estimates displacement fields that warp one set of image channels toward another, solving coarse
 * to fine over image pyramids. The constructor loads settings and builds the reference pyramid and
 * a per-level flow pyramid. process builds the pyramid to be warped and runs pyramidStep.
 * pyramidStep calls solveBlock for each level and iteration, adds each increment to that level's
 * "dx"/"dy" frames, warps a working copy, and carries the flow down to the next finer level. The
 * finest level's flow is then added into dispX/dispY, which release leaves in place for writing.
 * main picks pipeline, sequence or pair mode from the last argument.
 */
package unnamed;

import app.Utils;
import cli.ArgParser;
import filters.Filter;
import app.image.PageRange;
import app.imaging.FloatGrids;
import app.imaging.FloatImage;
import app.imaging.FloatMatrix;
import app.imaging.Grid;
import app.imaging.ImageConverter;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Properties;

public final class FlowRunner extends ImageProcessor
    {

    /**
     * Float division by zero gives positive infinity rather than throwing; this value is the limit
     * passed to writeMask and writeMaskedChannels.
     */
    static final float infinity = 1.0f/0.0f;
    /**
     * Passed to every level builder and difference computation in the solve methods.
     */
    static boolean verbose = true;
    
    /**
     * Set only in loadConfig from the "rects" path; when non-null, process hands it to
     * interpolateFlow before solving.
     */
    FlowFilter[] filters;
    float offset;

    Properties config;

    Grid[] frames;
    /**
     * Comes from the constructor's first argument; when non-null, process builds flowB from it and
     * the solve methods take frame differences from flowB instead of the warped copy.
     */
    Grid[] targetFrames; // old frame, if specified

    int width, height;

    /**
     * Pyramid of the frames being warped, built in process; flowB is the target-frame pyramid or
     * null.
     */
    ScaledPyramid flowA;
    ScaledPyramid flowB;
    /**
     * Used to build every pyramid and to scale flow when normalizeBy carries it to a finer level.
     */
    double timeStep;

    // Low-quality mode
    boolean fastMode = false;

    /**
     * Holds a "dx" and a "dy" frame per level; only level 0 is added to the final flow.
     */
    FloatPyramid pyramid;

    /**
     * Solve-and-warp passes run at each pyramid level; loadConfig can replace it from
     * "iterations".
     */
    int iterations = 4;
    int step = 1;
    // Level width at or below which the coarse-to-fine solve starts
    int threshold = 16;

    // Free working data
    public final void release()
	{
	// dispX and dispY are not cleared, so the flow can still be written after release; process
	// cannot run again on this instance.
	inputImages = null;
	outputImages = null;
	imageSet = null;

	frames = null;
	flowA = null;
	targetFrames = null;
	flowB = null;

	pyramid = null;
	}

    // Multi-scale solver
    final void process()
	throws IOException
	{
	// Works on a copy, so inputImages keeps the unwarped channels.
	frames = ImageConverter.copyChannelsNamed
	    (decode(""),inputImages);
	// With filter boxes, interpolateFlow gets the frames and dispX/dispY before solving; otherwise
	// frames is a plain channel copy.
	if (filters != null)
	    {
	    interpolateFlow(inputImages,frames,filters,dispX,dispY,config);
	    if (verbosity > 1)
		ImageConverter.writePpm(frames,"rectwarp.ppm");
	    }
	else
	    ImageConverter.copyChannels(inputImages,frames);

	Processor solver = createSolver(config);
	// The kernel does the per-strip work inside solveBlock.
	Kernel kernel = createStrategy(config);

	// flowA is the moving pyramid; imageSet, built from outputImages in the constructor, is the
	// fixed reference.
	flowA = createImageSet(decode(""),frames,timeStep,fastMode,config);
	if (verbosity > 1)
	    flowA.saveLevels(decode(""));

	if (targetFrames != null)
	    flowB = createImageSet
		(decode(""),targetFrames,timeStep,fastMode,config);
	else
	    flowB = null;

	// Order matters: target pyramid, moving pyramid, then reference pyramid as sourceAdrc.
	pyramidStep(flowB,flowA,imageSet,solver,kernel);

	// The writer's scale is fixed from dispX before the level-0 flow is added, so "flowx.pgm"
	// shares the scale of "start.pgm".
	ScaledImageWriter writer = new ScaledImageWriter(dispX,"start.pgm");
	writer.write(pyramid.getNamedFrame(0,"dx"),"delta.pgm");

	// Add the finest pyramid level to the output flow
	FloatGrids.addGrids(dispX,pyramid.getNamedFrame(0,"dx"),dispX);
	FloatGrids.addGrids(dispY,pyramid.getNamedFrame(0,"dy"),dispY);

	writer.write(dispX,"flowx.pgm");

	if (verbosity > 1)
	    {
	    FloatGrids.getRange(decode(""),dispX,null);
	    FloatGrids.getRange(decode(""),dispY,null);
	    }

	}

    // Coarse-to-fine solve: warps adrc level by level towards sourceAdrc

    private final void pyramidStep
	(ScaledPyramid flowB, ScaledPyramid flowA, ScaledPyramid sourceAdrc,
	 Processor processor, Kernel kernel)
	throws IOException
	{
	// Working copy of flowA that gets warped
	ScaledPyramid adrc = new ScaledPyramid
	    (decode(""),flowA.getLevelImages(0),flowA.getScale());

	// Both checks run before one level index is used across all three pyramids.
	Pyramid.requireCompatible(flowA,sourceAdrc);
	Pyramid.requireCompatible(flowA,adrc);

	// Find start level
	int levels = flowA.getLevelCountValue();
	int startLevel;

	// Stops at the first level no wider than threshold, or at levels-1. Example: widths
	// 640,320,160,80,40,20,10 with threshold 32 stop at level 5, width 20. The search starts at 1,
	// so level 0 is never the start level.
	for (startLevel = 1;
	     adrc.getLevel(startLevel).getWidth() > threshold && startLevel < levels-1;
	     startLevel++)
	    ;

	// Only the start level is cleared; each finer level gets its starting flow from normalizeBy at
	// the end of the coarser level.
	FloatGrids.clearGrid(pyramid.getNamedFrame(startLevel,"dx"));
	FloatGrids.clearGrid(pyramid.getNamedFrame(startLevel,"dy"));

	Pyramid.compareLevel(flowA,adrc,startLevel);

	// Runs from coarse to fine, ending at level 0.
	for (int level = startLevel; level >= 0; level--)
	    {
	    // Displacement field of this level
	    float[][] dispX = pyramid.getNamedFrame(level,"dx");
	    float[][] dispY = pyramid.getNamedFrame(level,"dy");

	    FloatGrids.getRange
		(decode("")+level+decode(""),dispX,null);

	    ScaledImageWriter writer = null;
	    if (verbosity > 1)
		writer = new ScaledImageWriter
		    (dispX,decode("")+level+decode(""));

	    // Per-iteration flow increments
	    float[][] dispX2 = new float[dispX.length][dispX[0].length];
	    // The mask is rescaled to 0..1 and exported after each iteration.
	    float[][] dispY2 = new float[dispY.length][dispY[0].length];
	    float[][] mask = new float[dispY.length][dispY[0].length];

	    for (int iteration = 0; iteration < iterations; iteration++)
		{
		// Cleared so each call yields a fresh increment rather than adding to the previous one.
		FloatGrids.clearGrid(dispX2);
		FloatGrids.clearGrid(dispY2);

		// startLevel is passed in the modes slot of solveBlock.
		solveBlock
		    (level,iteration,startLevel,sourceAdrc,adrc,flowB,
		     dispX2,dispY2,mask,null,kernel);

		FloatGrids.getRange(decode(""),dispX2,null);
		// Debug output
		if (writer != null)
		    writer.write
			(dispX2, decode("")+level
			 + decode("")+iteration+decode(""));

		// Write scale-free mask
		FloatGrids.rescaleRange(mask,0,1);
		// Written on every iteration under the same name, so the file keeps the last iteration's
		// mask for the level.
		FloatGrids.exportPgm(mask,"significance"+level+".pgm");

		// Total level flow becomes old flow plus this iteration's increment; the sum is what
		// warpFlow applies below.
		FloatGrids.addGrids(dispX,dispX2,dispX);
		FloatGrids.addGrids(dispY,dispY2,dispY);

		if (writer != null)
		    writer.write(dispX, decode("")+level+decode("")+iteration+decode(""));

		// And warp the current level
		warpFlow
		    (flowA.getLevelImages(level),
		     adrc.getLevelImages(level),
		     dispX,dispY);

		// model exists only when verbosity > 0, which this guard implies.
		if (verbosity > 1)
		model.render(flowA,adrc,sourceAdrc,timeStep,level,iteration);
		} // End of iterations

	    // Level 0 has no finer level; its flow stays in the pyramid for process to add to
	    // dispX/dispY.
	    if (level > 0)
		{
		// Carry the flow over to the next finer level
		FloatPyramid.normalizeBy(dispX,pyramid.getNamedFrame(level-1,"dx"),
				 timeStep);

		FloatPyramid.normalizeBy(dispY,pyramid.getNamedFrame(level-1,"dy"),
			    timeStep);

		// Exports the carried flow before any iteration at the finer level changes it.
		FloatGrids.exportPgm
		    (pyramid.getNamedFrame(level-1,"dx"),
		     "flow"+(level-1)+".pgm");

		// And warp the next level
		warpFlow
		    (flowA.getLevelImages(level-1),
		     adrc.getLevelImages(level-1),
		     pyramid.getNamedFrame(level-1,"dx"),
		     pyramid.getNamedFrame(level-1,"dy"));

		// Warping the finer level first means its first iteration starts from images already moved
		// by the carried flow.
		if (verbosity > 1)
		    writeImagesInGroups
			(adrc.getLevelImages(level-1),
			 decode("")+(level-1)+decode(""));

		}
	    } // End of scale pyramid

	// Debug snapshots
	if (verbosity > 1)
	    {
	    adrc.saveLevels(decode(""));
	    pyramid.exportFrames("dx",decode(""));
	    }

	}

    // Solve one level in a single pass

    final void solveTile
	(int level, int iteration,
	 ScaledPyramid sourceAdrc, ScaledPyramid adrc, ScaledPyramid flowB,
	 float[][] flowX, float[][] flowY,
	 float[][] differences, float[][] mask,
	 Processor processor)
	throws IOException
	{
	// Forward and backward level images of the reference pyramid at this level feed the processor.
	FloatImage[] ldpb = buildForwardLevels(sourceAdrc,level,verbose);
	FloatImage[] ldpv = buildBackwardLevels(sourceAdrc,level,verbose);

	// Target frames are compared with the reference when present (flag true); otherwise the warped
	// copy is compared (flag false).
	FloatImage[] ldpi = null;
	// Use target frames if given, else use adrc
	if (flowB != null)
	    ldpi = computeFrameDifferences(sourceAdrc,flowB,level,true,verbose);
	else
	    ldpi = computeFrameDifferences(sourceAdrc,adrc,level,false,verbose);

	if (verbosity > 1)
	    saveDebugLevels(iteration,level,adrc,sourceAdrc,ldpb,ldpv,ldpi);

	// Unlike solveBlock, the whole level goes to the processor in one call.
	processor.process(level,iteration,ldpb,ldpv,ldpi,flowX,flowY,differences,mask,null);
	}

    // Solve one level in horizontal strips of rows

    final void solveBlock
	(int level, int iteration, int modes,
	 ScaledPyramid sourceAdrc, ScaledPyramid adrc, ScaledPyramid flowB,
	 float[][] flowX, float[][] flowY,
	 float[][] differences, float[][] mask, Kernel kernel)
	throws IOException
	{
	// Inputs are built the same way as in solveTile; only the solving differs.
	FloatImage[] ldpb = buildForwardLevels(sourceAdrc,level,verbose);
	FloatImage[] ldpv = buildBackwardLevels(sourceAdrc,level,verbose);

	FloatImage[] ldpi = null;
	// Use target frames if given, else use adrc
	if (flowB != null)
	    ldpi = computeFrameDifferences(sourceAdrc,flowB,level,true,verbose);
	else
	    ldpi = computeFrameDifferences(sourceAdrc,adrc,level,false,verbose);

	if (verbosity > 1)
	    saveDebugLevels(iteration,level,adrc,sourceAdrc,ldpb,ldpv,ldpi);

	// Flow grids are row-major, rows by columns; flowX[0] assumes at least one row.
	int flowHeight = flowX.length;
	int flowWidth = flowX[0].length;
	// ldpv and ldpi are indexed with this count too, so they need at least as many images as ldpb.
	int tensors = ldpb.length;
	int blockSize = 50;        // Rows of flowField to process per block

	if (verbosity > 0)
	    System.out.println
		(decode("")+flowWidth+""+flowHeight);

	BufferPool pool = new BufferPool(flowWidth);

	float[][][] f = new float[tensors][][];
	float[][][] v = new float[tensors][][];
	float[][][] v0 = new float[tensors][][];
	
	// getData2 needs each level image to be a FloatMatrix; any other type fails the cast.
	for (int index = 0 ; index < tensors; index++)
	    f[index] = ((FloatMatrix)ldpb[index]).getData2();
	
	for (int index = 0 ; index < tensors; index++)
	    v[index] = ((FloatMatrix)ldpv[index]).getData2();
	
	for (int index = 0 ; index < tensors; index++)
	    v0[index] = ((FloatMatrix)ldpi[index]).getData2();

	// Tensor buffers, filled per strip
	float[][][] t =  new float[tensors][][];
	float[][][] tS = new float[tensors][][];
	float[][][] tD = new float[tensors][][];
	float[][][] tA = new float[tensors][][];
	float[][][] tB = new float[tensors][][];

	// Row arrays stay null here; accumulateTensors fills the rows of each strip and releaseAll
	// hands them back to the pool.
	for (int index = 0 ; index < tensors; index++)
	    {
	    t[index] =  new float[flowX.length][];
	    tS[index] = new float[flowX.length][];
	    tD[index] = new float[flowX.length][];
	    tA[index] = new float[flowX.length][];
	    tB[index] = new float[flowX.length][];
	    }

	// Clears kernel state left from an earlier level or iteration before the strips run.
	kernel.reset();

	// Strips overlap by the kernel size
	int overlap = kernel.getSize();

	// Example with 120 rows and overlap 3: strips cover rows 0-49, 50-99 and 100-119, accumulating
	// tensors over rows 0-52, 47-102 and 97-119.
	for (int ly = 0; ly < flowHeight;)
	    {
	    int top = ly;
	    int endRow = top+blockSize -1;
	    if (endRow >= flowHeight)
		endRow = flowHeight-1;

	    int rowStart = top-overlap;
	    if (rowStart < 0)
		rowStart = 0;

	    int rowEnd = endRow+overlap;
	    if (rowEnd >= flowHeight)
		rowEnd = flowHeight-1;

	    accumulateTensors
		(flowWidth,flowHeight,rowStart,rowEnd,pool,
		 ldpb,ldpv,ldpi,
		 f,v,v0,t,tS,tD,tA,tB);

	    // The kernel writes only rows top..endRow; the overlap rows give it neighbouring tensor
	    // values at strip edges.
	    kernel.compute
		(level,iteration,0,flowWidth-1,top,endRow,
		 f,v,v0,t,tS,tD,tA,tB,
		 flowX, flowY, 
		 differences,
		 mask,null);
	    
	    // Rows go back to the pool after compute so the next strip can reuse them.
	    pool.releaseAll
		(rowStart,rowEnd,ldpb.length,t,tS,tD,tA,tB);

	    ly = top+blockSize;
	    } // end horizontal strip loop

	// Runs once after every strip is done, over the whole flow field.
	kernel.accumulate(flowX,flowY,null);

	System.out.println(decode(""));

	// The update also covers the full field, rows 0..flowHeight-1.
	kernel.update
	    (level,iteration,modes,0,flowWidth-1,0,flowHeight-1,
	     flowX, flowY, 
	     f,v,v0,null);

	// Write scale-free mask

	writeMask(level,differences,infinity);

	writeMaskedChannels(sourceAdrc,level,differences,infinity);

	System.out.println(decode(""));

	}

    final void loadConfig(Properties config)
	throws IOException
	{
	System.out.println(decode(""));

	// A value that is not an integer makes parseInt throw, which aborts the constructor.
	String iterationString = (String)config.get
	    ("iterations");
	if (iterationString != null)
	    iterations = Integer.parseInt(iterationString);

	System.out.println(decode("")+ iterationString);

	// Default 32 replaces the field's initial 16 whenever this runs.
	threshold = ConfigReader.getInt(config,"coarsest",32);
	
	String fastString = (String)config.get
	    ("fast");
	// Only turns fast mode on; nothing here turns it off.
	if (fastString != null
	    && (fastString.startsWith("")
		|| fastString.startsWith("")))
	    fastMode = true;

	System.out.println(decode("") + fastString);

	String footprintPath = (String)config.get
	    ("rects");
	if (footprintPath != null )
	    filters = readBoxes(footprintPath);

	System.out.println(decode("")
			   + footprintPath);

	System.out.println("\n");
	}

    public static final void runSequence(String[] args)
	{
	try
	    {
	    ArgParser argv = new ArgParser(args);

	    // A null parse result means bad arguments; the run exits with status 1.
	    if (argv.parse("-config string file -verbose int level -actions flag actions -reverse flag reverse - string frames - string mode") == null)
		System.exit(1);

	    String firstImageName = argv.getString(0);

	    PageRange range = new PageRange (firstImageName);

	    int startImage = range.getFirst();
	    int endImage = range.getLast();

	    String configPath = argv.findString("-config");
	    if (configPath == null)
		configPath = "src/main/resources/flow.properties";

	    Properties config = Utils.loadProperties(configPath);
	    // Command-line settings are merged into config after the file is loaded.
	    Utils.parseArgs(config,args);

	    Integer verboseInt = argv.findInteger("-verbose");
	    if (verboseInt != null)
		verbosity = verboseInt.intValue();

	    boolean writeActionImages = false;
	    Boolean awriteActionImages = argv.findBoolean("-actions");
	    if (awriteActionImages != null)
		writeActionImages = awriteActionImages.booleanValue();

	    boolean reverse = false;
	    Boolean areverse = argv.findBoolean("-reverse");
	    if (areverse != null)
		reverse = areverse.booleanValue();

	    // Run the sequence backwards
	    int step = 1;
	    // Example: range 1..10 reversed gives start 10, end 1, step -1; the loop then runs frames
	    // 9 down to 1.
	    if (reverse)
		{
		step = -1;
		int temp = startImage;
		startImage = endImage;
		endImage = temp;
		}

	    Filter solver = ConfigReader.createSolver(config,null);

	    String firstName = range.pathAt(startImage);
	    String secondName = range.pathAt(startImage+step);
	    // One-element array given to loadImagePair; scales[0] is printed afterwards and passed to
	    // each processScaled.
	    float[] scales = new float[] {-1};
	    Grid[][] gridSet = loadImagePair(solver,firstName,secondName,scales);
	    System.out.println(decode("") + scales[0]);
	    Grid[] first = gridSet[0];
	    // Keeps the very first frame, which the running totals always warp from.
	    Grid[] oldFirst = gridSet[0];
	    int imageWidth = first[0].getWidth();
	    int imageHeight = first[0].getHeight();
	    
	    float[][] xFlowTotal = new float[imageHeight][imageWidth];
	    float[][] yFlowTotal = new float[imageHeight][imageWidth];
	    Grid[] outputs = ImageConverter.createBlanks(decode(""),first);

	    NumberFormat format = new DecimalFormat(decode(""));

	    // Process sequence
	    for (int fileNumber = startImage + step;
		 step > 0 ? fileNumber <= endImage : fileNumber >= endImage;
		 fileNumber += step)
		{
		System.out.println(decode("")+fileNumber
				   + decode("") );
		
		Grid[] third = solver.processScaled(range.pathAt(fileNumber),scales[0]) ;
		FlowRunner flow = null;
		FlowRunner flow2 = null;

		// Pass one matches the previous frame to the new one; its flow is added to the totals.
		flow = new FlowRunner
		    (null,first,third,readDoubleOption(config),
		     null,0,config);
		flow.process();
		warpFlow(first,outputs,flow.dispX,flow.dispY);
		if (verbosity > 0)
		    {
		    ImageConverter.writePpm(outputs, "forward" + fileNumber + ".ppm");
		    flow.saveFlowIteration(decode(""),fileNumber);
		    }
		FloatGrids.addGrids(xFlowTotal,flow.dispX,xFlowTotal);
		FloatGrids.addGrids(yFlowTotal,flow.dispY,yFlowTotal);
		// Warping the first frame by the totals shows how far the accumulated flow reaches.
		warpFlow(oldFirst,outputs,xFlowTotal,yFlowTotal);
		if (verbosity > 0)
		    {
		    ImageConverter.writePpm(outputs,"combined" + fileNumber+".ppm");
		    flow.saveFlowIteration(decode(""),fileNumber);
		    }

		// Second pass starts from the warped outputs
		flow2 = new FlowRunner
		    (null,outputs,third,readDoubleOption(config),
		     null,0,config);
		flow2.process();

		FloatGrids.addGrids(xFlowTotal,flow2.dispX,xFlowTotal);
		FloatGrids.addGrids(yFlowTotal,flow2.dispY,yFlowTotal);
		warpFlow(oldFirst,outputs,xFlowTotal,yFlowTotal);
		if (verbosity > 0)
		    {
		    ImageConverter.writePpm
			(outputs,"backward" + fileNumber + ".ppm" );
		    flow2.saveFlowIteration(decode(""),fileNumber);
		    }

		String numbering = format.format(fileNumber);

		FloatGrids.saveGrid(xFlowTotal,"u"
			 + numbering +".grid");
		FloatGrids.saveGrid(yFlowTotal,"v"
			 + numbering +".grid");

		FlowUtil.writeFlowCrop(decode("")
			      +numbering, flow2.dispX, flow2.dispY,
			      false, flow2.dispX[0].length, flow2.dispX.length);

		// The new frame becomes the base for the next pair, with fresh blank outputs.
		first = third;
		outputs = ImageConverter.createBlanks(decode(""),first);
		} // End sequence
	    System.exit(0);
	    } 
	catch (Exception oops)
	    {
	    oops.printStackTrace();
	    System.out.flush();
	    System.err.println(oops);
	    System.exit(1);
	    }
	}

    public static final void runPair(String[] args)
	{
	try
	    {
	    ArgParser argv = new ArgParser(args);

	    // Four positional arguments: first image, second image, output path and overlay path.
	    if (argv.parse("-config string file -verbose int level -actions flag actions -warp flag warp - string first - string second - string output - string overlay") == null)
		System.exit(1);

	    String firstImageName = argv.getString(0);
	    String secondImageName = argv.getString(1);
	    String outputName = argv.getString(2);
	    String overlayName = argv.getString(3);

	    Integer verboseInt = argv.findInteger("-verbose");
	    if (verboseInt != null)
		verbosity = verboseInt.intValue();

	    boolean writeActionImages = false;
	    Boolean awriteActionImages = argv.findBoolean("-actions");
	    if (awriteActionImages != null)
		writeActionImages = awriteActionImages.booleanValue();

	    boolean doWarpPair = false;
	    Boolean adoWarpPair = argv.findBoolean("-warp");
	    if (adoWarpPair != null)
		doWarpPair = adoWarpPair.booleanValue();

	    // Verify output path syntax
	    String extension = Utils.getExtension(outputName);
	    if (extension == null)
		fail(decode(""));

	    String configPath = argv.findString("-config");
	    if (configPath == null)
		configPath = "src/main/resources/flow.properties";

	    Properties config = Utils.loadProperties(configPath);
	    Utils.parseArgs(config,args);

	    System.out.println(decode("") + firstImageName);
	    System.out.println(decode("") + secondImageName);
	    System.out.println(decode("") + outputName);
	    System.out.println(decode("") + overlayName);
	    System.out.println(decode("") + verbosity);
	    System.out.println(decode("") + writeActionImages);
	    System.out.println(decode("") + doWarpPair);
	    System.out.println(decode("") + configPath);

	    FlowRunner engine = null;
	    Filter solver = ConfigReader.createSolver(config,null);

	    // A second argument such as "frame12" picks frame 12; substring(5) skips the five letters
	    // of "frame". Frames 11, 12 and 13 then come from the range of the first argument.
	    if (secondImageName.startsWith("frame"))
		{
		PageRange range = new PageRange (firstImageName);

		System.out.println(decode("")+
				   secondImageName.substring(5));

		int startImage = Integer.parseInt
		    (secondImageName.substring(5));
		FloatImage[] firstFloat = null;

		// The previous frame is optional; a missing file passes null to the solver.
		String thirdName = range.pathAt(startImage-1);
		if (!new File(thirdName).exists())
		    thirdName = null;

		firstFloat = solver.process(thirdName);

		firstImageName = range.pathAt(startImage);
		// Current and next frames are required.
		if (!new File(firstImageName).exists())
		    fail(decode("")+ firstImageName);

		FloatImage[] secondFloat = solver.process(firstImageName);

		thirdName = range.pathAt(startImage+1);
		if (!new File(thirdName).exists())
		    fail(decode("") + thirdName);

		FloatImage[] thirdFloat = solver.process(thirdName);

		FloatImage[][] floats = new FloatImage[3][];

		floats[0] = firstFloat;
		floats[1] = secondFloat;
		floats[2] = thirdFloat;

		Grid[][] gridSet = new Grid[3][];
		normalizeGrid
		    (floats,gridSet,-1);

		// Previous frame becomes the target frames, current frame the input, next frame the
		// output.
		engine = new FlowRunner
		    (gridSet[0],gridSet[1],gridSet[2],
		     readDoubleOption(config),null,0,config);
		}

	    else
		{
		// Plain pair mode runs without target frames.
		Grid[][] gridSet = loadImagePair
		    (solver,firstImageName,secondImageName,new float[]{-1f});

		engine = new FlowRunner
		    (null,gridSet[0],gridSet[1], readDoubleOption(config),
		     null,0,config);
		}

	    engine.process();

	    // Run after process; the flow arrays used below are kept.
	    engine.release();  // Get some memory back

	    // In frame mode firstImageName now names the middle frame.
	    engine.writeFlow
		(ImageConverter.readAuto(firstImageName),outputName);

	    if (writeActionImages)
		System.out.println(decode(""));
	    engine.saveFlow(overlayName, writeActionImages);

	    int width = engine.dispX[0].length;
	    int height = engine.dispX.length;
	    // The crop keeps 80% of each side, truncated: 640x480 becomes 512x384.
	    if ( doWarpPair )
		{
		width = (int)(0.8*engine.dispX[0].length);
		height = (int)(0.8*engine.dispX.length);
		}

	    FlowUtil.writeFlowCrop(overlayName, engine.dispX, engine.dispY,
			  false, width, height);
	    
	    if (verbosity > 0)
		engine.saveFlowIteration(decode(""),0);
	    System.exit(0);
	    } 
	catch (Exception oops)
	    {
	    oops.printStackTrace();
	    System.out.flush();
	    System.err.println(oops);
	    System.exit(1);
	    }
	}

    public static final void main(String[] args)
	{
	// The mode word must be last, and an empty argument list throws here.
	if (args[args.length-1].equals("pipeline"))
	    FlowPipeline.run(args);
	else
	if (args[args.length-1].equals("sequence"))
	    runSequence(args);
	else
	    runPair(args);
	}

    public FlowRunner
	(Grid[] al, Grid[] b0, Grid[] b1, double timeStep,
	 FlowFilter[] filters, float offset, Properties config)
	throws Exception
	{
	// First argument holds target frames, second the input, third the output channels.
	targetFrames = al;
	inputImages = b0;
	outputImages = b1;

	this.timeStep = timeStep;
	this.filters = filters;
	this.config = config;

	// Must run before createImageSet so fastMode and the other settings are already in effect.
	loadConfig(config);

	System.out.println(decode("") + b0.length);
	System.out.println(decode("") + b1.length);

	System.out.println(decode("")+b0[0].getWidth() + "" + b0[0].getHeight());
	System.out.println(decode("")+ b1[0].getWidth() + "" + b1[0].getHeight());

	// Input and output channels must match in size before either is used.
	ImageConverter.checkChannelSizes(b0,b1);

	this.width = inputImages[0].getWidth();
	this.height = inputImages[0].getHeight();

	// This pyramid from the output channels is the reference that the input is warped toward.
	imageSet = createImageSet(decode(""),b1,timeStep,fastMode,config);

	if (verbosity > 1)
	    imageSet.saveLevels(decode(""));

	// Pyramid holding the flow of each level
	pyramid = new FloatPyramid
	    (decode(""),width,height,timeStep);

	// Flow frames are height rows by width columns, matching the images; getNamedFrame later reads
	// them per level.
	pyramid.addFrame
	    (new float[height][width],"dx",false);
	pyramid.addFrame
	    (new float[height][width],"dy",false);

	// Final flow starts at zero and receives the level-0 flow in process.
	dispX = new float[height][width];
	dispY = new float[height][width];

	if (verbosity > 0)
	    {
	    // The preview is half the image size in each direction.
	    model = new PreviewWindow(width/2,height/2,verbosity > 1);
	    }
	}

    // XOR-decodes a string literal
    private static String decode(String text)
	{
	// Each character is XORed with one of five keys picked by its position modulo 5, so the key
	// pattern repeats every five characters; applying the same pass twice gives back the input.
	char[] characters = text.toCharArray();
	int length = characters.length;
	for (int i = 0; i < length; ++i)
	    {
	    int key;
	    switch (i % 5)
		{
		case 0:
		    key = 75;
		    break;
		case 1:
		    key = 89;
		    break;
		case 2:
		    key = 18;
		    break;
		case 3:
		    key = 6;
		    break;
		default:
		    key = 73;
		    break;
		}
	    characters[i] = (char)(characters[i] ^ key);
	    }
	return new String(characters);
	}
    }
