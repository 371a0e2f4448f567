/*
 * Solves a Poisson equation on the cells marked 1 in a byte mask, holding the other cells fixed,
 * using a multigrid hierarchy where each grid has about half the rows and columns of the one
 * before. A static list shared by all instances holds the levels; initLevels creates the root,
 * which must then get its arrays through initialize before buildLevels runs. buildLevels relaxes a
 * level, restricts its residual to a coarser level through coarsen, and repeats until a level
 * would have fewer than 10 masked cells. It then walks back up, adding each coarse solution into
 * the finer level through prolongInto and relaxing again. Relaxation, residual and correction all
 * visit the masked cells through two checkerboard lists built once per level.
 */
package numeric.solver;

import java.awt.Point;
import java.util.ArrayList;

public class MultigridLevel {
    private static final int ROOT_INDEX = 0;
    /**
     * Index i holds the level at depth i, with 0 the finest; it stays null until initLevels runs,
     * so getRoot and buildLevels fail before that.
     */
    private static ArrayList levels = null;
    /**
     * Current approximation on every cell; relaxation and correction change only masked cells, and
     * the rest act as fixed values.
     */
    protected float[][] solution;
    /**
     * Right-hand side of the equation; on a coarse level it is the restricted residual of the
     * finer level.
     */
    protected float[][] source;
    /**
     * 1 marks an unknown cell and 0 a fixed one; extrapolateBoundary sums entries, so only 0 and 1
     * are expected.
     */
    protected byte[][] mask;
    /**
     * Filled by computeResidual, which coarsen calls before reading it.
     */
    protected float[][] residual = null;
    /**
     * Masked cells whose x + y is even; interiorPoints holds the masked cells whose x + y is odd.
     */
    protected ArrayList boundaryPoints;
    protected ArrayList interiorPoints;
    /**
     * Grid step h, set by computeSpacing and squared in relaxation and residual.
     */
    protected float spacing;

    public static void initLevels() {
        MultigridLevel mgl = new MultigridLevel();
        levels = new ArrayList();
        levels.add(mgl);
    }

    public static MultigridLevel getRoot() {
        return (MultigridLevel) levels.get(0);
    }

    /**
     * Works downward from the level at index virtualRoot, which must already be initialized; each
     * new coarse level overwrites or appends the slot one deeper. Example: a 65 by 65 root gives
     * levels of 33, 17, 9 rows and so on, until coarsen finds fewer than 10 masked cells.
     */
    public static void buildLevels(int virtualRoot) {
        MultigridLevel current = (MultigridLevel)
                levels.get(virtualRoot);
        current.relax();
        MultigridLevel coarser = current.coarsen();
        int level = virtualRoot;
        while (coarser != null) {
            coarser.relax();
            level++;
            if (level >= levels.size())
                levels.add(coarser);
            else
                levels.set(level, coarser);
            coarser = coarser.coarsen();
        }
        // Coarsest first, so each finer level receives its correction only after the level below
        // it has been corrected and relaxed.
        for (int i = level; i > virtualRoot; i--) {
            ((MultigridLevel) levels.get(i)).prolongInto(
                    (MultigridLevel)
                            levels.get(i - 1));
            ((MultigridLevel) levels.get(i - 1)).relax();
        }
    }

    /**
     * Keeps references to the given arrays. Order matters: classifyNodes builds the point lists
     * and computeSpacing sets h, and only then can extrapolateBoundary use those lists to give
     * masked cells a starting guess.
     */
    public void initialize(float[][] solution,
                           float[][] source,
                           byte[][] mask) {
        this.solution = solution;
        this.source = source;
        this.mask = mask;
        classifyNodes();
        computeSpacing();
        extrapolateBoundary();
    }

    /**
     * prolong returns an array of 2n - 1 rows and columns, and applyCorrection reads it only at
     * the fine level's masked cells.
     */
    public void prolongInto(MultigridLevel fine) {
        float[][] tempSolution = prolong(this.solution);
        fine.applyCorrection(tempSolution);
    }

    /**
     * Adds rather than replaces, because the coarse level solved for the error of this level's
     * current solution.
     */
    public void applyCorrection(float[][] tempSolution) {
        float correction;
        for (int i = 0; i < 2; ++i) {
            ArrayList openSet =
                    (i == 0 ? boundaryPoints :
                            interiorPoints);
            for (int j = 0; j < openSet.size(); ++j) {
                int y = ((Point) openSet.get(j)).y;
                int x = ((Point) openSet.get(j)).x;
                correction =
                        tempSolution[y][x];
                solution[y][x] += correction;
            }
        }
    }

