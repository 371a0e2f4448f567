/*
 * Estimates a two-component motion field for the middle frame of an image sequence. main loads an
 * odd-length window of frames and builds the shared basis table. computeTensors projects the
 * window onto ten Gaussian-weighted polynomial basis functions and forms a symmetric 3x3 tensor
 * per pixel. Each tensor is shifted by one of its eigenvalues, expanded into 25 position-weighted
 * feature maps, masked at the border, smoothed by normalized Gaussian convolution and rearranged
 * into a 7x7 quadratic form. A 6x6 solve per pixel gives six coefficients of two fields linear in
 * the 1-based column and row, which are evaluated and written out.
 */
package unnamed;

import VisualNumerics.math.DoubleMatrix;

import app.ArrayChecks;
import app.Assert;
import app.Utils;
import app.imaging.Convolver;
import app.imaging.FloatGrid;
import app.imaging.FloatGridIO;
import app.imaging.FloatGrids;
import app.imaging.FloatImage;
import app.imaging.Grid;
import app.imaging.ImageConverter;
import cli.ArgParser;
import numeric.MathUtil;
import numeric.MatrixPrinter;
import numeric.NanCheck;

import java.io.File;
import java.text.DecimalFormat;

public final class FlowPatch {

    /**
     * ORIGIN is index zero. It picks the single frame from each convolution result and the first
     * row and column of a tensor. BASIS_COUNT counts the basis functions of buildBasisTable: one
     * constant, three linear, three squared and three cross terms.
     */
    static final int ORIGIN = 0, BASIS_COUNT = 10;
    /**
     * Shared table indexed [coefficient][slice][row][col], holding each basis function sampled
     * over the cubic window. buildBasisTable fills it, basisInnerProduct reads it, and
     * computeBasisImages sets it to null once the Gram matrix exists, so it must be rebuilt before
     * any further use.
     */
    static double[][][][] basisTable;

    /**
     * Samples an unnormalized Gaussian centred on tap windowSize/2, so the centre value is 1. For
     * windowSize 5 and sigma 1 the offsets run -2..2 and the kernel is about 0.135, 0.607, 1,
     * 0.607, 0.135. An odd windowSize keeps it symmetric; an even one leaves one more tap before
     * the peak than after it.
     */
    static final double[] gaussianKernel( final int windowSize, final double sigma ) {
        final int frameOrigin = windowSize / 2;
        final double[] kernel = new double[windowSize];
        final double sigmaSq2x = 2. * sigma * sigma;
        for ( int index = 0; index < windowSize; index++ ) {
            double distance = (double) ( index - frameOrigin );
            kernel[index] = Math.exp( -distance * distance / sigmaSq2x );
        }
        return kernel;
    }

    /**
     * Multiplies the Gaussian by each tap's signed offset, giving the odd first-moment kernel
     * x·g(x) with no -1/sigma² factor; computeBasisResponses uses it for a linear factor of a
     * basis term. For windowSize 5 and sigma 1 it is about -0.271, -0.607, 0, 0.607, 0.271.
     */
    static final double[]
        gaussianFirstDerivative( final int windowSize, final double sigma ) {
        final int frameOrigin = windowSize / 2;
        final double[] kernel = gaussianKernel( windowSize, sigma );
        for ( int index = 0; index < windowSize; index++ )
            kernel[index] *= (double) ( index - frameOrigin );
        return kernel;
    }

    /**
     * Multiplies the Gaussian by the squared offset, giving the even kernel x²·g(x) used for the
     * squared basis terms. For windowSize 5 and sigma 1 it is about 0.541, 0.607, 0, 0.607, 0.541,
     * with zero at the centre tap.
     */
    static final double[]
        gaussianSecondDerivative( final int windowSize, final double sigma ) {
        final int frameOrigin = windowSize / 2;
        final double[] kernel = gaussianKernel( windowSize, sigma );
        for ( int index = 0; index < windowSize; index++ ) {
            double distance = (double) ( index - frameOrigin );
            kernel[index] *= distance * distance;
        }
        return kernel;
    }

    /**
     * Overwrites every entry of mask, setting a frame windowSize/2 wide on each side to 0 and the
     * interior to 1. With windowSize 11 and a 20-wide image, columns 0..4 and 15..19 become 0. A
     * dimension smaller than 2·(windowSize/2) leaves that mask all 0, and one smaller than
     * windowSize/2 makes the loop index outside the row and throw. Every row is assumed to be as
     * long as mask[0].
     */
    static final void applyBorderMask( final float[][] mask,
                                       final int windowSize ) {
        final int frameOrigin = windowSize / 2;
        int row, col;
        final int imageHeight = mask.length, imageWidth = mask[0].length;
        float[] maskRow;
        // Compute weights
        for ( row = 0; row < imageHeight; ++row ) {
            maskRow = mask[row];
            for ( col = 0; col < imageWidth; ++col ) {
                maskRow[col] = 1.f;
            }
        }
        // Apply mask for columns
        for ( row = 0; row < imageHeight; ++row ) {
            for ( col = 0; col < frameOrigin; ++col ) {
                mask[row][col] = 0.f;
                mask[row][imageWidth - 1 - col] = 0.f;
            }
        }
        // Apply mask for rows
        for ( col = 0; col < imageWidth; ++col ) {
            for ( row = 0; row < frameOrigin; ++row ) {
                mask[row][col] = 0.f;
                mask[imageHeight - 1 - row][col] = 0.f;
            }
        }
    }

