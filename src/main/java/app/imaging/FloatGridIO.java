/*
 * Converts and moves the pixel data of FloatImage grids: a big-endian binary file format and PGM
 * export, 2D arrays, 16-bit short grids, copying, per-pixel arithmetic, bilinear sampling, range
 * statistics and drawing to an AWT Graphics. Most routines work row by row. They reuse the array
 * from getData as a scratch row, fill it with readRegion over columns 0..width-1 of one row,
 * transform it, then store it with writeRegion. computeRange finds the min and max that summarize,
 * saveGray, copyToShortScaled, copyToShortWindow and normalize use to map values onto 0..255 or
 * 0..4095. Message text goes through the private decrypt helper.
 */
package app.imaging;

import app.Assert;
import app.Utils;
import app.image.ImageUtils;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/** IO operations on FloatImages  */

public final class FloatGridIO
{
    private static final boolean enabled = true;    

// ----------------------------------------------------------------------
//       loadBinary 
// ----------------------------------------------------------------------

    final static int FILE_MAGIC = 0x7D7B;

    /**
     * Writes the format that loadBinary and dumpText read: four big-endian ints (the magic, width,
     * height and a band count fixed at 1), then width*height floats in row order, top row first. A
     * 3x2 image therefore takes 16 + 6*4 = 40 bytes.
     */
    static public final void saveBinary( FloatImage im, String name ) 
	throws java.io.IOException
    {
	// DataOutputStream writes ints and floats big-endian, and the buffered layer batches the many
	// small per-float writes.
	DataOutputStream s = new DataOutputStream( 
            new BufferedOutputStream( new FileOutputStream( name )));

	s.writeInt( FILE_MAGIC );
	s.writeInt( im.getWidth());
	s.writeInt( im.getHeight());
	s.writeInt( 1 );    // bands
	
	int w = im.getWidth();
        // The getData array serves only as a row buffer here; each pass overwrites its first w
        // entries with row j.
        float[] buf = im.getData();

	for( int j = 0; j < im.getHeight(); ++j ) {
	    im.readRegion( 0, j, w-1, j, buf );
	    for( int i = 0; i < w; i++ ) {
		s.writeFloat( buf[i] );
	    }
	}
	// Closing flushes the buffer; without it the tail of the file would be missing.
	s.close();
    }


    /**
     * Reads the saveBinary format into a new FloatGrid named after the file path. A wrong first
     * int raises IOException, and a band count other than 1 fails Assert.check.
     */
    static public final FloatImage loadBinary( String name ) 
	throws java.io.IOException {
        DataInputStream s = new DataInputStream( 
            new BufferedInputStream( new FileInputStream( name )));

        if( s.readInt() != FILE_MAGIC ) { // check magic number
            throw new java.io.IOException( decrypt( "" ));
        }
	int width  = s.readInt();
	int height = s.readInt();
	int bands  = s.readInt();
	
	Assert.check( bands == 1 );

        FloatImage im = new FloatGrid( name, width, height );
        float[] buf = im.getData();

        // Each row is filled into the buffer and stored with writeRegion before the next row's
        // reads overwrite it.
        for( int j = 0; j < height; ++j ) {
            for( int i = 0; i < width; i++ ) {
                buf[i] = s.readFloat();
            }
            im.writeRegion( 0, j, width-1, j, buf );
        }
	s.close();
	return im;
    }
    

