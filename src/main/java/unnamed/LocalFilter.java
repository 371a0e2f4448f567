/*
 * Estimates a two-component flow value at each pixel from per-level coefficient grids and fills in
 * the pixels where that estimate is rejected. compute scans a rectangle of pixels and scores every
 * level with Gaussian-windowed sums fed to eigenvalues2x2, then keeps the highest-scoring level.
 * If that score clears the threshold, it solves a damped 2x2 system for the pixel, optionally
 * refines it with solveRegion, and adds it to running statistics; otherwise it writes positive
 * infinity. update later runs relaxStep repeatedly so those infinite pixels take values from their
 * neighbours, pulled toward each pixel's level-averaged constraint line. The running sums are
 * shared state: reset clears them, compute adds to them and accumulate turns them into means, so
 * calls go in that order.
 */
package unnamed;

import app.Assert;
import app.imaging.FloatGridIO;
import app.imaging.FloatImage;
import app.imaging.FloatMatrix;
import app.imaging.ImageKernels;
import numeric.MathUtil;
import numeric.solver.GridProcessor;

import java.io.IOException;
import java.util.Properties;

final class LocalFilter implements Kernel {

    final boolean enabled;

    /**
     * Minimum best-level score a pixel needs to get a solved flow; solveRegion also keeps its
     * refined result only when its score reaches half of this.
     */
    float threshold;
    /**
     * Side of the square sampling window; compute asserts it is odd, so offsets run from
     * -windowSize/2 to +windowSize/2 (15 gives -7..7).
     */
    int windowSize;
    /**
     * Relaxation pass count for update; a negative value makes the count depend on version, with
     * the negated value as one bound of that range.
     */
    int maxIterations;
    /**
     * Its square damps each relaxation step in relaxStep (the default 1.5 gives 2.25).
     */
    float kernelScale;
    /**
     * Fraction of the largest squared residual that solveRegion cuts away; zero or less skips
     * solveRegion entirely.
     */
    float regularization;
    /**
     * Added to both diagonal entries of every 2x2 system before inversion, which keeps a window
     * with no texture solvable.
     */
    float smoothWeight;
    /**
     * When positive, replaces the level count taken from the array lengths, so it must not exceed
     * the number of levels the arrays hold.
     */
    int sizeOverride;

    static final boolean VERBOSE = false;
    /**
     * Pixel stride of the compute scan.
     */
    static final int STEP = 1;

    /**
     * Running totals over accepted pixels, filled by compute and averaged in place by accumulate.
     */
    double sumX;
    double sumY;
    double sumCost;
    float maxCost;
    int count;

    /**
     * Half the window width, which is also how far each sample reaches from its centre pixel.
     */
    public final int getSize() {
        return windowSize / 2;
    }

    /**
     * Call before a compute pass so the statistics from an earlier pass do not carry over.
     */
    public final void reset() {
        sumX = 0;
        sumY = 0;
        sumCost = 0;
        maxCost = 0;
        count = 0;
    }

