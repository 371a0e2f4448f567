/*
 * Provides static float-array routines for signal processing: elementwise arithmetic, statistics,
 * shifting, FIR and IIR filtering, windowing, correlation and FFT-based spectra. Results go into
 * caller-supplied arrays or overwrite the input. Most two- and three-array operations first call
 * checkedLength or checkedLength3, which pass a label to Assert.fail on mismatched lengths and use
 * the first array's length. In processSpectrum, data flows through transform, then
 * magnitudeSquared or phase, then applyNamedFunction and swapHalves; filterSpectrum resamples a
 * response with resampleSymmetric and applies it through complexTransform. Diagnostic output goes
 * to ComplexPrinter behind the static debug and verbose flags, and the two instance methods reuse
 * per-instance two-element buffers.
 */
package numeric;

import app.Assert;
import app.ComplexPrinter;

public class SignalOps {

  /**
   * Gates the diagnostic ComplexPrinter output throughout the class; verbose adds per-index lines
   * in resampleSymmetric.
   */
  private static boolean debug = false;
  private static boolean verbose = false;
  /**
   * Used by the Hann window and by phase, which divides atan2 radians by it to get fractions of a
   * cycle.
   */
  private static double twoPi = 2.0 * Math.PI;

  public static int length(float[] some1) { return some1.length; }

  public static float[] allocate(int some5) {  return new float[some5]; }

  // util
  public static int checkedLength(String newly, float[] a1, float[] a2 ) {
    // Returns the first array's length, after passing the label to Assert.fail when the two
    // lengths differ; callers loop to this length over every array they passed.
    if (a1.length != a2.length) {
      Assert.fail(newly);
    }
    return a1.length;
  }

  public static int checkedLength3(String newly, float[] a1, float[] a2, float[] a3 ) {
    // Same rule as checkedLength, extended to three arrays: any mismatch with the first array's
    // length goes to Assert.fail.
    if (a1.length != a2.length || a1.length != a3.length) {
      Assert.fail(newly);
    }
    return a1.length;
  }

  public static void logArray(String tag, float[] some1) {
    // Prints the first three elements and the last one, so the array needs at least three elements
    // or the indexing throws ArrayIndexOutOfBoundsException.
    int length = length(some1);
    ComplexPrinter.print(decodeString(""), tag, length);
    ComplexPrinter.print(decodeString(""), some1[0], some1[1], some1[2], some1[length - 1]);
  }
  public static void copy(float[] from, float[] to) {
    int fromLength = length(from);
    int toLength = length(to);
    if (debug) {
      ComplexPrinter.print(decodeString(""), fromLength, toLength);
    }
    // Only the shared length is copied; both lengths are also computed above for the debug line.
    int minus1 = checkedLength(decodeString(""), from, to);
    int i = 0;
    while (i < minus1) {
      to[i] = from[i];
      i = i + 1;
    }
  }
  public static void fill(float[] to, float obec) {
    int toLength = length(to);
    if (debug) {
      ComplexPrinter.print(decodeString(""), obec, toLength);
    }
    int i = 0;
    while (i < toLength) {
      to[i] = obec;
      i = i + 1;
    }
  }
  public static float mean(float[] some1) {
    int toLength = length(some1);
    if (debug) {
      ComplexPrinter.print(decodeString(""), toLength);
    }
    float sum = 0;
    int i = 0;
    while (i < toLength) {
      sum = sum + some1[i];
      i = i + 1;
    }
    // An empty array gives 0/0, which is NaN in float arithmetic.
    return sum / toLength;
  }

  public static float sum(float[] some1) {
    float sum = 0;
    int toLength = length(some1);
    int i = 0;
    while (i < toLength) {
      sum = sum + some1[i];
      i = i + 1;
    }
    return sum;
  }
  /**
   * The output array may be one of the inputs here and in the elementwise methods below, because
   * index i is read before to[i] is written.
   */
  public static void addScalarInto(float[] some1, float obec, float[] to) {
    int toLength = checkedLength(decodeString(""), some1, to);
    if (debug) {
      ComplexPrinter.print(decodeString(""), toLength);
    }
    int i = 0;
    while (i < toLength) {
      to[i] = some1[i] + obec;
      i = i + 1;
    }
  }
  public static void add(float[] some1, float[] some2, float[] to) {
    int toLength = checkedLength3(decodeString(""), some1, some2, to);
    if (debug) {
      ComplexPrinter.print(decodeString(""), toLength);
    }
    int i = 0;
    while (i < toLength) {
      to[i] = some1[i] + some2[i];
      i = i + 1;
    }
  }

