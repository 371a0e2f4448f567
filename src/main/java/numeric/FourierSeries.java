/*
 * Builds and evaluates real Fourier series of length 2^sm, with coefficients shaped by power-law
 * weights 1/(k+1)^exponent passed to SignalOps.filterSpectrum.
 */
package numeric;

public class FourierSeries {

    //
    //  Scale Fourier coefs for general power law filter
    //
    public static float[] filterWithPowerLaw(int sm, float expon, float[] coefs) {
        int size = 1 << sm;
        float[] filt = new float[size];
        int idx = 0;
        while (idx < size) {
            // Exponent 2 gives weights 1, 1/4, 1/9 and so on; the same coefs array handed to
            // filterSpectrum is returned.
            filt[idx] = 1.0f / (float) Math.pow((float) (idx + 1), expon);
            ++idx;
        }
        SignalOps.filterSpectrum(coefs, filt);
        return coefs;
    }

    public static float[] powerLawSeries(int sm, float theta) {
        int size = 1 << sm;
        // Random values from FloatArrays.randomValuesAlt are the coefficients the power-law
        // weights are applied to.
        float[] noise = FloatArrays.randomValuesAlt(size);
        float[] filt = new float[size << 0];
        int idx = 0;
        while (idx < filt.length) {
            filt[idx] = 1.0f / (float) Math.pow((float) (idx + 1), theta);
            ++idx;
        }
        SignalOps.filterSpectrum(noise, filt);
        return noise;
    }

    public static float[] powerLawKernel(int sm, float alpha) {
        // A series twice the requested length is built, and its first 2^sm values are kept.
        float[] src = FourierSeries.powerLawSeries(sm + 1, alpha);
        return FloatArrays.copyPrefix(src, 1 << sm);
    }

    // coefs[0] is the constant term; coefs[2k], coefs[2k+1] are the cos and sin terms of harmonic k
    static float[] evaluateSeries(float[] coefs, int sm, float m) {
        int size = 1 << sm;
        float smd = size;
        int t = coefs.length >> 1;
        // harm is half the coefficient count, and harmonics 1 to harm-1 are added to the constant
        // coefs[0].
        int harm = t;
        float dx = coefs[0];

        float[] result = FloatArrays.filled(dx, size);
        float freq = 0.0f;

        int idx1 = 1;
        while (idx1 <= harm - 1) {
            freq = (float) idx1;
            int idx2 = 0;
            while (idx2 < size) {
                // Sample j lies at m*j/size, so with size 8 and m = 2*pi the step is pi/4 and the
                // last sample stops before 2*pi.
                float x = freq * (m * (float) idx2 / smd);
                result[idx2] += coefs[2 * idx1] * (float) Math.cos((double) x);
                result[idx2] += coefs[2 * idx1 + 1] * (float) Math.sin((double) x);
                ++idx2;
            }
            ++idx1;
        }
        return result;
    }

    // over an interval of 0.7 pi
    public static float[] evaluateSeriesPi(float[] coefs, int sm) {
        return evaluateSeries(coefs, sm, 2.1991148f);
    }

    // over one full period
    public static float[] evaluateSeriesTwoPi(float[] coefs, int sm) {
        return evaluateSeries(coefs, sm, (float) (Math.PI * 2));
    }

}