    /**
     * Prints a text sketch of a binary file without building an image. It returns false after
     * reporting the bad magic value when the header does not match, and true once the whole body
     * has been read.
     */
    static public final boolean dumpText( String name, PrintWriter pw ) 
	throws java.io.IOException {

        DataInputStream s = new DataInputStream( 
            new BufferedInputStream( new FileInputStream( name )));

	int magic = s.readInt();
        if( magic != FILE_MAGIC ) { // check magic number
	    pw.println( decrypt( "" ));
	    pw.println( decrypt( "" ) + magic );
	    pw.flush();
	    return false;
        }
	int width = s.readInt();
	int height= s.readInt();
	int bands = s.readInt();
	Assert.check( bands == 1 );
	
	pw.println( decrypt( "" ) + name );
	pw.println( decrypt( "" ) + width + " " + height );

        for( int j = 0; j < height; ++j ) {
            for( int i = 0; i < width; i++ ) {
		float f = s.readFloat();

		// Only corner values are printed: rows 0-2 and the last two, crossed with columns 0-3 and
		// the last three. Column 3 prints a separator message in place of its value, so a 10-wide
		// row shows columns 0, 1, 2, 7, 8 and 9. Every float is still read, which keeps the stream
		// aligned to the next row.
		if( (j <= 2 || j >= height-2) && (i <= 3 || i >= width-3) ) {
		    if( i == 3 ) pw.println( decrypt( "" ));
		    else         pw.println( f );
		}
		
            }
            // A blank line ends each row, including rows whose values were all skipped.
            pw.println();
        }
	s.close();
	pw.flush();
	return true;
    }

// ----------------------------------------------------------------------
//       statistical summary of an image's content
// ----------------------------------------------------------------------

    static public final float[] summarize( FloatImage im ) {
	
	// Seven slots: min, max, the four corner values clockwise from the top-left, and one sample
	// near the centre.
	float[] out = new float[7];
	
	int width = im.getWidth();
	int height = im.getHeight();

	int mx = width/2;
	int my = height/2;
	
	float[] tmp = new float[2];
	computeRange( null, im, tmp );

	int n = 0;
	out[ n++ ] = tmp[0];		// min/max val
	out[ n++ ] = tmp[1];
	out[ n++ ] = im.getValue( 0, 0 );
	out[ n++ ] = im.getValue( width-1, 0 );
	out[ n++ ] = im.getValue( width-1, height-1 );
	out[ n++ ] = im.getValue( 0, height-1 );

	// The centre sample is taken at (width/2-1, height/2-1); for a 10x8 image that is (4,3).
	out[ n++ ] = im.getValue( mx-1, my-1 );

	return out;
    }

// ----------------------------------------------------------------------
//       saveGray ; save an image as a binary gray scale image
// ----------------------------------------------------------------------

    /* write out an image as 8-bit gray scale pixels, scaled to the image's value range */

    static public final void saveGray( FloatImage im, String name ) 
	throws java.io.IOException
    {
        int height = im.getHeight();
        int width  = im.getWidth();
        float[] buf = im.getData();
        float f, scale = 1.0f;
	
	float[] tmp = new float[2];
	computeRange( null, im, tmp );

        // For a constant image the range is empty, so scale stays 1 and every pixel maps to 0.
        if( tmp[1] > tmp[0] ) {
            scale = 255.0f / (tmp[1] - tmp[0]);
        }
	float minval = tmp[0];

        BufferedOutputStream os = 
            new BufferedOutputStream( new FileOutputStream( name ));

	// bb holds at least 64 bytes, but only its first width bytes are written for each row.
	byte[] bb = new byte[Math.max(width,64)];

        // Header of a Netpbm binary graymap (P5): the magic, a further line produced by decrypt,
        // the width and height, then the maximum gray value 255. The raster bytes follow directly.
        Utils.writeString( os, new String( "P5\n"));
        Utils.writeString( os, new String( decrypt( "" )));
        Utils.writeString( os, width + " " + height + "\n" );
        Utils.writeString( os, new String( "255\n"));

	for( int j = 0; j < height; ++j ) {
            im.readRegion( 0, j, width-1, j, buf );
	    for( int i = 0; i < width; i++ ) {
		// Maps the min to 0 and the max to 255, rounding half up. With a range of 0..10 the scale
		// is 25.5, so the value 5 gives 127.5 + 0.5 = 128.
		f = scale * (buf[i] - minval);
		int val = (int)(0.5f + f);	// round it off
		// Values above 127 are shifted into the signed byte range. For example, 128 becomes -128,
		// whose bit pattern 0x80 a PGM reader sees as 128.
		if( val > 127 )  val = val - 256;
		bb[i] = (byte)val;
	    }
            os.write( bb, 0, width );
        }
        os.close();
    }
    
// ----------------------------------------------------------------------
//       toFloat2D, toDouble2D
// ----------------------------------------------------------------------