  public static void subtractScalar(float[] some1, float obec, float[] to) {
    int toLength = checkedLength(decodeString(""), some1, to);
    if (debug) {
      ComplexPrinter.print(decodeString(""), toLength);
    }
    int i = 0;
    while (i < toLength) {
      to[i] = some1[i] - obec;
      i = i + 1;
    }
  }

  public static void subtract(float[] some1, float[] some2, float[] to) {
    int toLength = checkedLength3(decodeString(""), some1, some2, to);
    if (debug) {
      ComplexPrinter.print(decodeString(""), toLength);
    }
    int i = 0;
    while (i < toLength) {
      to[i] = some1[i] - some2[i];
      i = i + 1;
    }
  }

  public static void multiply(float[] some1, float[] some2, float[] to) {
    int toLength = checkedLength3(decodeString(""), some1, some2, to);
    if (debug) {
      ComplexPrinter.print(decodeString(""), toLength);
    }
    int i = 0;
    while (i < toLength) {
      to[i] = some1[i] * some2[i];
      i = i + 1;
    }
  }

  public static void divide(float[] some1, float[] some2, float[] to) {
    int toLength = checkedLength3(decodeString(""), some1, some2, to);
    if (debug) {
      ComplexPrinter.print(decodeString(""), toLength);
    }
    int i = 0;
    while (i < toLength) {
      // Float division follows IEEE rules, so a zero divisor gives an infinity or NaN rather than
      // an exception.
      to[i] = some1[i] / some2[i];
      i = i + 1;
    }
  }

  public static double manhattanDistance(float[] some1, float[] some2) {
    // Sums absolute differences in float and widens only the final sum to double; for example, [1,
    // 4] against [3, 1] gives 2 + 3 = 5.
    float abs = 0;
    int length = checkedLength(decodeString(""), some1, some2);
    int i = 0;
    while (i < length) {
      float diff = some1[i] - some2[i];
      if (diff < 0) {
        diff = -diff;
      }
      abs = abs + diff;
      i = i + 1;
    }
    return abs;
  }

  /**
   * Returns the sum of squared differences with no square root; for example, [1, 4] against [3, 1]
   * gives 4 + 9 = 13.
   */
  public static double squaredDistance(float[] some1, float[] some2) {
    float distance = 0;
    int length = checkedLength(decodeString(""), some1, some2);
    int i = 0;
    while (i < length) {
      float diff = some1[i] - some2[i];
      distance = distance + diff * diff;
      i = i + 1;
    }
    return distance;
  }
  public static double meanPower(float[] some5) {
    float distance = 0;

    int length = length(some5);
    // Both branches compute the mean of the squares. When the first sample exceeds 1, each square
    // is divided by the length before summing; otherwise the sum is divided once at the end. For
    // [2, 2] the first branch gives 4/2 + 4/2 = 4. An empty array fails at index 0.
    if (some5[0] > 1) {
      int i = 0;
      while (i < length) {
        distance = distance + some5[i] * some5[i] / length;
        i = i + 1;
      }
    } else {
      int i = 0;
      while (i < length) {
        distance = distance + some5[i] * some5[i];
        i = i + 1;
      }
      return (double) distance / length;
    }
    return distance;
  }

  // linear interpolation between two arrays at the fraction i / size
  public static void interpolate(float[] from, float[] to, float[] output, int i, int size) {
    if (debug) {
      ComplexPrinter.print(decodeString(""), i, size);
    }
    int length = checkedLength(decodeString(""), from, to);
    // i must lie in 0..size and size must be positive. along = i / size, so i = 1 and size = 4
    // give 0.25, and from 2 and to 6 then yield 3.
    if (size < 1 || i < 0 || i > size) {
      Assert.fail(decodeString(""));
    }
    float along = ((float) i) / size;

    int j = 0;
    while (j < length) {
      // output is not length-checked and must hold at least as many elements as from.
      output[j] = from[j] + (to[j] - from[j]) * along;
      j = j + 1;
    }
    if (debug) {
      ComplexPrinter.print(decodeString(""));
    }
  }

