// Stand-in for com.dqimages.RectangularImageRegion (vanished imaging library): a rectangle at (col,row) of w x h pixels.
package com.dqimages;

public class RectangularImageRegion {
    protected final int col;
    protected final int row;
    protected final int w;
    protected final int h;

    public RectangularImageRegion(int col, int row, int w, int h) {
        this.col = col;
        this.row = row;
        this.w = w;
        this.h = h;
    }

    public int getW() { return w; }
    public int getH() { return h; }
    public int getCol() { return col; }
    public int getRow() { return row; }
}
