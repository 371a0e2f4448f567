/*
 * Filters float images in place with small 2D kernels, streaming rows through a ring of row
 * buffers. filterMatrix is the general engine: it keeps filterheight rows in buffers, repeats the
 * edge row or column past each border, and can clamp results to 0..FloatImage.MAX_LEVEL.
 * filterFlatMatrix and filterAll reshape or repeat input for it, and filter3x3Rows is a fixed
 * three-row variant that clamps to 0..4095. processFiles reads a PNM file, writes its first image
 * as gray.pgm, smooths it three times and writes smoothed.pgm.
 */
package app.imaging;

import app.Assert;
import java.io.IOException;

public class KernelFilter {
    /**
     * fkernel is read column by column: indices 0..2 weight column x-1 in the rows above, current
     * and below, 3..5 column x, 6..8 column x+1.
     */
    public static void filter3x3Rows(FloatImage img, float[] fkernel, boolean clamp) {

        int w = img.getWidth();

        float[] lastrow = img.getData(); // row 1
        float[] row     = img.getData();	// row 2
        float[] nextrow = img.getData();	// row 3
        float[] out     = img.getData();

        float[] temprow;

        // Both buffers start as row 0, so the row above the first row repeats it.
        img.readRegion(0, 0, w-1, 0, lastrow);
        img.readRegion(0, 0, w-1, 0, row );

        int x0, x1, x2;

        for (int y = 0; y < img.getHeight(); y++) {
            int ybelow = y+1;

            // The bottom edge repeats the last row.
            if (ybelow >= img.getHeight()) ybelow = img.getHeight()-1;

            img.readRegion(0,ybelow, w-1,ybelow, nextrow);

            for (int x = 0; x < w; x++ ) {

                float value = 0;

                x0 = x-1; // column 1
                x1 = x;

                // The left edge repeats column 0.
                if (x == 0) x0 = 0;

                value += fkernel[0] * lastrow[x0] + fkernel[1] * row    [x0] + fkernel[2] * nextrow[x0];

                // column 2
                value += fkernel[3] * lastrow[x1] + fkernel[4] * row    [x1] + fkernel[5] * nextrow[x1];

                // column 3, clamped to the last pixel of the row
                x2 = x1 + 1;
                if (x2 == w) x2--;
                value += fkernel[6] * lastrow[x2] + fkernel[7] * row    [x2] + fkernel[8] * nextrow[x2];

                // clip result to range 0..4095
                if (clamp) {
                	if (value < 0) value = 0;
                	else if (value > 4095) value = 4095;
                }
                out[x] = value;
            }
            // Writing row y in place is harmless because its unfiltered values already sit in row,
            // which becomes lastrow for the next pass.
            img.writeRegion(0,y, w-1,y, out);

            // The three buffers rotate, and the oldest one is reused for the next row to be read.
            temprow = lastrow;
            lastrow = row;
            row = nextrow;
            nextrow = temprow;
        }
    }

    /**
     * fkernel is row-major, so fkernel[y*width+x] goes to kernel[y][x]; with width 3, fkernel[5]
     * lands in kernel[1][2]. It needs at least width*height entries.
     */
    public static void filterFlatMatrix(FloatImage img, float[] fkernel,
            int width, int height, boolean clamp) {

    	int row = 0;
    	float[][] kernel = new float[height][width];
    	for (int y = 0; y < height; y++)
    		for (int x = 0; x < width; x++)
    			kernel[y][x] = fkernel[row++];

    	filterMatrix(img, kernel, clamp);
    }

    public static void filterAll(FloatImage[] imgs, float[][] kernel, boolean clamp) {
    	for (int i = 0; i < imgs.length; i++)
    		filterMatrix(imgs[i], kernel, clamp);
    }

