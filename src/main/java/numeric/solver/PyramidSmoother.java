/*
 * Smooths an image from coarse to fine. step halves the input repeatedly into a pyramid and runs
 * the wrapped Stepper a fixed number of passes at the smallest level. It upsamples that result as
 * the starting estimate one level finer, repeats until full resolution, and finishes with the same
 * number of passes from input into output. The constructor sets the stepper and the pass count
 * once, and every level uses them unchanged. smoothFile and main connect a DiffusionFilter to this
 * scheme for one file through GridProcessor.processRaster.
 */
package numeric.solver;

import app.Assert;
import app.imaging.FloatGridIO;
import app.imaging.FloatImage;
import app.imaging.FloatMatrix;
import cli.ArgParser;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The PyramidSmoother applies a diffusion equation
 * to a discretized image in a hierarchical scheme.
 * A pyramid of successively smaller images is constructed.
 *
 * Diffusion is first applied at the lowest resolution (small),
 * then applied at the resolution above, and so on.
 *
 */
public class PyramidSmoother implements Stepper
{
    /**
     * When positive, the pyramid levels, the per-level results and the final output are also saved
     * as gray images.
     */
    int debug = 1;

    Stepper stepper;
    int passes;

    /**
     * Smooth the input, placing the output in output.
     * The temperature 'temp' is passed on to every step.
     */
    public void step(FloatImage input, FloatImage output, float temp)
    {
        try {
            ArrayList data = new ArrayList();

            int a,b,d;
	    a = input.getWidth();
	    b = input.getHeight();
            // d tracks the smaller side, and halving stops once it is 2 or less; for 100 by 60, d
            // goes 60, 30, 15, 7, 3, 1, giving levels 50x30, 25x15, 12x7, 6x3 and 3x1.
            d = a;
            if (b < d)
                d = b;
            
	    data.add(input);
            FloatImage src = input;
            FloatImage dst;

            // Construct a series of smaller images
	    //
            while (d > 2) {
                a /= 2;
                b /= 2;
                d /= 2;

                dst = new FloatMatrix(decode(""), a, b);
                GridProcessor.resample(src, dst, temp);
                data.add(dst);
                src = dst;
            }

            // output alias for top level of pyramid
	    dst = (FloatImage) data.get(data.size()-1);
            // A new matrix the size of the coarsest level holds the running estimate there, while
            // the coarsest level itself is only read as src.
            dst = new FloatMatrix(decode(""), dst.getWidth(), dst.getHeight());
            // Level 0 is the input and is not stepped here; if the smaller side is 2 or less, this
            // loop is skipped and only the final passes run, starting from whatever output already
            // holds.
            for (int i = data.size()-1; i > 0; i--) {
                System.out.println(decode("") + i);
                src = (FloatImage) data.get(i);
                if (debug > 0) {
                    FloatGridIO.saveGray(src, decode("") + i + decode(""));
                    FloatGridIO.saveGray(dst, decode("") + i + decode(""));
                }

                for (int k=0; k<passes; k++) {
                    // Every tenth pass reports the difference and saves an image, whether or not
                    // debug is set.
                    if (k%10 == 0) {
                        GridProcessor.maxDifference(decode("") + i, src, dst, temp);
                        FloatGridIO.saveGray(dst, decode("") + i + "" + k + decode(""));
                    }
                    stepper.step(src, dst, temp);
                }
                if (debug > 0) {
                    GridProcessor.maxDifference(decode("") + i, src, dst, temp);
                    FloatGridIO.saveGray(dst, decode("") + i + decode(""));
                }

                // Resample
                FloatImage p = null;
                // Above level 1 the estimate is upsampled into a new matrix the size of the next
                // finer level, and at level 1 it goes straight into output, where the final passes
                // refine it.
                if (i > 1) {
                    p = (FloatImage) data.get(i-1);
                    p = new FloatMatrix(decode(""), p.getWidth(), p.getHeight());
                }
                else {
                    p = output;
                }
                FloatGridIO.resample(dst, p);
                dst = p;
            }
            if (debug > 0)
                FloatGridIO.saveGray(output, "pyramid.pgm");

            // These full-resolution passes start from the upsampled coarse estimate left in
            // output.
            for (int k=0; k<passes; k++) {
                stepper.step(input, output, temp);
            }
            if (debug > 0)
                FloatGridIO.saveGray(output, "smooth.pgm");

	}
        catch (Exception er) {
            Assert.fatal(er);
        }
    }



    /////////////////////////////////////////////////
    ////  Other
    /////////////////////////////////////////////////

    /**
     * Not supported.
     */
    public final void step(FloatImage iData, FloatImage oData,
                           FloatImage maskData, float temp)
    {
	// Only the three-argument step is supported, and this one passes false to Assert.check.
	Assert.check(false);
    }    



    public static void smoothFile(String fin, String fout,
                                  int iters, float temp)
        throws IOException
    {
        // The pyramid runs iters passes at every level, so total stepper calls equal iters times
        // the number of levels, the input included.
        Stepper plotter = new DiffusionFilter(.9f, .5f, .2f, 1);
        GridProcessor.processRaster
            (fin, fout, new PyramidSmoother(plotter, iters));
    }

    public static void main(String[] args) {
	try {
	    ArgParser parser = new ArgParser(args);
	    parser.parse("- string input - string output - int iterations - float temp");
	    smoothFile(parser.getString(0),
                       parser.getString(1),
                       parser.getInteger(2).intValue(),
                       parser.getFloat(3).floatValue());
	} catch (Exception er) {
	    er.printStackTrace();
	    System.out.println(er);
	    System.exit(1);
	}
    }

    public PyramidSmoother(Stepper stepper, int passes) {
        this.stepper = stepper;
        this.passes = passes;
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        for (int i=0; i<chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0: key = 38; break;
            case 1: key = 80; break;
            case 2: key = 95; break;
            case 3: key = 54; break;
            default: key = 88; break;
            }
            // XORs each character with a key chosen by its position modulo 5, so applying it twice
            // gives back the input.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }

}
