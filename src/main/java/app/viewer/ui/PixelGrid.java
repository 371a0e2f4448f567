/*
 * Copies an image's pixels once, with PixelGrabber, into an int array stored row by row from the
 * top. It then answers per-pixel channel queries through the grabber's color model. The
 * constructor blocks until the image size is known and the grab finishes. Queries index y*width+x
 * with no range check, so out-of-range coordinates can land on another pixel or throw.
 */
package app.viewer.ui;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;

public class PixelGrid {
    private Image image;

    private int width;
    private int height;
    private int[] pixels;
    private ColorModel colorModel;

    int[] getPixels() {
        return pixels;
    }

    /**
     * Returns a new array ordered red, green, blue.
     */
    int[] getChannels(int x, int y) {
        int[] channels;
        channels = new int[3];
        channels[0] = getRed(x, y);
        channels[1] = getGreen(x, y);
        channels[2] = getBlue(x, y);
        return channels;
    }

    /**
     * Example: with width 4, pixel (1,2) is at index 2*4+1 = 9.
     */
    int getRed(int x, int y) {
        return colorModel.getRed(pixels[y * width + x]);
    }

    int getGreen(int x, int y) {
        return colorModel.getGreen(pixels[y * width + x]);
    }

    int getBlue(int x, int y) {
        return colorModel.getBlue(pixels[y * width + x]);
    }

    int getAlpha(int x, int y) {
        return colorModel.getAlpha(pixels[y * width + x]);
    }

    /**
     * Sum of the three channels divided by 255, giving a range of 0.0 to 3.0; white gives 3.0.
     */
    double getIntensity(int x, int y) {
        int red, green, blue;
        red = getRed(x, y);
        green = getGreen(x, y);
        blue = getBlue(x, y);
        return (red + green + blue) / 255.0;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    PixelGrid(Image image) {
        PixelGrabber grabber;
        this.image = image;

        // Wait until the image dimensions are known.
        try {
            // Polls every 100 ms. An interruption stops the wait and can leave a dimension at -1.
            while ((height = this.image.getHeight(null)) == -1)
                Thread.sleep(100);
            while ((width = this.image.getWidth(null)) == -1)
                Thread.sleep(100);
        } catch (InterruptedException e) {
        }

        pixels = new int[height * width];
        grabber = new PixelGrabber(this.image, 0, 0, width, height,
                pixels, 0, width);
        try {
            // Blocks until every pixel is delivered. An interruption prints a message and ends the
            // whole process with status 1.
            grabber.grabPixels();
        } catch (InterruptedException e) {
            System.err.println(decodeText(""));
            System.exit(1);
        }
        // Read after the grab, because it describes how the grabbed ints encode color.
        colorModel = grabber.getColorModel();
    }
    
    private static String decodeText(String s) {
        char [] cs = s.toCharArray();
        int length = cs.length;
        for (int i = 0; i < length; i++) {
            cs[i] = (char) (cs[i] ^ (i % 5 == 0 ? '1'
                                                 : i % 5 == 1 ? '['
                                                 : i % 5 == 2 ? '-'
                                                 : i % 5 == 3 ? 1
                                                 : 'C'));
        }
        return new String(cs);
    }
  
}
