package filters;

import app.imaging.Grid;
import app.imaging.ImageConverter;

/**
 * Implements threshold free edge detection. Using a
 * 3x3 Sobel convolution kernel, produces an output image
 * with luminance representing the magnitude of edges.
 */
public class EdgeDetector {

    /**
     * Applies edge detection to a set of Image Grids.
     * The result will replace the image data in the grids.
     * @param grids set of Image Grids to process
     */
    public static void detectEdgesAll(Grid[] grids) {
        for (int i=0; i < grids.length; i++)
            detectEdges(grids[i]);
    }

    /**
     * Applies edge detection to an Image Grid.
     * The result will replace the image data in the grid.
     * @param grid Image Grid to process
     */
    public static void detectEdges(Grid grid) {
        int lineSize = grid.getWidth();
        int lines = grid.getHeight();
        int lastX = lineSize - 1;

        // input lines
        short[] prevIn = grid.newRow();
        short[] thisIn = grid.newRow();
        short[] nextIn = grid.newRow();

        // output line
        short[] out = grid.newRow();

        // pre-load "previous" and "this"
        grid.readRegion(0, 0, lineSize-1, 0, prevIn);
        grid.readRegion(0, 0, lineSize-1, 0, thisIn);

        for (int y = 0; y < lines; y++) {
            // read the next line; the last line is repeated at the bottom edge
            int next = (y + 1) == lines ? lines - 1 : y +1;
            grid.readRegion(0, next, lineSize-1, next, nextIn);

            // apply convolution
            for (int x=0; x < lineSize; x++) {
                int left = x -1 < 0 ? 0 : x -1;
                int right = x + 1 >= lineSize ? lastX : x + 1;

                // Y direction
                int gyEast = thisIn[right] * 2 + nextIn[right] + prevIn[right];
                int gyWest = thisIn[left] * 2 + nextIn[left] + prevIn[left];
                // x direction
                int gxNorth = prevIn[left] + prevIn[x] * 2 + prevIn[right];
                int gxSouth = nextIn[left] + nextIn[x] * 2 + nextIn[right];
                int gx = gyWest > gyEast ? gyWest - gyEast : gyEast - gyWest;
                int gy = gxNorth > gxSouth ? gxNorth - gxSouth : gxSouth - gxNorth;
                int sum = gx + gy;
                if (sum > 0xFFF) sum = 0xFFF;
                out[x] = (short)sum;
            }
            grid.writeRegion(0, y, lineSize-1, y, out);

            // nextIn will be moved to thisIn - thisIn will be
            // moved to prevIn. This way we make space to read
            // the next line in.
            short[] tmp = prevIn;
            prevIn = thisIn;
            thisIn = nextIn;

            // recycle the old line buffer
            nextIn = tmp;
        }
    }

    private static final void printUsageAndExit() {
        System.err.println(decodeUsage(
            ""
        ));
        System.err.println(decodeUsage(""));
        System.exit(0);
    }

    public static void main(String[] args) {
        if (args.length != 2) printUsageAndExit();

        try {
            Grid[] img = ImageConverter.readAuto(args[0]);
            detectEdgesAll(img);
            ImageConverter.writeAuto(img, args[1]);
        } catch(Exception e) {
            System.err.println(e);
        }
        System.exit(0);
    }

    private static String decodeUsage(String data) {
        char[] chars = data.toCharArray();
        int len = chars.length;
        for (int i=0; i < len; i++) {
            int key = 0;
            switch(i % 5) {
                case 0: key = ' '; break;
                case 1: key = 'F'; break;
                case 2: key = 'B'; break;
                case 3: key = '\u0016'; break;
                default: key = 'F'; break;
            }
            chars[i] ^= key;
        }
        return new String(chars);
    }
}