    // filter an image in place with the given filter (which is 2D)
    public static void filterMatrix(FloatImage image, float[][] filter, boolean clamp) {
    	float[] temp;
    	int xrel, xpos;
    	int filterheight = filter.length;
    	int filterwidth  = filter[0].length;

    	// Odd sizes give a single center tap in each direction.
    	Assert.check((filterwidth  & 1) == 1); // must be odd
    	Assert.check((filterheight & 1) == 1); // must be odd

     	float[][] linebuffers = new float[filterheight][];
    	float[] outbuffer;       // filtered output row

    	int height = image.getHeight();
    	int width = image.getWidth();
    	int lastx = width-1;
       
    	int filterarg;           // which line we are processing from the kernel
    	// For a 5-wide, 3-high filter, centerx is 2 and centery is 1.
    	int centerx = filterwidth / 2;
    	int centery = filterheight / 2;

    	for (int i = 0; i < linebuffers.length; i++)
    		linebuffers[i] = image.getData();

    	outbuffer = image.getData();

    	// Set up the work area so it is as if we already did some
    	// preliminary work

    	// Initial prefilling of buffers; rows above the image repeat the first row.
       
    	for (int by = 0; by < filterheight - 1; by++) {
    		// With filterheight 3, buffers 0 and 1 both get row 0; the first pass of the main loop
    		// reads row 1 into buffer 2.
    		int y = by - centery;
    		if (y < 0) y = 0;
    		image.readRegion(0, y,    lastx, y,    linebuffers[by]);
    	}

    	
    	for (int y = 0; y < height; y++) {
    		int by = y + centery;
    		// Rows below the image repeat the last row.
    		if (by >= height) by = height-1;
    		image.readRegion(0, by,   lastx, by,   linebuffers[filterheight-1]);
    		// Process array
    		for (int x = 0; x < width; x++) {
    			float acc = 0;
    			for (filterarg = 0; filterarg < filterheight; filterarg++) {
    				float[] array = linebuffers[filterarg];
    				for (int filterargx = 0; filterargx < filterwidth; filterargx++) {
    					xrel = x + (filterargx - centerx); // desired pixel
    					// Any offset left of column 0, and column 0 itself, reads column 0.
    					if (xrel <= 0)
    						xpos = 0;
    					else if (xrel > lastx) // be sure not to filter outside the line
    						xpos = lastx;
    					else
    						xpos = xrel;
    					acc += filter[filterarg][filterargx] * array[xpos];
    				}
    			}
    			if (clamp) {
					if (acc < 0) acc = 0;
					else if (acc > FloatImage.MAX_LEVEL) acc = FloatImage.MAX_LEVEL;
				}
    			outbuffer[x] = acc;
    		}

    		// The buffers still hold the unfiltered rows above y, so overwriting row y does not
    		// affect later rows.
    		image.writeRegion(0, y,  lastx, y,  outbuffer);
    		// Shuffle pointers down
    		temp = linebuffers[0];
    		// Each buffer moves up one slot, and the oldest becomes the last slot, to be refilled
    		// with the next row.
    		for (int i = 1; i < linebuffers.length; i++)
    			linebuffers[i-1] = linebuffers[i];
    		linebuffers[linebuffers.length-1] = temp;
    	}
    }

    public static void processFiles(String[] argv) throws IOException {

	// temp holding place for images
	Grid[] old = ImageConverter.readPnm(argv[0]);
	// Only the first image read is kept.
	Grid[] fimages = new Grid[] { old[0] };
	
	ImageConverter.writePpm(fimages, "gray.pgm");
	FloatImage[] imgs = FloatGridIO.toFloatImages(fimages);

	// Each pass filters the previous result in place, so the smoothing compounds.
	for (int i = 0; i < 3; i++)
	    filterMatrix(imgs[0], ImageKernels.GAUSSIAN_KERNEL, true);
	    
	// The filtered floats are copied back into the grid so they can be written out.
	FloatGridIO.copyToShort(imgs[0], fimages[0]);
	ImageConverter.writePpm(fimages, "smoothed.pgm");
    }
    
    public static void main(String[] argv) {
	try {
	    processFiles(argv);
	} catch (Exception e) {
	    e.printStackTrace();
	    System.out.flush();
	    System.err.println(e);
	}
    }

    // XOR-decodes an embedded string constant
    private static String decode(String s) {
	char[] chars = s.toCharArray();
	int length = chars.length;
	for (int i = 0; i < length; i++) {
	    int key;
	    switch (i % 5) {
		case 0:
		    key = 93;
		    break;
		case 1:
		    key = 119;
		    break;
		case 2:
		    key = 83;
		    break;
		case 3:
		    key = 47;
		    break;
		default:
		    key = 65;
		    break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	}
	return new String(chars);
    }
}