    /**
     * OddOrEven and OddOrEvenXline flip on every row and column, so they equal y % 2 and x % 2.
     * Cells (0,0) and (1,1) go to boundaryPoints, (1,0) and (0,1) to interiorPoints, and unmasked
     * cells go into neither list.
     */
    protected void classifyNodes() {
        int x;
        boundaryPoints = new ArrayList();
        interiorPoints = new ArrayList();
        int OddOrEven = 1;
        for (int y = 0; y < solution.length; ++y) {
            OddOrEven = 1 - OddOrEven;
            int OddOrEvenXline = 1;
            for (x = 0; x < solution[0].length; ++x) {
                OddOrEvenXline = 1 - OddOrEvenXline;
                if (mask[y][x] == 1) {
                    if (OddOrEvenXline == OddOrEven) {
                        boundaryPoints.add(
                                new Point(x, y));
                    } else {
                        interiorPoints.add(
                                new Point(x, y));
                    }
                }
            }
        }
    }

    /**
     * Example: a 65 by 33 grid gives h = 1/64; the larger dimension sets the step for both axes.
     */
    protected void computeSpacing() {
        spacing = 1.0f /
                (Math.max(solution[0].length,
                        solution.length) - 1);
    }

    public MultigridLevel coarsen() {
        int cX;
        int cY;
        MultigridLevel coarseLevel = null;
        // The residual must be current before it is restricted, since the coarse source is built
        // from it.
        computeResidual();
        int finerRows = solution.length;
        int finerCols = solution[0].length;
        // Keeps every other fine cell including both ends: 65 rows give 33, and 64 give 32.
        int coarseRows = (finerRows - 1) / 2 + 1;
        int coarseCols = (finerCols - 1) / 2 + 1;
        byte[][] mask =
                new byte[coarseRows][coarseCols];
        float[][] source =
                new float[coarseRows][coarseCols];
        float[][] solution =
                new float[coarseRows][coarseCols];
        int active = 0;
        for (cY = 0; cY < coarseRows; ++cY) {
            for (cX = 0; cX < coarseCols; ++cX) {
                // The coarse mask samples the fine mask at even coordinates, and the coarse
                // solution starts at zero.
                mask[cY][cX] = this.mask[cY * 2][cX * 2];
                if (mask[cY][cX] == 1) {
                    // Half the centre residual plus one eighth of each of the four neighbours, so
                    // the weights sum to 1. Example: a centre of 4 with zero neighbours gives 2.
                    float centerWeight = 1.0f / 2.0f;
                    float nearWeight = (1.0f - centerWeight) / 4.0f;
                    source[cY][cX] =
                            centerWeight * residual[cY * 2][cX * 2] +
                                    nearWeight * (residual[cY * 2 + 1][cX * 2] + residual[cY * 2 - 1][cX * 2] +
                                            residual[cY * 2][cX * 2 + 1] + residual[cY * 2][cX * 2 - 1]);
                    ++active;
                }
            }
        }
        // Ends the hierarchy: fewer than 10 masked coarse cells returns null, which stops the loop
        // in buildLevels.
        if (active < 10)
            return coarseLevel;
        coarseLevel = new MultigridLevel();
        coarseLevel.initialize(solution,
                source, mask);
        return coarseLevel;
    }

    /**
     * Example: a 3 by 3 coarse grid gives 5 by 5. Even-even cells are copied; odd rows at even
     * columns average the cells above and below; then odd columns on every row average left and
     * right, which also fills the odd-odd cells from values set in the pass before.
     */
    protected float[][] prolong(float[][] coarse) {
        int coarseRows = coarse.length;
        int coarseCols = coarse[0].length;
        int fineRows = 2 * coarseRows - 1;
        int fineCols = 2 * coarseCols - 1;
        float[][] fine =
                new float[fineRows][fineCols];
        for (int j = 0; j < fineRows; j += 2) {
            for (int i = 0; i < fineCols; i += 2) {
                fine[j][i] = coarse[j / 2][i / 2];
            }
        }
        for (int j = 1; j < fineRows; j += 2) {
            for (int i = 0; i < fineCols; i += 2) {
                fine[j][i] = (fine[j + 1][i] +
                        fine[j - 1][i]) / 2;
            }
        }
        for (int j = 0; j < fineRows; j++) {
            for (int i = 1; i < fineCols; i += 2) {
                fine[j][i] = (fine[j][i + 1] +
                        fine[j][i - 1]) / 2;
            }
        }
        return fine;
    }

    public int relax() {
        return relaxUntilConverged(5);
    }

