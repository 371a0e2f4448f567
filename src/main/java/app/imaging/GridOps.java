/*
 * Static helpers that work on Grid planes, most of them one row at a time through readRegion and
 * writeRegion with a scratch stripe the width of a row, treating values as 0...4095. They clear,
 * average, gamma-correct, blend, warp, randomise, speckle and compare grids, with each *All method
 * applying its single-grid method to every grid in an array. Size checks go through ImageConverter
 * before a helper loops. main reads images through ImageConverter, picks an operation by its first
 * argument, and writes results back through ImageConverter.
 */
package app.imaging;

import app.Assert;
import filters.ColorPlaneTool;
import filters.EdgeDetector;
import numeric.RandomGenerator2;

public final class GridOps {

    public static final void clearAll(Grid[] grids) {
        for (int i = 0; i < grids.length; i++) {
            clear(grids[i]);
        }
    } // clearAll().


    /**
     * Region bounds are inclusive, hence width - 1 and height - 1 to cover the whole grid.
     */
    public static final void clear(Grid grid) {
        grid.fillRegion(0, 0, grid.getWidth() - 1, grid.getHeight() - 1, (short) 0);
    } // clear().


    /**
     * Only the first input is size-checked against the output, so every input must share its width
     * and height; at least one input is needed.
     */
    public static final void averageInto(Grid[] inPlaces, Grid average) {
        ImageConverter.checkSize(inPlaces[0], average);
        int height = inPlaces[0].getHeight();
        int width = inPlaces[0].getWidth();
        int n = inPlaces.length;
        short[][] stripes = new short[n][width];
        short[] stripe = new short[width];
        for (int row = 0; row < height; row++) {
            for (int i = 0; i < n; i++) {
                inPlaces[i].readRegion(0, row, width - 1, row, stripes[i]);
            }
            for (int col = 0; col < width; col++) {
                int value = 0;
                for (int i = 0; i < n; i++) {
                    // Sums in an int so that many 4095 values cannot overflow a short; the
                    // division then truncates, e.g. 100 and 101 give 201 / 2 = 100.
                    value += stripes[i][col];
                }
                value /= n;
                stripe[col] = (short) value;
            }
            average.writeRegion(0, row, width - 1, row, stripe);
        } // for rows.
    } // averageInto().


    /**
     * Reads all n rows but sums only the first nToAverage; with n = 4, nToAverage = 2 and values
     * 400 and 800, the result is 1200 / 4 = 300.
     */
    public static final void averageFirst(Grid[] inPlaces, int nToAverage, Grid average) {
        // Sums the first nToAverage images and divides by the total number of images.
        ImageConverter.checkSize(inPlaces[0], average);
        int height = inPlaces[0].getHeight();
        int width = inPlaces[0].getWidth();
        int n = inPlaces.length;
        short[][] stripes = new short[n][width];
        short[] stripe = new short[width];
        for (int row = 0; row < height; row++) {
            for (int i = 0; i < n; i++) {
                inPlaces[i].readRegion(0, row, width - 1, row, stripes[i]);
            }
            for (int col = 0; col < width; col++) {
                int value = 0;
                for (int i = 0; i < nToAverage; i++) {
                    value += stripes[i][col];
                }
                value /= n;
                stripe[col] = (short) value;
            }
            average.writeRegion(0, row, width - 1, row, stripe);
        } // for rows.
    } // averageFirst().


    public static final void gammaAll(Grid[] channels, double exponent) {
        for (int i = 0; i < channels.length; i++) {
            gamma(channels[i], exponent);
        }
    } // gammaAll().


    public static final void gamma(Grid grid, double exponent) {
        int height = grid.getHeight();
        int width = grid.getWidth();
        short[] scratchStripe = new short[width]; // Used to gather one row at a time.
        double maxIntensity = (4096 - 1);
        for (int row = 0; row < height; row++) {
            grid.readRegion(0, row, width - 1, row, scratchStripe);
            for (int col = 0; col < width; col++) {
                // There might be small errors due to round-off here,
                // since only 256 intensity values are used.
                double p = scratchStripe[col];
                // Normalises to 0...1, raises to the exponent and scales back with +0.5 for
                // rounding; e.g. 1024 with exponent 0.5 gives 0.25006, then 0.50006, then 2047.75
                // + 0.5, which is 2048.
                double x = p / (maxIntensity);
                double y = Math.pow(x, exponent);
                short result = (short) (maxIntensity * y + 0.5);
                scratchStripe[col] = result;
            }
            grid.writeRegion(0, row, width - 1, row, scratchStripe);
        } // for rows.
    } // gamma ().