    static public final float[][] toFloat2D( FloatImage im ) {
	
        // The result is indexed [row][column], that is data[y][x], with a freshly allocated array
        // for each row.
        int height = im.getHeight();
        int width = im.getWidth();
        float[] row = im.getData();
	float[][] data = new float[ height ][ width ];

	for( int j = 0; j < height; ++j ) {
	    im.readRegion( 0, j, width-1, j, row );
	    for( int i = 0; i < width; i++ ) data[j][i] = row[i];
	}
	return data;
    }

    /**
     * Same as toFloat2D, but each value is widened to double, which is exact.
     */
    static public final double[][] toDouble2D( FloatImage im ) {
	
        int height = im.getHeight();
        int width = im.getWidth();
        float[] row = im.getData();
	double[][] data = new double[ height ][ width ];

	for( int j = 0; j < height; ++j ) {
	    im.readRegion( 0, j, width-1, j, row );
	    for( int i = 0; i < width; i++ ) data[j][i] = row[i];
	}
	return data;
    }

    /**
     * Builds a new FloatGrid from an array indexed [y][x]. The width comes from d[0], so d needs
     * at least one row, and every row needs at least d[0].length entries; extra entries are
     * ignored.
     */
    static public final FloatImage fromFloat2D( String id, float[][] d ) {
	
        int height = d.length;
        int width = d[0].length;
        FloatImage im = new FloatGrid( id, width, height );
        float[] row = im.getData();

	for( int j = 0; j < height; ++j ) {
	    float[] dd = d[j];
	    for( int i = 0; i < width; i++ ) row[i] = dd[i];
	    im.writeRegion( 0, j, width-1, j, row );
	}
	return im;
    }

    static public final FloatImage fromDouble2D( String id, double[][] d ) {
	
        int height = d.length;
        int width = d[0].length;
        FloatImage im = new FloatGrid( id, width, height );
        float[] row = im.getData();

	for( int j = 0; j < height; ++j ) {
	    double[] dd = d[j];
	    // Narrowing rounds to the nearest float, and doubles beyond float range become infinity.
	    for( int i = 0; i < width; i++ ) row[i] = (float)dd[i];
	    im.writeRegion( 0, j, width-1, j, row );
	}
	return im;
    }


// ----------------------------------------------------------------------
//       copy, cloneAll
// ----------------------------------------------------------------------

    static public final FloatImage[] cloneAll( String base, 
                                               FloatImage[] in ) {
	
        // The siblings take the size of in[0], so every input must match that size or copyData's
        // assertions fail.
        FloatImage[] out = in[0].createSiblings( base, 
                                                 in[0].getWidth(), 
                                                 in[0].getHeight(), 
                                                 in.length );
        copyAll( in, out );
        return out;
    }

    /**
     * Creates one sibling of im with the same size under the name base, then copies every row into
     * it.
     */
    static public final FloatImage copy( String base, FloatImage im ) {
	
        FloatImage[] out = im.createSiblings( base, 
                                              im.getWidth(), 
                                              im.getHeight(), 
					      1 );
        copyData( im, out[0] );
	return out[0];
    }

    /**
     * Pairs are matched by index, and out must have exactly as many entries as in.
     */
    static public final void copyAll( FloatImage[] in, FloatImage[] out ) {
	int N = in.length;
	
        Assert.check( out.length == N );

	for( int i = 0; i < N; i++ ) {
	    copyData( in[i], out[i] );
	}
    }

    /**
     * Copies row by row through the source's getData array; both images must have identical
     * dimensions.
     */
    static public final void copyData( FloatImage in, FloatImage out ) {
	int width = in.getWidth();
	int height = in.getHeight();
	Assert.check( out.getWidth() == width );
	Assert.check( out.getHeight() == height );

	float[] row = in.getData();
	for( int j = 0; j < height; ++j ) {
	    in.readRegion( 0, j, width-1, j, row );
	    out.writeRegion( 0, j, width-1, j, row );
	}
    }


// ----------------------------------------------------------------------
//       conversion to ShortImage
// ----------------------------------------------------------------------

    static public final Grid toShortImage( FloatImage in ) {
	ShortImage out = new ShortImage( in.getName(), 
                                         in.getWidth(), in.getHeight() );
        copyToShort( in, out );
	return out;
    }

