package app.imaging;

/**
 * In-memory grayscale plane stored in a row-major short[] buffer. Width and
 * height define addressable bounds; pixels contain quantized channel samples at
 * integer grid coordinates.
 */
public final class ShortImage implements Grid {
    short[] pixels;
    static final int base = 0;
    private static String[] suffixes = new String[]{ShortImage.decodeString(""), ShortImage.decodeString(""), ShortImage.decodeString(""), ShortImage.decodeString("")};
    String name;
    int width;
    int height;

    /**
     * Describes the plane by its name and integer dimensions.
     *
     * @return diagnostic name, width, and height
     */
    public final String toString() {
        return new StringBuffer().append(ShortImage.decodeString("")).append(this.name).append(" ").append(this.width).append("").append(this.height).append("").toString();
    }

    /**
     * Returns the name given to the plane at construction.
     *
     * @return plane name
     */
    public final String getName() {
        return this.name;
    }

    /**
     * Exposes the declared pixel-grid width, measured in positions along the
     * horizontal axis. Coordinate validity is defined by width and height;
     * width is also the row stride when reading or writing the backing
     * buffer.
     *
     * @return grid width in pixels
     */
    public final int getWidth() {
        return this.width;
    }

    /**
     * Exposes the declared pixel-grid height, measured in positions along the
     * vertical axis.
     *
     * @return grid height in pixels
     */
    public final int getHeight() {
        return this.height;
    }

    /**
     * Checks whether a pixel coordinate lies inside the rectangular grid. Both
     * components are inclusive lower bounds and exclusive upper bounds,
     * matching the valid width and height domain.
     *
     * @param x candidate horizontal pixel coordinate
     * @param y candidate vertical pixel coordinate
     * @return true if the coordinate is inside the grid
     */
    public final boolean isInside(int x, int y) {
        return x >= 0 && x < this.width && y >= 0 && y < this.height;
    }

    /**
     * Allocates a row buffer whose length equals the width.
     *
     * @return new empty row
     */
    public final short[] newRow() {
        return new short[this.width];
    }

    /**
     * Prints the name and dimensions of the plane.
     */
    public final void printInfo() {
        System.out.println(new StringBuffer().append(this.name).append(" ").append(this.width).append(" ").append(this.height).toString());
    }

    /**
     * Reads one sample with row-major indexing.
     *
     * @param x horizontal pixel coordinate
     * @param y vertical pixel coordinate
     * @return sample at the coordinate
     */
    public final int getValue(int x, int y) {
        int k = y * this.width + x;
        return this.pixels[k];
    }

    /**
     * Writes one sample using row-major indexing. The target offset is y
     * multiplied by width plus x; the value is stored as a short.
     *
     * @param x horizontal pixel coordinate
     * @param y vertical pixel coordinate
     * @param key channel value to write
     */
    public final void setValue(int x, int y, int key) {
        int k = y * this.width + x;
        this.pixels[k] = (short)key;
    }

    /**
     * Copies a rectangular pixel region to short[] in row-major order. Bounds
     * are inclusive in the declared x/y domain; data[i] corresponds to the
     * i-th sample of the region.
     *
     * @param x1 first horizontal bound
     * @param y1 first vertical bound
     * @param x2 second horizontal bound
     * @param y2 second vertical bound
     * @param data destination row buffer
     */
    public final void readRegion(int x1, int y1, int x2, int y2, short[] data) {
        int index = 0;
        for (int row = y1; row <= y2; ++row) {
            int k = row * this.width + x1;
            for (int column = x1; column <= x2; ++column) {
                data[index] = this.pixels[k];
                ++k;
                ++index;
            }
        }
    }

    /**
     * Copies a row-major patch into short storage. The slice fills the
     * inclusive x/y region in the declared coordinate domain, while data
     * contributes one sample per pixel from left to right and top to bottom.
     *
     * @param x1 first horizontal bound
     * @param y1 first vertical bound
     * @param x2 second horizontal bound
     * @param y2 second vertical bound
     * @param data source row buffer
     */
    public final void writeRegion(int x1, int y1, int x2, int y2, short[] data) {
        int index = 0;
        for (int row = y1; row <= y2; ++row) {
            int k = row * this.width + x1;
            for (int column = x1; column <= x2; ++column) {
                this.pixels[k] = data[index];
                ++k;
                ++index;
            }
        }
    }

    /**
     * Stores one scalar sample at every x/y position inside an inclusive
     * rectangle using row-major offsets. No samples outside the rectangle are
     * modified.
     *
     * @param x1 first x coordinate
     * @param y1 first y coordinate
     * @param x2 second x coordinate
     * @param y2 second y coordinate
     * @param magnitude channel value
     */
    public final void fillRegion(int x1, int y1, int x2, int y2, short magnitude) {
        for (int row = y1; row <= y2; ++row) {
            int k = row * this.width + x1;
            for (int column = x1; column <= x2; ++column) {
                this.pixels[k] = magnitude;
                ++k;
            }
        }
    }

    /**
     * Allocates new planes with the given width and height, each named by the
     * given prefix plus a per-layer suffix.
     *
     * @param key name prefix used for each layer
     * @param width layer width in pixels
     * @param height layer height in pixels
     * @param count number of layers to create
     * @return new layers
     */
    public final Grid[] createLayers(String key, int width, int height, int count) {
        return ShortImage.createImages(key, width, height, count);
    }

    /**
     * Exposes the packed pixel buffer by reference. Samples are stored in
     * row-major order, so callers may observe later modifications of the same
     * storage.
     *
     * @return backing sample buffer
     */
    public final short[] getPixels() {
        return this.pixels;
    }

    /**
     * Allocates new planes with the given width and height. The first four
     * are named by the prefix plus a fixed suffix, later ones by the prefix
     * plus their index.
     *
     * @param key name prefix used for each layer
     * @param width layer width in pixels
     * @param height layer height in pixels
     * @param count number of layers to create
     * @return new layers
     */
    public static final Grid[] createImages(String key, int width, int height, int count) {
        Grid[] images = new Grid[count];
        String name = null;
        for (int i = 0; i < count; ++i) {
            if (i < 4) {
                name = new StringBuffer().append(key).append(suffixes[i]).toString();
            } else {
                name = new StringBuffer().append(key).append("").append(i).toString();
            }
            images[i] = new ShortImage(name, width, height);
        }
        return images;
    }

    /**
     * Creates a zero-initialized grid containing width times height samples
     * in row-major order. The stored name and dimensions define its
     * addressable coordinate domain.
     *
     * @param key name for the plane
     * @param width plane width in pixels
     * @param height plane height in pixels
     */
    public ShortImage(String key, int width, int height) {
        this.name = key;
        this.width = width;
        this.height = height;
        this.pixels = new short[width * height];
    }

    private static String decodeString(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; ++i) {
            chars[i] ^= switch (i % 5) {
                case 0 -> '6';
                case 1 -> '6';
                case 2 -> '\u001e';
                case 3 -> 'Y';
                default -> 'g';
            };
        }
        return new String(chars);
    }

}
