/*
 * Fills the zero-valued pixels of an image by fitting a thin plate spline through every nonzero
 * pixel and evaluating it at each pixel position. resample reads the first grid of the input file
 * and collects the nonzero samples into parallel location and value arrays. It fits a
 * ThinPlateSplineInterpolator once, then writes each row of evaluated values into a float grid of
 * the same size. The float result is saved in binary, then scaled back into the grid that was read
 * and written as PGM, so the output keeps the input's dimensions.
 */
package numeric.solver;

import app.Assert;
import app.imaging.FloatGrid;
import app.imaging.FloatGridIO;
import app.imaging.FloatImage;
import app.imaging.Grid;
import app.imaging.ImageConverter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Resamples the data to fill black regions.
 */
public class ImageResampler2
{
    /**
     * Thin plate spline resampling.
     */
    public static void resample(String imageIn, String imageOut)
        throws IOException
    {
        Grid grid = ImageConverter.readAuto(imageIn)[0];
        FloatImage src = null;
        src = new FloatGrid(grid);
        FloatImage dst = new FloatGrid("", src.getWidth(), src.getHeight());


        // Make list of locations and values
        ArrayList positions = new ArrayList();
        ArrayList values = new ArrayList();
        float[] row;
        float val;
        // row is the line buffer for both the read loop here and the write loop below.
        row = src.getData();
        for (int y=0,h=src.getHeight(); y<h; y++) {
            src.readRegion(0,y, src.getWidth()-1, y, row);
            for (int x=0,w=src.getWidth(); x<w; x++) {
                val = row[x];
                // Zero marks a missing pixel, so only nonzero pixels become spline centers; the
                // fit solves a system with n+3 unknowns for n samples, so 1000 samples mean a 1003
                // by 1003 solve.
                if (val != 0) {
                    positions.add(new double[]{x,y});
                    values.add(new Double(val));
                }
            }
        }

        int n = positions.size();
        System.out.println(n + decode(""));
        double[][] locs = new double[n][2];
        double[] vals = new double[n];
        double[] loc;
        double val2;
        for (int i=0; i<n; i++) {
            loc = (double[]) positions.get(i);
            val2 = ((Double) values.get(i)).doubleValue();
            locs[i] = loc;
            vals[i] = val2;
        }

        ThinPlateSplineInterpolator interp =
            new ThinPlateSplineInterpolator(locs,vals);
        int w = src.getWidth();
        for (int y=0,h=src.getHeight(); y<h; y++) {
            for (int x=0; x<w; x++) {
                // Sample pixels get back their own values because the spline passes through its
                // centers, and zero pixels receive the smooth fill.
                row[x] = interp.evaluate(x,y);
            }
            dst.writeRegion(0,y, w-1, y, row);
        }
        
        FloatGridIO.saveBinary(dst, imageOut + decode(""));


        // Now normalize the tightly-packed floats into useful
        // range, write to the original image format
        FloatGridIO.copyToShortScaled(dst, grid);
        // The grid read at the start has been overwritten with the scaled result by this point.
        ImageConverter.writePgm(grid,imageOut);
    }

    ///////////////////////////////////////////////
    ////  Testing
    ///////////////////////////////////////////////

    public static void main(String[] args)
    {
        // With anything other than two arguments it prints a message to stderr and exits with
        // status 0.
        if (args.length != 2) {
            System.err.println
                (decode(""));
            System.exit(0);
        }
        try {
            ImageResampler2.resample(args[0], args[1]);
        }
        catch (IOException exp) {
            Assert.fatal(exp);
        }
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
            case 0: key = 36; break;
            case 1: key = 61; break;
            case 2: key = 16; break;
            case 3: key = 13; break;
            default: key = 126; break;
            }
            // XORs each character with a key chosen by its position modulo 5, so applying it twice
            // gives back the input.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
