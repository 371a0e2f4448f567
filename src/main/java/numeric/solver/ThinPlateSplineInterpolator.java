package numeric.solver;

import VisualNumerics.math.DoubleMatrix;

import app.Assert;
import app.Utils;
import numeric.MatrixPrinter;

import java.io.PrintWriter;

/**
 * <p> The <tt>ThinPlateSplineInterpolator</tt> 
 * evaluates a function that interpolates a set of
 * given data with the kernel:
 *
 * <pre>
 *    r*ln(r) 
 * </pre>
 * for <code> r = (x-x_i)*(x-x_i) + (y-y_i)*(y-y_i) </code>
 * for centers i, plus a linear term.
 *</p>
 *
 * <p> Constructing this interpolant requires time O(n^3) time
 * where n is the number of centers.
 *</p>
 */
public final class ThinPlateSplineInterpolator
    implements Interpolant
{
    int debug = 1;
    PrintWriter out = new PrintWriter(System.out);

    int count;
    double[][] centers;
    double[] weights;
    double constant;
    double slopeX;
    double slopeY;


    /**
     * Sets the parameters of the interpolant
     * to fit the data.
     */
    private final void fit(double[][] locs, double[] values)
    {
        count = locs.length;
        Assert.check(count == values.length);
        centers = Utils.copyDoubleMatrix(locs);

        // Determine solution to Ax=b
        double[][] mat = new double[count+3][count+3];
        double dist,alpha;

        // Upper-left : distance from center
        for (int i=0; i<count; i++) {
            for (int j=0; j<count; j++) {
                if (i != j) {
                    dist = squaredDistance(i, j, locs);
                    alpha = dist*Math.log(dist);
                    mat[i][j] = alpha;
                }
                else {
                    mat[i][j] = 0;
                }
            }
        }

        // Upper-right : constant and linear terms
        for (int i=0; i<count; i++) {
            mat[i][count] = 1;
            mat[i][count+1] = locs[i][0];
            mat[i][count+2] = locs[i][1];
        }
            
        // Lower-left : same thing, transposed
        for (int j=0; j<count; j++) {
            mat[count][j] = 1;
            mat[count+1][j] = locs[j][0];
            mat[count+2][j] = locs[j][1];
        }

        if (debug > 1)
            MatrixPrinter.print(out, decode(""), mat);

        // Right hand side
        double[] b = new double[count+3];
        for (int i=0; i<count; i++)
            b[i] = values[i];

	try {
	    weights = DoubleMatrix.solve(mat, b);
	}
	catch (Exception er) {
	    Assert.fatal(er);
	}

        // Collect coefficients
        constant = weights[count];
        slopeX = weights[count+1];
        slopeY = weights[count+2];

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
        double r;
        for (int i=0,n=count; i<n; i++) {
            double dx = px - centers[i][0];
            double dy = py - centers[i][1];
            r = dx*dx+dy*dy;
            if (r != 0)
                sum += weights[i] * (r*Math.log(r));
        }
        sum += (constant + slopeX*px + slopeY*py);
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
        MatrixPrinter.preciseFormat.setMinimumFractionDigits(5);
        MatrixPrinter.preciseFormat.setMaximumFractionDigits(5);

        float[][] locs = {{0,0}, {1,0}, {0,1}, {.5f,.5f}};
        float[] values = {0, 1, 1, .5f};

        Interpolant interp;
        interp = new ThinPlateSplineInterpolator(locs, values);


        int n = 21;
        float s;
        for (int i=0; i<n; i++) {
            s = i / (float) (n-1);
            s = interp.evaluate(s,s);
            System.out.println(s);
        }
    }

    /**
     * Creates a new interpolant that passes through
     * the given locations and function values.
     */
    public ThinPlateSplineInterpolator(double[][] locs,
                                       double[] values)
    {
        fit(locs, values);
    }

    /**
     * Creates a new interpolant that passes through
     * the given locations and function values.
     */
    public ThinPlateSplineInterpolator(float[][] locs,
                                       float[] values)
    {
        double[][] d;
        d = Utils.toDoubleMatrix(locs);

        double[] v;
        v = Utils.toDoubleArray(values);
        fit(d,v);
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
            case 0: key = 118; break;
            case 1: key = 126; break;
            case 2: key = 80; break;
            case 3: key = 64; break;
            default: key = 36; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }

}
