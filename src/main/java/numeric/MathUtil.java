/*
 * Static numeric helpers covering integer and double min, max, clamping and rounding,
 * absolute-tolerance comparisons, integer powers, logarithms and combinatorics. Also a 2x2
 * inverse, closed-form eigenvalues of symmetric 2x2 and 3x3 matrices, and a multivariate Gaussian
 * density. Results go into caller-supplied arrays. Test routines compare against DoubleMatrix or
 * print fixed cases; main runs only the inverse test.
 */
package numeric;

import VisualNumerics.math.DoubleMatrix;

import app.Assert;
import app.ComplexPrinter;

import java.io.PrintWriter;

public final class MathUtil {

    public final static int maxInt(int x, int y) {
        if (x > y) return x;
        else return y;
    }
    public final static int minInt(int x, int y) {
        if (x < y) return x;
        else return y;
    }
    /**
     * minInt caps v at hi, then maxInt raises it to lo: clamp(15,0,10)=10 and clamp(-3,0,10)=0; if
     * lo exceeds hi the result is lo.
     */
    public final static int clamp(int v, int lo, int hi) {
        return maxInt(lo, minInt(hi, v));
    }
    public final static int floorToInt(double x) {
        // Integral values return directly; otherwise the cast truncates toward zero, so negatives
        // need one less: -2.5 casts to -2, giving -3.
        if (((float) (int) x) == x) return (int) x;
        if (x >= 0) return (int) x;
        else return ((int) x) - 1;
    }
    public final static int roundToInt(double x) {
        // Halves round away from zero: 2.5 gives 3 and -2.5 gives -3.
        if (x >= 0) return (int) (x + 0.5);
        else return (int) (x - 0.5);
    }
    public final static double maxDouble(double x, double y) {
        if (x > y) return x;
        else return y;
    }
    public final static double minDouble(double x, double y) {
        if (x < y) return x;
        else return y;
    }

    public static final float PI = (float) Math.PI;
    public static final float TWO_PI = (float) (2*Math.PI);

    public static final float DEG_TO_RAD = (float) (Math.PI/180);
    public static final float RAD_TO_DEG = (float) (180/Math.PI);

    /**
     * Absolute tolerances for the approxEqual methods, not scaled by operand size.
     */
    private static float FLOAT_EPSILON = 1e-5f;
    private static double DOUBLE_EPSILON = 1e-8;

    public static final boolean approxEqualFloat(float x, float y) {
        double diff = x - y;
        if (diff < 0) diff = -diff;
        return (diff < FLOAT_EPSILON);
    }
    public static final boolean approxEqualDouble(double x, double y) {
        double diff = x - y;
        if (diff < 0) diff = -diff;
        return (diff < DOUBLE_EPSILON);
    }

    public static final int powInt(int x, int y) {
        int ans = 1;
        // Multiplies y times, so y <= 0 gives 1; results beyond int range wrap.
        for (int i = y; i > 0; i--) {
            ans *= x;
        }
        return ans;
    }

    public static final double log10(double x) {
        return Math.log(x) / Math.log(10.0);
    }

    /**
     *
     * Smallest integer n such that 2^n >= x.
     * Time = O(n).
     */
    public static final int log2Ceil(int x) {
		int ans = 0, n = 1;
		// Doubles n until it reaches x: for x=5, n goes 1, 2, 4, 8 and ans is 3; any x <= 1 gives
		// 0.
		while (x > n) {
			n *= 2;
			ans++;
		}
		return ans;
	}

    /**
     * Assumes x = 2^n for some n.
     * Time = O(n).
     */
    public static final int log2Exact(int x) {
        int n = log2Ceil(x);
        // A non-power such as 6 gives n=3 because 8 != 6; Assert.info is called and 3 is still
        // returned.
        if (1 << n != x) Assert.info(decodeString(""));
        return n;
    }

    /**
     * Time = O(n).
     */
    public static final boolean isPowerOfTwo(int x) {
        return x == 1 << (log2Ceil(x));
    }