    /**
     * lo is passed as copyToShortWindow's scale and hi as its offset. Passing lo == 0 therefore
     * selects the automatic min..max window.
     */
    static public final Grid toShortImageRange( FloatImage in, float lo, float hi ) {
	ShortImage out = new ShortImage( in.getName(), 
                                         in.getWidth(), in.getHeight() );
        copyToShortWindow( in, out, lo, hi );
	return out;
    }
    
    /**
     * Builds one ShortImage per input, named and sized like it, and fills each through the same
     * window.
     */
    static public final Grid[] toShortImagesRange( FloatImage[] in, float lo, float hi ) {
	
        int n = in.length;
        Grid[] out = new Grid[n];

	for( int i = 0; i < n; i++ ) {
	    out[i] = new ShortImage( in[i].getName(), 
	    		in[i].getWidth(), in[i].getHeight());
	    copyToShortWindow( in[i], out[i], lo, hi );
	}
	return out;
    }

    static public final Grid[] toShortImages( FloatImage[] in ) {
	
        int n = in.length;
        Grid[] out = new Grid[n];

	for( int i = 0; i < n; i++ ) {
	    out[i] = new ShortImage( in[i].getName(), 
	    		in[i].getWidth(), in[i].getHeight());
	    copyToShort( in[i], out[i] );
	}
	return out;
    }

    static public final void copyToShorts( FloatImage[] in, Grid[] out ) {

	int N = in.length;
        Assert.check( out.length == N );

	for( int i = 0; i < N; i++ ) {
	    copyToShort( in[i], out[i] );
	}	
    }
    
    static public final void copyToShortsRange( FloatImage[] in, 
						   Grid[] out,
                                                   float lo, float hi ) {
	int N = in.length;
        Assert.check( out.length == N );

	for( int i = 0; i < N; i++ ) {
	    copyToShortWindow( in[i], out[i], lo, hi );
	}	
    }
    
    /**
     * Plain truncating conversion, since lambda is 1. Java narrows a float to short through int:
     * 3.9 becomes 3, -3.9 becomes -3, 40000 wraps to -25536, and NaN becomes 0.
     */
    static public final void copyToShort( FloatImage in, Grid out ) {
	int width = in.getWidth();
	int height = in.getHeight();
	Assert.check( out.getWidth() == width );
	Assert.check( out.getHeight() == height );

	float[] in_buf = in.getData();
	short[] out_buf = out.newRow();
	float lambda = 1;

	for( int j = 0; j < height; ++j ) {
	    in.readRegion( 0, j, width-1, j, in_buf );
	    for( int i = 0; i < width; i++ ) {
		out_buf[i] = (short)(lambda * in_buf[i]);
	    }
	    out.writeRegion( 0, j, width-1, j, out_buf );
	}
    }
    

    
    /**
     * Stretches the image's own range onto 0..4095. With a range of 100..300, lambda is 4095/200 =
     * 20.475, so the value 200 becomes 2047 after truncation; a constant image maps to all zeros.
     */
    static public final void copyToShortScaled( FloatImage in, Grid out ) {
	int w = in.getWidth();
	int h = in.getHeight();
	Assert.check( out.getWidth() == w );
	Assert.check( out.getHeight() == h );

	float[] in_buf = in.getData();
	short[] out_buf = out.newRow();
	
	float lambda = 1.0f, minval = 0;
	float tmp[] = new float[2];
	
	computeRange( null, in, tmp );
	if( tmp[1] > tmp[0] ) {
	    lambda = 4095.0f / (tmp[1] - tmp[0]);
	}
	minval = tmp[0];

	for( int j = 0; j < h; ++j ) {
	    in.readRegion( 0, j, w-1, j, in_buf );
	    for( int i = 0; i < w; i++ ) {
		out_buf[i] = (short)(lambda * (in_buf[i] - minval));
	    }
	    out.writeRegion( 0, j, w-1, j, out_buf );
	}
    }
    
