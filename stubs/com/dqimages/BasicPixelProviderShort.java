// Stand-in for com.dqimages.BasicPixelProviderShort (vanished imaging library): a short[] raster over a region; x,y are absolute (offset by col,row).
package com.dqimages;

public class BasicPixelProviderShort extends RectangularImageRegion {
    /** largest sample value; callers store 10-bit samples (4095 * 0.24981685 = 1023) */
    public int maxValue = 1023;
    private final short[] data;

    public BasicPixelProviderShort(int col, int row, int w, int h) {
        super(col, row, w, h);
        data = new short[w * h];
    }

    public short[] getData() { return data; }

    public short getPixelNoCheck(int x, int y) {
        return data[(y - row) * w + (x - col)];
    }

    public short getPixel(int x, int y) {
        if (x < col || y < row || x >= col + w || y >= row + h)
            throw new ArrayIndexOutOfBoundsException("pixel " + x + "," + y + " outside region");
        return getPixelNoCheck(x, y);
    }

    public void setPixel(int x, int y, short v) {
        if (x < col || y < row || x >= col + w || y >= row + h)
            throw new ArrayIndexOutOfBoundsException("pixel " + x + "," + y + " outside region");
        data[(y - row) * w + (x - col)] = v;
    }
}
