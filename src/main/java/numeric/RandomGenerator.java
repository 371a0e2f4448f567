package numeric;

import app.Assert;

/**
 *  Computer-independent periodic random number gen
 */
public final class RandomGenerator {

  // minimal standard multiplicative congruential generator:
  // seed = 16807*seed mod 2^31-1, computed by splitting seed
  // with Q and R so the product never overflows 32 bits
  private static final int MULTIPLIER = 16807;

  private static final int MODULUS = 2147483647;

  private static final float MODULUS_F = 2147483647f;

  private static final int Q = 127773;
  private static final int R = 2836;

  public static final int TABLE_SIZE = 997;
  public static float[] table = new float[TABLE_SIZE];
  private int seed = 31415927;
  private int index = 0;

  private final void fillTable () {
    for (int i=0; i<TABLE_SIZE; i++) table[i] = nextFloat();
  }
  public final float nextTableValue () {
    index++;
    if (index==TABLE_SIZE) index=0;
    return table[index];
  }

  public final void reseedFromClock() {
    // ignoring overflow
    seed = (int)System.currentTimeMillis();
    if (seed<0) seed = -seed;
  }
  public final int getSeed () { return seed; }
  public final void setSeed (int seed) { this.seed = seed; }

  public final int nextSeedInt () {
    int hi = seed/Q;
    int lo = seed%Q;
    int test = MULTIPLIER*lo-R*hi;
    if (test>0)
      seed = test;
    else
      seed = test+MODULUS;
    return seed;
  }
  public final float nextFloat () {
    int hi = seed/Q;
    int lo = seed%Q;
    int test = MULTIPLIER*lo-R*hi;
    if (test>0)
      seed = test;
    else
      seed = test+MODULUS;
    return (float)seed/MODULUS_F;
  }
  /** @returns range -1.0 .. 1.0 */
  public final float nextSignedFloat () {
    int hi = seed/Q;
    int lo = seed%Q;
    int test = MULTIPLIER*lo-R*hi;
    if (test>0)
      seed = test;
    else
      seed = test+MODULUS;
    return 2f*((float)seed/MODULUS_F)-1f;
  }

  public final boolean nextBoolean () {
    int hi = seed/Q;
    int lo = seed%Q;
    int test = MULTIPLIER*lo-R*hi;
    if (test>0)
      seed = test;
    else
      seed = test+MODULUS;
    return ((float)seed/MODULUS_F) >= .5f;
  }
  /** inclusive */
  public final int nextIntInRange (int min, int max) {
    return min+(int)((max-min)*nextFloat()+.5f);
  }
  public final float nextFloatInRange (float min, float max) {
    return min+(max-min)*nextFloat();
  }

  /** biased for lower numbers */
  public final int nextIntBiased (int min, int max) {
    if (min>max) {
      // flip min and max
      int temp = min;
      min = max;
      max = temp;
    }
    if (min==max) return min;

    float sample = nextFloat();
    return min+(int)((max-min)*(sample*sample)+.5f);
  }

  public final int nextIntPowered (int min, int max, float exponent) {
    if (min>max) {
      // flip min and max
      int temp = min;
      min = max;
      max = temp;
    }
    if (min==max) return min;
    return min+(int)((float)(max-min)*(float)Math.pow (nextFloat(), exponent)+.5f);
  }

  /** biased for lower numbers */
  public final float nextFloatBiased (float min, float max) {
    if (min>max) {
      // flip min and max
      float temp = min;
      min = max;
      max = temp;
    }
    if (min==max) return min;
    float range = max-min;
    float sample = nextFloat();
    return min+sample*sample*range;
  }

  public final float nextFloatPowered (float min, float max, float exponent) {
    if (min>max) {
      // flip min and max
      float temp = min;
      min = max;
      max = temp;
    }
    if (min==max) return min;
    return min+(float)Math.pow (nextFloat(), exponent)*(max-min);
  }

  /** chance (float) .0 to 1.0 [and beyond] */
  public final boolean chance (float percent) {
    return nextFloat()<percent;
  }

  /** sum of six uniform samples, scaled to an approximate gaussian */
  public final float nextApproxGaussian () {
    float total = 0f;
    for (int i=0; i<6; i++) total += nextFloat();
    return (2f*total-6f)*.707107f;
  }

  /** @warn slow, does ln(x) and sqrt numeric kerels */
  public final float nextGaussian () {
    return (float)Math.sqrt (-2f*(float)Math.log (nextFloat()))*(float)Math.sin (2*Math.PI*nextFloat());
  }

  /** @warn slow, ln(x), float */
  public final float nextExponential (float lambda) {
    return -(float)Math.log (nextFloat())/lambda;
  }

  /**
   * Handy function for testing during development;
   * e.g. call from main and inspect values printed
   */
  static final void demoFloats () {
    RandomGenerator g = new RandomGenerator();
    for (int i=0; i<5; i++) {
      float nextFloat = g.nextFloat();
      System.out.println (decode("")+nextFloat);
    }
    for (int i=0; i<5; i++) {
      float nextFloat = g.nextSignedFloat();
      System.out.println (decode("")+nextFloat);
    }
  }
  static final void demoSequence () {
    RandomGenerator g = new RandomGenerator();
    g.seed = 1;
    for (int i=1; i<=10000; i++) { // 10k
      g.nextFloat();
    }
    System.out.println (decode("")+g.seed+decode(""));
    for (int i=1; i<=10000000; i++) { // 10M
      g.nextFloat();
    }
    for (int i=0; i<30; i++) {
      float result = g.nextFloat();
      System.out.println (decode("")+result);
    }
  }
  public static final void main (String[] args) {
    demoSequence ();
    System.exit (0);
  }

  public RandomGenerator () {
    // default should be a fixed value
    seed = 314159270;
    fillTable ();
    seed = 31415927;
  }
  /** the seed must be greater than zero */
  public RandomGenerator (int userSeed) {
    Assert.check (userSeed>0);
    // first let fill stomp over seed
    seed = (int)(userSeed*1.1);
    fillTable ();
    // then use the user supplied seed
    seed = userSeed;
  }

  // strings are stored XOR-scrambled with a repeating five-value key
  private static String decode (String s) {
    char[] chars = s.toCharArray();
    int length = chars.length;
    for (int i=0; i<length; i++) {
      int key;
      switch (i%5) {
        case 0:
          key = 2;
          break;
        case 1:
          key = 84;
          break;
        case 2:
          key = 84;
          break;
        case 3:
          key = 119;
          break;
        default:
          key = 63;
          break;
      }
      chars[i] = (char)(chars[i]^key);
    }
    return new String(chars);
  }
}
