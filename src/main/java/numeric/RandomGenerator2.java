package numeric;

import app.Assert;

/*
This class generates pseudo-random numbers.
It uses the Park-Miller minimal standard generator (multiplier 16807,
modulus 2^31 - 1), computed with Schrage's method to avoid overflow.
 */
public final class RandomGenerator2 {

    // private constants:
    private static final int MULTIPLIER = 16807;
    private static final int MODULUS = Integer.MAX_VALUE;
    private static final float FLOAT_MODULUS = Integer.MAX_VALUE + 1.0f;
    private static final int QUOTIENT = MODULUS / MULTIPLIER;
    private static final int REMAINDER = MODULUS % MULTIPLIER;
    // state:
    private static int seed = 31415927;// the seed must never be zero
    // tables:
    /** The number of entries in table. Currently fixed to 997. */
    public static final int TABLE_SIZE = 997;
    public static float[] table = new float[TABLE_SIZE]; // filled in the static initializer
    private static int tableIndex = 0;

    static {
        // set the seed to a constant -- this only fills the "table":
        seed = 31415927;
        // fill table:
        for (int i = 0; i < TABLE_SIZE; ++i) {
            table[i] = nextFloat();
        }
        // finally, after the table is loaded, set seed to constant again:
        seed = 31415927;
    }

    /** @return next tabled random value */
    public static final float nextTabled() {
        ++tableIndex;
        if (tableIndex == TABLE_SIZE) {
            tableIndex = 0;
        }
        return table[tableIndex];
    }

    /** reseeds the generator from the system clock */
    public static final void reseedFromClock() {
        seed = (int) System.currentTimeMillis(); // here's where we force a
        // re-seed
        // if it accidentally gets a negative seed, might as well make seed
        // positive:
        if (seed < 0) {
            seed = -seed;
        }
    }

    /** @return the current seed */
    public static final int getSeed() {
        return seed;
    }

    /** Sets the seed; it must be positive. */
    public static final void setSeed(int newSeed) {
        Assert.check(newSeed > 0);
        seed = newSeed;
    }

    /** @return the next raw value of the generator, in the range [1, 2^31 - 1] */
    public static final int nextInt() {
        final int termOne = MULTIPLIER * (seed % QUOTIENT);
        final int termTwo = REMAINDER * (seed / QUOTIENT);
        if (termOne > termTwo) {
            seed = termOne - termTwo;
        } else {
            seed = termOne - termTwo + Integer.MAX_VALUE;
        }
        return seed;
    }

    /**
     * @return a value in the range (0, 1]
     */
    public static final float nextFloat() {

        // it generates a new "seed" by multiplying, taking the modulus,
        // and then transforming the result:
        final int termOne = MULTIPLIER * (seed % QUOTIENT);
        final int termTwo = REMAINDER * (seed / QUOTIENT);

        if (termOne > termTwo) { seed = termOne - termTwo;
        } else { seed = termOne - termTwo + Integer.MAX_VALUE;
        }

        // using the new seed to return a random fraction
        return seed / FLOAT_MODULUS;
    }

    /**
     * @return a random value in the range (-1,+1]
     */
    public static final float nextSignedFloat() {
        final int termOne = MULTIPLIER * (seed % QUOTIENT);
        final int termTwo = REMAINDER * (seed / QUOTIENT);
        if (termOne > termTwo) {
            seed = termOne - termTwo;
        } else {
            seed = termOne - termTwo + Integer.MAX_VALUE;
        }
        return 2.0f * (seed / FLOAT_MODULUS) - 1.0f;
    }

    /** Method for "flipping a coin". Approximately half will return true. */
    public static final boolean nextBoolean() {
        final int termOne = MULTIPLIER * (seed % QUOTIENT);
        final int termTwo = REMAINDER * (seed / QUOTIENT);
        if (termOne > termTwo) { seed = termOne - termTwo;
        } else { seed = termOne - termTwo + Integer.MAX_VALUE;
        }
        return (seed / FLOAT_MODULUS) >= 0.5f;
    }