    /**
     * Fills xFlows, yFlows and costFlows over the inclusive rectangle xMin..xMax, yMin..yMax,
     * writing positive infinity to both flows where no level scores above threshold.
     */
    public final void compute(
            int version, int index, int xMin, int xMax, int yMin, int yMax,
            float[][][] mMatrices, float[][][] pairMatrices, float[][][] rhsVectors,
            float[][][] flowSamples, float[][][] aMatrices,
            float[][][] newAMatrices, float[][][] newBMatrices, float[][][] newRhsVectors,
            float[][] xFlows, float[][] yFlows,
            float[][] costFlows, float[][] validFlows,
            Object o) throws IOException {

        int rows = xFlows.length;
        int cols = xFlows[0].length;

        // The level count comes from mMatrices unless sizeOverride is positive.
        int size = mMatrices.length;
        if (sizeOverride > 0) {
            size = sizeOverride;
        }

        System.out.println(decode("") + cols + "" + rows);
        System.out.println(decode("") + xMin + decode("") + xMax + decode("") + yMin + decode("") + yMax);
        System.out.println(decode("") + size);

        float[] flow = new float[2];
        // Odd width keeps the window centred; with an even width the offsets would not match the
        // weight table.
        Assert.check((windowSize & 1) == 1);
        int w = (windowSize / 2);
        float[] weights = ImageKernels.createGaussianWeights(windowSize);
        float[][] inverse = new float[2][2];
        float[] scores = new float[size];
        float[] solution = new float[2];

        float invalidValue = Float.POSITIVE_INFINITY;

        System.out.println(decode("") + version);

        for (int y = yMin; y <= yMax; y += STEP) {
            for (int x = xMin; x <= xMax; x += STEP) {
                // flow is reused as output space: accumulateMoments writes eigenvalues into it and
                // the second one becomes the score for level i.
                for (int i = 0; i < size; i++) {
                    accumulateMoments(x, y, cols, rows, i, windowSize, flowSamples, aMatrices, newAMatrices, newBMatrices, newRhsVectors, weights, flow);
                    scores[i] = flow[1];
                }

                float bestScore = Float.NEGATIVE_INFINITY;
                int bestIndex = -1;
                // Strict comparison keeps the lowest index among tied scores.
                for (int i = 0; i < size; i++) {
                    if (scores[i] > bestScore) {
                        bestScore = scores[i];
                        bestIndex = i;
                    }
                }

                // A score equal to the threshold is rejected, so the pixel stays invalid.
                if (bestScore > threshold) {
                    solveUpdate(x, y, cols, rows, bestIndex, windowSize, flowSamples, aMatrices, newAMatrices, newBMatrices, newRhsVectors, weights, smoothWeight, inverse, solution);
                    // solveRegion starts from the solution just written by solveUpdate and
                    // replaces it only when its refined system passes its own test.
                    if (regularization > 0) {
                        solveRegion(x, y, cols, rows, bestIndex, windowSize, mMatrices, pairMatrices, rhsVectors, flowSamples, aMatrices, newAMatrices, newBMatrices, newRhsVectors, weights, inverse, solution, flow);
                    }
                    xFlows[y][x] = solution[0];
                    yFlows[y][x] = solution[1];
                    costFlows[y][x] = bestScore;
                    // validFlows is optional; accepted pixels are marked 0 and rejected ones are
                    // left untouched.
                    if (validFlows != null) {
                        validFlows[y][x] = 0;
                    }
                    sumX += xFlows[y][x];
                    sumY += yFlows[y][x];
                    sumCost += bestScore;
                    if (bestScore > maxCost) {
                        maxCost = bestScore;
                    }
                    count += 1;
                } else {
                    // Positive infinity is the marker that relaxStep and update look for to find
                    // pixels to fill.
                    xFlows[y][x] = invalidValue;
                    yFlows[y][x] = invalidValue;
                    costFlows[y][x] = bestScore;
                }
            }
        }
    }

    /**
     * Turns the totals into means in place, so a second call without reset divides them again.
     */
    public final void accumulate(float[][] flowX, float[][] flowY, Object o) throws IOException {
        sumX /= count;
        sumY /= count;
        sumCost /= count;
        System.out.println(decode("") + sumX + decode("") + sumY);
        System.out.println(decode("") + sumCost + decode("") + maxCost);
    }

    /**
     * Fills invalid pixels of cachedFlowX and cachedFlowY by running relaxStep maxIter times on
     * working copies, then copies the working images back into the flow images.
     */
    public final void update(
            int version, int index, int levelStart, int xMin, int xMax, int yMin, int yMax,
            float[][] cachedFlowX, float[][] cachedFlowY,
            float[][][] aMatrices, float[][][] newRhsVectors, float[][][] flowSamples,
            Object o) throws IOException {

        float invalidValue = Float.POSITIVE_INFINITY;

        int rows = cachedFlowX.length;
        int cols = cachedFlowX[0].length;
        System.out.println(decode("") + cols + "" + rows);

        FloatImage xFlowImage = FloatMatrix.fromData("", cachedFlowX);
        FloatImage yFlowImage = FloatMatrix.fromData("", cachedFlowY);

        FloatMatrix prevXFlowImage = new FloatMatrix(decode(""), cols, rows);
        FloatMatrix prevYFlowImage = new FloatMatrix(decode(""), cols, rows);

        // The working images start from the cached flows, with the infinity marker passed so those
        // pixels are handled separately.
        GridProcessor.copyExcludingValue(xFlowImage, prevXFlowImage, invalidValue);
        GridProcessor.copyExcludingValue(yFlowImage, prevYFlowImage, invalidValue);

        // With maxIterations = -50, the pass count is version bounded by levelStart + 1 and 50.
        int maxIter = maxIterations;
        if (maxIter < 0) {
            maxIter = MathUtil.clamp(version, levelStart + 1, -maxIterations);
        }
        System.out.println(decode("") + version + decode("") + maxIter);

        for (int i = 0; i < maxIter; i++) {
            relaxStep(version, index, xMin, xMax, yMin, yMax, cachedFlowX, cachedFlowY, prevXFlowImage, prevYFlowImage, aMatrices, newRhsVectors, flowSamples, o);
        }

        GridProcessor.maxDifference("", xFlowImage, prevXFlowImage, invalidValue);
        FloatGridIO.computeRange(decode(""), prevXFlowImage, null);
        FloatGridIO.computeRange(decode(""), xFlowImage, null);

        // Working results are written back only after all passes, so every pass reads the same
        // cachedFlow arrays to decide which pixels are invalid.
        FloatGridIO.copyData(prevXFlowImage, xFlowImage);
        FloatGridIO.copyData(prevYFlowImage, yFlowImage);
    }

