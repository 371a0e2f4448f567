/*
 * Smooths a float grid through repeated explicit diffusion steps that also pull each cell toward
 * the matching source cell, unless that source cell holds the blank value. step runs stepCount
 * calls to diffuseStep. When stepCount exceeds 1, it also reports the difference to the source and
 * the value range, and saves a gray image, every 100 steps. diffuseStep walks the grid row by row
 * through row buffers and writes each updated row back into target. main reads file names, step
 * count and spacing and hands a new filter to GridProcessor.
 */
package numeric.solver;

import app.Assert;
import app.imaging.FloatGridIO;
import app.imaging.FloatImage;
import cli.ArgParser;

/** iterative diffusion filter: smoothes the target grid while pulling it
* towards the source grid, except where the source has the blank value */

public final class
DiffusionFilter
implements Stepper
{
    // settings:

    float smoothing = (float) 0.7;
    /**
     * These defaults are overwritten by the only constructor, so they never reach a step.
     */
    float spacing   = (float) 1;
    float stepSize  = (float) 0.2;
    int stepCount = 100;

    public final void
    step(FloatImage source, FloatImage target, float blankValue) {
    	for (int i=0; i<stepCount; ++i) {
	    // Reports run before steps 0, 100, 200 and so on, so with stepCount 100 only the initial
	    // state is reported.
	    if (stepCount>1 && i%100==0) {
	    	System.out.println(scramble("")+i);
		GridProcessor.maxDifference("", source, target, blankValue);
		FloatGridIO.computeRange(scramble(""), target, null);

		try {
		    FloatGridIO.saveGray(target, scramble("")+i+scramble(""));
		} catch(Exception x) {
		    Assert.fatal(x);
		}
	    }
	    diffuseStep(source, target, blankValue);
	}
    }

    public final void
    validate(FloatImage source, FloatImage preStep, FloatImage target, float massChange) {
    	Assert.check(false);
    }

    /*** This code performs one global diffusion step. */

    public final void
    diffuseStep(FloatImage source,
		FloatImage target,
		float blankValue)
    {
	int y_size = source.getHeight(); 
	int x_size = source.getWidth();
	int x_size_1 = x_size - 1;

	int x=0, y=0;
	float neighbourSum=0;

	// 4 rows are needed to compute a diffused pixel row:

	float pix_sourceA[] = source.getData();
	float pix_targetA[] = target.getData();
	float pix_targetB[] = target.getData();
	float pix_targetC[] = target.getData();

	// delta scales the Laplacian term; with spacing 1 it is 2.
	float delta = (2*spacing)/1.0f;

	for (y=0; y<y_size; y++) {
	    // Clamping row and column indices repeats edge cells, so a border cell stands in for its
	    // own missing neighbour.
	    int yA = y - 1; if (yA<0) yA = 0;
	    int yC = y + 1; if (yC>=y_size) yC = y_size-1;

	    // read the rows:

	    source.readRegion(0, y, x_size_1, y, pix_sourceA);
	    target.readRegion(0, yA, x_size_1, yA, pix_targetA);
	    // pix_targetB is updated in place below, so at column x the left neighbour xLE already
	    // holds its new value from this sweep.
	    target.readRegion(0, y, x_size_1, y, pix_targetB);
	    target.readRegion(0, yC, x_size_1, yC, pix_targetC);

	    for (x=0; x<x_size; x++) {
		// border handling:

		int xLE = x - 1; if (xLE<0)      xLE = 0;
		int xRE = x + 1; if (xRE>=x_size) xRE = x_size_1;

		// finite differences

		neighbourSum = pix_targetA[x] + pix_targetC[x] + pix_targetB[xLE] + pix_targetB[xRE];
		// Example with spacing 1, stepSize 0.2 and smoothing 0.7: centre 1, neighbours summing 3.6
		// and source 0.5 give diffe1 0.8, diffe2 0.35 and a new value of 1 - 0.2*1.15 = 0.77.
		float diffe1 = delta * (4*pix_targetB[x] - neighbourSum); 

		// entscheidende Ähnlichkeit mit Vorgabe
		float diffe2 = (pix_sourceA[x]==blankValue) ? 0:
		    (smoothing * (pix_targetB[x] - pix_sourceA[x])); 

		pix_targetB[x] = pix_targetB[x] - stepSize *  (diffe1 + diffe2);
	    }
	    // Written before row y+1 reads its upper neighbour from target.
	    target.writeRegion(0, y, x_size_1, y, pix_targetB);
	}
    }

    public static final void
    main(String[] args) {
    	try {
    	    ArgParser parser = new ArgParser(args);

    	    // The four positional arguments are read by index, in the order of this spec.
    	    parser.parse("- string input - string output - int steps - float spacing");

    	    String   sourceName      = parser.getString(0);
    	    String   targetName      = parser.getString(1);
    	    int      stepCount       = parser.getInteger(2);
    	    float    spacing         = parser.getFloat(3);

    	    // smoothing and stepSize are fixed here at 0.9 and 0.2; only the step count and
    	    // spacing come from the command line.
    	    GridProcessor.processRaster(sourceName, targetName, new DiffusionFilter(0.9f,spacing,0.2f,stepCount));
    	} catch (Exception x) {
    	    x.printStackTrace();
    	    System.out.println(x);
    	    System.exit(1);
    	}
    }

    public
    DiffusionFilter(float smoothing, float spacing, float stepSize, int stepCount) {
    	System.out.println(scramble("")+smoothing+
    			   scramble("")+spacing+
    			   scramble("")+stepCount);
	this.smoothing = smoothing;
	this.spacing = spacing;
	this.stepSize = stepSize;
	this.stepCount = stepCount;
    }

    /**
     * Returns a string of the same length, each char XORed with a key picked by its position
     * modulo 5.
     */
    static private String scramble(String s) {
    	char[] c = s.toCharArray(); int len = c.length;
    	for(int i1=0; i1<len; i1++) 
        c[i1]=((char)(c[i1] ^ (i1 % 5 == 0 ? 0x71 :
    				   i1 % 5 == 1 ? 0x35 :
    				   i1 % 5 == 2 ? 0x37 :
    				   i1 % 5 == 3 ? 0x1c : 0x4)));
    	return(new String(c));
    }
}
