/*
 * Describes a 2-D grid of float samples addressed by (x, y), accessed pixel by pixel or through
 * rectangles whose corners callers such as ImageTransforms pass inclusively, for example
 * 0..width-1 on one row.
 */
package app.imaging;

public interface FloatImage {
    public static final float MAX_LEVEL = 4095.f;  // max value, ASSUMING 12 binary bit image

    String getName();

    int getWidth();

    int getHeight();

    boolean isSet(int x, int y);

    float[] getData();

    void reset();

    float  getValue( int x , int y );

    void  setValue( int x , int y , float val );

    void readRegion( int x1,int y1, int x2, int y2, float []data);

    void writeRegion( int x1,int y1, int x2, int y2, float []data );

    void fillRegion( int x1, int y1, int x2, int y2, float value );

    void readShortRegion( int x1, int y1, int x2, int y2, short data[] );

    /**
     * Returns count new images of the given size; harrisResponse uses it to allocate its per-band
     * work images.
     */
    FloatImage[] createSiblings(String baseName, int width, int height, int count);
}
