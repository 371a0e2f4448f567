/*
 * Holds a float image as one row-major array of width*height samples, where the sample at (x, y)
 * sits at index y*width + x. The three-argument constructor allocates a zeroed array of a given
 * size, while the Grid constructors copy a short-sample image row by row through load. The region
 * methods move data between a caller's flat buffer and an inclusive rectangle of the array,
 * walking rows top to bottom and columns left to right. The static factories build arrays of
 * same-sized grids named from a prefix, and createFromImages fills each one from a source Grid.
 */
package app.imaging;

import app.Assert;

//
// In-memory image holding float samples in a single row-major array
//

public final class FloatGrid implements FloatImage {
    static final int ONE = 1;
    /**
     * Name suffixes for the first four grids built by createSiblings and createArray; index 4 and
     * above get the index number instead, so only four entries are ever read.
     */
    private static String[] LABELS = {
    	decodeString(""),
    	decodeString(""),
    	decodeString(""),
        decodeString("")
    };
 
    String	name;
    int		width;
    int		height;
    /**
     * Example: with width 4, the sample (1, 2) is stored at index 2*4 + 1 = 9.
     */
    float[]	pixels;

  
    private final void load (Grid image) {
        //
        // Copy the samples of a short image, scaled by a unit factor
        //

	short[]	row;
 
        int		y;
        int		sindex;
        float	unit;  	


        name = image.getName();
        width = image.getWidth();
        height = image.getHeight();

        pixels = new float[width * height];	

        // One row buffer, supplied by the source image, is reused for every row read below.
        row = image.newRow();
  	
        sindex = 0;	
  	
        // A unit of 1 widens each short sample to float without changing its value.
        unit = 1; 


        System.out.println(new StringBuffer(decodeString("")).append(unit).toString());
 		
        for (y = 0; y < height; y++) {
            // Bounds are inclusive, so this reads columns 0 to width-1, which is one whole row.
            image.readRegion(0, y, width - 1, y, row);		

            for (int x = 0; x < width; x++) {
                // sindex carries on across rows, so after row y it equals (y+1)*width.
                pixels[sindex++] = unit * row[x];
            }
        }



    }
 
    public final String toString () {
        return new StringBuffer().append(decodeString("")).append(name).append(" ").append(width).append("").append(height).append("").toString();
    }
 
    public final String getName () {
        return name;
    }
 
    public final int getWidth () {
        return width;
    }
 
    public final int getHeight () {
        return height;
    }
 
    /**
     * Reports only whether (x, y) lies inside the bounds, not whether a value was ever written
     * there.
     */
    public final boolean isSet (int x, int y) {
        if (x < 0 || x >= width) {
            return false;
        } else if (y < 0 || y >= height) {
            return false;
        }
        return true;
    }
 
    public final float[] getData () {
        return new float[width];
    }
 
    public final void reset () {
        System.out.println(new StringBuffer().append(decodeString("")).append(width).append("").append(height).append("").toString());	
    }
 
 
    /**
     * Precondition: 0 <= x < width and 0 <= y < height. No check is made here, so callers can test
     * with isSet first.
     */
    public final float getValue (int x, int y) {
        return pixels[(y * width) + x];
    }
 
    public final void setValue (int x, int y, float value) {
        pixels[(y * width) + x] = value;
    }
 
    /**
     * The buffer must hold (right-left+1)*(bottom-top+1) values, filled row by row. Example: left
     * 2, right 4, top 1, bottom 2 gives 6 values, and the first three come from row 1, columns 2
     * to 4.
     */
    public final void readRegion (int left, int top, int right, int bottom, float[] row) {
        int sindex;
        int dindex;

        // Only the corner order is asserted; the coordinates are not checked against the image
        // size.
        Assert.check(top <= bottom);
        Assert.check(left <= right);




        dindex = 0;

        for (int y = top; y <= bottom; y++) {

            sindex = y * width;

            for (int x = left; x <= right; x++) {

                row[dindex++] = pixels[sindex + x];

            }

        }


    }
  
    public final void writeRegion (int left, int top, int right, int bottom, float[] row) {
        int dindex;
        int sindex; 

        Assert.check(top <= bottom);
        Assert.check(left <= right);


        // The buffer is consumed in the same row-major order that readRegion produces.
        sindex = 0;


        for (int y = top; y <= bottom; y++) {

            dindex = y * width;

            for (int x = left; x <= right; x++) {

                pixels[dindex + x] = row[sindex++];
            }

        }

  

    }


    public final void fillRegion (int x1, int y1, int x2, int y2, float value) {
        int dindex;

        Assert.check(y1 <= y2);
        Assert.check(x1 <= x2);


        for (int y = y1; y <= y2; y++) {

            dindex = y * width;

            for (int x = x1; x <= x2; x++) {

                // Every sample in the inclusive rectangle x1..x2 by y1..y2 receives the same
                // value.
                pixels[dindex + x] = value;

            }


        }



    }
 
