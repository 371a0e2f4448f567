/*
 * Estimates a per-pixel displacement field between two sets of image channels by repeated
 * coarse-to-fine refinement, then resamples a reference image through that field. The constructor
 * reads settings, builds the pyramid of the second frame and allocates per-level correction grids.
 * deconvolve then runs the outer iterations. Each one rebuilds a pyramid from the current warp of
 * the first frame, lets processLevel accumulate corrections from a chosen coarse level down to
 * full size, adds the full-size result into flowX and flowY, and warps again. processLevel sends
 * each level either to computeLevel or, when a kernel property exists, to computeBlocks, which
 * feeds the filter in row stripes backed by FloatArrayPool.
 */
package unnamed;

import app.Utils;
import app.image.PageRange;
import app.imaging.FloatGrids;
import app.imaging.FloatImage;
import app.imaging.FloatMatrix;
import app.imaging.Grid;
import app.imaging.ImageConverter;
import cli.ArgParser;
import filters.Filter;

import java.io.IOException;
import java.util.Properties;

public final class Deconvolver extends FlowPipeline2
{
    /**
     * Passed as the final argument to every builder call in computeLevel and computeBlocks.
     */
    static boolean enabled = true;

    /**
     * When non-null, deconvolve starts the working channels through warpFrames instead of a plain
     * copy; the "rects" property replaces the constructor argument because applyConfig runs after
     * it is stored.
     */
    ArgChecker[] maps;
    Properties properties;
    /**
     * Image resampled by the final displacement for output; when null, deconvolve writes no result
     * image and skips the reference debug images.
     */
    Grid[] reference;
    /**
     * Copy of the forward channels that is rebuilt after every iteration, warped by the total
     * displacement so far.
     */
    Grid[] work;

    /**
     * Pyramid of work, rebuilt at the start of each outer iteration.
     */
    ImagePyramid[] stack;
    boolean fastMode = false;
    /**
     * Per-level x and y correction grids with index 0 at full resolution, allocated with as many
     * levels as the frames pyramid so every level processLevel visits exists.
     */
    float[][][] forwardBuf;
    float[][][] backwardBuf;
    /**
     * Outer refinement passes, overridden by the "iterations" property.
     */
    int iterations = 4;
    /**
     * Height limit that picks the coarsest level processLevel starts from, overridden by
     * "coarsest".
     */
    int targetLevel = 16;
    float offset;

/** Perform optical flow. */