    // The basis uses a local origin located at the centre of the window.
    static final void buildBasisTable( final int windowSize ) {
        // Each cell stores a monomial in the centred offsets i (column), j (row) and k (slice),
        // each running from -windowSize/2 to windowSize/2. With windowSize 11 the table holds
        // 10·11·11·11 = 13310 doubles. Basis 7 at slice 0, row 0, column 10 is i·j = 5·(-5) = -25.
        // The default branch is unreachable because the coefficient loop stops at BASIS_COUNT.
        final int frameOrigin = windowSize / 2;
        int coefficient, col, row, slice;
        double i, j, k;
        // A fresh table replaces any earlier one, which restores the table after
        // computeBasisImages has cleared it.
        basisTable = new double[BASIS_COUNT][windowSize][windowSize][windowSize];
        // Build the table
        for ( coefficient = 0; coefficient < BASIS_COUNT; coefficient++ )
            for ( slice = 0; slice < windowSize; slice++ ) {
                k = (double) ( slice - frameOrigin );
                for ( row = 0; row < windowSize; row++ ) {
                    j = (double) ( row - frameOrigin );
                    for ( col = 0; col < windowSize; col++ ) {
                        i = (double) ( col - frameOrigin );
                        switch ( coefficient ) {
                        case 0 :
                            basisTable[coefficient][slice][row][col] = 1.;
                            break;
                        case 1 :
                            basisTable[coefficient][slice][row][col] = i;
                            break;
                        case 2 :
                            basisTable[coefficient][slice][row][col] = j;
                            break;
                        case 3 :
                            basisTable[coefficient][slice][row][col] = k;
                            break;
                        case 4 :
                            basisTable[coefficient][slice][row][col] = i * i;
                            break;
                        case 5 :
                            basisTable[coefficient][slice][row][col] = j * j;
                            break;
                        case 6 :
                            basisTable[coefficient][slice][row][col] = k * k;
                            break;
                        case 7 :
                            basisTable[coefficient][slice][row][col] = i * j;
                            break;
                        case 8 :
                            basisTable[coefficient][slice][row][col] = i * k;
                            break;
                        case 9 :
                            basisTable[coefficient][slice][row][col] = j * k;
                            break;
                        default :
                            Assert.checkWithMessage( false, decryptString( "" ) );
                        }
                    }
                }
            }
    }

    // Compute the inner product of two basis functions, weighting the sum
    // with the input filter coefficients

    static final double basisInnerProduct( final int coefficient0,
                                           final int coefficient1,
                                           final double[] filter ) {
        // The filter length sets the window size and must equal the size the table was built with:
        // a longer filter indexes past the table and a shorter one sums only part of it. The
        // partial weights xz and xyz are hoisted out of the inner loops, so each cell costs one
        // more multiply by filter[col]. For coefficient0 = coefficient1 = 0 the result is (sum of
        // filter)³.
        final int windowSize = filter.length;
        int row, col, slice;
        double integralValue = 0., xz, xyz;
        for ( slice = 0; slice < windowSize; slice++ ) {
            xz = filter[slice];
            for ( row = 0; row < windowSize; row++ ) {
                xyz = xz * filter[row];
                for ( col = 0; col < windowSize; col++ ) {
                    integralValue +=
                        basisTable[coefficient0][slice][row][col]
                            * xyz
                            * filter[col]
                            * basisTable[coefficient1][slice][row][col];
                }
            }
        }
        return integralValue;
    }