    /**
     * One relaxation pass over the rectangle: each pixel that is infinite in cachedFlowX gets a
     * new value in the working arrays, and every other pixel is left as is.
     */
    public final void relaxStep(
            int version, int index, int xMin, int xMax, int yMin, int yMax,
            float[][] cachedFlowX, float[][] cachedFlowY,
            FloatImage prevXFlowImage, FloatImage prevYFlowImage,
            float[][][] aMatrices, float[][][] newRhsVectors, float[][][] flowSamples,
            Object o) throws IOException {

        float invalidValue = Float.POSITIVE_INFINITY;

        int rows = cachedFlowX.length;
        int cols = cachedFlowX[0].length;
        int size = aMatrices.length;
        if (sizeOverride > 0) {
            size = sizeOverride;
        }

        // Updates go straight into these arrays, so neighbours earlier in the scan are already
        // updated when later pixels read them, as in a Gauss-Seidel sweep.
        float[][] deltaXFlow = ((FloatMatrix) prevXFlowImage).getData2();
        float[][] deltaYFlow = ((FloatMatrix) prevYFlowImage).getData2();

        float kernelSquared = kernelScale * kernelScale;

        Assert.check(rows == deltaXFlow.length);
        Assert.check(cols == deltaXFlow[0].length);
        Assert.check(rows == deltaYFlow.length);
        Assert.check(cols == deltaYFlow[0].length);

        Assert.check(yMin >= 0 && yMax < rows);
        Assert.check(xMin >= 0 && xMax < cols);

        int rowsM1 = rows - 1;
        int colsM1 = cols - 1;

        for (int y = yMin; y <= yMax; y++) {
            boolean yMinusValid = (y > 0);
            boolean yPlusValid = (y < rowsM1);
            int yMinus = y - 1;
            int yPlus = y + 1;
            for (int x = xMin; x <= xMax; x++) {
                boolean xMinusValid = (x > 0);
                boolean xPlusValid = (x < colsM1);
                // Validity is judged from the cached flows, not the working arrays, so a filled
                // pixel is still recomputed on every later pass.
                if (cachedFlowX[y][x] == invalidValue) {
                    // Invalid pixel: relax towards the average of its 4-neighbourhood
                    Assert.check(cachedFlowY[y][x] == invalidValue);

                    int xMinus = x - 1;
                    int xPlus = x + 1;

                    // Only neighbours inside the grid count; at corner (0,0) just the pixels below
                    // and to the right are summed, so count is 2.
                    float sumXFlow = 0;
                    float sumYFlow = 0;
                    float count = 0;

                    if (yMinusValid) {
                        sumXFlow += deltaXFlow[yMinus][x];
                        count += 1;
                        sumYFlow += deltaYFlow[yMinus][x];
                    }
                    if (yPlusValid) {
                        sumXFlow += deltaXFlow[yPlus][x];
                        count += 1;
                        sumYFlow += deltaYFlow[yPlus][x];
                    }
                    if (xMinusValid) {
                        sumXFlow += deltaXFlow[y][xMinus];
                        count += 1;
                        sumYFlow += deltaYFlow[y][xMinus];
                    }
                    if (xPlusValid) {
                        sumXFlow += deltaXFlow[y][xPlus];
                        count += 1;
                        sumYFlow += deltaYFlow[y][xPlus];
                    }

                    float avgXFlow = sumXFlow / count;
                    float avgYFlow = sumYFlow / count;

                    float sumA = 0;
                    float sumB = 0;
                    float sumC = 0;

                    // Each coefficient is averaged over all levels, because an invalid pixel has
                    // no chosen level.
                    for (int i = 0; i < size; i++) {
                        sumA += aMatrices[i][y][x];
                        sumB += newRhsVectors[i][y][x];
                        sumC += flowSamples[i][y][x];
                    }

                    float invSize = 1.0f / size;
                    float a = sumA * invSize;
                    float b = sumB * invSize;
                    float c = sumC * invSize;

                    float flowX = deltaXFlow[y][x];
                    float weight = 1;

                    float divisor = flowX - avgXFlow;
                    float temp = a * b;
                    float temp2 = -(a * a * flowX + temp * deltaYFlow[y][x] + a * c);
                    temp2 /= divisor;

                    float lineSum = a * avgXFlow + b * avgYFlow + c;

                    // The constraint residual of the neighbour average is scaled by kernelScale
                    // squared plus the squared gradient; with a=1, b=0, c=-2, average (0,0) and
                    // kernelScale 1.5, lineSum is -2, normalizer 3.25 and finalVal about -0.615.
                    float normalizer = kernelSquared + a * a + b * b;
                    float finalVal = lineSum / normalizer;

                    // Moves the average against (a, b) by finalVal, toward the line a*u + b*v + c
                    // = 0; in the example above the result is about (0.615, 0).
                    deltaXFlow[y][x] = avgXFlow - a * finalVal;
                    deltaYFlow[y][x] = avgYFlow - b * finalVal;
                } else {
                    // Valid pixels must keep the value they were copied with.
                    Assert.check(deltaXFlow[y][x] == cachedFlowX[y][x]);
                    Assert.check(deltaYFlow[y][x] == cachedFlowY[y][x]);
                }
            }
        }
    }