    /**
     * binomial(n, k) = n!/( k!(n-k)!) = (n * n-1 * ... * n-k+1)/(k * k-1 * ... * 1 )
     */
    public static final int binomial(int n, int k) {
        int ans = 1;
        for (int i = 1; i <= k; i++) {
            // Multiplying before dividing keeps ans exact, since after step i it equals C(n,i);
            // binomial(5,2) goes 5*5/1=5, then 5*4/2=10. The product ans*n is formed in int.
            ans = ( ans * n--) / i;
        }
        return ans;
    }
    static final void printBinomialTable() {
        int n = 20;
        for (int i = 1; i < n; i++) {
            ComplexPrinter.printEntry(decodeString(""), n, i, binomial(n, i));
        }
    }

    public final static int factorial(int n) {
        int ans = 1;
        for (int i = n; i > 1; i--) {
            ans *= i;
        }
        return ans;
    }

    public static final int gcd(int x, int y) {
		// Euclid's algorithm, with the swap keeping x >= y: gcd(12,18) runs (18,12), (12,6), (6,0)
		// and returns 6.
		if (x < y) return gcd(y, x);
		else if (y > 0) return gcd(y, x % y);
		else return x;
	}

    public static final double hypot(double real, double imag) {
        return Math.sqrt(real*real + imag*imag);
    }