    public static final int randomInt(int min, int max) {
        return min + (int) ((max - min) * nextFloat() + 0.5f);
    }

    public static final float randomFloat(float min, float max) {
        return min + (max - min) * nextFloat();
    }

    public static final int randomIntBiased(int min, int max) {
        if (min > max) {
            int t = min;
            min = max;
            max = t;
        } // swap params
        if (min == max) {
            return min;
        }

        final float t = nextFloat();
        return min + (int) ((max - min) * (t * t) + 0.5f);
    }

    public static final int randomIntPowered(int min, int max, float power) {
        if (min > max) {
            int t = min;
            min = max;
            max = t;
        } // swap params
        if (min == max) {
            return min;
        }

        return min + (int) (((float) (max - min)) * ((float) Math.pow(nextFloat(), power))
                + 0.5f);
    }

    public static final float randomFloatBiased(float min, float max) {
        if (min > max) {
            float t = min;
            min = max;
            max = t;
        } // swap params
        if (min == max) {
            return min;
        }

        float d = max - min;
        final float t = nextFloat();
        return min + t * t * d;
    }

    public static final float randomFloatPowered(float min, float max, float power) {
        if (min > max) {
            float t = min;
            min = max;
            max = t;
        } // swap params
        if (min == max) {
            return min;
        }

        return min + ((float) Math.pow(nextFloat(), power)) * (max - min);
    }

    /** @return true with probability p */
    public static final boolean chance(float p) {
        return nextFloat() < p;
    }

    /**
     * An approximate gaussian: the sum of six uniform values, centered and
     * scaled to roughly unit variance.
     */
    public static final float nextApproxGaussian() {
        // \sqrt2 * (x-3), where x is the sum of six floats
        float sum = 0f;
        for (int i = 0; i < 6; ++i) {
            sum += nextFloat();
        }
        return (sum + sum - 6) * 0.707107f;
    }

    /**
     * Returns a zero-mean, unit-variance gaussian value using the Box-Muller
     * transform.
     */
    public static final float nextGaussian() {
        return (float) Math.sqrt(-2.0f * (float) Math.log(nextFloat()))
                * (float) Math.sin(Math.PI * 2.0 * nextFloat());
    }

    /**
     * Generates random numbers from the exponential distribution with a given
     * decrement. Lambda is also the inverse of the mean -- also the
     * inverse of the standard deviation.
     * 
     * @param lambda
     *            - the "decrement" value in the formula. Inverse of the mean value.
     * @return a random number
     */
    public static final float nextExponential(float lambda) {
        return -(float) Math.log(nextFloat()) / lambda;
    }

    static final void printSamples() {
        for (int i = 0; i < 5; ++i) {
            float r = nextFloat();
            System.out.println(decodeString("") + r);
        }
        for (int i = 0; i < 5; ++i) {
            float r = nextSignedFloat();
            System.out.println(decodeString("") + r);
        }
    }

    static final void checkSequence(int seedVal) {
        // start from a fixed seed:
        seed = 1;

        // go forward 10,000 steps:
        for (int i = 1; i <= 10000; ++i) {
            nextFloat();
        }
        System.out.println(decodeString("") + seed
                + decodeString(""));

        for (int i = 1; i <= seedVal; ++i) {
            nextFloat();
        }

        // one final check
        for (int i = 0; i < 30; ++i) {
            System.out.println(decodeString("") + nextFloat());
        }
    }

    // short driver for testing:
    public static final void main(String[] args) {
        checkSequence(1);
        checkSequence(10000000);

        System.exit(0);
    }

    private static String decodeString(String encodedString) {
        char key[] = {'M', 's', '}', '`', '\u001E'};
        char[] temp = encodedString.toCharArray();
        for (int i = 0; i < temp.length; i++) {
            temp[i] = ((char) (temp[i] ^ (int) (key[i % 5])));
        }
        return (new String(temp));
    }

}