    /**
     * Produces ten images, one per basis coefficient, by chaining a temporal, a horizontal and a
     * vertical pass. The kernel chosen for each pass selects the factor of the monomial: Gaussian
     * for none, first-moment for a linear factor, second-moment for a squared one. Traced through
     * the calls, responses 1, 2 and 3 use the first-moment kernel in the vertical, horizontal and
     * temporal pass. Responses 4, 5 and 6 use the second-moment kernel in those same passes.
     * Responses 7, 8 and 9 pair two first-moment passes. Intermediate results are shared, so only
     * six horizontal and ten vertical passes run.
     */
    static final FloatImage[]
        computeBasisResponses( final FloatImage[] frameSet,
                               final int[][] frameRange,
                               final float[][] borderMask,
                               final int windowSize,
                               final double[] spatialKernel,
                               final double[] spatialKernelD1,
                               final double[] spatialKernelD2 ) {
        int frame;
        // Static setting; it stays in force for every later Convolver call.
        Convolver.verbosity = 0;
        final int imageWidth = frameSet[0].getWidth(),
            imageHeight = frameSet[0].getHeight();
        final int frameCount = frameSet.length;
        int[][] spatialRange;
        // windowSize must be odd so the window centres on a sample.
        Assert.check( ( windowSize & 1 ) == 1 );
        final int frameOrigin = windowSize / 2;
        double[] temporalKernel = null;
        int[][] updatedRange;
        // Adjust start and end of frame range
        updatedRange =
            MatrixPrinter.add( frameRange, new int[][] { { -frameOrigin,
                frameOrigin }, { -frameOrigin, frameOrigin },
                { 0, 0 } } );
        // Row 0 of a range is x, row 1 y and row 2 t; column 0 holds starts and column 1 ends.
        // Starts are raised to at least 0. For example, x 0..319 widened by 5 gives -5..324, and
        // its start is clamped to 0.
        spatialRange = MatrixPrinter.slice( updatedRange, 0, 0 );
        MatrixPrinter.setSlice( updatedRange,
                             0,
                             0,
                             MatrixPrinter.max( spatialRange, new int[][] {
                                 { 0 }, { 0 }, { 0 } } ) );
        // Ends are lowered to at most width-1, height-1 and frameCount-1, so the widened x end 324
        // from the example above returns to 319.
        spatialRange = MatrixPrinter.slice( updatedRange, 0, 1 );
        MatrixPrinter.setSlice( updatedRange,
                             0,
                             1,
                             MatrixPrinter.min( spatialRange, new int[][] {
                                 { imageWidth - 1 }, { imageHeight - 1 },
                                 { frameCount - 1 } } ) );
        // Three temporal passes, one per kernel; every spatial pass below starts from one of these
        // three results.
        final FloatImage[] convolved = Convolver
            .temporalConvolveNew( frameSet,
                                  updatedRange,
                                  spatialKernel );
        final FloatImage[] convolved2 = Convolver
            .temporalConvolveNew( frameSet,
                                  updatedRange,
                                  spatialKernelD1 );
        final FloatImage[] convolved3 = Convolver
            .temporalConvolveNew( frameSet,
                                  updatedRange,
                                  spatialKernelD2 );
        temporalKernel = null;
        // For the spatial passes only the x interval is widened; y and t keep the requested
        // interval before the same clamping.
        updatedRange =
            MatrixPrinter.add( frameRange, new int[][] { { -frameOrigin,
                frameOrigin }, { 0, 0 }, { 0, 0 } } );
        spatialRange = MatrixPrinter.slice( updatedRange, 0, 0 );
        MatrixPrinter.setSlice( updatedRange,
                             0,
                             0,
                             MatrixPrinter.max( spatialRange, new int[][] {
                                 { 0 }, { 0 }, { 0 } } ) );
        spatialRange = MatrixPrinter.slice( updatedRange, 0, 1 );
        MatrixPrinter.setSlice( updatedRange,
                             0,
                             1,
                             MatrixPrinter.min( spatialRange, new int[][] {
                                 { imageWidth - 1 }, { imageHeight - 1 },
                                 { frameCount - 1 } } ) );
        // The temporally convolved images are indexed from zero
        final int frameStep = updatedRange[2][0];
        for ( frame = 0; frame < 2; frame++ )
            updatedRange[2][frame] -= frameStep;
        final FloatImage[] convolved11 = Convolver
            .horizontalConvolveNew( convolved,
                                    updatedRange,
                                    spatialKernel );
        Assert.check( convolved11.length == 1 );
        final FloatImage[] convolved12 = Convolver
            .horizontalConvolveNew( convolved,
                                    updatedRange,
                                    spatialKernelD1 );
        final FloatImage[] convolved13 = Convolver
            .horizontalConvolveNew( convolved,
                                    updatedRange,
                                    spatialKernelD2 );
        temporalKernel = null;
        final FloatImage[] convolved21 = Convolver
            .horizontalConvolveNew( convolved2,
                                    updatedRange,
                                    spatialKernel );
        final FloatImage[] convolved22 = Convolver
            .horizontalConvolveNew( convolved2,
                                    updatedRange,
                                    spatialKernelD1 );
        temporalKernel = null;
        final FloatImage[] convolved31 = Convolver
            .horizontalConvolveNew( convolved3,
                                    updatedRange,
                                    spatialKernel );
        temporalKernel = null;
        // Slot numbers follow the coefficient order of buildBasisTable, so computeBasisImages can
        // pair each image with its row of the inverse Gram matrix.
        final FloatImage[] basisResponses = new FloatImage[BASIS_COUNT];
        // ORIGIN picks the single frame each vertical pass returns.
        basisResponses[0] = Convolver
            .verticalConvolveNew( convolved11,
                                  updatedRange,
                                  spatialKernel )[ORIGIN];
        basisResponses[1] = Convolver
            .verticalConvolveNew( convolved11,
                                  updatedRange,
                                  spatialKernelD1 )[ORIGIN];
        basisResponses[4] = Convolver
            .verticalConvolveNew( convolved11,
                                  updatedRange,
                                  spatialKernelD2 )[ORIGIN];
        temporalKernel = null;
        basisResponses[2] = Convolver
            .verticalConvolveNew( convolved12,
                                  updatedRange,
                                  spatialKernel )[ORIGIN];
        basisResponses[7] = Convolver
            .verticalConvolveNew( convolved12,
                                  updatedRange,
                                  spatialKernelD1 )[ORIGIN];
        temporalKernel = null;
        basisResponses[5] = Convolver
            .verticalConvolveNew( convolved13,
                                  updatedRange,
                                  spatialKernel )[ORIGIN];
        temporalKernel = null;
        basisResponses[3] = Convolver
            .verticalConvolveNew( convolved21,
                                  updatedRange,
                                  spatialKernel )[ORIGIN];
        basisResponses[8] = Convolver
            .verticalConvolveNew( convolved21,
                                  updatedRange,
                                  spatialKernelD1 )[ORIGIN];
        temporalKernel = null;
        basisResponses[9] = Convolver
            .verticalConvolveNew( convolved22,
                                  updatedRange,
                                  spatialKernel )[ORIGIN];
        temporalKernel = null;
        basisResponses[6] = Convolver
            .verticalConvolveNew( convolved31,
                                  updatedRange,
                                  spatialKernel )[ORIGIN];
        temporalKernel = null;
        // The three cross-term responses are halved in place before they are returned.
        FloatGridIO.scale( basisResponses[7], 0.5f );
        FloatGridIO.scale( basisResponses[8], 0.5f );
        FloatGridIO.scale( basisResponses[9], 0.5f );
        return basisResponses;
    }