    final void deconvolve (String outPgmName) throws IOException
    {
        // Prepare the working channels.

        if (maps != null)
        {
            if (verbose > 0 && reference != null)
            {
                ImageConverter.writePpm (reference, "reference.ppm");
                // Debug only: shows the reference before and after the rect warp so the two images
                // can be compared.
                warpFrames (reference,work,maps,flowX,flowY,properties);
                ImageConverter.writePpm (work, "rectwarp.ppm");
            }

            // Working channels start as the forward channels warped through maps and the current
            // displacement, so each iteration refines relative to that alignment.
            warpFrames (forwardChannels,work,maps,flowX,flowY,properties);
        }
        else
        {
            if (verbose > 0 && reference != null)
            {
                ImageConverter.writePpm (reference, "reference.ppm");

                if (verbose > 1) ImageConverter.writePpm (backwardChannels, "match.ppm");
            }

            // Without maps the working channels begin as an unwarped copy of the forward channels.
            ImageConverter.copyChannels (forwardChannels, work);
        }

        // Create the solver stages.

        Processor stage = createStage (properties);
        // A "kernel" property selects the striped computeBlocks path; without it filter stays null
        // and each level goes through stage.
        Kernel filter = properties.get ("kernel") == null ? null : createFilter (properties);
        int i;

        for (i = 0; i < iterations; ++ i)
        {
            // Compute flow.

            if (verbose > 0) System.out.println (new StringBuffer (decryptString("")).append (i).toString());

            // Rebuilt every pass because work was re-warped at the end of the previous pass, so
            // the residual motion measured against frames shrinks.
            stack = buildChannels (work,fastMode);

            if (verbose > 1) ImagePyramid.writeAll (stack, new StringBuffer ("stack").append (i).toString());

            // Clears every level of both correction pyramids; processLevel itself clears only its
            // starting level.
            zeroPyramid (forwardBuf);
            zeroPyramid (backwardBuf);

            processLevel (i, stack, frames, stage, filter);

            // Update flow.

            RangeScaler scaler = new RangeScaler (flowX, new StringBuffer().append("start").append(i).append(".pgm").toString());

            // scaler fixes its scale and offset from flowX before the update, so the delta and
            // updated images saved with it share one grey mapping.
            scaler.saveScaled (forwardBuf [0], new StringBuffer().append("delta").append(i).append(".pgm").toString());

            // Only level 0, the full-resolution output of processLevel, enters the total; e.g. a
            // flowX value of 1.5 plus a correction of -0.25 becomes 1.25.
            FloatGrids.addGrids (flowX, forwardBuf [0], flowX);
            FloatGrids.addGrids (flowY, backwardBuf [0], flowY);

            scaler.saveScaled (flowX, new StringBuffer().append("flowx").append(i).append(".pgm").toString());

            if (reference != null && verbose > 0)
            {
                System.out.println (decryptString(""));
                writeOutput (reference, flowX, flowY, new StringBuffer().append("warped").append(i).append(".ppm").toString());
            }

            // Rebuilt from the original forward channels with the total displacement rather than
            // re-warping work, so resampling blur does not build up across iterations.
            warpImages (forwardChannels, work, flowX, flowY);

            if (verbose > 1)
                ImageConverter.writePpm (work, new StringBuffer().append("work").append(i).append(".ppm").toString());

            if (verbose > 1)
            {
                FloatGrids.getRange (new StringBuffer().append(decryptString("")).append(i).append(decryptString("")).toString(), flowX, null);
                FloatGrids.getRange (new StringBuffer().append(decryptString("")).append(i).append(decryptString("")).toString(), flowY, null);
            }
        }

        // Output.

        if (reference != null)
            writeOutput (reference, flowX, flowY, outPgmName);
    }