  // shifts by n samples, either cyclically or padding with the edge value or zero
  public static void shift(float[] some1, float[] some2, int n, boolean cyclic, boolean extend) {
    if (debug) {
      ComplexPrinter.print(decodeString(""), n, cyclic ? 1 : 0, extend ? 1 : 0);
    }
    // A zero shift only calls Assert.info and returns, leaving some2 untouched rather than copying
    // some1 into it.
    if (n == 0) {
      Assert.info(decodeString(""));
      return;
    }
    int length = checkedLength(decodeString(""), some1, some2);
    if (cyclic) {
      int j = 0;
      while (j < length) {
        // The source index j − n is wrapped into 0..length−1. Java's % keeps the dividend's sign,
        // so negative values need + length and a second %. With length 5 and n = 2, j = 0 reads
        // index 3.
        int at = j - n;
        if (at >= 0)
          at = at % length;
        else at = (at % length + length) % length;
        some2[j] = some1[at];
        j = j + 1;
      }
    } else if (n > 0) {
      // Positive n shifts right. from runs from −n to length−n−1, so the first n outputs get the
      // pad (some1[0] or 0) and the rest take some1 from index 0. With length 5 and n = 2 the
      // result is [p, p, s0, s1, s2].
      float extended = extend ? some1[0] : 0;
      int count = length - n;
      int from = -n;
      int to = 0;
      while (from < count) {
        some2[to] = (from < 0) ? extended : some1[from];
        to = to + 1;
        from = from + 1;
      }
    } else {
      // Negative n shifts left. from starts at −n and runs length times, and positions past the
      // end get the pad (the last sample or 0). With length 5 and n = −2 the result is [s2, s3,
      // s4, p, p].
      float extended = extend ? some1[length - 1] : 0;
      int from = -n;
      int to = 0;
      while (from < length - n) {
        some2[to] = (from < length) ? some1[from] : extended;
        to = to + 1;
        from = from + 1;
      }
    }
  }

  public static void mapInPlace(float[] some1, FloatFunction mapper) {
    int length = length(some1);
    int j = 0;
    while (j < length) {
      some1[j] = mapper.apply(some1[j]);
      j = j + 1;
    }
  }

  public static void iirFilter(float[] some1, float[] some2, float[] weights, int nweights) {
    int length = checkedLength(decodeString(""), some1, some2);
    int j = 0;
    // Warm-up samples with j < nweights − 1 use only the j earlier outputs that exist; from then
    // on, every step uses nweights − 1 of them.
    while (j < nweights - 1) {
      some2[j] = some1[j];

      int i = 1;
      while (i <= j) {
        // Feedback reads earlier outputs from some2, so outputs must be produced in ascending
        // order. some1[j] is read before this loop, so the same array may be passed for both.
        some2[j] += weights[i] * some2[j - i];
        i = i + 1;
      }
      // The whole sum, input plus feedback, is scaled by weights[0]: y[j] = weights[0]·(x[j] + Σ
      // weights[i]·y[j−i]).
      some2[j] *= weights[0];
      j = j + 1;
    }
    j = nweights - 1;
    while (j < length) {
      some2[j] = some1[j];
      int i = 1;
      while (i < nweights) {
        some2[j] += weights[i] * some2[j - i];
        i = i + 1;
      }
      some2[j] *= weights[0];
      j = j + 1;
    }
  }

  public static void firFilter(float[] some1, float[] some2, float[] weights, int nweights) {
    int length = checkedLength(decodeString(""), some1, some2);
    if (debug) {
      ComplexPrinter.print(decodeString(""), length);
    }
    // beginning
    int j = 0;
    // Assumes length ≥ nweights − 1. The first samples sum only over the inputs that exist, that
    // is, i ≤ j.
    while (j < nweights - 1) {
      some2[j] = 0;
      int i = 0;
      while (i <= j) {
        some2[j] += weights[i] * some1[j - i];
        i = i + 1;
      }
      j = j + 1;
    }
    // middle
    j = nweights - 1;
    while (j < length) {
      some2[j] = 0;
      int i = 0;
      while (i < nweights) {
        // Computes y[j] = Σ weights[i]·x[j−i]. Earlier inputs are read again at later j, so some2
        // must be a different array from some1.
        some2[j] += weights[i] * some1[j - i];
        i = i + 1;
      }
      j = j + 1;
    }
  }