    /**
     * Sums the five coefficient grids of one level over the weighted window, skipping samples
     * outside the grid, and hands the first three sums to eigenvalues2x2 as a 2x2 matrix; only
     * those eigenvalues reach the caller through outWeights.
     */
    static final void accumulateMoments(
            int x, int y, int cols, int rows,
            int level, int windowSize,
            float[][][] flowSamples, float[][][] aMatrices, float[][][] newAMatrices, float[][][] newBMatrices, float[][][] newRhsVectors,
            float[] weights, float[] outWeights) {

        int w = windowSize / 2;

        float sumA = 0, sumB = 0, sumC = 0, sumD = 0, sumE = 0;

        for (int j = -w; j <= w; j++) {
            int yy = y + j;
            if (yy < 0 || yy >= rows) {
                continue;
            }

            float[] flowLevel = flowSamples[level][yy];
            float[] aLevel = aMatrices[level][yy];
            float[] bLevel = newAMatrices[level][yy];
            float[] cLevel = newBMatrices[level][yy];
            float[] dLevel = newRhsVectors[level][yy];

            for (int i = -w; i <= w; i++) {
                int xx = x + i;
                if (xx < 0 || xx >= cols) {
                    continue;
                }

                // The 2D weight is the product of the 1D weights for row and column offset, so the
                // window is separable.
                float weight = weights[j + w] * weights[i + w];

                sumA += weight * flowLevel[xx];
                sumB += weight * aLevel[xx];
                sumC += weight * bLevel[xx];
                sumD += weight * cLevel[xx];
                sumE += weight * dLevel[xx];
            }
        }

        // The centre pixel always lies inside the grid, so at least one sample contributes.
        MathUtil.eigenvalues2x2(sumA, sumB, sumC, outWeights);
    }