    /**
     * Each output is (short)(scale * (value - minval)). A scale of exactly 0 ignores both
     * arguments and uses the image's own range instead, as copyToShortScaled does.
     */
    static public final void copyToShortWindow( FloatImage in, Grid out, 
                                                float scale, float minval ) {
	int w = in.getWidth();
	int h = in.getHeight();
	Assert.check( out.getWidth() == w );
	Assert.check( out.getHeight() == h );

	float[] in_buf = in.getData();
	short[] out_buf = out.newRow();
	
	if( scale == 0.0f ) {
	    float tmp[] = new float[2];
	    computeRange( null, in, tmp );
	    minval = tmp[0];
	    if( tmp[1] > tmp[0] ) {
		scale = 4095.0f / (tmp[1] - tmp[0]);
	    } else {
		scale = 1.0f;
	    }
	}
	// Reports the scale actually applied, which in the zero case is the computed one.
	System.out.println(new StringBuffer(decrypt( "" )).append(scale).toString());
	for( int j = 0; j < h; ++j ) {
	    in.readRegion( 0, j, w-1, j, in_buf );
	    for( int i = 0; i < w; i++ ) {
		out_buf[i] = (short)(scale * (in_buf[i] - minval));
	    }
	    out.writeRegion( 0, j, w-1, j, out_buf );
	}
    }
    

// ----------------------------------------------------------------------
//       conversion from ShortImage
// ----------------------------------------------------------------------

    static public final void copyFromShortsAll( Grid[] in, FloatImage[] out ) {
	int N = in.length;
	
        Assert.check( out.length == N );

	for( int i = 0; i < N; i++ ) {
	    copyFromShort( in[i], out[i] );
	}
    }

    
    /**
     * Each short widens exactly to float, and lambda 1 leaves it unchanged. A copyToShort then
     * copyFromShort round trip loses only fractions and out-of-range values.
     */
    static public final void copyFromShort( Grid in, FloatImage out ) {
	int width = in.getWidth();
	int height = in.getHeight();
	Assert.check( out.getWidth() == width );
	Assert.check( out.getHeight() == height );

	short[] in_buf = in.newRow();
	float[] out_buf = out.getData();
	float lambda = 1;

	for( int j = 0; j < height; ++j ) {
	    in.readRegion( 0, j, width-1, j, in_buf );
	    for( int i = 0; i < width; i++ ) {
		out_buf[i] = lambda * in_buf[i];
	    }
	    out.writeRegion( 0, j, width-1, j, out_buf );
	}
    }


// ----------------------------------------------------------------------
//       toFloatImages
// ----------------------------------------------------------------------

    static public final FloatImage[] toFloatImages( Grid[] in ) {
	
        int n = in.length;
        FloatImage[] out = new FloatImage[n];

	for( int i = 0; i < n; i++ ) {
	    // One FloatGrid per input, built through the FloatGrid(Grid) constructor.
	    out[i] = new FloatGrid( in[i] );
	}
	return out;
    }
    
// ----------------------------------------------------------------------
//       basic image math
// ----------------------------------------------------------------------

    /** stores the difference of two short images into a float image */

    static public final void subtractShorts( Grid a, Grid b, FloatImage subtraction ) {

	int width = a.getWidth();
	int height = a.getHeight();

	short[] in_buf_a = a.newRow();
	short[] in_buf_b = a.newRow();
	float[] buf = subtraction.getData();

	for( int j = 0; j < height; ++j ) {
	    a.readRegion( 0, j, width-1, j, in_buf_a );
	    b.readRegion( 0, j, width-1, j, in_buf_b );
	    for( int i = 0; i < width; i++ ) {
		// The short operands are promoted to int before subtracting, so 32767 - (-32768) = 65535
		// is stored exactly as a float.
		buf[i] = in_buf_a[i] - in_buf_b[i];
	    }
	    subtraction.writeRegion( 0, j, width-1, j, buf );
	}
    }
	

    static public final void checkSameSize( FloatImage a, FloatImage b ) {
	// Fails Assert.check unless both dimensions match.
	Assert.check( a.getWidth()  == b.getWidth() && 
	              a.getHeight() == b.getHeight());
    }
	