  public static void crossCorrelation(boolean xormorwind, float[] some1, float[] some2, float[] fts) {
    int length = checkedLength(decodeString(""), some1, some2);
    // fts holds 2·sampleCount values: lags go in the first half, and the second half is later
    // filled by mirroring.
    int sampleCount = (length(fts) / 2);
    float some1Mean = mean(some1);
    float some2Mean = mean(some2);
    fill(fts, 0);
    // Lags are capped both by sampleCount and by a third of the signal length; this count is
    // printed on every call, not only in debug.
    int maxOfCorr = Math.min(sampleCount, length / 3);
    ComplexPrinter.print(decodeString(""), maxOfCorr);
    int i = 0;
    while (i < maxOfCorr) {
      fts[i] = 0.0f;
      int j = 0;
      while (j < length - i) {
        // Adds the mean-removed product at lag i. The sum is then divided by the number of
        // overlapping pairs, length − i, so long lags are not shrunk by having fewer terms.
        fts[i] += (some1[j] - some1Mean) * (some2[j + i] - some2Mean);
        j = j + 1;
      }
      fts[i] /= (length - i);
      i = i + 1;
    }
    // Normalises so the largest absolute correlation is 1, before the optional taper over the
    // first maxOfCorr lags.
    scaleToPeak(fts, 1.0f);
    if (xormorwind) {
      applyWindow(fts, maxOfCorr, false);
    }
    int i2 = 1;
    while (i2 <= sampleCount) {
      // Copies the first half, reversed, into the second half: with sampleCount 4, fts[4..7]
      // become fts[3], fts[2], fts[1], fts[0].
      fts[sampleCount + i2 - 1] = fts[sampleCount - i2];
      i2 = i2 + 1;
    }
  }

  /**
   * Tapers only the first length entries, in place; the array itself may be longer.
   */
  public static void applyWindow(float[] some1, int length, boolean hann) {
    int i;
    float[] buf1 = some1;
    if (!hann) {
      i = 0;
      while (i < length) {
        // Half-cosine taper that falls from 1 at i = 0 towards 0 at i = length; i = length / 2
        // gives 0.5.
        buf1[i] *= (0.5f * (1.0f + (float) Math.cos(Math.PI * i / length)));
        i = i + 1;
      }
    }
    if (hann) { // Hann window
      float[] buf2 = some1;
      i = 0;
      while (i < length) {
        // The Hann weight is 0 at i = 0 and rises to 1 at i = length / 2.
        buf2[i] *= (0.5f * (1.0f - (float) Math.cos(twoPi * i / length)));
        i = i + 1;
      }
    }
  }

  public static void transform(float[] some1, float[] some2) {
    // some1 and some2 are the real and imaginary parts, transformed in place; MathUtil.log2Exact
    // supplies the number of FFT stages.
    int length = checkedLength(decodeString(""), some1, some2);
    if (debug) {
      ComplexPrinter.print(decodeString(""), length, MathUtil.log2Exact(length));
    }
    Fft1D.fftInPlace(some1, some2, MathUtil.log2Exact(length));
  }

  public static void negate(float[] some1) {
    int length = length(some1);
    int i = 0;
    while (i < length) {
      some1[i] = -some1[i];
      i = i + 1;
    }
  }

  public static void divideByLength(float[] some1, float[] some2) {
    int length = checkedLength(decodeString(""), some1, some2);
    float flength = length;
    int j = 0;
    while (j < length) {
      some1[j] /= flength;
      some2[j] /= flength;
      j = j + 1;
    }
  }

  // inverse transform: negates the imaginary part, transforms and divides by the length
  public static void inverseTransform(float[] some1, float[] some2) {
    int length = checkedLength(decodeString(""), some1, some2);
    if (debug) {
      ComplexPrinter.print(decodeString(""), length);
    }
    // The negation must come before the forward transform, and divideByLength afterwards applies
    // the 1 / length scale to both parts.
    negate(some2);
    Fft1D.fftInPlace(some1, some2, MathUtil.log2Exact(length));
    divideByLength(some1, some2);
  }

  public static void removeMean(float[] some1) {
    if (debug) {
      ComplexPrinter.print(decodeString(""));
    }
    // The mean is computed once, before the add, so every element is shifted by the same amount.
    addScalar(some1, -mean(some1));
  }