    /**
     * Builds the same windowed sums as accumulateMoments, then solves the damped symmetric system
     * for the flow and writes it to outFlow.
     */
    static final void solveUpdate(
            int x, int y, int cols, int rows,
            int level, int windowSize,
            float[][][] flowSamples, float[][][] aMatrices, float[][][] newAMatrices, float[][][] newBMatrices, float[][][] newRhsVectors,
            float[] weights, float smoothWeight,
            float[][] inverse, float[] outFlow) {

        int w = (windowSize / 2);

        float sumA = 0, sumB = 0, sumC = 0, sumD = 0, sumE = 0, sumF = 0;

        for (int j = -w; j <= w; j++) {
            int yy = y + j;
            if (yy < 0 || yy >= rows) {
                continue;
            }

            float[] flowLevel = flowSamples[level][yy];
            float[] aLevel = aMatrices[level][yy];
            float[] bLevel = newAMatrices[level][yy];
            float[] cLevel = newBMatrices[level][yy];
            float[] dLevel = newRhsVectors[level][yy];

            for (int i = -w; i <= w; i++) {
                int xx = x + i;
                if (xx < 0 || xx >= cols) {
                    continue;
                }

                float weight = weights[j + w] * weights[i + w];

                sumA += weight * flowLevel[xx];
                sumB += weight * aLevel[xx];
                sumC += weight * bLevel[xx];
                sumD += weight * cLevel[xx];
                sumF += weight * dLevel[xx];
            }
        }

        // symmetric 2x2 system: off-diagonal entries are equal
        sumE = sumB;

        // If sumA = sumB = sumC = 0 and smoothWeight is 0.2, the matrix becomes 0.2 times the
        // identity, so the flow is -(sumD, sumF) / 0.2.
        if (smoothWeight > 0) {
            sumA += smoothWeight;
            sumC += smoothWeight;
        }

        // Arguments are the matrix entries row by row, with the equal off-diagonal pair passed
        // twice.
        MathUtil.invert2x2(sumA, sumB, sumE, sumC, inverse);

        // Flow is the negated product of the inverse with the right-hand sums built from
        // newBMatrices and newRhsVectors.
        outFlow[0] = -(inverse[0][0] * sumD + inverse[0][1] * sumF);
        outFlow[1] = -(inverse[1][0] * sumD + inverse[1][1] * sumF);
    }

    /**
     * Refines outFlow by refitting the window without its worst samples: a first pass finds the
     * largest squared residual of the current flow, and a second pass rebuilds the system only
     * from samples at or below a cutoff.
     */
    final void solveRegion(
            int x, int y, int cols, int rows,
            int level, int windowSize,
            float[][][] mMatrices, float[][][] pairMatrices, float[][][] rhsVectors,
            float[][][] flowSamples, float[][][] aMatrices, float[][][] newAMatrices, float[][][] newBMatrices, float[][][] newRhsVectors,
            float[] weights, float[][] inverse, float[] outFlow, float[] scratch) {

        int w = (windowSize / 2);

        // The residuals in both passes use the flow from solveUpdate, taken before outFlow is
        // overwritten.
        float flowX = outFlow[0];
        float flowY = outFlow[1];

        float maxSquared = Float.NEGATIVE_INFINITY;

        // This pass only looks for the maximum squared residual, so the weight it computes has no
        // effect.
        for (int j = -w; j <= w; j++) {
            int yy = y + j;
            if (yy < 0 || yy >= rows) {
                continue;
            }
            for (int i = -w; i <= w; i++) {
                int xx = x + i;
                if (xx < 0 || xx >= cols) {
                    continue;
                }

                float weight = weights[j + w] * weights[i + w];

                float cost = mMatrices[level][yy][xx] * flowY + pairMatrices[level][yy][xx] * flowX + rhsVectors[level][yy][xx];
                cost *= cost;

                if (cost > maxSquared) {
                    maxSquared = cost;
                }
            }
        }

        // only samples whose squared residual lies below this cutoff are used
        float cutoff = (1 - regularization) * maxSquared;

        // With regularization 0.1 the cutoff is 90% of the largest squared residual; if every
        // residual is zero the cutoff is 0 and all samples are kept.
        float sumA = 0, sumB = 0, sumC = 0, sumD = 0, sumE = 0, sumF = 0;

        for (int j = -w; j <= w; j++) {
            int yy = y + j;
            if (yy < 0 || yy >= rows) {
                continue;
            }

            float[] flowLevel = flowSamples[level][yy];
            float[] aLevel = aMatrices[level][yy];
            float[] bLevel = newAMatrices[level][yy];
            float[] cLevel = newBMatrices[level][yy];
            float[] dLevel = newRhsVectors[level][yy];

            for (int i = -w; i <= w; i++) {
                int xx = x + i;
                if (xx < 0 || xx >= cols) {
                    continue;
                }

                float weight = weights[j + w] * weights[i + w];

                float cost = mMatrices[level][yy][xx] * flowY + pairMatrices[level][yy][xx] * flowX + rhsVectors[level][yy][xx];
                cost *= cost;

                // The comparison includes the cutoff value itself.
                if (cost <= cutoff) {
                    sumA += weight * flowLevel[xx];
                    sumB += weight * aLevel[xx];
                    sumC += weight * bLevel[xx];
                    sumE += weight * cLevel[xx];
                    sumF += weight * dLevel[xx];
                }
            }
        }

        sumD = sumB;

        // scratch is the caller's flow array, used again here to hold the eigenvalues of the
        // reduced matrix.
        MathUtil.eigenvalues2x2(sumA, sumB, sumC, scratch);

        // With the default threshold 0.002, a reduced system whose second eigenvalue is below
        // 0.001 is rejected, and the solveUpdate result in outFlow stays.
        if (scratch[1] < 0.5f * threshold) {
            System.out.println(decode(""));
            return;
        }

        // Damping is added only after the eigenvalue test, so the test sees the undamped matrix.
        if (smoothWeight > 0) {
            sumA += smoothWeight;
            sumC += smoothWeight;
        }

        MathUtil.invert2x2(sumA, sumB, sumD, sumC, inverse);

        outFlow[0] = -(inverse[0][0] * sumE + inverse[0][1] * sumF);
        outFlow[1] = -(inverse[1][0] * sumE + inverse[1][1] * sumF);
    }