    public final static float invert2x2(float m00, float m01, float m10, float m11,
        float[][] inv) {
        // The inverse is (1/det)[[m11,-m01],[-m10,m00]], so [[2,1],[1,1]] gives det 1 and inv
        // [[1,-1],[-1,2]]. When det is 0, inv is left unchanged, so callers must test the returned
        // det.
        float det = m00*m11 - m10*m01;
        if (det != 0) {
            inv[0][0] = m11/det;
            inv[0][1] = -m01/det;
            inv[1][0] = -m10/det;
            inv[1][1] = m00/det;
        }
        return det;
    }
    static final void testMatrixInverse() {
    float[][] testData2x2 = new float[2][2];
    float[][] ans2x2 = new float[2][2];
    double[][] testData2x2d = new double[2][2];
    double[][] ans2x2d;
    // Each of 100 trials compares invert2x2 with DoubleMatrix.inverse by the largest absolute
    // element difference, printing both inverses above 1e-2; exceptions go to Assert.fatal.
    for (int trial = 0; trial < 100; trial++) {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                testData2x2[i][j] = (float)(RandomGenerator2.nextSignedFloat());
                testData2x2d[i][j] = testData2x2[i][j];
            }
        }
        try {
            ans2x2d = DoubleMatrix.inverse(testData2x2d);

            float det = MathUtil.invert2x2(testData2x2[0][0], testData2x2[0][1],
                testData2x2[1][0], testData2x2[1][1], ans2x2);
            System.out.println(decodeString("") + det);
            double err = 0;
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++) {
                    double diff = ans2x2[i][j] - ans2x2d[i][j];
                    if (diff < 0) diff = -diff;
                    if (diff > err) err = diff;
                }
            }
            System.out.println(decodeString("") + err);
            if (err > 1e-2) {
                MatrixPrinter.print(new PrintWriter(System.out), decodeString(""), ans2x2);
                MatrixPrinter.print(new PrintWriter(System.out), decodeString(""), ans2x2d);
            }
        } catch (Exception e) {
            Assert.fatal(e);
        }
    }
    }
    public final static boolean symmetricEigenvalues2x2(float[][] S, float[] lambda) {
        float a = S[0][0];
        float b = S[0][1];
        // Symmetry is checked by exact float equality; only S[0][1] feeds the computation.
        Assert.check(b == S[1][0]);
        return eigenvalues2x2(a, b, S[1][1], lambda);
    }
    /**
     * Treats [[a,b],[b,c]], writes eigenvalues largest first, and reports full rank when the
     * smaller is at least 1% of the larger.
     */
    public final static boolean eigenvalues2x2(float a, float b, float c, float[] lambda) {
        float large, small;
        if (a > c) {
            large = a;
            small = c;
        } else {
            small = a;
            large = c;
        }
        // Both thresholds scale with the larger diagonal entry; an off-diagonal below 1% of it
        // counts as zero, and the sorted diagonal is returned.
        float eps = 1e-2f * large;
        boolean isRankDeficient = (small < eps);
        boolean isDiagonal = ( ((b >= 0) ? b : -b) < eps);
        if (isDiagonal) {
            if (a > c) {
                lambda[0] = a;
                lambda[1] = c;
            } else {
                lambda[0] = c;
                lambda[1] = a;
            }
            boolean isFullRank = !isRankDeficient;
            return isFullRank;
        }
        float det = a * c - b * b;
        float tr = a + c;
        float x = tr * tr;
        // Roots of t^2 - tr*t + det = 0; a=0.9, b=0.35, c=0.4 give tr=1.3, det=0.2375,
        // root=sqrt(0.74)≈0.860, hence about 1.080 and 0.220.
        float root =  (float) (Math.sqrt(x - 4 * det));
        lambda[0] = (tr + root) / 2;
        lambda[1] = (tr - root) / 2;
        Assert.check(lambda[0] >= lambda[1]);
        boolean isFullRank = lambda[1] >= 1e-2f * lambda[0];
        return isFullRank;
    }
    /**
     * Covers a coupled matrix, a diagonal one taken by the shortcut, and one with c=0.001 whose
     * smaller eigenvalue is about -0.038, reported as rank-deficient.
     */
    static final void testEigenvalues2x2() {
        float[][] testData2x2 = new float[2][2];
        testData2x2[0][0] = 0.90f;
        testData2x2[0][1] = testData2x2[1][0] = 0.35f;
        testData2x2[1][1] = .40f;
        float[] lambda = new float[2];
        boolean hasFullRank = MathUtil.symmetricEigenvalues2x2(testData2x2, lambda);
        MatrixPrinter.print(new PrintWriter(System.out), decodeString(""), testData2x2);
        System.out.println(decodeString("") + lambda[0] + decodeString("") + lambda[1] + decodeString("") + !hasFullRank);

        testData2x2[0][0] = 0.30f;
        testData2x2[0][1] = testData2x2[1][0] = 0;
        testData2x2[1][1] = .40f;
        hasFullRank = MathUtil.symmetricEigenvalues2x2(testData2x2, lambda);
        MatrixPrinter.print(new PrintWriter(System.out), decodeString(""), testData2x2);
        System.out.println(decodeString("") + lambda[0] + decodeString("") + lambda[1] + decodeString("") + !hasFullRank);

        testData2x2[0][0] = 0.99f;
        testData2x2[0][1] = testData2x2[1][0] = 0.2f;
        testData2x2[1][1] = 0.001f;
        hasFullRank = MathUtil.symmetricEigenvalues2x2(testData2x2, lambda);
        MatrixPrinter.print(new PrintWriter(System.out), decodeString(""), testData2x2);
        System.out.println(decodeString("") + lambda[0] + decodeString("") + lambda[1] + decodeString("") + !hasFullRank);
    }
    public final static boolean eigenvalues3x3(float[][] S, double[] lambda) {
        // centers the diagonal of S in place on its mean
        float mean = (S[0][0] + S[1][1] + S[2][2]) / 3;
        S[0][0] -= mean;
        S[1][1] -= mean;
        S[2][2] -= mean;
        float a = S[0][0];
        float b = S[1][1];
        float c = S[2][2];
        float d = S[0][1];
        float e = S[0][2];
        float f = S[1][2];

    // depends is p, the sum of principal 2x2 minors, and lambda3 is q, minus the determinant, so
    // the eigenvalues solve t^3 + p*t + q = 0; only the upper triangle is read.
    float depends = a*b + a*c + b*c - d*d - e*e - f*f;

        double lambda2 = depends;
        double lambda3 = (a * f*f + b * e*e + c * d*d  - 2.0 * d * e * f - a * b * c);

        // For a symmetric zero-trace matrix p is minus half the sum of squared eigenvalues, so it
        // is never positive and Q is real.
        Assert.check(lambda2 <= 0);

    // trigonometric solution of the characteristic cubic
    double epsilonScale = 1e-5;

    double Q = Math.sqrt(-4.0 * lambda2 / 3.0);
    // Q = 2*sqrt(-p/3) and the cosine argument is 3q/(p*Q); subtracting epsilonScale keeps the
    // divisor nonzero when p is 0, and the clamp keeps rounding inside acos's domain.
    double p_divisor = (lambda2 * Q - epsilonScale);
    double cos_exp =  3.0 * lambda3/p_divisor;
    if (cos_exp > 1) cos_exp = 1;
    if (cos_exp < -1) cos_exp = -1;
        cos_exp = Math.acos(cos_exp);
    double phi = 1/3.0 * cos_exp;

        double tau = 2 * Math.PI/3.0;
        // With phi in [0, pi/3] the three cosines lie in [1/2,1], [-1/2,1/2] and [-1,-1/2], so
        // lambda is descending; values belong to the centered matrix.
        float cosLambda0 = (float)(Q * Math.cos(phi));
        float cosLambda1 = (float)(Q * Math.cos(phi - tau));
        float cosLambda2 = (float)(Q * Math.cos(phi + tau));
    lambda[0] = cosLambda0;
    lambda[1] = cosLambda1;
    lambda[2] = cosLambda2;

    boolean isInvertible = true;
    return isInvertible;
    }
