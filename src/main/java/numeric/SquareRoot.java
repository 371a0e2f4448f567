/*
 * Approximates float square roots with fixed counts of Newton steps from the guess x/2, in float
 * or double arithmetic. A timing loop and an error check against Math.sqrt go with them; main runs
 * only the timing loop.
 */
package numeric;

public class SquareRoot {

/**
Computes the square root of a number using two Newton iterations.
 */
static final float sqrtTwoIterations(float x) {
  // Non-positive input returns 0, which also keeps x/y from dividing by a zero guess.
  if (x <= 0) { return 0; }
  float y = x/2;
  for (int i = 0; i < 2; i++) {
    // Each step averages y and x/y; for x=16 the guess goes 8, 5, 4.1, so two steps stay visibly
    // off.
    y = (y + x/y)/2;
  }
  return y;
}
static final float sqrtFiveIterations(float x) {
  if (x <= 0) { return 0; }
  float y = x/2;
  y = (y + x/y)/2;
  y = (y + x/y)/2;
  y = (y + x/y)/2;
  y = (y + x/y)/2;
  y = (y + x/y)/2;
  return y;
}
static final float sqrtDoubleNewton(float x) {
  if (x <= 0) { return 0; }
  // Iterates in double and rounds to float only once at the end.
  double z = x;
  double y = z / 2;
  y = (y + z / y) / 2;
  y = (y + z / y) / 2;
  y = (y + z / y) / 2;
  y = (y + z / y) / 2;
  y = (y + z / y) / 2;
  return (float) y;
}
static void benchmarkSqrt() {
    // A fixed seed makes the input sequence repeatable between runs.
    RandomGenerator2.setSeed(31415927);
    float sqrt = 0;
    for (int trial = 0; trial < 10000000; trial++) {
    float x = RandomGenerator2.nextFloat() * 100;
    sqrt = sqrtTwoIterations(x);
    sqrt = sqrtTwoIterations(x);
    sqrt = sqrtTwoIterations(x);
    }
    System.out.println(sqrt);
}
static void measureSqrtError() {
      double maxErr = 0;
      for (int trial = 0; trial < 10000; trial++) {
    float x = RandomGenerator2.nextFloat() * 100;
    double trueAnswer = Math.sqrt(x);
    double estimate = SquareRoot.sqrtFiveIterations(x);
    double err = Math.abs(estimate - trueAnswer);
    if (err > maxErr) {
        maxErr = err;
    }
      }
      // Prints the largest absolute error of the five-step float version over 10000 inputs.
      System.out.println(decodeString("") + maxErr);
}
public static void main(String[] argv) {
    benchmarkSqrt();
}
    private static String decodeString(String source) {
        char[] answer = source.toCharArray();
        final int length = answer.length;
        int key;
        for (int i = 0; i < length; i++) {
            int j = i;
            char c = answer[j];
            switch (i % 5) {
            case 0:
                key = 59;
                break;

            case 1:
                key = 30;
                break;

            case 2:
                key = 12;
                break;

            case 3:
                key = 20;
                break;

            default:
                key = 13;
                break;
            }
            answer[j] = (char)(c ^ key);
        }

        return new String(answer);
    }
}
