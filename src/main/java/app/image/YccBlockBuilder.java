/*
 * Converts an AWT image into three float planes by the colour transform used in JPEG: luma from
 * weights 0.299, 0.587 and 0.114, and two chroma planes offset by 128. The constructor allocates
 * the per-component arrays, records the image size and runs the conversion at once, so the public
 * arrays are filled once construction ends. Padded sizes and block counts round each dimension up
 * to a multiple of eight, then scale it by the component's sampling factor over the largest
 * factor. downsample is a separate step that averages 2 x 2 neighbourhoods into a plane sized for
 * one component.
 */
package app.image;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.image.PixelGrabber;

/**
 * Creates image data plane for YCC color space.
 *
 */
final class YccBlockBuilder { 
	
	
	String tag;
	
	/**
	 * concat builds a new String that replaces the field, and it needs a non-null tag, which the
	 * constructor sets.
	 */
	public final void appendTag( String string ){
		tag = tag.concat( string );
	}  // appendTag
	
	
	public final String getTag(){
		return tag;
	}  // getTag
	
	
	public Image image;
	
	public int height;
	
	
	public int width;
	
	
	/**
	 * <tt>blockCols</tt> is number of columns of 8 x 8 blocks in each component.
	 */
	public int[] blockCols;
	
	
	/**
	 * <tt>blockRows</tt> is number of rows of 8 x 8 blocks in each component.
	 */
	public int[] blockRows;
	
	
	/**
	 * The block size is assumed to be 8 x 8.
	 */
	public int blockSize = 8;
	
	
	/**
	 * Number of components (planes) in image.
	 */
	public int componentCount = 3;
	
	
	/**
	 * <tt>Object[]</tt> is array of <tt>float[][]</tt> 
	 * for each component plane:<br> 
	 * <tt>final float planes[ componentCount ][height][width]</tt>.
	 */
	public Object[] planes;	
	
	
	public int[] horizontalSampling = { 1, 2, 3 };
	
	public int[] hSampling = { 1, 1, 1 };
	
	public int[] vSampling = { 1, 1, 1 };
		
	public int[] dcTableId = { 0, 1, 1 };
	
	public int[] acTableId = { 0, 1, 1 };
	
	public int[] quantTableId = { 0, 1, 1 };
	
	public boolean[] hPadded = { false, false, false };
	
	public boolean[] vPadded = { false, false, false };
	
	public int predictor = 0;
	
	public int spectralEnd = 63; 
	
	public int spectralStart = 0;
	
	public int successiveApprox = 0;
	
	public int[] 
		paddedWidths,
		paddedHeights;
	