private static final void testEigenvalues3x3() {
    // Runs one fixed symmetric matrix and, if any eigenvalue is NaN, prints S as centered by the
    // call and lambda, then exits with status 1.
    float[][] S = new float[3][3];

    S[0][0] =    -59.2151f;

    S[0][1] =  -4.6064f;
    S[0][2] =  14.0243f;
    S[1][0] =  -4.6064f;
    S[2][0] =  14.0243f;

    S[1][1] =  -42.9025f;
    S[1][2] =  -53.3784f;

    S[2][1] =  -53.3784f;
    S[2][2] =  102.1176f;
        double[] lambda = new double[3];
        eigenvalues3x3(S, lambda);
        if (NanCheck.indexOfNaN(lambda) >= 0) {
            MatrixPrinter.print(decodeString(""), S);
            MatrixPrinter.print(decodeString(""), lambda);
            System.exit(1);
        }
}
    public static final double gaussianDensity(double[] x, double[] mean,
        double[][] matrix) throws Exception {
        Assert.check(mean.length == x.length);
        int n = mean.length;
        double det = DoubleMatrix.determinant(matrix);
        // The constant sqrt(det)/(2pi)^(n/2) normalizes the density when matrix is the inverse
        // covariance, as it is then used; n=2 and det=4 give about 0.318.
        return gaussianDensity(x, mean, matrix, 1.0 / (Math.pow(2 * Math.PI, n/2.0) * (1.0/Math.sqrt(det))));
    }
    public static final double normalizingConstant(double[] x, double[][] matrix) throws Exception {
        // Same constant as above, so callers can compute it once and reuse it across many points
        // with the four-argument overload.
        int n = x.length;
        double det = DoubleMatrix.determinant(matrix);
        return 1.0 / (Math.pow(2 * Math.PI, n/2.0) * (1.0/Math.sqrt(det)));
    }
    public static final double gaussianDensity(double[] x, double[] mean, double[][] inverse,
        double normConstant) {

        double sumOfSquares = 0;
        int n = x.length;
        for (int i = 0; i < n; i++) {
        double ip = 0;
        // Row i of inverse times the difference vector; summing against x[i]-mean[i] forms
        // (x-mean)^T inverse (x-mean).
        for (int j = 0; j < n; j++) {
            ip += inverse[i][j] * (x[j] - mean[j]);
        }
        sumOfSquares += ip * (x[i] - mean[i]);
        }
        // In one dimension with inverse [[1]], x=1 and mean 0, the form is 1 and the result is
        // about 0.607 times normConstant.
        return normConstant * Math.exp(- 0.5 * sumOfSquares);
    }

    public static final void main(String[] argv) {
        testMatrixInverse();
    }
    /**
     * Each character is XORed with one of five keys picked by position modulo 5; a second pass
     * restores the input.
     */
    private static String decodeString(String source) {
        char[] answer = source.toCharArray();
        final int length = answer.length;
        int key;
        for (int i = 0; i < length; i++) {
            int j = i;
            char c = answer[j];
            switch (i % 5) {
            case 0:
                key = 101;
                break;

            case 1:
                key = 1;
                break;

            case 2:
                key = 126;
                break;

            case 3:
                key = 9;
                break;

            default:
                key = 103;
                break;
            }
            answer[j] = (char)(c ^ key);
        }

        return new String(answer);
    }
}