    static final FloatImage[]
        computeBasisImages( final FloatImage[] frameSet,
                            final int[][] frameRange,
                            final float[][] borderMask,
                            final int windowSize,
                            final double sigma ) throws Exception {
        // The response kernels and the Gram weight below both use this one Gaussian, and the Gram
        // matrix must be built from the same weight that produced the responses.
        Assert.check( ( windowSize & 1 ) == 1 );
        final int frameOrigin = ( windowSize - 1 ) / 2;
        final double[] spatialKernel = gaussianKernel( windowSize, sigma );
        final FloatImage[] basisReponses =
            computeBasisResponses( frameSet,
                                   frameRange,
                                   borderMask,
                                   windowSize,
                                   spatialKernel,
                                   gaussianFirstDerivative( windowSize,
                                                            sigma ),
                                   gaussianSecondDerivative( windowSize,
                                                             sigma ) );
        // Gram matrix of the ten basis functions under the weight w(slice)·w(row)·w(col). Because
        // the weight is symmetric, each linear and cross term is orthogonal to all other terms in
        // exact arithmetic. The inverse therefore maps a linear or cross response to its
        // coefficient through the diagonal entry alone.
        final double[][] correlation = new double[BASIS_COUNT][BASIS_COUNT];
        int coefficient0, coefficient1;
        for ( coefficient0 = 0; coefficient0 < BASIS_COUNT; coefficient0++ ) {
            for ( coefficient1 = 0; coefficient1 < BASIS_COUNT; coefficient1++ ) {
                correlation[coefficient0][coefficient1] = basisInnerProduct( coefficient0,
                                                                             coefficient1,
                                                                             spatialKernel );
                correlation[coefficient1][coefficient0] =
                    correlation[coefficient0][coefficient1];
            }
        }
        // The inverse of the Gram matrix maps the weighted responses to least-squares coefficients
        // of the local polynomial fit.
        final double[][] sensitivity = DoubleMatrix.inverse( correlation );
        ArrayChecks.checkDoubleArray2D( correlation );
        final FloatImage[] temporaryImages = null;
        ArrayChecks.checkDoubleArray4D( basisTable );
        // Releases the table; a later call needs buildBasisTable first, or basisInnerProduct
        // throws NullPointerException on the null table.
        basisTable = null;
        // Linear and cross terms (1, 2, 3, 7, 8, 9) are scaled in place by their diagonal entry of
        // the inverse. Image 0 keeps its raw values.
        MatrixPrinter.scaleInPlace( (float) sensitivity[1][1],
                                          ( (FloatGrid) basisReponses[1] )
                                              .getPixels() );
        MatrixPrinter.scaleInPlace( (float) sensitivity[2][2],
                                          ( (FloatGrid) basisReponses[2] )
                                              .getPixels() );
        MatrixPrinter.scaleInPlace( (float) sensitivity[3][3],
                                          ( (FloatGrid) basisReponses[3] )
                                              .getPixels() );
        // Each squared-term image n becomes sensitivity[n][n]·r[n] + sensitivity[n][0]·r[0], with
        // its own pixel array given as the destination. Only the constant term's coupling is drawn
        // on; the couplings between squared terms in the inverse are not used.
        MatrixPrinter
            .linearCombine( (float) sensitivity[4][4],
                                        ( (FloatGrid) basisReponses[4] )
                                            .getPixels(),
                            (float) sensitivity[4][0],
                            ( (FloatGrid) basisReponses[0] )
                                .getPixels(),
                            ( (FloatGrid) basisReponses[4] )
                                .getPixels() );
        MatrixPrinter
            .linearCombine( (float) sensitivity[5][5],
                                        ( (FloatGrid) basisReponses[5] )
                                            .getPixels(),
                            (float) sensitivity[5][0],
                            ( (FloatGrid) basisReponses[0] )
                                .getPixels(),
                            ( (FloatGrid) basisReponses[5] )
                                .getPixels() );
        MatrixPrinter
            .linearCombine( (float) sensitivity[6][6],
                                        ( (FloatGrid) basisReponses[6] )
                                            .getPixels(),
                            (float) sensitivity[6][0],
                            ( (FloatGrid) basisReponses[0] )
                                .getPixels(),
                            ( (FloatGrid) basisReponses[6] )
                                .getPixels() );
        MatrixPrinter.scaleInPlace( (float) sensitivity[7][7],
                                          ( (FloatGrid) basisReponses[7] )
                                              .getPixels() );
        MatrixPrinter.scaleInPlace( (float) sensitivity[8][8],
                                          ( (FloatGrid) basisReponses[8] )
                                              .getPixels() );
        MatrixPrinter.scaleInPlace( (float) sensitivity[9][9],
                                          ( (FloatGrid) basisReponses[9] )
                                              .getPixels() );
        // Prints a header, then a summary of each coefficient image labelled 1 to 10.
        System.out.println( decryptString( "" ) );
        for ( int index = 0; index < BASIS_COUNT; index++ ) {
            MatrixPrinter.print( decryptString( "" ) + ( index + 1 ) + "",
                              FloatGridIO
                                    .summarize( basisReponses[index] ) );
        }
        return basisReponses;
    }