    public static final void blend(Grid[] layersA, Grid[] layersB, Grid blendMask, Grid[] result) {
        // Blend two sets of layers, with blendMask giving the degree of blend at each point.
        // If blendMask[x][y] = 0, the result will use only layersB[x][y];
        // if blendMask[x][y] = 4095, the result will use only layersA[x][y];
        // in general the result at each (x, y) is a weighted average:
        // result[x][y] = (blend[x][y] * layersA[x][y] + (4095 - blend[x][y]) * layersB[x][y]) / 4095;
        ImageConverter.checkSizeWithMessage(layersA[0], layersB[0], xorDecode(""));
        ImageConverter.checkSizeWithMessage(layersA[0], result[0], xorDecode(""));
        ImageConverter.checkSizeWithMessage(layersA[0], blendMask, xorDecode(""));
        ImageConverter.computeRange(xorDecode(""), blendMask, null);
        int height = layersA[0].getHeight();
        int width = layersA[0].getWidth();
        int numLayers = layersA.length;
        // layersB and result may hold more layers than layersA; only the first layersA.length of
        // each are blended.
        Assert.check(layersB.length >= layersA.length);
        Assert.check(result.length >= layersA.length);
        short[] scratchStripeA = new short[width]; // Used to gather one row at a time.
        short[] scratchStripeB = new short[width]; // Used to gather one row at a time.
        short[] scratchStripeBlendMask = new short[width]; // Used to gather one row at a time.
        float max = (4096 - 1);
        for (int row = 0; row < height; row++) {
            // Read the entire blendMask for this row.
            blendMask.readRegion(0, row, width - 1, row, scratchStripeBlendMask);
            // Process one layer at a time.
            for (int i = 0; i < numLayers; i++) {
                // Read the scratch pads from the layers we're processing.
                layersA[i].readRegion(0, row, width - 1, row, scratchStripeA);
                // Both rows are read in full before the result row is written, so result[i] may be
                // the same grid as layersA[i] or layersB[i].
                layersB[i].readRegion(0, row, width - 1, row, scratchStripeB);
                for (int col = 0; col < width; col++) {
                    float blend = scratchStripeBlendMask[col] / max; 
                    // The blend is truncated, not rounded, and stored back into stripe A; e.g.
                    // mask 2048, A = 1000, B = 3000 gives 500.12 + 1499.63, which is 1999.
                    scratchStripeA[col] = (short) (blend * scratchStripeA[col] + (1f - blend) * scratchStripeB[col]);
                }
                result[i].writeRegion(0, row, width - 1, row, scratchStripeA);
            } // For all layers.
        } // For all rows.
    } // blend().


    public static final void warp(Grid[] layers, Grid[] result, float[][] xDisplacements, float[][] yDisplacements) {
        // Addends to x and y (column and row) coordinates that
        // sample the input channel grids:
        // result(x, y) = layers(x + xDisplacements[y][x], y + yDisplacements[y][x]).
        // Each of xDisplacements, yDisplacements must be no larger
        // than the output image.
        Assert.check(layers != result);
        // Here width holds the first dimension of the displacement arrays and height the second,
        // matching how the loops use them: rows over the first index, columns over the second.
        int width = xDisplacements.length;
        int height = xDisplacements[0].length;
        int n = result.length;
        // The check on the arrays only compares the two array references; each output row is
        // written while input layers are still sampled, so input and output grids must be
        // distinct.
        ImageConverter.checkChannelSizes(layers, result);
        Assert.reportFailure(xDisplacements.length <= result[0].getHeight(), xorDecode(""));
        Assert.reportFailure(xDisplacements[0].length <= result[0].getWidth(), xorDecode(""));
        Assert.reportFailure(yDisplacements.length <= result[0].getHeight(), xorDecode(""));
        Assert.reportFailure(yDisplacements[0].length <= result[0].getWidth(), xorDecode(""));
        short[] scratchStripe = result[0].newRow();
        for (int row = 0; row < width; row++) {
            for (int i = 0; i < n; i++) {
                Grid swatch = layers[i];
                for (int col = 0; col < height; col++) {
                    // Samples between pixels with ImageConverter.sampleBilinear at a fractional
                    // position; +0.5f then rounds to the nearest whole value.
                    float value = ImageConverter.sampleBilinear(swatch, col + xDisplacements[row][col], row + yDisplacements[row][col]);
                    scratchStripe[col] = (short) (value + 0.5f);
                }
                result[i].writeRegion(0, row, height - 1, row, scratchStripe);
            }
        }
    } // warp().