    /**
     * Always runs at least two sweeps, and runs more only while the count is below atLeastIter and
     * the sum of squared changes is still above 0.6 times the previous sweep's sum. relax passes
     * 5, so 2 to 5 sweeps run. Returns the number of sweeps.
     */
    protected int relaxUntilConverged(int atLeastIter) {
        int i, x, y;
        float factor = (float) Math.pow(spacing, 2.0);
        float diffSum = 0.0f;
        float previousDiffSum = 1.0f;
        float testValue;
        float actualValue;
        float requiredConvergenceRate = .6f;
        for (i = 0; i < 2 || (i < atLeastIter
                && (diffSum /
                previousDiffSum) > requiredConvergenceRate); ++i) {
            previousDiffSum = diffSum;
            diffSum = 0.0f;
            // Even-parity cells first, then odd; each cell's four neighbours have the other
            // parity, so the second pass already sees every update of the first.
            for (int k = 0; k < 2; ++k) {
                ArrayList openSet =
                        (k == 0 ? boundaryPoints :
                                interiorPoints);
                for (int j = 0; j < openSet.size(); ++j) {
                    y = ((Point) openSet.get(j)).y;
                    x = ((Point) openSet.get(j)).x;
                    testValue =
                            solution[y][x];
                    // Gauss–Seidel update solving (sum of neighbours - 4u) / h² = source for u;
                    // every masked cell must have all four neighbours inside the array.
                    actualValue =
                            (solution[y + 1][x] +
                                    solution[y - 1][x] +
                                    solution[y][x + 1] +
                                    solution[y][x - 1] -
                                    factor *
                                            source[y][x]) / 4;
                    diffSum +=
                            Math.pow(testValue -
                                            actualValue,
                                    2);
                    // diffSum fails the >= 0 test only when it is NaN; the cell's data is then
                    // printed and the process exits.
                    if (!(diffSum >= 0)) {
                        System.out.println(decodeString("") + k + " " +
                                y + " " +
                                x + " " + j + " " +
                                solution[y][x] + " " + source[y][x]);
                        System.exit(0);
                    }
                    solution[y][x] =
                            actualValue;
                }
            }
        }
        return i;
    }

    /**
     * Gives masked cells a starting guess: an inverse-squared-distance average of the unmasked
     * cells that touch the mask.
     */
    protected void extrapolateBoundary() {
        ArrayList knownPoints = new ArrayList();
        int width = solution[0].length;
        int height = solution.length;
        // Eight-neighbour offsets for inner cells; the edge loops below check only the three
        // neighbours on the inward row or column, and the four corners are never collected.
        int[] delta_y = {-1, -1, -1, 0, 0, 1, 1, 1};
        int[] delta_x =
                {-1, 0, 1, -1, 1, -1, 0, 1};
        for (int y = 1; y < height - 1; ++y) {
            for (int x = 1; x < width - 1; ++x) {
                if (mask[y][x] == 0) {
                    int foundKnownNeighbor
                            = 0;
                    for (int k = 0; k < delta_y.length; ++k) {
                        foundKnownNeighbor += mask[y + delta_y[k]][x +
                                delta_x[k]];
                    }
                    if (foundKnownNeighbor > 0) {
                        knownPoints.add(
                                new Point(x, y));
                    }
                }
            }
        }
        for (int y = 1; y < height - 1; ++y) {
            int x = 0;
            if (mask[y][x] == 0) {
                int foundKnownNeighbor = 0;
                for (int k = -1; k < 2; k++) {
                    foundKnownNeighbor += mask[y + k][x + 1];
                }
                if (foundKnownNeighbor > 0) {
                    knownPoints.add(
                            new Point(x, y));
                }
            }
            x = width - 1;
            if (mask[y][x] == 0) {
                int foundKnownNeighbor = 0;
                for (int k = -1; k < 2; k++) {
                    foundKnownNeighbor += mask[y + k][x - 1];
                }
                if (foundKnownNeighbor > 0) {
                    knownPoints.add(
                            new Point(x, y));
                }
            }
        }
        for (int x = 1; x < width - 1; ++x) {
            int y = 0;
            if (mask[y][x] == 0) {
                int foundKnownNeighbor = 0;
                for (int k = -1; k < 2; k++) {
                    foundKnownNeighbor += mask[y + 1][x + k];
                }
                if (foundKnownNeighbor > 0) {
                    knownPoints.add(
                            new Point(x, y));
                }
            }
            y = height - 1;
            if (mask[y][x] == 0) {
                int foundKnownNeighbor = 0;
                for (int k = -1; k < 2; k++) {
                    foundKnownNeighbor += mask[y - 1][x + k];
                }
                if (foundKnownNeighbor > 0) {
                    knownPoints.add(
                            new Point(x, y));
                }
            }
        }
        for (int i = 0; i < 2; ++i) {
            ArrayList openSet =
                    (i == 0 ? boundaryPoints :
                            interiorPoints);
            for (int j = 0; j < openSet.size(); ++j) {
                int y = ((Point) openSet.get(j)).y;
                int x = ((Point) openSet.get(j)).x;
                float sumOfWeights = 0.0f;
                float weightedSum = 0.0f;
                for (int k = 0; k < knownPoints.size(); ++k) {
                    int knownY = ((Point) knownPoints.get(k)).y;
                    int knownX = ((Point) knownPoints.get(k)).x;
                    float weightFactor = 1.0f /
                            (float) (Math.pow(y - knownY, 2.0) +
                                    Math.pow(x - knownX, 2.0));
                    weightedSum += solution[knownY][knownX] * weightFactor;
                    sumOfWeights += weightFactor;
                }
                // The distance is never zero, since known points are unmasked and targets are
                // masked. Example: a known 10 at squared distance 1 and a known 0 at squared
                // distance 4 give (10 + 0) / (1 + 0.25) = 8.
                solution[y][x] = weightedSum /
                        sumOfWeights;
            }
        }
    }

