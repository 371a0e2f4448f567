/*
 * Sums four shorts as ints, so the sum cannot overflow a short, and divides by 4, truncating
 * toward zero (1, 2, 2, 2 gives 7 / 4 = 1).
 */
package unnamed;

public final class ShortAverager implements QuadAverage {
   public final short average (short a, short b, short c, short d) {
      int result = (a+b+c+d)/4;
      return  (short) result;
   }
}