    final void processLevel (int iteration, ImagePyramid[] r0, ImagePyramid[] r1, Processor stage, Kernel filter) 
        throws IOException
    {
        // r2 holds a named copy of each working pyramid that is warped level by level, while r0
        // stays as the unwarped source.
        ImagePyramid[] r2 = new ImagePyramid [r0.length];

        for (int i = 0; i < r0.length; ++ i)
            r2 [i] = new ImagePyramid (new StringBuffer (decryptString("")).append (i).toString(), r0 [i]);

        // Stops at level 1 or above at the first level no taller than targetLevel, capped at iMax
        // - 2; e.g. heights 256,128,64,32,16,8 with targetLevel 16 give iTop 4.
        int iTop, iMax = r0 [0].getLevelCount(); for (iTop = 1; iTop < iMax - 1 && r2 [0].getLevel (iTop).getHeight() > targetLevel; ++ iTop);

        // Set flow to zero at its coarsest scale.

        FloatGrids.clearGrid (forwardBuf [iTop]);
        // Only the starting level is cleared; each finer level is overwritten by scaleByTwo before
        // it is read.
        FloatGrids.clearGrid (backwardBuf [iTop]);
        ChannelOps.copyChannels (r0, r2, iTop);

        // Compute flows at each scale.

        for (int l = iTop; l >= 0; -- l)
        {
            // cx and cy alias this level's grids in forwardBuf and backwardBuf, so the additions
            // below update the pyramids directly.
            float[][] cx = forwardBuf [l], cy = backwardBuf [l];
            FloatGrids.getRange (new StringBuffer().append(decryptString("")).append(l).append(decryptString("")).toString(), cx, null);
            
            RangeScaler scaler = null;
            if (verbose > 1) scaler = new RangeScaler (cx, new StringBuffer().append("level").append(l).append(".pgm").toString());

            // The new correction is kept apart from the inherited displacement so it can be saved
            // on its own before being added.
            float[][] dx = new float [cx.length][cx [0].length];
            float[][] dy = new float [cy.length][cy [0].length];

            FloatGrids.clearGrid (dx);
            FloatGrids.clearGrid (dy);

            // Compute one pair of flow correction stacks.

            float[][] mask = new float [cy.length][cy [0].length];

            System.out.println (decryptString(""));
            // mask is passed where the callees take cx, and cy is null; mask is rescaled to 0..1
            // afterwards and written as a significance image.
            if (filter == null) computeLevel (l, iteration, r1, r2, dx, dy, mask, null, stage);
            else computeBlocks (l, iteration, iTop, r1, r2, dx, dy, mask, null, filter);
            FloatGrids.getRange (decryptString(""), dx, null);

            if (scaler != null)
                scaler.saveScaled (dx, new StringBuffer().append("leveldelta").append(l).append(".pgm").toString());

            FloatGrids.rescaleRange (mask, 0, 1);
            FloatGrids.exportPgm (mask, new StringBuffer().append("significance").append(l).append(".pgm").toString());

            // Add correction to current flow.

            FloatGrids.addGrids (cx, dx, cx);
            // After this addition cx and cy hold the refined displacement for level l.
            FloatGrids.addGrids (cy, dy, cy);

            if (scaler != null)
                scaler.saveScaled (cx, new StringBuffer().append("levelflow").append(l).append(".pgm").toString());

            // Scale up current flow.

            if (l > 0)
            {
                // Expands the refined level into the next finer level, replacing whatever it held,
                // to become that level's starting displacement.
                scaleByTwo (cx, forwardBuf [l - 1]);
                scaleByTwo (cy, backwardBuf [l - 1]);

                FloatGrids.exportPgm (forwardBuf [l - 1], new StringBuffer().append("flow").append(l).append(".pgm").toString());

                // Warp the images at the previous scale.

                Grid[] p0 = ImagePyramid.extractLevels (r0, l - 1);
                Grid[] p2 = ImagePyramid.extractLevels (r2, l - 1);

                // Warps the finer level of r0 into r2 by the expanded displacement, so the next
                // level measures only residual motion.
                warpImages (p0, p2, forwardBuf [l - 1], backwardBuf [l - 1]);

                if (verbose > 1) context.showLevel (r0, r2, frames, l, iteration);
            }
        }

        if (verbose > 1)
        {
            ImagePyramid.writeAll (r2, "warped");
            normalizeAndSave (forwardBuf, new StringBuffer (decryptString("")).append (iteration).toString());
        }
    }

    /**
     * Builds two derived stacks from p0 and a stack of differences between p0 and pCurrent,
     * optionally dumps them, then hands all three with the output grids to stage.process.
     */
    final void computeLevel
        (int iteration, int level, ImagePyramid[] p0, ImagePyramid[] pCurrent, float[][] dx, float[][] dy,
         float[][] cx, float[][] cy, Processor stage) throws IOException
    {
        FloatImage[] fr = buildBfsFromCells (p0,iteration,enabled);
        FloatImage[] br = buildBfsAlt   (p0,iteration,enabled);
        FloatImage[] df = diffStack  (p0,pCurrent,iteration,enabled);                // deltas

        // Dump intermediate images.

        if (verbose > 1)
            dumpDebugFrames (level, iteration, pCurrent, p0, fr, br, df);

        stage.process (iteration, level, fr, br, df, dx, dy, cx, cy, this);
    }