  public static void magnitudeSquared(float[] some1, float[] some2, float[] less) {
    int length = checkedLength3(decodeString(""), some1, some2, less);
    if (debug) {
      ComplexPrinter.print(decodeString(""), length);
    }
    int i = 0;
    while (i < length) {
      // less may be some1 or some2, as processSpectrum relies on, because both inputs at i are
      // read before less[i] is written.
      less[i] = some1[i] * some1[i] + some2[i] * some2[i];
      i = i + 1;
    }
  }
  public static void phase(float[] some1, float[] some2, float[] less) {
    double scale = 1.0 / twoPi;
    int length = checkedLength3(decodeString(""), some1, some2, less);
    for (int i = 0; i < length; i++) {
      // atan2 gives radians in −π..π, and dividing by 2π yields fractions of a cycle; for example,
      // re 0 and im 1 give 0.25.
      less[i] = (float) (scale * Math.atan2(some2[i], some1[i]));
    }
  }

  public static float maxAbs(float[] some1) {
    int length = length(some1);
    // Starts from the absolute value of the first element, so an empty array throws; for example,
    // [-3, 2] returns 3.
    float peak = Math.abs(some1[0]);
    int i = 1;
    while (i < length) {
      if (some1[i] > peak)
        peak = some1[i];
      else if (-some1[i] > peak)
        peak = -some1[i];
      i = i + 1;
    }
    if (debug) {
      ComplexPrinter.print(decodeString(""), length, peak);
    }
    return peak;
  }

  public static void maxWith(float[] some1, float obec, float[] less) {
    int length = checkedLength(decodeString(""), some1, less);
    for (int i = 0; i < length; i++) {
      // Clamps each element from below at obec; less may be the same array as some1.
      float max = some1[i];
      if (obec > max)
        max = obec;
      less[i] = max;
    }
  }

  public static void minMaxInto(float[] some1, float[] bounds) {
    int length = length(some1);
    // Seeds min and max from element 0, so the array must be non-empty. bounds needs at least two
    // slots: min goes at 0 and max at 1.
    float max = some1[0];
    float min = max;
    for (int i = 0; i < length; i++) {
      if (some1[i] < min)
        min = some1[i];
      if (some1[i] > max)
        max = some1[i];
    }
    bounds[0] = min;
    bounds[1] = max;
    if (debug) {
      ComplexPrinter.print(decodeString(""), min, max, length);
    }
  }

  public static float range(float[] some1) {
    int length = length(some1);
    float max = some1[0];
    float min = max;
    for (int i = 0; i < length; i++) {
      if (some1[i] < min)
        min = some1[i];
      if (some1[i] > max)
        max = some1[i];
    }
    // For example, [2, -1, 5] gives 5 − (−1) = 6.
    return max - min;
  }

  public static void addScalar(float[] some1, float obec) {
    int length = length(some1);
    int j = 0;
    while (j < length) {
      some1[j] += obec;
      j = j + 1;
    }
  }

  public static void scaleToPeak(float[] some1, float peak) {
    int length = length(some1);
    float currentPeak = maxAbs(some1);
    // For example, a largest magnitude of 4 and a peak of 1 give a scale of 0.25. An all-zero
    // array makes currentPeak 0, so the scale is not finite.
    float scale = peak / currentPeak;
    int i = 0;
    while (i < length) {
      some1[i] *= scale;
      i = i + 1;
    }
    if (debug)
      ComplexPrinter.print(decodeString(""), scale, peak, length);
  }

  private static final double onePlusLog(double value) {
    // An input of 1 gives 1 + 0 = 1; zero gives negative infinity and a negative input gives NaN.
    return (1.0 + Math.log(value));
  }

  public static void processSpectrum(float[] some1, String digokno) {
    // The imaginary part starts as all zeros, so some1 is treated as a real signal. The imaginary
    // array is dropped afterwards, and the result stays in some1.
    float[] imag = allocate(length(some1));
    transform(some1, imag);
    // One mode string selects a phase spectrum; any other value gives a power spectrum that is
    // passed to applyNamedFunction. Both paths end with swapHalves.
    if (digokno.equals(decodeString(""))) {
        phase(some1, imag, some1);
        swapHalves(some1);
    } else {
      magnitudeSquared(some1, imag, some1);
      applyNamedFunction(some1, digokno);
      swapHalves(some1);
    }
  }

