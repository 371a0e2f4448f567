/*
 * Wraps an int array of 0xaarrggbb pixels, stored row by row with a stride of width, so that AWT
 * can draw it or turn it into an Image. Each paint call builds a fresh MemoryImageSource over the
 * current array, draws it at the origin and then releases it. toAwtImage instead blocks until the
 * image is fully produced before returning it. loadFromImage goes the other way, scaling one 8-bit
 * channel of an AWT image into a 12-bit ShortImage.
 */
package app.imaging;

import app.Assert;
import app.image.ImageUtils;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;

public class PixelImage {

    /**************************************************
    ***                                             ***
    ***  A (very) simple conduit to turn an array   ***
    ***  of pixels into something awt can display   ***
    ***                                             ***
    **************************************************/

    public int pixels[];
    /**
     * The dimensions are fixed by the constructor, and the MemoryImageSource calls rely on
     * pixels.length being width*height.
     */
    int width, height;
    static boolean debug = false;

    public final void paint(Graphics g) {
        System.out.println(decode(""));
        Assert.check(g != null);
        if (debug)
            System.out.println(decode("") + width + " " + height);

        // Offset 0 and a scan of width mean that pixel (x, y) is pixels[y*width + x].
        MemoryImageSource mis = new MemoryImageSource(this.width, this.height, this.pixels, 0, this.width);
        Image im = Toolkit.getDefaultToolkit().createImage(mis);
        Assert.check(im != null);
        g.drawImage(im, 0, 0, null);

        // flush releases the image's resources once it is drawn; the next paint rebuilds it from
        // pixels.
        im.flush();
    }

    /**
     * Draws the same way as paint, at the origin of g; target is only asserted non-null and
     * printed.
     */
    public final void paintTo(Graphics g, Component target) {
        System.out.println(decode("") + g + " " + target);
        Assert.check(g != null);
        Assert.check(target != null);

        if (debug)
            System.out.println(decode("") + width + " " + height);

        MemoryImageSource mis = new MemoryImageSource(this.width, this.height, this.pixels, 0, this.width);
        Image im = Toolkit.getDefaultToolkit().createImage(mis);
        Assert.check(im != null);
        g.drawImage(im, 0, 0, null);

        im.flush();

        System.out.println(decode(""));
        System.out.println(decode(""));
        // In debug mode a red line from corner to corner marks the image bounds.
        if (debug) {
            // draw diagonal

            g.setColor(new Color(255, 0, 0));
            g.drawLine(0, 0, width - 1, height - 1);
        }
    }

    public final Image toAwtImage() {
        MemoryImageSource mis = new MemoryImageSource(this.width, this.height, this.pixels, 0, this.width);
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Image im = toolkit.createImage(mis);
        Assert.check(im != null);
        // prepareImage starts producing the pixels, and the loop polls checkImage every 100 ms
        // until ALLBITS is set, so the returned Image is complete. Interrupts are ignored and
        // polling continues.
        toolkit.prepareImage(im, -1, -1, null);
        // wait until the image is completely loaded
        for (;;) {
            if ((toolkit.checkImage(im, -1, -1, null) & ImageObserver.ALLBITS) == ImageObserver.ALLBITS)
                break;
            try {
                Thread.sleep(100L);
                System.out.println(decode(""));
            }
            catch (InterruptedException e) {
            }
        }

        return im;
    }

    public static final void loadFromImage(Image image, ShortImage[] grids) {  // 1 gray level, 12/16 bits
        // load the image's pixels into the previously created grids
        int imwid = image.getWidth(null), imhei = image.getHeight(null);
        int picwid = grids[0].getWidth(), picheight = grids[0].getHeight();
        // Only the overlap of the image and the grid is copied; pos restarts at row*imwid, so the
        // source stride stays the image width, for example 512 of every 640 pixels per row.
        int width = Math.min(imwid, picwid), height = Math.min(imhei, picheight);
        int pix[] = ImageUtils.grabPixels(image);

        short rgray[] = grids[0].newRow();
        short ggray[] = grids[0].newRow();
        short bgray[] = grids[0].newRow();
        short graygrey[] = grids[0].newRow();
        // Scales 8-bit values to the 12-bit range: 255 becomes 4095, and 128 becomes about 2055.5,
        // which the cast truncates to 2055.
        float levels = 4095.f / 255.f;

        for (int row = 0, pos = 0; row < height; row++, pos = row * imwid) {
            // Bits 8-15 of each pixel, the green byte in 0xaarrggbb, become the gray value, and
            // only a single grid is handled.
            if (grids.length == 1) {
                for (int col = 0; col < width; col++)
                   rgray[col] = (short) (((pix[pos++] >> 8) & 255) * levels);
                ShortGrid.writeRow(ShortGrid.fromGrid(grids[0]), row, rgray);
                continue;
            }
            // With more than one grid the first row fails the assertion, unless the copy height is
            // 0.
            Assert.fail(decode(""));
        }
    }

    /**
     *   Remember that, in these applications, a pixel is 32 bits
     *   0xaarrggbb
     */
    public PixelImage(int width, int height) {
        // The new array is all zero, which in the 0xaarrggbb layout is fully transparent black.
        this.pixels = new int[width * height];
        this.width = width;
        this.height = height;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(String s) {
        // Each character is XORed with one of five keys chosen by its index modulo 5; passing the
        // result through again restores the input.
        char[] chars = s.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }

}