    /**
     * Builds the same three stacks as computeLevel but runs the filter over horizontal stripes,
     * preparing only the rows each stripe needs and returning them to a row pool afterwards; after
     * the last stripe the filter accumulates and then updates the whole grid.
     */
    final void computeBlocks
        (int level, int iteration, int iTop, ImagePyramid[] p0, ImagePyramid[] pCurrent, float[][] dx, float[][] dy,
         float[][] cx, float[][] cy, Kernel filter) throws IOException
    {
        FloatImage[] fr = buildBfsFromCells (p0,level,enabled);
        FloatImage[] br = buildBfsAlt   (p0,level,enabled);
        FloatImage[] df = diffStack  (p0,pCurrent,level,enabled);               // deltas.

        // Dump intermediate images.

        if (verbose > 1)
            dumpDebugFrames (iteration, level, pCurrent, p0, fr, br, df);

        int height = dx.length, width = dx [0].length, n = fr.length;
        // Rows of output written per stripe.
        int blockHeight = 50;
        // Pooled rows have the grid width, and acquire rejects any other length.
        FloatArrayPool rowPool = new FloatArrayPool (width);

        float[][][] dfRaw = new float [n][][];
        float[][][] frRaw = new float [n][][];
        float[][][] brRaw = new float [n][][];

        // Casts each stack image to FloatMatrix to get its raw rows; another image type would
        // throw ClassCastException.
        for (int i = 0; i < n; ++ i)
        {
            frRaw [i] = ((FloatMatrix) fr [i]).getData2();
            brRaw [i] = ((FloatMatrix) br [i]).getData2();
            dfRaw [i] = ((FloatMatrix) df [i]).getData2();
        }

        // One slot per image row; only the current stripe's prepared rows are filled by
        // accumulateTensors, and release nulls them again.
        float[][][] dfWrapped = new float [n][height][];
        float[][][] frWrapped = new float [n][height][];
        float[][][] brWrapped = new float [n][height][];
        float[][][] frShifted = new float [n][height][];
        float[][][] brShifted = new float [n][height][];

        filter.reset();
        // hw is the filter's reach in rows, used to widen each stripe.
        int hw = filter.getSize();

        for (int i0 = 0; i0 < height; i0 += blockHeight)
        {
            // Output rows are clipped to the grid; e.g. height 120 gives stripes 0-49, 50-99 and
            // 100-119.
            int i1 = i0+blockHeight-1;

            if (i1 >= height)
                i1 = height - 1;

            // Prepared rows extend hw beyond the output rows on each side, clipped to the image;
            // e.g. hw 3 and stripe 50-99 prepare rows 47-102.
            int i2 = i0 - hw;

            if (i2 < 0)
                i2 = 0;

            int i3 = i1 + hw;

            if (i3 >= height)
                i3 = height - 1;

            // Prepare rows over overlapping stripes.

            accumulateTensors 
                (fr[0].getWidth(), fr[0].getHeight(), i2, i3, rowPool, 
                 fr, br, df, frRaw, brRaw, dfRaw, frWrapped, brWrapped, dfWrapped, frShifted, brShifted);

            // The filter writes only output rows i0..i1 across the full width, reading the wider
            // prepared band.
            filter.compute 
                (level, iteration, 0, width - 1, i0, i1, frRaw, brRaw, dfRaw, frWrapped,
                 brWrapped, dfWrapped, frShifted, brShifted, dx, dy, cx, cy, this);

            // Return rows to the pool.

            rowPool.release (i2, i3, n, frWrapped, brWrapped, dfWrapped, frShifted, brShifted);
        }

        // Runs once after all stripes, so it sees corrections from every row.
        filter.accumulate (dx, dy, this);

        System.out.println (decryptString(""));
        filter.update (level, iteration, iTop, 0, width - 1, 0, height - 1, dx, dy, frRaw, brRaw, dfRaw, this);
        System.out.println (decryptString(""));
    }

    /**
     * Every key is optional and an absent one keeps the current value; a non-numeric iterations or
     * coarsest throws NumberFormatException, which escapes the constructor.
     */
    final void applyConfig (Properties p) throws IOException
    {
        System.out.println (decryptString(""));

        String text = (String) p.get ("iterations");
        if (text != null) iterations = Integer.parseInt (text);

        System.out.println (new StringBuffer (decryptString("")).append (text).toString());

        text = (String) p.get ("coarsest");
        if (text != null) targetLevel = Integer.parseInt (text);

        System.out.println (new StringBuffer (decryptString("")).append (text).toString());

        text = (String) p.get ("fast");
        // This can only switch fast mode on, never off.
        if (text != null && (text.startsWith ("") || text.startsWith ("")))
            fastMode = true;

        System.out.println (new StringBuffer (decryptString("")).append (text).toString());

        text = (String) p.get ("rects");
        // Runs after the constructor stores its maps argument, so a "rects" property wins over it.
        if (text != null) maps = loadRects (text);

        System.out.println (new StringBuffer (decryptString("")).append(text).toString());
        System.out.println ("\n");
    }