    static final float[][][][]
        computeTensors( final FloatImage[] frameSet,
                        final float[][] borderMask,
                        final int windowSize,
                        final double sigma,
                        final double sigmaThreshold,
                        final double orthogonality ) throws Exception {
        int row, col;
        final int timeSlices = frameSet.length;
        final int imageHeight = frameSet[0].getHeight(),
            imageWidth = frameSet[0].getWidth();
        int index;
        // The middle slice is the frame analysed: with 11 frames it is index 5, and frameRange
        // limits the output to that frame over the whole image.
        final int currentFrame = ( timeSlices / 2 );
        final int frameOrigin = windowSize / 2;
        final int[][] frameRange = new int[][] { { 0, imageWidth - 1 },
            { 0, imageHeight - 1 }, { currentFrame, currentFrame } };
        double beta = sigmaThreshold, sigmaValue = sigma,
            sigmaKernel = orthogonality;
        // Parameters that are not positive are replaced by defaults or
        // derived from the other parameters.
        if ( beta <= 0. )
            beta = 0.005;
        // The derived sigma makes the Gaussian fall to beta at the window edge,
        // exp(-frameOrigin²/(2σ²)) = beta. With windowSize 11 and beta 0.005, σ = 5/√(−2·ln 0.005)
        // = 5/√10.60 ≈ 1.54. beta must stay below 1, otherwise sigma comes out NaN or infinite.
        if ( sigmaValue <= 0. )
            sigmaValue =
                (double) frameOrigin / Math.sqrt( -2. * Math.log( beta ) );
        // The default gradient weight is 1/(8σ²); for σ = 1.6 it is 1/20.48 ≈ 0.0488. main passes
        // positive values for all three parameters, so none of these defaults is used there.
        if ( sigmaKernel <= 0. )
            sigmaKernel = 1. / ( 8. * sigmaValue * sigmaValue );
        // Compute the basis functions
        final FloatImage[] resampledBasis =
            computeBasisImages( frameSet,
                                frameRange,
                                borderMask,
                                windowSize,
                                sigmaValue );
        Assert.check( resampledBasis.length == BASIS_COUNT );
        // Pixels are addressed as row·imageWidth + col, so each getPixels array is taken to be
        // row-major with width·height entries.
        final float[][] pixelData = new float[BASIS_COUNT][];
        for ( index = 0; index < BASIS_COUNT; index++ ) {
            pixelData[index] = ( (FloatGrid) resampledBasis[index] )
                .getPixels();
        }
        // With H = [[c4,c7,c8],[c7,c5,c9],[c8,c9,c6]] the symmetric second-order coefficients and
        // g = (c1,c2,c3), each tensor is H·H + sigmaKernel·g·gᵀ. It is therefore symmetric and, up
        // to rounding, positive semidefinite.
        final float[][][][] tensors =
            new float[imageHeight][imageWidth][3][3];
        float[][] tensor;
        // Calculate tensors
        for ( row = 0; row < imageHeight; row++ ) {
            index = row * imageWidth;
            for ( col = 0; col < imageWidth; col++, index++ ) {
                tensor = tensors[row][col];
                // Each entry is a row of H dotted with a column of H plus the gradient term. Entry
                // (0,1), for example, is c4·c7 + c7·c5 + c8·c9 + sigmaKernel·c1·c2, written with
                // c7 factored out.
                tensor[0][0] =
                    (float) ( pixelData[4][index] * pixelData[4][index]
                        + pixelData[7][index] * pixelData[7][index]
                        + pixelData[8][index] * pixelData[8][index]
                        + sigmaKernel
                        * ( pixelData[1][index] * pixelData[1][index] ) );
                tensor[1][1] =
                    (float) ( pixelData[7][index] * pixelData[7][index]
                        + pixelData[5][index] * pixelData[5][index]
                        + pixelData[9][index] * pixelData[9][index]
                        + sigmaKernel
                        * ( pixelData[2][index] * pixelData[2][index] ) );
                tensor[2][2] =
                    (float) ( pixelData[8][index] * pixelData[8][index]
                        + pixelData[9][index] * pixelData[9][index]
                        + pixelData[6][index] * pixelData[6][index]
                        + sigmaKernel
                        * ( pixelData[3][index] * pixelData[3][index] ) );
                tensor[0][1] =
                    (float) ( ( pixelData[4][index] + pixelData[5][index] )
                        * pixelData[7][index]
                        + pixelData[8][index] * pixelData[9][index]
                        + sigmaKernel
                        * ( pixelData[1][index] * pixelData[2][index] ) );
                // Off-diagonal entries are mirrored, so only three of them are computed.
                tensor[1][0] = tensor[0][1];
                tensor[0][2] =
                    (float) ( ( pixelData[4][index] + pixelData[6][index] )
                        * pixelData[8][index]
                        + pixelData[7][index] * pixelData[9][index]
                        + sigmaKernel
                        * ( pixelData[1][index] * pixelData[3][index] ) );
                tensor[2][0] = tensor[0][2];
                tensor[1][2] =
                    (float) ( ( pixelData[5][index] + pixelData[6][index] )
                        * pixelData[9][index]
                        + pixelData[7][index] * pixelData[8][index]
                        + sigmaKernel
                        * ( pixelData[2][index] * pixelData[3][index] ) );
                tensor[2][1] = tensor[1][2];
            }
        }
        return tensors;
    }

    /**
     * For each pixel, replaces T in place by T − λI, where λ is the third eigenvalue MathUtil
     * reports. This shifts every eigenvalue by λ and makes the tensor singular along λ's
     * eigenvector; which eigenvalue sits in slot 2 depends on MathUtil's ordering. A NaN
     * eigenvalue prints the tensor and its eigenvalues and exits with status 1 before that pixel
     * changes, although earlier pixels are already shifted.
     */
    static final void validateTensors( final float[][][][] tensors ) {

        final int imageHeight = tensors.length, imageWidth = tensors[0].length;
        // One eigenvalue buffer is reused for every pixel.
        final double[] eigenvalues0 = new double[3];
        double eigenvalue;

        // Analyze tensor field: Find eigenvalues and regularize
        for ( int row = 0; row < imageHeight; row++ ) {
            final float[][][] tensors0 = tensors[row];
            for ( int col = 0; col < imageWidth; col++ ) {
                final float[][] tensor0 = tensors0[col];
                MathUtil.eigenvalues3x3( tensor0,
                                             eigenvalues0 );
                eigenvalue = eigenvalues0[2];
                if ( NanCheck.indexOfNaN( eigenvalues0 ) >= 0 ) {
                    MatrixPrinter.print( decryptString( "" ),
                                      tensor0 );
                    MatrixPrinter.print( decryptString( "" ),
                                      eigenvalues0 );
                    System.exit( 1 );
                }
                tensor0[ORIGIN][ORIGIN] -= (float) eigenvalue;
                tensor0[1][1] -= (float) eigenvalue;
                tensor0[2][2] -= (float) eigenvalue;
            }
        }
    }

    // Function to convolve a matrix with a separable kernel

    static final float[][]
        separableConvolve( final float[][] image,
                           final double[] spatialKernel ) {
        // Rows are convolved first into rawData, then columns into a new array; the input is left
        // untouched. Samples outside the image count as zero and the kernel is not normalized, so
        // border sums cover fewer taps. Applied to the border mask, this yields the weighted mask
        // sum that smoothFeatures divides by.
        double rawValue;
        int arrayIndex;
        final int imageHeight = image.length, imageWidth = image[0].length;
        final int windowSize = spatialKernel.length;
        final int frameOrigin = windowSize / 2;
        float[] inputRow;
        final float[][] rawData = new float[imageHeight][imageWidth];
        final float[][] outputData =
            new float[imageHeight][imageWidth];
        // Convolve along rows
        for ( int row = 0; row < imageHeight; row++ ) {
            inputRow = image[row];
            for ( int col = 0; col < imageWidth; col++ ) {
                rawValue = 0.;
                for ( int index = 0; index < windowSize; index++ ) {
                    // For an 11-tap kernel at column 0, indices col+index−5 are negative for index
                    // 0..4 and skipped, so taps 5..10 contribute. A `break` past the end is enough
                    // because arrayIndex grows with index.
                    arrayIndex = col + index - frameOrigin;
                    if ( arrayIndex < 0 )
                        continue;
                    if ( arrayIndex >= imageWidth )
                        break;
                    rawValue += spatialKernel[index]
                        * inputRow[arrayIndex];
                }
                rawData[row][col] = (float) rawValue;
            }
        }
        // Convolve along cols
        for ( int col = 0; col < imageWidth; col++ ) {
            for ( int row = 0; row < imageHeight; row++ ) {
                rawValue = 0.;
                for ( int index = 0; index < windowSize; index++ ) {
                    arrayIndex = row + index - frameOrigin;
                    if ( arrayIndex < 0 )
                        continue;
                    if ( arrayIndex >= imageHeight )
                        break;
                    rawValue += spatialKernel[index]
                        * rawData[arrayIndex][col];
                }
                outputData[row][col] = (float) rawValue;
            }
        }
        ArrayChecks.checkFloatArray2D( rawData );
        return outputData;
    }