    /**
     * Sets defaults, then replaces each one whose key is present in p; a value that does not parse
     * throws a NumberFormatException from the parse call.
     */
    public LocalFilter(Properties p) {
        enabled = true;

        threshold = 0.002f;
        windowSize = 15;
        maxIterations = 200;
        kernelScale = 1.5f;
        regularization = 0.1f;
        smoothWeight = 0.2f;
        sizeOverride = -1;

        sumX = 0;
        sumY = 0;
        sumCost = 0;
        maxCost = 0;
        count = 0;

        System.out.println(decode(""));

        // Values are cast to String, so they must be stored as strings, not as other objects.
        String s = (String) p.get("local.threshold");
        if (s != null) {
            threshold = Float.parseFloat(s);
            System.out.println(decode("") + threshold);
        }

        s = (String) p.get("local.scale");
        if (s != null) {
            kernelScale = Float.parseFloat(s);
        }
        System.out.println(decode("") + kernelScale);

        s = (String) p.get("local.regularization");
        if (s != null) {
            regularization = Float.parseFloat(s);
        }
        System.out.println(decode("") + regularization);

        s = (String) p.get("local.smoothness");
        if (s != null) {
            smoothWeight = Float.parseFloat(s);
        }
        System.out.println(decode("") + smoothWeight);

        s = (String) p.get("local.size");
        if (s != null) {
            sizeOverride = Integer.parseInt(s);
        }
        System.out.println(decode("") + sizeOverride);

        // A window read here must be odd, or compute fails its assertion.
        s = (String) p.get("local.window");
        if (s != null) {
            windowSize = Integer.parseInt(s);
        }
        System.out.println(decode("") + windowSize);

        s = (String) p.get("local.iterations");
        if (s != null) {
            maxIterations = Integer.parseInt(s);
        }
        System.out.println(decode("") + maxIterations);

        System.out.println("");
    }

    /**
     * Returns a copy of t with each character XOR-ed against a constant chosen by its position
     * modulo 5; an empty input gives an empty string.
     */
    private static final String decode(String t) {
        char[] chars = t.toCharArray();
        int n = chars.length;
        for (int i = 0; i < n; i++) {
            // The five constants repeat every five characters, so character 5 uses the same one as
            // character 0.
            chars[i] ^= i % 5 == 0 ? 99 : i % 5 == 1 ? 39 : i % 5 == 2 ? 82 : i % 5 == 3 ? 41 : 23;
        }
        return new String(chars);
    }
}
