package numeric.solver;

import VisualNumerics.math.DoubleMatrix;

import app.Assert;
import app.Utils;

/**
 * <p> The <tt>GaussianRbfInterpolator</tt> 
 * evaluates a function that interpolates a set of
 * given data.
 *</p>
 *
 * <p> This interpolant is fit using an RBF with a
 * Gaussian kernel:
 *</p>
 * <pre>
 *      exp(-r/(width*width)) 
 * </pre>
 * where
 * <pre>
 *     r = (x-x_i)*(x-x_i) + (y-y_i)*(y-y_i)
 * </pre>
 * for centers i.
 */
public final class GaussianRbfInterpolator
    implements Interpolant
{
    int debug = 0;

    int count;
    double[][] centers;
    double[] weights;
    double decay;


    /**
     * Sets the parameters of the interpolant
     * to fit the data.
     */
    private final void fit(double[][] locs, double[] values, double width)
    {
        count = locs.length;
        Assert.check(count == values.length);
        centers = Utils.copyDoubleMatrix(locs);

        double r = 1.0/width;
        decay = -(r*r);

        // Determine solution to Ax=b
        double[][] mat = new double[count][count];
        double f;
        double dist;
        for (int i=0; i<count; i++) {
            for (int j=0; j<count; j++) {
                dist = squaredDistance(i, j, locs);
                f = decay*dist;
                mat[i][j] = Math.exp(f);
            }
        }
	try {
	    weights = DoubleMatrix.solve(mat, values);
	}
	catch (Exception er) {
	    Assert.fatal(er);
	}

        if (debug > 0) {
            for (int i=0; i<count; i++) {
                double s = evaluate((float) locs[i][0],
                                    (float) locs[i][1]);
                System.out.println(decode("") +   values[i] +
                                   decode("") + s);
            }
        }
    }

    /**
     * Evaluates at the given coordinates.
     */
    public final float evaluate(float x, float y)
    {
        double sum = 0;
        double px = x;
        double py = y;
        for (int i=0,n=count; i<n; i++) {
            double dx = px - centers[i][0];
            double dy = py - centers[i][1];
            sum += weights[i] * Math.exp(decay*(dx*dx+dy*dy));
        }
        return (float) sum;
    }


    /**
     * Returns the square of the Euclidean distance
     * between point 'i' and 'j'.
     */
    private final static double
    squaredDistance(int i, int j, double[][] locs)
    {
        double dx = locs[i][0] - locs[j][0];
        double dy = locs[i][1] - locs[j][1];
        return dx*dx + dy*dy;

    }


    //////////////////////////////////////////////
    /// Other
    //////////////////////////////////////////////


    /**
     * Testing method.
     */
    public final static void main(String[] args)
    {
        float[][] locs = {{0,0}, {1,0}, {0,1}, {.5f,.5f}};
        float[] values = {0, 1, 1, .5f};

        Interpolant interp;
        interp = new GaussianRbfInterpolator(locs, values, .2f);


        int n = 21;
        float s;
        for (int i=0; i<n; i++) {
            s = i / (float) (n-1);
            s = interp.evaluate(s,s);
            System.out.println(s);
        }
    }

    /**
     * Creates a new interpolant fit to the
     * given locations and function values, with
     * the given kernel width.
     */
    public GaussianRbfInterpolator(double[][] locs,
                                   double[] values,
                                   double width)
    {
        fit(locs, values, width);
    }

    /**
     * Creates a new interpolant fit to the
     * given locations and function values, with
     * the given kernel width.
     */
    public GaussianRbfInterpolator(float[][] locs,
                                   float[] values,
                                   float width)
    {
        double[][] d;
        d = Utils.toDoubleMatrix(locs);

        double[] v;
        v = Utils.toDoubleArray(values);
        fit(d,v, width);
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
            case 0: key = 116; break;
            case 1: key = 127; break;
            case 2: key = 67; break;
            case 3: key = 103; break;
            default: key = 87; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }

}
