package app.imaging;

import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import app.Assert;

public final class ChannelGrid implements Grid {


    public final String getName() {
        return name;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final boolean isInside(int col, int row) {
        return (col >= 0) && (col < width) && (row >= 0) && (row < height);
    }


    public final short[] newRow() {
        return new short[width];
    } // newRow.


    public final void printInfo() {
        System.out.println(name + " " + width + " " + height);
    } // printInfo.


    static final int   ZERO         = 0;

    // Scale factors between the 0...255 values stored in a channel and the 0...4095 values seen by callers.
    static final float UNPACK_SCALE = 16.058823F;   // Used by readRegion() and getValue().
    static final float PACK_SCALE   = 0.062271062F;  // Used by writeRegion(), fillRegion() and setValue().
    
    
    public final int getValue(int col, int row) {
        // Assumes: ! isInside(col, row) ->BOOM
        int i2 = row * width + col;
        int currentRgbTriple = this.pixels[i2];
        int colorValueWithExtraneousBits = (currentRgbTriple >> shift);
        int colorValue = colorValueWithExtraneousBits & 0xff;
        return (int) (UNPACK_SCALE * colorValue);  // 255 -> 4095.
    } // getValue.


    public final void setValue(int col, int row, int value){
        // Assumes: ! isInside(col, row) ->BOOM
        int i3 = row * width + col;
        int color = (int) (PACK_SCALE * value); // 4095 -> 255.
        pixels[i3] = pixels[i3] & mask;    // Force channel bits to zero.
        pixels[i3] = pixels[i3] | (color << shift);  // Set the channel value into the cleaned pixel word.
    } // setValue.
    
    
    public final void readRegion(int colLo, int rowLo, int colHi, int rowHi, short[] stripe) {
        int i = 0;
        for (int row = rowLo; row <= rowHi; row++) {
            int i2 = row * width + colLo;
            for (int col = colLo; col <= colHi; col++) {
                int currentRgbTriple = this.pixels[i2];
                int colorValueWithExtraneousBits = (currentRgbTriple >> shift);
                int colorValue = colorValueWithExtraneousBits & 0xff;
                int rescaledColorValue = (int) (UNPACK_SCALE * colorValue);
                stripe[i] = (short) rescaledColorValue;
                i2++;
                i++;
            }
        }
    } // readRegion.

    public final void writeRegion(int colLo, int rowLo, int colHi, int rowHi, short[] stripe) {
        int i = 0;
        for (int row = rowLo; row <= rowHi; row++) {
            int i2 = row * width + colLo;
            for (int col = colLo; col <= colHi; col++) {
                int color = (int) (PACK_SCALE * stripe[i]);
                pixels[i2] = pixels[i2] & mask;    // Force channel bits to zero.
                pixels[i2] = pixels[i2] | (color << shift);  // Set the channel value into the pixels word.    
                i2++;
                i++;
            }
        }
    } // writeRegion.

    
    public final void fillRegion(int colLo, int rowLo, int colHi, int rowHi, short color) {
        int value = (int) (PACK_SCALE * color) << shift;  // Assumes result is in range = 0...255.
        for (int row = rowLo; row <= rowHi; row++) {
            int i2 = row * width + colLo;
            for (int col = colLo; col <= colHi; col++) {
                pixels[i2] = pixels[i2] & mask;   // Force channel bits to zero.
                pixels[i2] = pixels[i2] | value; // Firm up new channel value.
                i2++;
            }
        }
    } // fillRegion.
    
    
    public final Grid[] createLayers(String name, int width, int height, int numChannels) {
        Assert.check(numChannels == 4);
        int[] pixels = new int[width * height];
        MemoryImageSource mis = new MemoryImageSource(width, height, pixels, 0, width);
        Toolkit.getDefaultToolkit().createImage(mis);
        Grid[] channels = new ChannelGrid[4];
        channels[0] = new ChannelGrid(name + xorDecode(""), pixels, width, height, 16, 0xFF00FFFF); // Red.
        channels[1] = new ChannelGrid(name + xorDecode(""), pixels, width, height, 8, 0xFFFF00FF);  // Green.
        channels[2] = new ChannelGrid(name + xorDecode(""), pixels, width, height, 0, 0xFFFFFF00);  // Blue.
        channels[3] = new ChannelGrid(name + xorDecode(""), pixels, width, height, 24, 0x00FFFFFF); // Alpha.
        return channels;
    } // createLayers().

    
    String name;
    int    shift;   // 24 for alpha; 16 for red; 8 for green; 0 for blue.
    int    mask;    // 0x00FFFFFF for alpha; 0xFF00FFFF for red; 0xFFFF00FF for green; 0xFFFFFF00 for blue.
    int width,
        height,     // Dimensions.
        pixels[];  // This is where it is actually stored.

    public ChannelGrid(String name, int[] pixels, int width, int height, int shift, int mask) {
        this.shift = shift;
        this.mask = mask;
        this.name = name;
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    } // Constructor ().

    
   private static String xorDecode(String encodedString){
       final int[] TheKey = {57, 25, 51, 63, 69};
       char[] chars = encodedString.toCharArray();
       for (int i = 0, n = chars.length; i < n; i++) chars[i] ^= TheKey[i % TheKey.length];
       return new String(chars);
   }

} // class.
