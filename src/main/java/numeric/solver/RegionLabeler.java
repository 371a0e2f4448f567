/*
 * Base for solvers that take a 2-D value array and a mask. setup checks that the two arrays match
 * in size, turns the mask into 1 for positive cells and 0 otherwise, and numbers the masked cells,
 * after which a subclass produces its result in compute. process runs setup followed by compute.
 * main fills a sine-product field, masks a rectangle, runs PoissonSolver on it, prints both arrays
 * scaled by 100 and saves the result as poisson.pgm.
 */
package numeric.solver;

import app.imaging.FloatGridIO;

import java.io.IOException;

/**
 * Labels the members of a region.
 */
public abstract class RegionLabeler
{
    /** Marks empty regions **/
    static final int EMPTY = 0;

    // Input
    protected double[][] values = null;
    /**
     * After labelRegions runs, each masked cell holds its index in row order and every other cell
     * holds -1.
     */
    protected int[][] labels = null;

    // Output
    protected int regionCount = 0;

    //////////////////////////////////////////////
    //// Utilities
    //////////////////////////////////////////////

    /**
     * Main test.
     */
    public static void main(String[] args)
    {
        int width = 50;
        int height = 40;
        double[][] values = new double[height][width];
        int[][] mask = new int[height][width];
        for (int y=0; y<height; y++) {
            for (int x=0; x<width; x++) {

                values[y][x] =
                    Math.sin(Math.PI/ (double) width*(double) x) *
                    Math.sin(Math.PI/ (double) height*(double) y);

                // The mask covers rows 4 to 19 and columns 11 to 39, which is 16 by 29 = 464
                // cells.
                if (y>3 && y<height/2 &&
                    x>10 && x<width-10) {
                    mask[y][x] = 1;
                }
                else {
                    mask[y][x] = 0;
                }
            }        
        }

        RegionLabeler labeler = new PoissonSolver(values, mask);
        double[][] results = labeler.compute();
        for (int y=0; y<height; y++) {
            String w1 = "";
            String w2 = "";
            for (int x=0; x<width; x++) {
                // Truncating 100 times the value gives integers from 0 to 100, because the sine
                // product stays within [0,1] on this grid.
                w1 += ((int) (100*values[y][x])) + " ";
                w2 += ((int) (100*results[y][x])) + " ";
            }
            System.out.println(w1);
            System.out.println(w2);
            w1 = "";
            w2 = "";
        }

        try {
            FloatGridIO.saveGray(FloatGridIO.fromDouble2D(decode(""), results), "poisson.pgm");
        }
        catch (IOException ex) {
            System.err.println(ex);
        }
    }

    //////////////////////////////////////////////
    //// Methods
    //////////////////////////////////////////////

    /**
     * Computes the result for the data that has already
     * been given.
     */
    public abstract double[][] compute();

    /**
     * Sets the input, computes the result.
     */
    public double[][] process(double[][] src, int[][] mask)
    {
        setup(src, mask);
        return compute();
    }

    /**
     * Sets the input.
     */
    public void setup(double[][] src, int[][] mask)
    {
        // Only the first row's length is compared. On empty or mismatched input it prints a
        // message and returns, leaving the previous values and labels in place, or null if setup
        // never succeeded.
        if (src.length == 0 ||
            src.length != mask.length ||
            src[0].length == 0 ||
            src[0].length != mask[0].length) {
            System.out.println(decode(""));
            return;
        }

        int w = mask[0].length;
        int h = mask.length;
        this.values = src;
        this.labels = new int[h][w];
        for (int y=0; y<h; y++) {
            for (int x=0; x<w; x++) {
                // Mask entries of zero or below, negatives included, count as unmasked.
                if (mask[y][x] > 0) {
                    labels[y][x] = 1;
                }
                else {
                    labels[y][x] = 0;
                }
            }
        }
        // labelRegions is protected and can be overridden, and when reached through the
        // two-argument constructor, an override runs before the subclass constructor body has set
        // its own fields.
        labelRegions();
    }


    /**
     * Numbers the masked cells from 0 upwards in
     * row order; unmasked cells get -1.
     */
    protected void labelRegions()
    {
        // L[row][col]
        int w = labels[0].length;
        int h = labels.length;

        // Count from 1, then shift every label down by one
        regionCount = 0;
        // For a row [1,0,1], the first cell becomes 1 then 0, the second goes from 0 to -1 and the
        // third becomes 2 then 1, so regionCount ends at 2, the number of masked cells.
        for (int i=0; i<h; i++) {
            for (int j=0; j<w; j++) {
                if (labels[i][j] > EMPTY) {
                    regionCount++;
                    labels[i][j] = regionCount;
                }
                labels[i][j]--;
            }
        }
    }

    //////////////////////////////////////////////
    //// Constructors
    //////////////////////////////////////////////

    RegionLabeler()
    {}

    /**
     * Leaves values and labels null if the input fails the checks in setup.
     */
    RegionLabeler(double[][] values, int[][] mask)
    {
        setup(values, mask);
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
            case 0: key = 63; break;
            case 1: key = 56; break;
            case 2: key = 94; break;
            case 3: key = 125; break;
            default: key = 64; break;
            }
            // XORs each character with a key chosen by its position modulo 5, so applying it twice
            // gives back the input.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }


}