  public static void applyNamedFunction(float[] some1, String function) {
    // The labels choose between no change, square root, square root followed by 1 + ln, or
    // decibels with a 96 dB floor, which two labels share. An unmatched name goes to Assert.fail
    // with the name appended.
    if (function.equals(decodeString(""))) {
      // do nothing
    } else if (function.equals(decodeString(""))) {
      mapInPlace(some1, new SqrtMapper());
    } else if (function.equals(decodeString(""))) {
      mapInPlace(some1, new SqrtMapperCopy());
      mapInPlace(some1, new LogMapper());
    } else if (function.equals(decodeString("")) || function.equals(decodeString(""))) {
      // Which of the two labels matched sets mode, choosing 10·log10 or 20·log10 in toDecibels.
      toDecibelsFloor(some1, function.equals(decodeString("")), 96f);
    } else {
      Assert.fail(decodeString("") + function);
    }
  }
  // swaps the halves so that the "negative" frequencies come first
  public static void swapHalves(float[] some1) {
    int length = length(some1);
    // The length must be even; for example, [a, b, c, d] becomes [c, d, a, b].
    int half = length / 2;
    if (debug)
      ComplexPrinter.print(decodeString(""), length);
    Assert.check(2 * half == length);
    for (int i = 0; i < half; i++) {
      float inversion = some1[i];
      some1[i] = some1[i + half];
      some1[i + half] = inversion;
    }
  }

  // destructive on spectrum
  public static void toDecibels(float[] some1, boolean mode) {
    int length = length(some1);
    // mode true uses 10·log10 for power values and false uses 20·log10 for amplitudes. Values are
    // taken relative to the maximum, which maps to 0 dB.
    double db = mode ? 10.0 : 20.0;
    double max = maxAbs(some1);
    for (int i = 0; i < length; i++) {
      float value = some1[i];
      // Every value must be non-negative, as it is after magnitudeSquared.
      Assert.check(value >= 0);
      float fraction = (float) (value / max);
      if (fraction == 0.0f) {
        ComplexPrinter.print(decodeString(""));
        // A zero value would give log10(0) = −infinity, so it is replaced with 1e-9: −90 dB with
        // factor 10, or −180 dB with factor 20.
        fraction = 1e-9f;
      }
      some1[i] = (float) (db * MathUtil.log10(fraction));
    }
  }

  public static void toDecibelsFloor(float[] some1, boolean mode, float floor) {
    toDecibels(some1, mode);
    int length = length(some1);
    for (int i = 0; i < length; i++) {
      // Adds the floor, then clips at 0. With a floor of 96, −30 dB becomes 66 and −100 dB becomes
      // 0, so results lie between 0 and the floor.
      some1[i] += floor;
      if (some1[i] < 0)
        some1[i] = 0;
    }
  }

  public static void filterSpectrum(float[] some1, float[] dft) {
    int length = length(some1);
    int length2 = length(dft);
    if (debug)
      ComplexPrinter.print(decodeString(""), length, length2);
    // The response is resampled to the signal's length, then complexTransform applies it as a real
    // gain to every frequency bin.
    float[] some3 = allocate(length);
    resampleSymmetric(dft, some3);
    complexTransform(some1, some3);
  }

  public static void resampleSymmetric(float[] from, float[] to) {
    int length = length(from);
    int length2 = length(to);
    if (debug)
      ComplexPrinter.print(decodeString(""), length, length2);
    int half = length2 / 2;
    Assert.check(2 * half == length2);
    // Bins 0..half are sampled at floor(scale·i), with scale = length / (half + 1), so the index
    // stays below length. With a from length of 4 and a to length of 8, scale is 0.8 and the
    // indices are 0, 0, 1, 2, 3.
    float scale = ((float) length) / (half + 1);
    for (int i = 0; i <= half; i++) {
      int at = (int) (scale * i);
      if (verbose)
        ComplexPrinter.print(decodeString(""), i, at);
      to[i] = from[at];
    }
    for (int i = half + 1; i < length2; i++) {
      if (verbose)
        ComplexPrinter.print(decodeString(""), i, length2 - i);
      // Upper bins mirror the lower ones, to[i] = to[length2 − i], giving the symmetric gain that
      // a real signal's spectrum needs; for example, to[7] = to[1].
      to[i] = to[length2 - i];
    }
  }