    static final double[][][]
        buildFeatureVolume( final float[][][][] tensors ) {
        // Expands each tensor into 25 maps: the entries xx, yy, zz, xy, xz, yz times monomials of
        // x = col+1 and y = row+1 up to degree 2. These are the distinct terms of SᵀTS, where S
        // maps the six coefficients plus a trailing 1 to (u, v, 1), with u = a0·x + a1·y + a2 and
        // v = a3·x + a4·y + a5. For example, at row 0, col 2 we have x = 3 and y = 1, so map 0 is
        // 9·xx and map 7 is 3·xx.
        final int imageHeight = tensors.length, imageWidth = tensors[0].length;
        double coordI, coordJ;
        int row, col;
        double posX, posY, posXY;
        final double[][][] featureMaps =
            new double[25][imageHeight][imageWidth];
        // Create feature vector
        for ( row = 0; row < imageHeight; row++ ) {
            posY = (double) ( row + 1 );
            coordJ = posY * posY;
            final float[][][] tensors2 = tensors[row];
            for ( col = 0; col < imageWidth; col++ ) {
                posX = (double) ( col + 1 );
                coordI = posX * posX;
                posXY = posX * posY;
                final float[][] tensor2 = tensors2[col];
                final float xx = tensor2[ORIGIN][ORIGIN],
                    yy = tensor2[1][1], zz = tensor2[2][2],
                    xy = tensor2[ORIGIN][1], xz =
                        tensor2[ORIGIN][2], yz = tensor2[1][2];
                featureMaps[0][row][col] = coordI * xx;
                featureMaps[1][row][col] = coordJ * xx;
                featureMaps[2][row][col] = xx;
                featureMaps[3][row][col] = coordI * yy;
                featureMaps[4][row][col] = coordJ * yy;
                featureMaps[5][row][col] = yy;
                featureMaps[6][row][col] = zz;
                featureMaps[7][row][col] = posXY * xx;
                featureMaps[8][row][col] = posX * xx;
                featureMaps[9][row][col] = coordI * xy;
                featureMaps[10][row][col] = posXY * xy;
                featureMaps[11][row][col] = posX * xy;
                featureMaps[12][row][col] = posX * xz;
                featureMaps[13][row][col] = posY * xx;
                featureMaps[14][row][col] = coordJ * xy;
                featureMaps[15][row][col] = posY * xy;
                featureMaps[16][row][col] = posY * xz;
                featureMaps[17][row][col] = xy;
                featureMaps[18][row][col] = xz;
                featureMaps[19][row][col] = posXY * yy;
                featureMaps[20][row][col] = posX * yy;
                featureMaps[21][row][col] = posX * yz;
                featureMaps[22][row][col] = posY * yy;
                featureMaps[23][row][col] = posY * yz;
                featureMaps[24][row][col] = yz;
            }
        }
        // Saves the maps as they stand, before masking and smoothing.
        CompositeWrapper
            .saveDoubleSlice( "",
                                   featureMaps,
                                   32,
                                   32 );
        return featureMaps;
    }

    // Masks the border of each feature map and smooths it with a normalized
    // separable Gaussian convolution.
    static final void smoothFeatures( final double[][][] featureMaps,
                                      final float[][] borderMask ) {
        int imageWidth, imageHeight, timeSlices;
        int row, col, slice;
        // Fixed 41-tap Gaussian with sigma 6.5, independent of the analysis window size.
        final int windowSize = 41;
        final int frameOrigin = windowSize / 2;
        final double sigma = 6.5;
        // Get dimensions
        timeSlices = featureMaps.length;
        imageHeight = featureMaps[0].length;
        imageWidth = featureMaps[0][0].length;
        final double[] spatialKernel = gaussianKernel( windowSize, sigma );
        double[][] summedImage, outputData;
        int arrayIndex;
        double[] outputRow, summedRow;
        double rawValue;
        // Mask border pixels
        System.out.println( decryptString( "" ) );
        // The masking loop covers exactly 25 maps while the smoothing loop uses
        // featureMaps.length, so the two agree for the 25 maps buildFeatureVolume produces.
        for ( slice = 0; slice < 25; slice++ ) {
            final double[][] slicedImage = featureMaps[slice];
            for ( row = 0; row < imageHeight; row++ ) {
                outputRow = slicedImage[row];
                for ( col = 0; col < imageWidth; col++ ) {
                    outputRow[col] *= borderMask[row][col];
                }
            }
        }
        System.out.println( decryptString( "" ) );
        MatrixPrinter
            .print( decryptString( "" ),
                              CompositeWrapper.summarizeDoubleFrame( featureMaps, ORIGIN ) );
        System.out.println( "" );
        // The denominator is computed once and shared by every map, since all maps use the same
        // mask. Border pixels with mask 0 get a weighted average of nearby interior values instead
        // of being pulled toward zero.
        final float[][] summedMask =
            separableConvolve( borderMask, spatialKernel );
        ArrayChecks.checkFloatArray2D( null );
        // mapData is reused for every slice. The row pass fills it completely before the column
        // pass reads it, so writing column results back into featureMaps[slice] cannot disturb
        // values still needed.
        final double[][] mapData = new double[imageHeight][imageWidth];
        // Convolve along rows
        for ( slice = 0; slice < timeSlices; slice++ ) {
            summedImage = featureMaps[slice];
            for ( row = 0; row < imageHeight; row++ ) {
                summedRow = summedImage[row];
                for ( col = 0; col < imageWidth; col++ ) {
                    rawValue = 0.;
                    for ( int index = 0; index < windowSize; index++ ) {
                        arrayIndex = col + index - frameOrigin;
                        if ( arrayIndex < 0 )
                            continue;
                        if ( arrayIndex >= imageWidth )
                            break;
                        rawValue += spatialKernel[index]
                            * summedRow[arrayIndex];
                    }
                    mapData[row][col] = rawValue;
                }
            }
            // Convolve along cols
            for ( col = 0; col < imageWidth; col++ ) {
                for ( row = 0; row < imageHeight; row++ ) {
                    rawValue = 0.;
                    for ( int index = 0; index < windowSize; index++ ) {
                        arrayIndex = row + index - frameOrigin;
                        if ( arrayIndex < 0 )
                            continue;
                        if ( arrayIndex >= imageHeight )
                            break;
                        rawValue += spatialKernel[index]
                            * mapData[arrayIndex][col];
                    }
                    outputData = featureMaps[slice];
                    // Double.MIN_VALUE keeps the denominator above zero. Where the blurred mask is
                    // 0, every contributing feature was masked to 0 as well, so the result is 0.
                    // The quotient is cast to float, so smoothed features carry single precision.
                    outputData[row][col] = (float) ( rawValue
                        / ( summedMask[row][col] + Double.MIN_VALUE ) );
                }
            }
        }
        ArrayChecks.checkDoubleArray2D( mapData );
        ArrayChecks.checkFloatArray2D( summedMask );
        ArrayChecks.checkDoubleArray( spatialKernel );
    }