    static public final void checkAll( FloatImage a, FloatImage b, FloatImage c ) {
	// Two pairwise checks cover all three images, because equal size is transitive.
	checkSameSize( a, b );
	checkSameSize( b, c );
    }

    /**
     * Stores a + b per pixel into idx, one row at a time; all three images must be the same size.
     */
    static public final void addInto(FloatImage a, FloatImage b, FloatImage idx) {

	checkAll( a, b, idx );

	int width = a.getWidth();
	int height = a.getHeight();

	float[] a_buf = a.getData();
	float[] b_buf = a.getData();

	for( int j = 0; j < height; ++j ) {
	    a.readRegion( 0, j, width-1, j, a_buf );
	    b.readRegion( 0, j, width-1, j, b_buf );
	    for( int i = 0; i < width; i++ ) {
		a_buf[i]+= b_buf[i]; 
	    }
	    idx.writeRegion( 0, j, width-1, j, a_buf );
	}
    }

    /**
     * Stores a - b per pixel into idx through idx's own row buffer, after the same size check.
     */
    static public final void subtractInto(FloatImage a, FloatImage b, 
                                          FloatImage idx) {

	checkAll( a, b, idx );

	int width = a.getWidth();
	int height = a.getHeight();

	float[] a_buf = a.getData();
	float[] b_buf = a.getData();
        float[] c_buf = idx.getData();

	for( int j = 0; j < height; ++j ) {
	    a.readRegion( 0, j, width-1, j, a_buf );
	    b.readRegion( 0, j, width-1, j, b_buf );
	    for( int i = 0; i < width; i++ ) {
		c_buf[i] = a_buf[i] - b_buf[i];
	    }
	    idx.writeRegion( 0, j, width-1, j, c_buf );
	}
    }

    /**
     * Treats b as a weight on the 0..4095 scale that normalize produces. For example, b = 4095
     * keeps a, b = 2047.5 halves it, and b = 0 gives 0.
     */
    static public final void multiplyScaled(FloatImage a, FloatImage b, 
                                            FloatImage idx) {

	checkAll( a, b, idx );

	int width = a.getWidth();
	int height = a.getHeight();

	float[] buf_a = a.getData();
	float[] buf_b = a.getData();

	for( int j = 0; j < height; ++j ) {
	    a.readRegion( 0, j, width-1, j, buf_a );
	    b.readRegion( 0, j, width-1, j, buf_b );
	    for( int i = 0; i < width; i++ ) {
		buf_a[i] = buf_b[i] / 4095.0f * buf_a[i];
	    }
	    idx.writeRegion( 0, j, width-1, j, buf_a );
	}
    }

// ----------------------------------------------------------------------
//       linear interpolation
// ----------------------------------------------------------------------

    static public final float interpolate( FloatImage im, float x, float y ) {

	float f, g;
	int   p, q;
	float v00, v10, v01, v11;
	float j1;

	// Truncation splits each coordinate into a cell index and a fraction; x = 2.25, y = 1.5 gives
	// p = 2, f = 0.25, q = 1, g = 0.5.
	p = (int)x;
	q = (int)y;
	f = x - (float)p;
	g = y - (float)q;

	int width = im.getWidth();
	int height = im.getHeight();

	// Clamping the cell index keeps every read inside the image.
	if( p < 0 )           p = 0;
	if( q < 0 )           q = 0;
	if( p >= width )      p = width - 1;
	if( q >= height )     q = height - 1;

	int p1 = p + 1;
	int q1 = q + 1;

	// On the last column or row the neighbour is the same pixel, so values there are flat instead
	// of read past the edge.
	if( p1 == width  )     p1 = width-1;
	if( q1 == height )     q1 = height-1;

	v00 = im.getValue( p, q );
	v10 = im.getValue( p1,q );
	v01 = im.getValue( p, q1);
	v11 = im.getValue( p1,q1);

	// j1 interpolates along x on row q, and the return line blends it with row q1 by g. With
	// v00=0, v10=4, v01=8, v11=12, f=0.25 and g=0.5: j1 = 1, row q1 gives 9, and the result is 5.
	j1 = v00 + f * ( v10 - v00 );
	
	return j1 + g * (( v01 + f * (v11 - v01)) - j1 );
    }

// ----------------------------------------------------------------------
//       bilinear resampling
// ----------------------------------------------------------------------