    public final void readShortRegion (int left, int top, int right, int bottom, short[] rowBuffer) {
        // Store short samples into the region, scaled by a unit factor

        float		scaler;
        int sindex;
        int dindex;

        Assert.check(top <= bottom);
        Assert.check(left <= right);


        // The source index advances across rows, so rowBuffer is read as rows of (right-left+1)
        // samples laid end to end, and its values are written into pixels.
        sindex = 0;

        scaler = 1;

        for (int y = top; y <= bottom; y++) {

            dindex = y * width;

            for (int x = left; x <= right; x++) {

                pixels[dindex + x] = scaler * rowBuffer[sindex++];
            }

        }


    }


    /**
     * Ignores this grid's own samples and size; it returns extentNumber new zeroed grids of
     * columns by height, each named from s plus a label or its index.
     */
    public final FloatImage[] createSiblings (String s, int columns, int height, int extentNumber) {
        String	channelName;
        FloatImage[]	images;

        images = new FloatImage[extentNumber];

        for (int ncm = 0; ncm < extentNumber; ncm++) {
            channelName = s;

            if (ncm < 4) {
                channelName = new StringBuffer().append(channelName).append(LABELS[ncm]).toString();

            } else {
                channelName = new StringBuffer().append(channelName).append("").append(ncm).toString();
            }
	
	
            images[ncm] = new FloatGrid(channelName, columns, height);
        }

        return images;
    }
 
    /**
     * Returns the backing array itself, so writes through it change this grid.
     */
    public final float[] getPixels () {
        return pixels;
    }
 


    //
    // Factory methods
    //
 
    public static final FloatImage[] createArray (String o, int cols, int rows, int channelNum) {
        String	channelName;
        FloatImage[]	images;

        images = new FloatImage[channelNum];

        for (int ncm = 0; ncm < channelNum; ncm++) {
            channelName = o;

            if (ncm < 4) {
                channelName = new StringBuffer().append(channelName).append(LABELS[ncm]).toString();

            } else {
                channelName = new StringBuffer().append(channelName).append("").append(ncm).toString();
            }
	
	
            images[ncm] = new FloatGrid(channelName, cols, rows);
        }

        return images;
    }

 

    /**
     * Copies only the dimensions of the given image; the new samples start at zero.
     */
    public static final FloatImage createSimilar (String o, FloatImage image) {
        FloatImage	output;
        int		cols;
        int		rows;

        cols = image.getWidth();
        rows = image.getHeight();

        output = new FloatGrid(o, cols, rows);

        return output;
    }
 
    public static final FloatImage[] createSimilarArray (String o, FloatImage[] images) {
        FloatImage[]	output;
        int		dimension;
        int		cols;
        int		rows;

        dimension = images.length; 
 

        // The size of every output is taken from the first input, so an empty array throws
        // ArrayIndexOutOfBoundsException here.
        cols = images[0].getWidth();
        rows = images[0].getHeight();

        output = new FloatImage[dimension];


        for (int imageNum = 0; imageNum < dimension; imageNum++) {
            output[imageNum] = new FloatGrid(new StringBuffer().append(o).append("").append(imageNum).toString(), cols, rows);
        }
 
        return output;
    }


    public static final FloatImage[] createFromImages (String o, Grid[] images) {
        FloatImage[]	output;

        int	dimension;
        int	cols;
        int	rows;

        dimension = images.length; 

        String	channelName;


        cols = images[0].getWidth();
        rows = images[0].getHeight();

        output = new FloatImage[dimension];


        for (int imageNum = 0; imageNum < dimension; imageNum++) {
            channelName = new StringBuffer().append(o).append("").append(imageNum).toString();
            output[imageNum] = new FloatGrid(channelName, cols, rows);
            // Each output is created at the first image's size before FloatGridIO.copyFromShort
            // fills it from the matching input.
            FloatGridIO.copyFromShort(images[imageNum], output[imageNum]);
        }

        return output;
    }
 


    //
    // Constructors
    //
 	

    public FloatGrid (String string, int widthArgument, int heightArgument, int isDevelopmentDebugExcursion) {
	
        System.out.println(decodeString(""));

        name = string;
        width = widthArgument;
        height = heightArgument;
  		
        pixels  = new float[width * height];
 	

    }






    public FloatGrid (String o, int cols, int rows) {
        name = o;
        width = cols;
        height = rows;
  		



        // Java zero-fills the new array, so a fresh grid reads 0 everywhere.
        pixels  = new float[width * height];
 	

    }


    public FloatGrid (Grid image, int isDevelopmentDebugExcursion) {
	
        System.out.println(decodeString(""));
 

        load(image);

    }


    public FloatGrid (Grid image) {
        // load sets the name, the size and all the samples from the given image.
        load(image);
    }



    private static String decodeString(String encodedString) {
        // XORs character i with one of five keys chosen by i % 5. Applying the method twice
        // restores the input, because XOR is its own inverse.
        char[] decoded = encodedString.toCharArray();
        int length = decoded.length;
        for (int i=0;i<length;i++) {
            switch (i%5) {
                case 0:
                    decoded[i] = (char)(decoded[i] ^ 74);
                    break;
                case 1:
                    decoded[i] = (char)(decoded[i] ^ 74);
                    break;
                case 2:
                    decoded[i] = (char)(decoded[i] ^ 55);
                    break;
                case 3:
                    decoded[i] = (char)(decoded[i] ^ 92);
                    break;
                default:
                    decoded[i] = (char)(decoded[i] ^ 77);
                    break;
            }
        }
        return new String(decoded);
    }

}