    static final double[][][][]
        reshapeToPatches( final double[][][] featureMaps ) {
        // Arrange the feature maps into a 7x7 matrix per pixel.
        final int timeSlices = featureMaps.length;
        final int imageHeight = featureMaps[0].length,
            imageWidth = featureMaps[0][0].length;
        Assert.check( timeSlices == 25 );
        // Lists, in row-major order, which of the 25 maps fills each cell of the 7x7 matrix. The
        // table is symmetric, since cells (0,1) and (1,0) both take map 7, and maps 0..6 lie on
        // the diagonal. The last row, for instance, takes maps 12, 16, 18, 21, 23, 24 and 6: x·xz,
        // y·xz, xz, x·yz, y·yz, yz and zz.
        final int[] componentRange = new int[] { 0, 7, 8, 9, 10, 11, 12,
            7, 1, 13, 10, 14, 15, 16, 8, 13, 2, 11, 15, 17, 18,
            9, 10, 11, 3, 19, 20, 21, 10, 14, 15, 19, 4, 22, 23,
            11, 15, 17, 20, 22, 5, 24, 12, 16, 18, 21, 23, 24, 6 };
        Assert.check( componentRange.length == 49 );
        final double[][][][] patchCollection =
            new double[imageHeight][imageWidth][7][7];
        double[][] polynomial;
        int index, arrayIndex, row, col;
        for ( row = 0; row < imageHeight; row++ ) {
            for ( col = 0; col < imageWidth; col++ ) {
                // index runs from 0 to 48 across the two nested loops, walking componentRange in
                // step with the matrix cells.
                index = 0;
                polynomial = patchCollection[row][col];
                for ( arrayIndex = 0; arrayIndex < 7; arrayIndex++ )
                    for ( int index0 = 0; index0 < 7; index0++, index++ )
                        polynomial[arrayIndex][index0] =
                            featureMaps[componentRange[index]][row][col];
            }
        }
        return patchCollection;
    }

    static final double[][][]
        solveLinearSystems( final double[][][][] patchCollection ) {
        // Minimizes the per-pixel quadratic form with its seventh variable fixed at 1. Setting the
        // gradient over the first six variables to zero gives M[0..5][0..5]·a = −M[0..5][6].
        final int imageHeight = patchCollection.length,
            imageWidth = patchCollection[0].length;
        int row, col;
        double[][] polynomial;
        // The matrix and right-hand side are refilled at each pixel before the solve.
        final double[][] coefficientMatrix =
            new double[6][6];
        final double[] coefficientVector = new double[6];
        final double[][][] coefficientMaps =
            new double[imageHeight][imageWidth][];
        // Solve linear system
        for ( row = 0; row < imageHeight; row++ )
            for ( col = 0; col < imageWidth; col++ ) {
                polynomial = patchCollection[row][col];
                for ( int index = 0; index < 6; index++ ) {
                    coefficientVector[index] = -polynomial[index][6];
                    for ( int index0 = 0; index0 < 6; index0++ )
                        coefficientMatrix[index][index0] = polynomial[index][index0];
                }
                try {
                    coefficientMaps[row][col] = DoubleMatrix
                        .solve( coefficientMatrix, coefficientVector );
                } catch ( Exception exception ) {
                    System.out.println( decryptString( "" ) );
                    coefficientMaps[row][col] = new double[6];
                }
            }
        return coefficientMaps;
    }

