/*
 * Opens a native image source, loads grids from the second argument, prints both arguments, then
 * hands the image read from the first argument and those grids to copyChannels. The source is
 * opened before loading and closed after the copy; any exception is printed and ends the process
 * with status 1.
 */
package filters;

import app.imaging.Grid;
import app.imaging.ImageConverter;
import app.imaging.ImageSource;
import VelvaNix.NativeGridFactory;

/**
 * Command line tool. Reads the image named by the first argument
 * and copies its channels into the images loaded from the second
 * argument through a native image source.
 */
public class ImageFilterCli {

    /**
     * Prints the message, when given, after a decodeUsage prefix, then a second decodeUsage line,
     * and exits with status 0.
     */
    private static final void exitWithError(String errMsg) {
        if (errMsg != null)
            System.err.println(decodeUsage("") + errMsg);
        System.err.println(decodeUsage(""));
        System.exit(0);
    }

    public static void main(String[] args) {
        try {
            // exitWithError ends the process, so the code below runs only with exactly two
            // arguments.
            if (args.length != 2) exitWithError(null);

            ImageSource source = new NativeGridFactory();
            source.open();
            Grid[] images = source.loadImages(args[1]);
            int chans = images.length;

            System.out.println(
                args[0] + decodeUsage("") +
                args[1]
            );

            ImageConverter.copyChannels(
                ImageConverter.readAuto(args[0]),
                images
            );

            source.close();
            System.exit(0);
        } catch (Exception e) {
            System.err.println(e);
            System.exit(1);
        }
    }

    private static String decodeUsage(String data) {
        char[] chars = data.toCharArray();
        int len = chars.length;
        // Each character is XORed with a key chosen by its index modulo 5, so the keys repeat
        // every five characters and applying the method twice returns the input.
        for (int i=0; i < len; i++) {
            int key = 0;
            switch(i % 5) {
                case 0: key = '_'; break;
                case 1: key = '\u001C'; break;
                case 2: key = 'm'; break;
                case 3: key = 'S'; break;
                default: key = 'R'; break;
            }
            chars[i] ^= key;
        }
        return new String(chars);
    }
}