    static public final void resample( FloatImage in_img, FloatImage out_img ) {

	int in_h = in_img.getHeight();
	int in_w = in_img.getWidth();
	int out_h = out_img.getHeight();
	int out_w = out_img.getWidth();

	float[] out_buf = out_img.getData();

        // Output pixel i samples the input at x = i * in_w / out_w. Halving 100 columns to 50
        // reads columns 0, 2, ..., 98.
        float scale_y = (float)in_h / out_h;
        float scale_x = (float)in_w / out_w;
        
	for( int j = 0; j < out_h; ++j ) {
            float y = scale_y * j;
	    for( int i = 0; i < out_w; i++ ) {
		out_buf[i] = interpolate( in_img, scale_x * i, y );
	    }
	    out_img.writeRegion( 0, j, out_w-1, j, out_buf );
	}
    }



// ----------------------------------------------------------------------
//       bilinear resampling
// ----------------------------------------------------------------------

    static public final void resampleAligned( FloatImage in_img, 
                                              FloatImage out_img ) {

	int in_h = in_img.getHeight();
	int in_w = in_img.getWidth();
	int out_h = out_img.getHeight();
	int out_w = out_img.getWidth();

	float[] out_buf = out_img.getData();

        // Scaling by (in-1)/(out-1) lands the first and last output pixels on the first and last
        // input pixels. Going from 100 to 50 columns gives 99/49, so i = 49 reads x = 99.
        float scale_y = (float)(in_h-1) / (out_h-1);
        float scale_x = (float)(in_w-1) / (out_w-1);
        
	for( int j = 0; j < out_h; ++j ) {
            float y = scale_y * j;
	    for( int i = 0; i < out_w; i++ ) {
		out_buf[i] = interpolate( in_img, scale_x * i, y );
	    }
	    out_img.writeRegion( 0, j, out_w-1, j, out_buf );
	}
    }

// ----------------------------------------------------------------------
//       scale
// ----------------------------------------------------------------------

    static public final void scale( FloatImage im, float lambda ) {

	// Multiplies every pixel by lambda in place.
	int width = im.getWidth();
	float[] buf = im.getData();

	for( int j = 0; j < im.getHeight(); ++j ) {
	    im.readRegion( 0, j, width-1, j, buf );
	    for( int i = 0; i < width; i++ ) {
		buf[i] *= lambda;
	    }
	    im.writeRegion( 0, j, width-1, j, buf );
	}
    }
    
// normalize entire image

    static public final void normalize( FloatImage im ) {
	// In-place form of copyToShortScaled's mapping without truncation: min goes to 0 and max to
	// 4095.0. The description passed in is a non-null String, so computeRange always prints the
	// range.
	float tmp[] = new float[2];
	computeRange( decrypt( "" ), im, tmp );
	float scale = 1.0f;

	if( tmp[1] > tmp[0] ) {
	    scale = 4095.0f / (tmp[1] - tmp[0]);
	}
	float minval = tmp[0];

	System.out.println(new StringBuffer(decrypt( "" )).append(scale).toString());

	int width = im.getWidth();
	float[] buf = im.getData();

	for( int j = 0; j < im.getHeight(); ++j ) {
	    im.readRegion( 0, j, width-1, j, buf );
	    for( int i = 0; i < width; i++ ) {
		buf[i] = scale * (buf[i] - minval);
	    }
	    im.writeRegion( 0, j, width-1, j, buf );
	}
    }
    
    
// compute minimum value of image

    static public final float min( FloatImage im ) {
	
	// Returns positive infinity for an image with no pixels. A NaN pixel never compares lower, so
	// NaNs never become the result.
	float m = Float.POSITIVE_INFINITY;
	float[] row = im.getData();
	int width = im.getWidth();

	for( int j = 0; j < im.getHeight(); ++j ) {
	    im.readRegion( 0, j, im.getWidth()-1, j, row );
	    for( int i = 0; i < im.getWidth(); i++ )
		if( row[i] < m ) m = row[i];
	}
	return m;
    }
    
// compute maximum value of image