    static final float[][][]
        extractFlowComponents( final double[][][] coefficientMaps ) {
        // Evaluates the two linear fields at each pixel with the same 1-based coordinates as
        // buildFeatureVolume, negated: values[1] gets −(a0·x + a1·y + a2) and values[0] gets
        // −(a3·x + a4·y + a5). For example, coefficients (0.01, 0, −0.5, 0, 0, 0.2) at row 0, col
        // 9 (x 10, y 1) give values[1] = −(0.1 − 0.5) = 0.4 and values[0] = −0.2.
        final int imageHeight = coefficientMaps.length,
            imageWidth = coefficientMaps[0].length;
        float[] outputU, outputV;
        int row, col;
        double system[];
        final float[][][] values = new float[2][imageHeight][imageWidth];
        // The loops run from 1 so that row and col serve directly as coordinates, with −1 applied
        // only for array access.
        for ( row = 1; row <= imageHeight; row++ ) {
            outputU = values[1][row - 1];
            outputV = values[ORIGIN][row - 1];
            for ( col = 1; col <= imageWidth; col++ ) {
                system = coefficientMaps[row - 1][col - 1];
                outputU[col - 1] = (float) -( system[ORIGIN] * col
                    + system[1] * row + system[2] );
                outputV[col - 1] = (float) -( system[3] * col
                    + system[4] * row + system[5] );

            }
        }
        return values;
    }

    public static final void main( final String[] commandLine ) {

        // Sets the number of decimal places used by the printing calls below.
        MatrixPrinter.setDecimalPlaces( 4 );
        try {

            // Populate command line parameters

            final ArgParser flags = new ArgParser( commandLine );

            // Expects four options: the sample frame path, the centre frame index, the output name
            // and the method path. A failed parse exits with status 1.
            if ( flags.parse( "- string frame - int index - string output - string method" ) == null )
                System.exit( 1 );

            final String SAMPLE_FRAME_PATH = flags.getString( 0 );
            final Integer frameNumber = flags.getInteger( 1 );
            final String filename1 = flags.getString( 2 ),
                method = flags.getString( 3 );
            System.out.println( decryptString( "" )
                + SAMPLE_FRAME_PATH );
            System.out.println( decryptString( "" ) + frameNumber );
            System.out.println( decryptString( "" ) + filename1 );
            System.out.println( decryptString( "" ) + method );

            // method must name an existing file; otherwise an Error is thrown.
            if ( !new File( method ).exists() )
                throw new Error( decryptString( "" ) + method );
            final int windowSize = 11;
            final int inputFrameIndex = frameNumber;
            // frameBase is the first frame number loaded. For frameNumber 20 and window 11, frames
            // 15..25 go into slots 0..10.
            final int frameBase = inputFrameIndex - windowSize / 2;
            final FloatImage[] frameSet = new FloatImage[windowSize];
            Grid readAny;
            final DecimalFormat frameNames = new DecimalFormat( decryptString( "" ) );
            // Load sequence
            for ( int frameOffset = frameBase; frameOffset <= inputFrameIndex
                + windowSize / 2; frameOffset++ ) {
                // Each path is the sample path without its extension, plus the frame number
                // formatted by frameNames, plus the sample's extension. Only the first grid
                // readAny returns is used.
                readAny = ImageConverter.readAny( Utils
                    .removeExtension( SAMPLE_FRAME_PATH )
                    + "" + frameNames.format( frameOffset ) + Utils.getExtension( SAMPLE_FRAME_PATH ) )[0];
                frameSet[frameOffset - frameBase] = new FloatGrid( readAny );
            }

            final int imageHeight = frameSet[0].getHeight(),
                imageWidth = frameSet[0].getWidth();

            // Must run before computeTensors: basisInnerProduct reads the table and
            // computeBasisImages releases it.
            buildBasisTable( windowSize );

            // Calculate tensors
            final float[][][][] tensors = computeTensors( frameSet,
                                                          null,
                                                          windowSize,
                                                          1.6,
                                                          0.0076,
                                                          0.00390625 );

            // NaN checks surround validateTensors, which itself exits if an eigenvalue is NaN.
            NanCheck.checkNaN( decryptString( "" ),
                                                 tensors );
            ArrayChecks.checkObjectArray( frameSet );
            // Subtract an eigenvalue from each tensor's diagonal
            validateTensors( tensors );
            NanCheck.checkNaN( decryptString( "" ),
                                                 tensors );

            // Features are built from the shifted tensors; border masking happens later, inside
            // smoothFeatures.
            final double[][][] featureMaps = buildFeatureVolume( tensors );
            ArrayChecks.checkFloatArray4D( tensors );

            // Compute weights
            final float[][] borderMask = new float[imageHeight][imageWidth];
            // windowSize 11 zeros a 5-pixel frame around the image and sets the rest to 1.
            applyBorderMask( borderMask, windowSize );
            smoothFeatures( featureMaps, borderMask );

            // Arrange the features into per-pixel systems
            final double[][][][] patchCollection =
                reshapeToPatches( featureMaps );

            ArrayChecks.checkDoubleArray3D( featureMaps );
            // Solve the per-pixel linear systems
            final double[][][] coefficientMaps =
                solveLinearSystems( patchCollection );
            ArrayChecks.checkDoubleArray4D( patchCollection );

            // Extract the flow components
            final float[][][] values =
                extractFlowComponents( coefficientMaps );
            ArrayChecks.checkDoubleArray3D( coefficientMaps );

            // Save resulting flow field
            FloatGrids.getRange( decryptString( "" ),
                                         values[ORIGIN],
                                         null );
            FloatGrids.getRange( decryptString( "" ),
                                         values[1],
                                         null );

            FlowUtil.writeFloatFlow( filename1 + decryptString( "" ),
                                                 values );

        } catch ( final Exception fault ) {
            // An exception from any step ends up here and is passed to Assert.fatal.
            Assert.fatal( fault );
        }
    }

    /**
     * XORs each character with a key from a five-value cycle chosen by position modulo 5, so the
     * output has the same length as the input. Applying it twice returns the input, because XOR
     * with the same key undoes itself.
     */
    private static String decryptString( String str ) {
        char[] chars = str.toCharArray();
        int k;
        for( int i = 0, size = chars.length ; i < size ; i++ ) {
            switch( i % 5 ) {
                case 0 :
                    k = 91;
                    break;
                case 1 :
                    k = 80;
                    break;
                case 2 :
                    k = 68;
                    break;
                case 3 :
                    k = 125;
                    break;
                default :
                    k = 105;
            }
            chars[i] = ( char )( chars[i]^k );
        }
        return new String( chars );
    }
}
