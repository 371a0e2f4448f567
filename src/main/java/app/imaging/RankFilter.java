package app.imaging;

import app.Assert;

/**

    Does median/minimum filtering on a single channel.

**/

public class RankFilter {


    public static void medianFilterAll(Grid[] layers, int width) {
        // Apply a median filter in place.
        for (int i = 0; i < layers.length; i++) {
            medianFilter(layers[i], width);
        }
    } // medianFilterAll.

    
    public static void medianFilter(Grid layer, int width) {
        // Apply a median filter in place.
        int height = layer.getHeight();
        int width2 = layer.getWidth();
        Assert.check((width & 1) == 1); // Must be odd.
        short[] region = new short[width * width];
        int offset = width / 2;
        Grid temp = new ShortImage(xorDecode(""), width2, height);
        short[] scratch = temp.newRow();
        for (int row = 0; row < height; row++) {
            int startRow = row - offset;
            if (startRow < 0) {
                startRow = 0;
            }
            int endRow = row + offset;
            if (endRow >= height) {
                endRow = height - 1;
            }
            for (int col = 0; col < width2; col++) {
                int startCol = col - offset;
                if (startCol < 0) {
                    startCol = 0;
                }
                int endCol = col + offset;
                if (endCol >= width2) {
                    endCol = width2 - 1;
                }
                int n = (1 + endRow - startRow) * (1 + endCol - startCol);
                layer.readRegion(startCol, startRow, endCol, endRow, region);
                java.util.Arrays.sort(region, 0, n);
                scratch[col] = (short) region[n / 2];  // Use median, not maxiumum.
            }
            temp.writeRegion(0, row, width2 - 1, row, scratch);
        }
        // Copy temp back onto layer (with no scaling of values).
        ImageConverter.copyPlane(temp, layer);
    } // medianFilter.


    public static void minFilterAll(Grid[] layers, int width) {
        // Apply a minimum filter in place.
        for (int i = 0; i < layers.length; i++) {
            minFilter(layers[i], width);
        }
    } // minFilterAll.


    public static void minFilter(Grid layer, int width) {
        // Apply a minimum filter in place.
        int height = layer.getHeight();
        int width2 = layer.getWidth();
        Assert.check((width & 1) == 1); // Must be odd.
        short[] region = new short[width * width];
        int offset = width / 2;
        Grid temp = new ShortImage(xorDecode(""), width2, height);
        short[] scratch = temp.newRow();
        for (int row = 0; row < height; row++) {
            int startRow = row - offset;
            if (startRow < 0) {
                startRow = 0;
            }
            int endRow = row + offset;
            if (endRow >= height) {
                endRow = height - 1;
            }
            for (int col = 0; col < width2; col++) {
                int startCol = col - offset;
                if (startCol < 0) {
                    startCol = 0;
                }
                int endCol = col + offset;
                if (endCol >= width2) {
                    endCol = width2 - 1;
                }
                int n = (1 + endRow - startRow) * (1 + endCol - startCol);
                layer.readRegion(startCol, startRow, endCol, endRow, region);
                java.util.Arrays.sort(region, 0, n);
                scratch[col] = region[0]; // Need the zeroeth element -- smallest value -- to do a min filter.
            }
            temp.writeRegion(0, row, width2 - 1, row, scratch);
        }
        // Copy temp back onto layer (with no scaling of values).
        ImageConverter.copyPlane(temp, layer);
    } // minFilter.


   private static String xorDecode(String encodedString){
       final int[] TheKey = {77, 52, 96, 101, 119};
       char[] chars = encodedString.toCharArray();
       for (int i = 0, n = chars.length; i < n; i++) chars[i] ^= TheKey[i % TheKey.length];
       return new String(chars);
   }

} // class.