    static public final float max( FloatImage im ) {
	
	// Mirror of min; returns negative infinity when there are no pixels.
	float m = Float.NEGATIVE_INFINITY;
	float[] row = im.getData();

	int width = im.getWidth();

	for( int j = 0; j < im.getHeight(); ++j ) {
	    im.readRegion( 0, j, width-1, j, row );
	    for( int i = 0; i < width; i++ ) {
		if( row[i] > m ) m = row[i];
	    }
	}
	return m;
    }
    
    /**
     * One pass finds both extremes, written to tmp[0] (min) and tmp[1] (max) when tmp is non-null;
     * a non-null desc also prints them. An empty image yields +inf and -inf, which the callers'
     * tmp[1] > tmp[0] tests handle like a constant image.
     */
    static public final void computeRange( String desc, FloatImage im, float[] tmp ) {
	
	float min = Float.POSITIVE_INFINITY;
	float max = Float.NEGATIVE_INFINITY;
	float[] row = im.getData();

	for( int j = 0; j < im.getHeight(); ++j ) {
	    im.readRegion( 0, j, im.getWidth()-1, j, row );
	    for( int i = 0; i < im.getWidth(); i++ ) {
		if( row[i] > max ) 
                    max = row[i];
		if( row[i] < min ) 
                    min = row[i];
	    }
	}
        if( tmp != null ) {
            tmp[0] = min;
            tmp[1] = max;
        }
	if( desc != null ) {
	    System.out.println( new StringBuffer().append(decrypt( "" )).append(desc).append(" ").append(min).append(decrypt( "" )).append(max).toString());
	}
    }
    

// ----------------------------------------------------------------------
//       drawGray ; draw a FloatImage as gray scale pixels
// ----------------------------------------------------------------------

    /**
     *  draw a FloatImage as gray scale pixels to a Graphics window
     *  the values in the image are scaled as pixel = (factor + value) * scale
     *  floating values are rounded down to integer pixels
     */

    static public final void drawGray( FloatImage im, float scale, float factor,
	Graphics g, String prefix, ImageObserver obs )
    {
	System.out.println(new StringBuffer().append(decrypt( "" )).append(prefix).append(decrypt( "" )).append(scale).append(decrypt( "" )).append(factor).toString());

	int height = im.getHeight();
        int width  = im.getWidth();
	int[] pixels = new int[width*height];
	int pcount;
        pcount = 0;

        float[] buf = im.getData();
	
	int overflow = 0;

        for( int j = 0; j < height; ++j ) {
            im.readRegion( 0, j, width-1, j, buf );
            for( int i = 0; i < width; i++ ) {
		// Example: with scale 0.5 and factor 10, the value 100 becomes (10 + 100) * 0.5 = 55.
		int val = (int)((factor + buf[i]) * scale);
                // Out-of-range values are measured but not clamped. overflow ends as the largest
                // magnitude seen, so values 300 and -400 give 400.
                if( val < 0 || val > 255 ) {
		    if( val > overflow ) overflow = val;
		    else if(-val >overflow ) overflow =-val;
		}
		// The alpha is fully opaque, and the gray value is copied into red, green and blue.
		pixels[pcount++] = 0xFF000000 | val<<16 | val<<8 | val;
            }
        }
	if( overflow > 0 ) {
	    System.out.println(new StringBuffer( decrypt( "" )).append(overflow).toString());
	}
	
	Image gg = ImageUtils.imageFromPixels( pixels, width, height );
	System.out.println( prefix );
        // The clip limits drawing to the image's own area at the origin, and green fills behind
        // any transparent pixels.
        g.setClip( 0, 0, gg.getWidth(null), gg.getHeight(null) );
	g.drawImage( gg,0,0, Color.green, obs );
    }

    // decodes an embedded string by XOR with a repeating five-character key
    private static String decrypt( final String s ) {
	final char[] c = s.toCharArray();
	final int len = c.length;
	for( int i = 0; i < len; i++ ) {
	    // XOR is its own inverse, so the same routine both encodes and decodes; the output has the
	    // input's length.
	    c[i] ^= "'[&~,".charAt( i%5 );
	}
	return new String( c );
    }

}