    public static final void fillRandomAll(Grid[] channels) {
        for (Grid i : channels) {
            fillRandom(i);
        }
    } // fillRandomAll().


    /**
     * Prints a label and the grid first, then fills each row with 4095 times a RandomGenerator2
     * float, truncated to a short.
     */
    public static final void fillRandom(Grid grid) {
        System.out.println(xorDecode("") + grid);
        int width = grid.getWidth();
        int height = grid.getHeight();
        short[] stripe = grid.newRow();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                stripe[x] = (short) (4095f * RandomGenerator2.nextFloat());
            }
            grid.writeRegion(0, y, width - 1, y, stripe);
        }
    } // fillRandom().


    public static final void fillRandomMathAll(Grid[] channels) {
        for (Grid i : channels) {
            fillRandomMath(i);
        }
    } // fillRandomMathAll().


    public static final void fillRandomMath(Grid grid) {
        System.out.println(xorDecode("") + grid);
        int width = grid.getWidth();
        int height = grid.getHeight();
        short[] stripe = grid.newRow();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Math.random lies in [0, 1), so truncation gives values from 0 to 4094.
                stripe[x] = (short) (4095.0 * Math.random());
            }
            grid.writeRegion(0, y, width - 1, y, stripe);
        }
    } // fillRandomMath().


    public static final void addSpeckleAll(Grid[] channels, int nSpots) {
        for (Grid i : channels) {
            addSpeckle(i, nSpots);
        }
    } // addSpeckleAll().


    /**
     * Each spot writes one pixel through setValue, which does no bounds check; coordinates are
     * truncated, and a spot landing on an earlier one overwrites it.
     */
    public static final void addSpeckle(Grid g, int nSpots) {
        System.out.println(xorDecode("") + g);
        int width = g.getWidth();
        int height = g.getHeight();
        // Pick random locations and insert some.
        for (int i = 0; i < nSpots; i++) {
            float x = width * RandomGenerator2.nextFloat(), y = height * RandomGenerator2.nextFloat();
            short value = (short) (4095f * RandomGenerator2.nextFloat());
            g.setValue ((int) x, (int) y, value);
        }
    } // addSpeckle().


    // Tools.

    public static final void printSize(String name, Grid[] layers) {
        // Prints the name, then the first layer's width and height, then the layer count, with
        // separators from xorDecode.
        System.out.println(name + layers[0].getWidth()+ xorDecode("") + layers[0].getHeight() + xorDecode("") +
                        layers.length);
    } // printSize().


    /**
     * Does not write a file; it runs ImageConverter.computeRange on each layer under the layer's
     * own name.
     */
    public static final void saveChannels(String filename, Grid[] layers) {
        for (int i = 0; i < layers.length; i++) {
            Grid layer = layers[i];
            ImageConverter.computeRange(layer.getName(), layer, null);
        }
    } // saveChannels().


    public static final void compareAll(String reportingLabel, Grid[] channels1, Grid[] channels2, Grid[] plot, int[] greatestDiscrepancy) {
        // Channels in arrays must have same width and height, and layers must be the same size.
        ImageConverter.checkChannelSizes(channels1, channels2);
        if (plot != null) {
            ImageConverter.checkChannelSizes(channels1, plot);
        }
        // A null record array is replaced with a zeroed one, so each comparison below has
        // somewhere to keep the running maximum.
        if (greatestDiscrepancy == null) {
            greatestDiscrepancy = new int[3];
        }
        int[] maxDifference = new int[3];
        maxDifference[2] = -1;
        for (int i = 0; i < channels1.length; i++) {
            Grid px = channels1[i], py = channels2[i], xPy = (plot != null) ? plot[i] : null;
            findMaxDifference(null, px, py, xPy, maxDifference);
            if (greatestDiscrepancy != null) {
                // Strict greater-than over a record that starts at 0 means only a channel with a
                // larger difference replaces it; e.g. maxima 7, 12, 12 keep the second channel's
                // location.
                if (maxDifference[2] > greatestDiscrepancy[2]) {
                    greatestDiscrepancy[0] = maxDifference[0];
                    greatestDiscrepancy[1] = maxDifference[1];
                    greatestDiscrepancy[2] = maxDifference[2];
                }
            }
        } // for layers.
        if ((reportingLabel != null) && (greatestDiscrepancy != null)) {
            System.out.println(reportingLabel + xorDecode("") + greatestDiscrepancy[2] + xorDecode("") +
                            greatestDiscrepancy[0]+ "" + greatestDiscrepancy[1]);
        }
    } // compareAll ().


    /**
     * Computes each pixel's absolute difference, optionally writes it to xPlot row by row, and
     * tracks the largest with its column and row.
     */
    public static final void findMaxDifference(String reportingLabel, Grid grid1, Grid grid2, Grid xPlot, int[] greatestDiscrepancy) {
        // Finds and optionally maps the differences in the two planes.
        // Pass xPlot as null if no map of the differences is wanted;
        // otherwise it receives the magnitudes of the differences.
        // Works for either BW images or color images.
        short[] stripe1 = grid1.newRow();
        short[] stripe2 = grid2.newRow();
        ImageConverter.checkSize(grid1, grid2);
        short[] scratchRow = null;
        if (xPlot != null) {
            ImageConverter.checkSize(grid1, xPlot);
            scratchRow = xPlot.newRow();
        }
        // maxValue starts at -1, so the first pixel is always recorded, even when both grids are
        // identical.
        int rows = grid1.getHeight(),
                cols = grid1.getWidth(),
                maxValue = -1,
                maxCol = -1,
                maxRow = -1;
        for (int y = 0; y < rows; y++) {
            grid1.readRegion(0, y, cols - 1, y, stripe1);
            grid2.readRegion(0, y, cols - 1, y, stripe2);
            for (int x = 0; x < cols; x++) {
                int difference = stripe1[x] - stripe2[x];
                if (difference < 0) {
                    difference = -difference;
                }
                if (scratchRow != null) {
                    scratchRow[x] = (short) difference;
                }
                // Strict greater-than keeps the first place, in row-major order, where the maximum
                // occurs; e.g. differences 5, 9, 9 record column 1.
                if (difference > maxValue) {
                    maxValue = difference;
                    maxCol = x;
                    maxRow = y;
                }
            }
            if (scratchRow != null) {
                xPlot.writeRegion(0, y, cols - 1, y, scratchRow);
            }
        } // End of calculation.
        if (reportingLabel != null) {
            System.out.println(reportingLabel + xorDecode("") + maxValue + xorDecode("") + maxCol + "" + maxRow);
        }
        if (greatestDiscrepancy != null) {
            Assert.check(greatestDiscrepancy.length >= 3);
            greatestDiscrepancy[0] = maxCol;
            greatestDiscrepancy[1] = maxRow;
            greatestDiscrepancy[2] = maxValue;
        }
    } // findMaxDifference ().


    /**
     * Exits with status 1, so any call ends the process and the code after it in main never runs.
     */
    static final void printUsage() {
        System.out.println(xorDecode(""));
        System.out.println(xorDecode(""));
        System.exit(1);
    } // printUsage().


    public static final void main(String[] arguments) {
        try {
            int offset = 0;
            // Needs an operation, a second option and at least one more argument; fewer ends in
            // printUsage.
            if (arguments.length < 3) {
                printUsage();
            }
            String option1 = arguments[offset++]; // Operation.
            String option2 = arguments[offset++]; // Second option.
            // After the two options are taken, the rest are copied from index 2; e.g. view X a.png
            // leaves only a.png.
            String[] reducedArguments = new String[arguments.length - 2]; // Remaining arguments.
            for (int i = 0; i < reducedArguments.length; i++) {
                reducedArguments[i] = arguments[i + offset];
            }
            // The second option must start with one of two prefixes; otherwise usage is printed
            // and the process exits.
            if (option2.startsWith(xorDecode(""))) {
                System.out.println(xorDecode(""));
            }
            else if (!option2.startsWith(xorDecode(""))) {
                printUsage();
            }
            if (option1.equals("view")) {
                Grid[] layers = ImageConverter.readAny(reducedArguments[0]);
                System.out.println(layers[0].getWidth() + " " + layers[0].getHeight());
                ImageViewer.showPictures(layers);
            } else if (option1.equals("compare")) {
                if (reducedArguments.length != 3) {
                    System.err.println(xorDecode(""));
                    printUsage();
                }
                Grid[] layers1 = ImageConverter.readAny(reducedArguments[0]);
                Grid[] layers2 = ImageConverter.readAny(reducedArguments[1]);
                // The third grid set is shaped like the first input and receives the difference
                // map that is written to the third argument.
                Grid[] layers3 = ImageConverter.createBlanks(xorDecode(""), layers1);
                compareAll(layers1 + " " + layers2, layers1, layers2, layers3, null);
                ImageConverter.writeAuto(layers3, reducedArguments[2]);
            } else if (option1.equals("size")) {
                if (reducedArguments.length != 1) {
                    System.err.println(xorDecode(""));
                    printUsage();
                }
                Grid[] layers = ImageConverter.readAny(reducedArguments[0]);
                printSize(reducedArguments[0], layers);
            }
            else if (option1.equals("range")) {
                if (reducedArguments.length != 1) {
                    System.err.println(xorDecode(""));
                    printUsage();
                }
                Grid[] layers = ImageConverter.readAny(reducedArguments[0]);
                saveChannels(reducedArguments[0], layers);
            }
            else if (option1.equals("median")) {
                if (reducedArguments.length != 2) {
                    System.err.println(xorDecode(""));
                    printUsage();
                }
                Grid[] layers = ImageConverter.readAny(reducedArguments[0]);
                // Applies a 5-by-5 median filter in place on every layer before writing.
                RankFilter.medianFilterAll(layers, 5);
                ImageConverter.writeAuto(layers, reducedArguments[1]);
            }
            else if (option1.equals("edges")) {
                if (reducedArguments.length != 2) {
                    System.err.println(xorDecode(""));
                    printUsage();
                }
                Grid[] layers = ImageConverter.readAny(reducedArguments[0]);
                EdgeDetector.detectEdgesAll(layers);
                ImageConverter.writeAuto(layers, reducedArguments[1]);
            }
            else if (option1.equals("yuv2rgb")) {
                if (reducedArguments.length != 2) {
                    System.err.println(xorDecode(""));
                    printUsage();
                }
                Grid[] layers = ImageConverter.readAny(reducedArguments[0]);
                // Passes the same layers as input and output, so conversion happens in place.
                ColorPlaneTool.convertYuvToRgbPlanes(layers, layers);
                ImageConverter.writeAuto(layers, reducedArguments[1]);
            } else if (option1.equals("validate")) {
                if (!ArgChecker.validate(reducedArguments)) {
                    printUsage();
                }
            }
            else {
                printUsage();
            }
        } catch (Exception e) {
            // Any exception from reading, processing or writing goes to Assert.fatal.
            Assert.fatal(e);
        }
    } // main ().


   /**
    * Same cyclic XOR as in the other classes, with this class's own key; empty input gives empty
    * output.
    */
   private static String xorDecode(String encodedString){
       final int[] TheKey = {66, 111, 55, 77, 52};
       char[] chars = encodedString.toCharArray();
       for (int i = 0, n = chars.length; i < n; i++) chars[i] ^= TheKey[i % TheKey.length];
       return new String(chars);
   }

} // class.