	public int 
		maxHSampling, 
		maxVSampling;
	
	
	private final void convertColorSpace(){
		int[] pixels = new int[ width * height ];
		final float[][]
			plane0, plane1, plane2, plane4, plane5;
		PixelGrabber pg = 
			new PixelGrabber(
				image.getSource(), 0, 0, width, height,
				pixels, 0, width
			);
		// The largest sampling factors set the common grid, and with every factor 1, as by
		// default, each component gets the full padded size.
		maxHSampling = 1;
		maxVSampling = 1;
		for ( int i = 0; i < componentCount; i++ ){
			maxHSampling = Math.max( maxHSampling, hSampling[i] );
			maxVSampling = Math.max( maxVSampling, vSampling[i] );
		}
		for ( int i = 0; i < componentCount; i++ ){
			// The width is rounded up to a multiple of 8 and then scaled by
			// hSampling[i]/maxHSampling, e.g. 100 pads to 104, and a factor of 1 against a maximum
			// of 2 gives 52. Since the unpadded 100/2 is 50, hPadded becomes true.
			paddedWidths[i] = 
				( width % 8 == 0 ? width : ( (width / 8) + 1) * 8 ) 
					/ maxHSampling * hSampling[i];
			if ( paddedWidths[i] != width / maxHSampling * hSampling[i] )
				hPadded[i] = true;
			// The floor drops any partial block, e.g. 104 gives 13 columns and 52 gives 6.
			blockCols[i] = 
				( int ) ( Math.floor( paddedWidths[i] / 8.0 ));
			paddedHeights[i] = 
				( height % 8 == 0 ? height : ( (height / 8) + 1) * 8 ) 
					/ maxVSampling * vSampling[i];
			if ( paddedHeights[i] != height / maxVSampling * vSampling[i] )
				vPadded[i] = true;
			blockRows[i] = 
				( int ) ( Math.floor( paddedHeights[i] / 8.0 ));
		}
		try {
			// If the grab fails or is interrupted, pixels stay zero, which converts to luma 0 and
			// chroma 128.
			boolean grabbed = pg.grabPixels();
			try {
				if ( !grabbed ){
					throw new AWTException( 
						decode("") + pg.status()
					);
				}
			} catch ( Exception e ){}
		} catch ( InterruptedException e ){}
		// The three output planes all use component 0's padded size, and only width by height
		// cells are filled, so padding cells stay 0.
		plane0 = new float[ paddedHeights[0] ][ paddedWidths[0] ];
		plane2 = new float[ paddedHeights[0] ][ paddedWidths[0] ];
		plane1 = new float[ paddedHeights[0] ][ paddedWidths[0] ];
		plane4 = new float[ paddedHeights[1] ][ paddedWidths[1] ];
		plane5 = new float[ paddedHeights[2] ][ paddedWidths[2] ];
		int p = 0;
		for ( int y = 0; y < height; y++ ){
			for ( int x = 0; x < width; x++ ){
				int red = ((( pixels[p] >> 16 )) & 0xff);
				int green = ((( pixels[p] >> 8 )) & 0xff);
				int blue = (((  pixels[p]  )) & 0xff );
				// For example, pure red (255, 0, 0) gives luma about 76.2, first chroma about 85.0
				// and second chroma 255.5.
				plane0[y][x] = ( float )(
					0.299 * ( float ) red
					+ 0.587 * ( float ) green
					+ 0.114 * ( float ) blue
				);
				plane1[y][x] = 128.0F + ( float )(		
					- 0.16874 * ( float ) red
					- 0.33126 * ( float ) green
					+ 0.5 * ( float )blue
				);
				plane2[y][x] = 128.0F + ( float )(
					0.5 * ( float ) red
					- 0.41869 * ( float ) green
					-.08131 * ( float ) blue
				);
				p++;
			}
		}
		planes[0] = plane0;
		planes[1] = plane1;
		planes[2] = plane2;
	}  // convertColorSpace
	
	
	/**
	 * Averages each 2 x 2 neighbourhood of <tt>plane</tt> with an
	 * alternating rounding bias.
	 */
	final float[][] downsample( float[][] plane, int component ){
		int r = 0, c = 0;
		// The output is sized for the component, so the source needs at least twice as many rows
		// and columns, or an index falls out of range.
		final float[][] planeOut = 
			new float[ paddedHeights[ component ] ][ paddedWidths[ component ] ];
		for ( int y = 0; y < paddedHeights[ component ]; y++ ){
			for ( int x = 0, bias = 1; x < paddedWidths[ component ]; x++ ){
				// The post-increments visit (r,c), (r,c+1), (r+1,c) and (r+1,c+1), leaving r
				// unchanged and c two columns further on. For example, 10, 20, 30 and 40 with bias
				// 1 give 101/4 = 25.25.
				planeOut[y][x] = 
					( plane[r][c++] + plane[r++][c--] +	plane[r][c++] +	
					plane[r--][c++] + bias ) / 4.0F;
				// XOR with 3 toggles the bias between 1 and 2, and it starts again at 1 on every
				// row.
				bias ^= 3;
			}
			r += 2; // next pair of source rows
			c = 0;
		}
		return planeOut;
	}  // downsample
	
	
	/**
	 * The arrays must exist before convertColorSpace writes into them, and the image must already
	 * have known sizes, since they are read here with getWidth(null) and getHeight(null).
	 */
	public YccBlockBuilder( Image image ){
		this.planes = new Object[ componentCount ];
		this.paddedWidths = new int[ componentCount ];
		this.paddedHeights = new int[ componentCount ]; 
		this.blockCols = new int[ componentCount ];
		this.blockRows = new int[ componentCount ];
		this.image = image;
		this.width = image.getWidth( null );
		this.height = image.getHeight( null );
		this.tag = decode("");
		convertColorSpace();
	} // YccBlockBuilder
	
    
	/**
	 * XORs each character with one of five constants picked by index modulo 5, so a second pass
	 * returns the input.
	 */
	private static String decode( String string ){
		char[] chars = string.toCharArray();
		int rem;
		for ( int i = 0, n = chars.length; i < n; i++ ){
			 switch ( i % 5 ){
			 	case 0: rem = 0x63;
			 		break;
			 	case 1: rem = 0x13;
			 		break;
			 	case 2: rem = 0x79;
			 		break;
			 	case 3: rem = 0x42;
			 		break;
			 	default: rem = 0x59;
			}
			 chars[i] ^= rem;
		}
		return new String( chars );
	}
	
	
}  // YccBlockBuilder
