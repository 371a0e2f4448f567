/*
 * Fills coeffs[0..3n] from n+3 values over n knot intervals. End coefficients copy the outer
 * values, and the rest are knot-spacing-weighted averages of two neighbours. Each coefficient at
 * 3i is set after those at 3i-1 and 3i+1. The indices written are printed as it goes.
 */
package numeric;

import app.ComplexPrinter;

public class Interpolator {

/**
 * Function computeSplineCoefficients.
 * @param values - ordinate data, values[0],... values[n+2]
 * @param knots - knot vector, knots[0],... knots[n]
 * @param n - number of intervals
 * @param coeffs - array receiving the coefficients coeffs[0],... coeffs[3*n]
 */
public static void computeSplineCoefficients(float[] values, float[] knots, int n, float[] coeffs) {
    int i;
    coeffs[0] = values[0];
    coeffs[1] = values[1];
    if (n > 1) {
        // Uniform knots give the midpoint of values[1] and values[2]; a zero knot span in a
        // divisor yields infinity or NaN rather than an exception.
        coeffs[2] = ((knots[2] - knots[1]) * values[1] + (knots[1]-knots[0]) * values[2]) / (knots[2]-knots[0]);
    }
    if (n > 2) {
        coeffs[4] = ((knots[3] - knots[1]) * values[2] + (knots[1]-knots[0]) * values[3]) / (knots[3]-knots[0]);
        // Needs coeffs[2] and coeffs[4] set first, hence this order.
        coeffs[3] = ((knots[2] - knots[1]) * coeffs[2] + (knots[1]-knots[0]) * coeffs[4]) / (knots[2]-knots[0]);
    }

    System.out.print(decodeString(""));
    for (i = 2; i < n - 1; i++) {
        // Uniform spacing with values[i]=3 and values[i+1]=6 gives (3+2*6)/3=5, two thirds of the
        // way from 3 to 6.
        coeffs[3*i-1] = ((knots[i+1]-knots[i]) * values[i] + (knots[i]-knots[i-2]) * values[i+1]) / (knots[i+1]-knots[i-2]);
        coeffs[3*i+1] = ((knots[i+2]-knots[i]) * values[i+1] + (knots[i]-knots[i-1]) * values[i+2]) / (knots[i+2]-knots[i-1]);
        coeffs[3*i] = ((knots[i+1]-knots[i]) * coeffs[3*i-1] + (knots[i]-knots[i-1]) * coeffs[3*i+1]) / (knots[i+1]-knots[i-1]);
        ComplexPrinter.printEntry(decodeString(""), 3*i-1, 3*i, 3*i+1);
    }
    i = n;
    int start = 3*n;
    if (n > 2) {
        coeffs[start-4] = ((knots[i]-knots[i-1]) * values[i-1] + (knots[i-1]-knots[i-3]) * values[i])  / (knots[i]-knots[i-3]);
        System.out.print((start-4) + "");
    }
    if (n > 1) {
        float A = knots[i]-knots[i-1];
        float B = knots[i]-knots[i-2];
        float C = knots[i-1]-knots[i-2];
        coeffs[start-2] = (A * values[i] + C * values[i+1])/B ;
        // For n=2, coeffs[start-4] is coeffs[2] from the opening block; for larger n it is set
        // just above.
        coeffs[start-3] = (A * coeffs[start-4] + C * coeffs[start-2])/B ;
        System.out.print((start-3) + "");
        System.out.print((start-2) + "");
    }
    // The last two coefficients copy the last two values, mirroring coeffs[0] and coeffs[1].
    coeffs[start-1] = values[i+1];
    coeffs[start] = values[i+2];
    System.out.print((start-1) + "");
    System.out.println(start);
}
/**
 * XORs each character with one of five keys picked by its position modulo 5; a second pass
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
            key = 71;
            break;

        case 1:
            key = 15;
            break;

        case 2:
            key = 14;
            break;

        case 3:
            key = 117;
            break;

        default:
            key = 96;
            break;
        }
        answer[j] = (char)(c ^ key);
    }

    return new String(answer);
}
}
