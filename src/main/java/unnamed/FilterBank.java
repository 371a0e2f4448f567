/*
 * Builds four pyramids for each input grid, each combining its levels with a min, max, min-of-max
 * or max-of-min filter, and runs this for one channel from the command line. The one-grid
 * createFilters wraps its argument in an array and delegates. main either shows the four results
 * or writes each one to a file.
 */
package unnamed;

import app.Assert;
import app.imaging.Grid;
import app.imaging.ImageConverter;

/**
 * Builds min, max, min-of-max and max-of-min pyramids for images
 */

public class FilterBank {

    static final boolean DEBUG = false;

    /**
     * Create min/max/min-of-max/max-of-min pyramids for a single image
     */
    public static ImagePyramid[] createFilters(Grid inputBmp) {
        Grid[] array = new Grid[1];
        array[0] = inputBmp;
        return createFilters(array);
    }

    public static ImagePyramid[] createFilters(Grid[] inputBmp) {
        // Grid n fills slots 4n to 4n+3 in min, max, min-of-max, max-of-min order, so with two
        // grids the max pyramid of grid 1 is at index 5.
        ImagePyramid[] min_max_avg = new ImagePyramid[4 * inputBmp.length];
        int npiramid = 0;
        for (int nimg = 0; nimg < inputBmp.length; nimg++) {
            Grid hsvImg = inputBmp[nimg];
            min_max_avg[npiramid] =
                new ImagePyramid(hsvImg.getName() + xorDecode("") + nimg, hsvImg);
            min_max_avg[npiramid].combineLevelsWith(new MinFilter());
            npiramid++;

            min_max_avg[npiramid] =
                new ImagePyramid(hsvImg.getName() + xorDecode("") + nimg, hsvImg);
            min_max_avg[npiramid].combineLevelsWith(new MaxFilter());
            npiramid++;

            min_max_avg[npiramid] =
                new ImagePyramid(hsvImg.getName() + xorDecode("") + nimg, hsvImg);
            min_max_avg[npiramid].combineLevelsWith(new MinOfMaxsFilter());
            npiramid++;

            min_max_avg[npiramid] =
                new ImagePyramid(hsvImg.getName() + xorDecode("") + nimg, hsvImg);
            min_max_avg[npiramid].combineLevelsWith(new MaxOfMinsFilter());
            npiramid++;
        }
        return min_max_avg;
    }

    public static void main(String[] args) {
        // Exactly two arguments are expected, a mode word and an image name; with any other count
        // two messages are printed and the process exits with status 1.
        if (args.length != 2) {
            System.out.println(xorDecode(""));
            System.out.println(xorDecode(""));
            System.exit(1);
        }
        String name = args[1];
        try {
            // read image channels
            Grid[] maps = ImageConverter.readAuto(name);
            // Only the second channel is used; a read that yields fewer than two grids throws, and
            // the catch below passes that to Assert.fatal.
            Grid inputBmp = maps[1];
            // create min/max/min-of-max/max-of-min pyramids
            ImagePyramid[] min_max_avg = createFilters(inputBmp);
            if (args[0].equals("show"))
                ImagePyramid.showPyramids(min_max_avg); // show them on GUI
            else {
                min_max_avg[0].writeLevels("min.pgm");
                min_max_avg[1].writeLevels("max.pgm");
                min_max_avg[2].writeLevels("minofmax.pgm");
                min_max_avg[3].writeLevels("maxofmin.pgm");
            }
        } catch (Exception ex) {
            Assert.fatal(ex);
        }
    }

    private static String xorDecode(String encoded) {
        char[] chars = encoded.toCharArray();
        int len = chars.length;

        for (int i = 0; i < len; i++) {
            // Each character is XORed with a key chosen by its index modulo 5, so a second call
            // with the same keys reverses the first.
            int k = switch (i % 5) {
                case 0 -> 22;
                case 1 -> 71;
                case 2 -> 40;
                case 3 -> 106;
                default -> 29;
            };

            chars[i] = (char) (chars[i] ^ k);
        }

        return new String(chars);
    }
}
