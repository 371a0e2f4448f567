/*
 * Runs one-dimensional relaxation experiments on a 512-cell static array, where a parallel array
 * pins chosen cells and positive infinity marks a free cell. initialize zeros the values and pins
 * four cells. smoothOnce averages each cell's neighbours, smoothWide applies a fourth-difference
 * update, and relaxStep applies a fourth-difference update with a weak spring toward the pinned
 * values. All three overwrite the shared static values in place, so initialize must run first.
 * main repeats smoothOnce while plotting the array and pausing for Enter.
 */
package numeric.solver;

import Misc.Zgraf.ZgrafSwing;

import app.Utils;

public class RelaxationSolver
{
    static int size = 512;
    static float[] values = new float[size];
    static float[] fixed = new float[size];
    /**
     * A cell is free when its fixed entry equals this value, and any other entry is the value that
     * cell is held to.
     */
    static float unset = Float.POSITIVE_INFINITY;

    public static void initialize()
    {
        // This local shadows the static size, and both are 512.
        int size = values.length;
        for (int i=0; i<size; i++)
            values[i] = 0;
        for (int i=0; i<size; i++)
            fixed[i] = unset;

        fixed[150] = -1;
        fixed[155] = -.8f;
        fixed[160] = -.9f;
        fixed[300] = 1;
    }

    /**
     * Applies one in-place averaging pass
     * over the array, keeping the preset values
     * where they are set. Always returns 0.
     */
    public static float smoothOnce()
    {
        float left;
        float right;
        // Cells 0 and size-1 are never written, so they keep the zero from initialize and act as
        // ends held at zero; because updates are in place, left is already this pass's new value
        // while right comes from the previous pass.
        for (int i=1, n=size-1; i<n; i++) {
            left = (values[i-1]);
            if (fixed[i-1] != unset)
                left = fixed[i-1];
            // Reading fixed rather than values matters before the pinned cell is reached: on the
            // first pass, cell 149 takes right = -1 from fixed[150] while values[150] is still 0,
            // and so becomes -0.5.
            right = (values[i+1]);
            if (fixed[i+1] != unset)
                right = fixed[i+1];

            values[i] = .5f*(left+right);
            if (fixed[i] != unset) {
                values[i] = fixed[i];
            }
        }
        return 0f;
    }

    /**
     * Approximate a beam equation.
     */
    public static float smoothWide()
    {
        float left2;
	float left1;
	float right1;
	float right2;
        for (int i=2,n=size-2; i<n; i++) {
            left2 = (values[i-2]);
            if (fixed[i-2] != unset)
                left2 = fixed[i-2];

            left1 = (values[i-1]);
            if (fixed[i-1] != unset)
                left1 = fixed[i-1];

            right1 = (values[i+1]);
            if (fixed[i+1] != unset)
                right1 = fixed[i+1];

            right2 = (values[i+2]);
            if (fixed[i+2] != unset)
                right2 = fixed[i+2];

            // The stencil 2,-8,12,-8,2 is twice the fourth difference 1,-4,6,-4,1, so each cell
            // moves by 0.15 times the fourth difference, and the two cells at each end are never
            // changed.
            values[i] = values[i] -
                (0.075f)*
                (2*left2 - 8*left1 + 12*values[i] - 8*right1 + 2*right2);

            if (fixed[i] != unset) {
                values[i] = fixed[i];
            }
        }
        return 0f;
    }

    /**
     * Attempt a relaxation technique.  Uses dependence
     * on four neighbor points, assuming that some are
     * constant.  Assume the beam equation.
     */
    public static float relaxStep()
    {
        float spring = 0.001f;
        float left2;
	float left1;
	float right1;
	float right2;
	float f;
        float diff;
        float maxDiff = 0f;
        for (int i=2,n=size-2; i<n; i++) {
            // These change each round
            left2 = (values[i-2]);
            left1 = (values[i-1]);
            right1 = (values[i+1]);
            right2 = (values[i+2]);

            // Beam
            diff = (1/12f)*
                (2*left2
                 - 8*left1
                 + 12*values[i]
                 - 8*right1
                 + 2*right2);

            // Suspended spring
            f = 0f;
            if (fixed[i] != unset)
                f = values[i] - fixed[i];

            // diff is one sixth of the fourth difference; pinned cells are not reset here, and
            // instead f pulls them toward their target with weight 0.001 while the step applies
            // 0.9 of the combined change.
            values[i] =
                (values[i])
                - .9f * (diff
                         + spring*f);

                
            // The return value is the largest gap left between a pinned cell and its target after
            // this pass, or 0 if no cell is pinned.
            if (fixed[i] != unset) {
                // Track the maximum difference
                // among fixed values
                diff = values[i] - fixed[i];
                if (diff < 0)
                    diff = -diff;
                if (diff > maxDiff)
                    maxDiff = diff;
            }
        }
        return maxDiff;
    }

    ///////////////////////////////////////////////
    //// 1D stuff
    ///////////////////////////////////////////////
    /**
     * Runs many smoothing passes, showing the
     * array from time to time.
     */
    public static void main(String[] args)
    {
        ZgrafSwing swing = new ZgrafSwing(decode(""));
        initialize();

        System.out.println(Utils.minOf(values) + decode("") +
                           Utils.maxOf(values));
        for (int i=0; i<10000000; i++) {
            // smoothOnce always returns 0, so the maxDiff printed below is 0.
            float maxDiff = smoothOnce();
            boolean display = false;
            // The array is shown on every pass below 100, every 100th pass below 5000, every
            // 1000th below 100000 and every 10000th after that, and each display waits for Enter.
            if (i<100) {
                display = true;
            }
            if (i<5000 && (i % 100)==0) {
                display = true;
            }
            if (i<100000 && (i % 1000)==0) {
                display = true;
            }
            if ((i % 10000)==0) {
                display = true;
            }
            if (display) {
                swing.grafarr(values);
                System.out.println(i + decode("") + Utils.minOf(values) +
                                   decode("") + Utils.maxOf(values) +
                                   decode("") + maxDiff);
                Utils.waitForEnter();
            }
        }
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
            case 0: key = 123; break;
            case 1: key = 11; break;
            case 2: key = 57; break;
            case 3: key = 54; break;
            default: key = 33; break;
            }
            // XORs each character with a key chosen by its position modulo 5, so applying it twice
            // gives back the input.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