    /**
     * Stores source minus the discrete Laplacian of solution, at masked cells only; every other
     * entry stays 0, so unmasked neighbours read by coarsen contribute nothing.
     */
    protected void computeResidual() {
        int y, x;
        float factor = 1 / (float) Math.pow(spacing, 2);
        residual =
                new float[solution.length][solution[0].length];
        for (int k = 0; k < 2; ++k) {
            ArrayList openSet =
                    (k == 0 ? boundaryPoints :
                            interiorPoints);
            for (int j = 0; j < openSet.size(); ++j) {
                y = ((Point) openSet.get(j)).y;
                x = ((Point) openSet.get(j)).x;
                residual[y][x] = -factor *
                        (solution[y + 1][x] +
                                solution[y - 1][x] +
                                solution[y][x + 1] +
                                solution[y][x - 1] -
                                4 * solution[y][x]) +
                        source[y][x];
            }
        }
    }

    /**
     * Prints the smallest and largest entry of a.
     */
    private static final void printMinMax(float[][] a) {
        int numCols = a.length;
        int numRows = a[0].length;
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        for (int r = 0; r < numCols; r++)
            for (int c = 0; c < numRows; c++) {
                if (a[r][c] > max) max = a[r][c];
                if (a[r][c] < min) min = a[r][c];
            }
        System.out.println(decodeString("") + min + decodeString("") + max);
    }

    /**
     * Prints the neighbours, the scaled source and the value that relaxUntilConverged would
     * compute at one cell, then that cell's current value.
     */
    private static final void logPointStep(int y, int x, float[][] solution,
                                           float[][] source, float factor) {
        float testValue = (solution[y + 1][x] + solution[y - 1][x] +
                solution[y][x + 1] + solution[y][x - 1] - factor *
                source[y][x]) / 4.0f;
        System.out.println(decodeString("") + y + ("") + x + (" ") +
                solution[y + 1][x] + (" ") + solution[y - 1][x] + (" ") +
                solution[y][x + 1] + (" ") + solution[y][x - 1] + decodeString("") +
                -factor + ("") + source[y][x] + decodeString("") + testValue);
        System.out.println(decodeString("") + y + ("") + x + decodeString("") +
                solution[y][x]);
    }

    /**
     * Prints the terms of the scaled Laplacian at one cell; the residual is added inside the
     * bracket before scaling.
     */
    private static final void logPointUpdate(int y, int x, float[][] uArray,
                                             float[][] residual,
                                             float factor) {
        float testValue = -factor * (uArray[y + 1][x] + uArray[y - 1][x] +
                uArray[y][x + 1] + uArray[y][x - 1] -
                4.0f * uArray[y][x] + residual[y][x]);
        System.out.println(decodeString("") + y + ("") + x + (" ") +
                -factor + decodeString("") + uArray[y + 1][x] + (" ") + uArray[y - 1][x] + (" ") +
                uArray[y][x + 1] + (" ") + uArray[y][x - 1] + (" ") + decodeString("") +
                uArray[y][x] + decodeString("") + residual[y][x] + decodeString("") + testValue);
    }

    /**
     * Package-private; in this code, levels come from initLevels and coarsen.
     */
    MultigridLevel() {
    }

    /**
     * XORs each character with a key chosen by its position modulo 5; applying it twice gives back
     * the input.
     */
    private static String decodeString(String s) {
        char[] c = s.toCharArray();
        for (int i = 0, n = c.length; i < n; i++) {
            c[i] ^= switch (i % 5) {
                case 0 -> 112;
                case 1 -> 121;
                case 2 -> 123;
                case 3 -> 83;
                default -> 82;
            };
        }
        return new String(c);
    }

}