    /**
     * Warps ref into blank grids shaped like it and writes them under outPgmName.
     */
    static final void writeOutput (Grid[] ref, float[][] dx, float[][] dy, String outPgmName)
        throws IOException
    {
        Grid[] warp = ImageConverter.createBlanks (decryptString(""), ref);

        warpImages (ref, warp, dx, dy);
        ImageConverter.writeAuto (warp, outPgmName);
    }

    /**
     * Fills each target row by bilinear sampling of the source at (k + dx[i][k], i + dy[i][k]).
     * Loops are limited to the displacement grid size clipped to the target size.
     */
    static final void warpImages (Grid[] r0, Grid[] r2, float[][] dx, float[][] dy)
    
    {
        if (verbose > 1) System.out.println (new StringBuffer (decryptString("")).append (r2[0].getWidth()).toString());

        int iw = dx.length, ih = dx[0].length, n = r2.length;
        ImageConverter.checkChannelSizes (r0, r2);
        if (r2[0].getHeight() < iw) iw = r2[0].getHeight();
        if (r2[0].getWidth() < ih) ih = r2[0].getWidth();
        // One row buffer serves every row and channel, and is written out before it is refilled.
        short[] row = r2[0].newRow();

        for (int i = 0; i < iw; ++ i)
        {
            for (int j = 0; j < n; ++ j)
            {
                Grid src = r0[j];

                for (int k = 0; k < ih; ++ k)
                    row [k] = (short) (0.5F + ImageConverter.sampleBilinear (src, k + dx[i][k], i + dy[i][k]));

                r2[j].writeRegion (0, i, ih - 1, i, row);
            }
        }
    }

    /**
     * Treats the first argument as a page range and matches each page against the previous one,
     * writing a result and indexed displacement per page. The reference stays the first page for
     * every pair. Any exception prints its trace and exits with status 1.
     */
    public static final void runAll (String[] args)
    {
        try
        {
        ArgParser params = new ArgParser (args);
        params.parse ("- string frames");
        String inPgmName = params.getString (0);
        PageRange pageRange = new PageRange (inPgmName);
        int startIndex = pageRange.getFirst();
        int endIndex = pageRange.getLast();

        // Read properties file.

        Properties p = Utils.loadProperties ("src/main/resources/flow.properties");
        Utils.parseArgs (p, args);

        // Initialize.

        Filter solver = ConfigReader.createSolver (p, decryptString(""));
        String pgmName = pageRange.pathAt (startIndex);
        Grid[] ref = ImageConverter.readAuto (pgmName);
        Grid[] master = solver.processScaled (pgmName, 1);
        int i;

        for (i = startIndex + 1; i <= endIndex; ++ i)
        {            
            Grid[] child = solver.processScaled (pageRange.pathAt (i), 1);
            // No rect maps and a zero noDataDx for every pair.
            Deconvolver deconvolver = new Deconvolver (master, child, ref, null, 0, p);
            deconvolver.deconvolve (new StringBuffer().append(decryptString("")).append(i).append(decryptString("")).toString());
            deconvolver.writeIndexedFlow (decryptString(""), i, false);

            if (verbose > 1)
                deconvolver.exportIndexed (decryptString(""), i);

            // The current page becomes the first frame of the next pair.
            master = child;
        }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.flush();
            System.err.println (e);
            System.exit (1);
        }
    }

