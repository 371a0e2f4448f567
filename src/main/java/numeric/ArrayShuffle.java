package numeric;

/**
 * This class provides several methods for shuffling the elements of an array.
 */
public class ArrayShuffle {

    /** Shuffles the elements of the specified array. */
    public static void shuffle(int[] list, int nUsed) {
        for (int i = 0, limit = nUsed - 1; i < limit; i++) {
            // move list[i] to a random position:
            int r = RandomGenerator2.randomInt(i, limit);
            // swap list[i] and list[r]:
            int t = list[i];
            list[i] = list[r];
            list[r] = t;
        }
    }

    public static void shuffle(float[] list, int nUsed) {
        for (int i = 0, limit = nUsed - 1; i < limit; i++) {
            // move list[i] to a random position:
            int r = RandomGenerator2.randomInt(i, limit);
            // swap list[i] and list[r]:
            float t = list[i];
            list[i] = list[r];
            list[r] = t;
        }
    }

    public static void shuffle(Object[] list, int nUsed) {
        for (int i = 0, limit = nUsed - 1; i < limit; i++) {
            // move list[i] to a random position from i on
            int r = RandomGenerator2.randomInt(i, limit);
            // swap list[i] and list[r]:
            Object t = list[i];
            list[i] = list[r];
            list[r] = t;
        }
    }
}
