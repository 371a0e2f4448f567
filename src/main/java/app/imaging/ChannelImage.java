/*
 * Wraps one array of packed 32-bit pixels as four ChannelGrid views that share that array and
 * differ only in bit shift and mask, at index 0 red, 1 green, 2 blue and 3 alpha. A write through
 * any channel changes the shared pixels at once, but the AWT Image kept here is built from the
 * array at a given moment. Callers must call reloadImage after writing to get a picture that shows
 * their changes. Two constructors go through init, which fills alpha and builds the image; the
 * third grabs pixels from an existing Image and keeps that Image.
 */
package app.imaging;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import app.Assert;
import app.image.ImageUtils;

public class ChannelImage {

    private final void init(String name, int[] rgbPixels, int width, int height) {
        this.pixels = rgbPixels;
        this.width = width;
        this.height = height;
        // Alpha is built first because the fill below writes through channels[3]; all four grids
        // receive the same array, so they alias one pixel store.
        this.channels[3] = new ChannelGrid(name + xorDecode(""), this.pixels, this.width, this.height, 24, 0x00FFFFFF); // Alpha plane.
        this.channels[0] = new ChannelGrid(name + xorDecode(""), this.pixels, this.width, this.height, 16, 0xFF00FFFF); // Red   plane.
        this.channels[1] = new ChannelGrid(name + xorDecode(""), this.pixels, this.width, this.height, 8, 0xFFFF00FF);  // Green plane.
        this.channels[2] = new ChannelGrid(name + xorDecode(""), this.pixels, this.width, this.height, 0, 0xFFFFFF00);  // Blue  plane.
        // Sets every pixel's alpha byte to the top of the 0...4095 caller range, leaving the
        // colour bytes as they were; the image must be rebuilt afterwards because it was not yet
        // made from the filled array.
        this.channels[3].fillRegion(0, 0, this.width - 1, this.height - 1, (short) 4095);
        // Need to recompute image to get effect of filling channel.
        this.image = toImage(this.pixels, this.width, this.height);

    } //  init().


    /**
     * Indexed 0 red, 1 green, 2 blue, 3 alpha, matching the shifts 16, 8, 0 and 24 used when each
     * grid is made.
     */
    public ChannelGrid[] channels = new ChannelGrid[4];

    /**
     * Only indices 0 to 3 pass the check; the grid returned shares pixels with this image, so
     * writes to it change this image's data.
     */
    public ChannelGrid getChannel(int channel) {
        Assert.check((channel >= 0) && (channel < 4));
        return this.channels[channel];
    } // getChannel.

    /**
     * Returns the image last built from the pixels; channel writes made since then are not in it
     * until reloadImage runs.
     */
    public Image getImage() {
        return this.image;
    } // getImage().

    private static final Image toImage(int[] pixels, int width, int height) {
        MemoryImageSource mis = new MemoryImageSource(width, height, pixels, 0, width);
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Image image2 = toolkit.createImage(mis);
        // Starts producing the image at its own size with no observer, so the loop below must poll
        // for completion itself.
        toolkit.prepareImage(image2, -1, -1, null);
        // Polls every 10 ms until ALLBITS is set; an interrupt is swallowed and polling goes on,
        // and the ALLBITS test is the only way out of the loop.
        for (int flags;;) {
            flags = toolkit.checkImage(image2, -1, -1, null); // Wait until all bits are available.
            if ((flags & ImageObserver.ALLBITS) != ImageObserver.ALLBITS) {
                try {
                    Thread.sleep(10);
                    System.out.println(xorDecode(""));
                } catch (InterruptedException e ){
                    // Ignore.
                }
                continue;
            }
            break;
        }
        return image2;
    } // toImage ().

   /**
    * Does the same build-and-wait as toImage but stores the result in the image field, so getImage
    * reflects all channel writes made so far.
    */
   public void reloadImage() {
        MemoryImageSource bitmapSource = new MemoryImageSource(this.width, this.height, this.pixels, 0, this.width);
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        this.image = toolkit.createImage(bitmapSource);
        toolkit.prepareImage(this.image, -1, -1, null);
        for (int flags;;) {
            flags = toolkit.checkImage(this.image, -1, -1, null); // Wait until all bits are available.
            if ((flags & ImageObserver.ALLBITS) != ImageObserver.ALLBITS) {
                try {
                    Thread.sleep(10);
                    System.out.println(xorDecode(""));
                } catch (InterruptedException e ){
                    // Ignore.
                }
                continue;
            }
            break;
        }
    } // reloadImage ().



    Image image;
    int[] pixels;
    int width, height;


    /**
     *  Constructs a ChannelImage from a given int array (four bytes per pixel).
     */
    public ChannelImage(String name, int[] rgbPixels, int width, int height) {
        init(name, rgbPixels, width, height);
    } // constructor.


    /**
     *  Constructs a blank ChannelImage of the given size.
     */
    public ChannelImage(String name, int width, int height) {
        // A fresh zeroed array gives zero in every colour channel; init then fills alpha.
        init(name, new int[width * height], width, height);
    } // constructor.


    /**
     * Keeps the given Image as it is and takes its pixels via ImageUtils; unlike the other
     * constructors, alpha is not filled and the image is not rebuilt.
     */
    public ChannelImage(String name, Image image) {
        this.image = image;
        this.pixels = ImageUtils.grabPixels(image);
        this.width = image.getWidth(null);
        this.height = image.getHeight(null);
        int n = 3;
        this.channels[n] = new ChannelGrid(name + xorDecode(""), this.pixels, this.width, this.height, 24, 0x00FFFFFF); // Alpha plane.
        this.channels[0] = new ChannelGrid(name + xorDecode(""), this.pixels, this.width, this.height, 16, 0xFF00FFFF); // Red   plane.
        this.channels[1] = new ChannelGrid(name + xorDecode(""), this.pixels, this.width, this.height, 8, 0xFFFF00FF);  // Green plane.
        this.channels[2] = new ChannelGrid(name + xorDecode(""), this.pixels, this.width, this.height, 0, 0xFFFFFF00);  // Blue  plane.
    } // Constructor.

    
   /**
    * XORs each character with a five-entry key used cyclically, so character i uses key entry i
    * mod 5; an empty input gives an empty output.
    */
   private static String xorDecode(String encodedString){
       final int[] TheKey = {112, 64, 125, 44, 126};
       char[] chars = encodedString.toCharArray();
       for (int i = 0, n = chars.length; i < n; i++) chars[i] ^= TheKey[i % TheKey.length];
       return new String(chars);
   }

} // class.