    /**
     * Matches a single input image against a match image, writes the warped result and
     * displacement files, and exits with status 1 on any exception.
     */
    public static final void main (String[] args)
    {
        try
        {
        ArgParser params = new ArgParser (args);
        params.parse ("-verbose int level -indexed flag indexed - string input - string match - string output - string flow");
        Properties p = Utils.loadProperties ("src/main/resources/flow.properties");
        Utils.parseArgs (p, args);
        String inPgmName = params.getString (0);
        String matPgmName = params.getString (1);
        String outPgmName = params.getString (2);
        String flowPgmName = params.getString (3);
        // The static verbose is set before the Deconvolver is built, so the constructor's debug
        // output already follows it.
        Integer verb = params.findInteger ("-verbose");
        if (verb != null) verbose = verb.intValue();
        Boolean indexedFlow = params.findBoolean ("-indexed");
        boolean indexed = false;
        if (indexedFlow != null) indexed = indexedFlow.booleanValue();

        // Display parameters.

        System.out.println (new StringBuffer (decryptString("")).append (inPgmName).toString());
        System.out.println (new StringBuffer (decryptString("")).append (matPgmName).toString());
        System.out.println (new StringBuffer (decryptString("")).append (outPgmName).toString());
        System.out.println (new StringBuffer (decryptString("")).append (flowPgmName).toString());
        System.out.println (new StringBuffer (decryptString("")).append (verbose).toString());
        System.out.println (new StringBuffer (decryptString("")).append (indexed).toString());

        // Initialize.

        Filter solver = ConfigReader.createSolver (p,"");
        Grid[] ref = ImageConverter.readAuto (inPgmName);
        Grid[] master = solver.processScaled (inPgmName, 1);
        Grid[] child = solver.processScaled (matPgmName, 1);
        Deconvolver deconvolver = new Deconvolver (master, child, ref, null, 0, p);

        deconvolver.deconvolve (outPgmName);
        deconvolver.writeFlowFiles (flowPgmName, indexed);

        if (verbose > 0) deconvolver.exportIndexed (decryptString(""), 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.flush();
            System.err.println (e);
            System.exit (1);
        }
    }
    /**
     * Stores the inputs, applies properties, builds the second-frame pyramid, and sizes every
     * displacement grid from its level 0.
     */
    public Deconvolver (Grid[] f0, Grid[] f1, Grid[] referenceIn, ArgChecker[] maps, float noDataDx,
                        Properties properties) throws Exception
    {
        // Initialize from arguments.

        forwardChannels = f0;
        backwardChannels = f1;
        this.maps = maps;
        this.properties = properties;
        reference = referenceIn;
        // Must run before buildChannels, because fastMode changes how the pyramid is built.
        applyConfig (properties);

        // Create auxiliary images.

        frames = buildChannels (backwardChannels,fastMode);
        if (verbose > 1) ImagePyramid.writeAll (frames, "frames");

        int topLevel = frames [0].getLevelCount();
        // w takes the level-0 height and h the width, so flowX and flowY are indexed
        // [row][column].
        int w = frames[0].getHeightAt(0);
        int h = frames[0].getWidthAt(0);
        forwardBuf = allocatePyramid (topLevel,h,w);
        backwardBuf = allocatePyramid (topLevel,h,w);
        flowX = new float [w][h];
        flowY = new float [w][h];

        FloatGrids.clearGrid (flowX);
        FloatGrids.clearGrid (flowY);
        System.out.println (new StringBuffer().append(decryptString("")).append(flowX.length).append("").append(flowX[0].length).append("").toString());
        work = ImageConverter.copyChannelsNamed (decryptString(""), forwardChannels);

        // Create the viewer for debugging output.

        if (verbose > 0)
            context = new ImageViewer (h/2, w/2, verbose > 1);
    }
    /**
     * Returns a same-length string in which each character is XORed with one of five constants
     * picked by its index modulo 5, so applying it twice restores the input.
     */
    private static String decryptString(String str) {
    String result = str;
    char[] chars = result.toCharArray();
    for (int i=0;i<chars.length;i++) {
        switch (i%5) {
            case 0:
                chars[i] = (char)(chars[i] ^ 30);
                break;
            case 1:
                chars[i] = (char)(chars[i] ^ 120);
                break;
            case 2:
                chars[i] = (char)(chars[i] ^ 33);
                break;
            case 3:
                chars[i] = (char)(chars[i] ^ 84);
                break;
            default:
                chars[i] = (char)(chars[i] ^ 28);
        }
    }
    result = new String(chars);
    return result;
}
}