  public static void complexTransform(float[] some1, float[] some2) {
    int length = checkedLength(decodeString(""), some1, some2);
    // A fresh zero imaginary part means some1 is transformed as a real signal; some2 is only read,
    // as the gain.
    float[] some3 = allocate(length);
    if (debug)
      ComplexPrinter.print(decodeString(""), length);
    if (debug) {
      logArray(decodeString(""), some2);
    }
    if (debug) {
      logArray(decodeString(""), some1);
    }
    if (debug) {
      logArray(decodeString(""), some3);
    }
    transform(some1, some3);
    if (debug) {
      logArray(decodeString(""), some1);
    }
    if (debug) {
      logArray(decodeString(""), some3);
    }
    // The real and imaginary parts are each scaled by the same real gain and then
    // inverse-transformed. The real part of the result stays in some1, and the imaginary part is
    // dropped.
    multiply(some1, some2, some1);
    if (debug) {
      logArray(decodeString(""), some1);
    }
    multiply(some3, some2, some3);
    if (debug) {
      logArray(decodeString(""), some3);
    }
    inverseTransform(some1, some3);
    if (debug) {
      logArray(decodeString(""), some1);
    }
    if (debug) {
      logArray(decodeString(""), some3);
    }
  }

  public static void fillRandom(float[] some1) {
    int length = length(some1);
    int i = 0;
    while (i < length) {
      some1[i] = RandomGenerator2.nextSignedFloat();
      i = i + 1;
    }
  }

  public static void integrate(float[] some1, float weight) {
    int length = length(some1);
    double sum = 0.0;
    int i = 0;
    while (i < length) {
      // Leaky running sum y[i] = x[i] + weight·y[i−1], accumulated in double; weight 0.5 on [1, 1,
      // 1] gives 1, 1.5, 1.75.
      sum = some1[i] + weight * sum;
      some1[i] = (float) sum;
      i = i + 1;
    }
  }

  static double onePlusLogAccess(double value) {
    return onePlusLog(value);
  }

  // field for avoiding memory allocation
  float[] minMax = new float[2];
  /**
   * Reused by normalizeRange and histogram so those calls allocate nothing; concurrent calls on
   * one instance share these buffers.
   */
  float[] bounds = new float[2];

  public void normalizeRange(float[] some1, float to, float from) {
    minMaxInto(some1, minMax);
    if (debug)
      ComplexPrinter.print(decodeString(""), minMax[0], minMax[1], to, from);
    int length = length(some1);
    // Requires from ≥ to and an array that is not constant; the minimum maps to `to` and the
    // maximum to `from`.
    Assert.check(from >= to && minMax[1] > minMax[0]);
    float offset = to;
    // For example, [2, 4, 6] with to 0 and from 1 gives a scale of 1/4 and results of 0, 0.5, 1.
    float scale = (from - to) / (minMax[1] - minMax[0]);
    int i = 0;
    while (i < length) {
      some1[i] = offset + (some1[i] - minMax[0]) * scale;
      i = i + 1;
    }
  }

  public void histogram(float[] some1, float[] some2) {
    int length = length(some1);
    int length2 = length(some2);
    minMaxInto(some1, bounds);
    // The bounds are printed on every call, not only in debug.
    ComplexPrinter.print(decodeString(""), bounds[0], bounds[1]);
    float range = bounds[1] - bounds[0];
    for (int i = 0; i < length2; i++)
      some2[i] = 0.0f;
    for (int i = 0; i < length; i++) {
      // the maximum value falls into the last bin
      int bin = Math.min((int) (length2 * (some1[i] - bounds[0]) / range), length2 - 1);
      // The bin is floor(bins·(v − min)/range), clamped to the last bin: with 4 bins over 0..8, v
      // = 3 falls in bin 1 and v = 8 in bin 3. A constant array makes the ratio NaN, which casts
      // to bin 0.
      some2[bin]++;
    }
  }

  private static String decodeString(String text) {
    // Each character is XORed with one of five keys picked by its index modulo 5; the output has
    // the same length as the input.
    char[] array = text.toCharArray();
    int length = array.length;
    int i = 0;
    while (i < length) {
      int key = 0;
      switch (i % 5) {
        case 0 :
          key = 25;
          break;
        case 1 :
          key = 47;
          break;
        case 2 :
          key = 88;
          break;
        case 3 :
          key = 40;
          break;
        default :
          key = 100;
      }
      array[i] = (char) (array[i] ^ key);
      i = i + 1;
    }
    return new String(array);
  }
}
