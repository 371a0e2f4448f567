/*
 * Holds one plane of 12-bit samples as a row-major short array, where sample (x, y) sits at offset
 * width*y + x. It offers reads, writes and fills of single samples, inclusive rectangles, spans
 * and whole rows, in static and instance forms. Layers made by createLayers carry their index as
 * channel, which colorize uses to pick the colour byte a plane fills in a packed pixel array.
 * saveAsPgm writes the first plane as an 8-bit binary PGM, and saveAsJpeg passes a PixelImage to a
 * JPEG encoder. The accessors do no bounds checks of their own, so an x past the width lands in
 * another row, and offsets outside the array throw.
 */
package app.imaging;

import app.Assert;
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import jpeg.JpegEncoder;
import numeric.RandomGenerator2;

public final class ShortGrid implements Grid
{
	public static final short MAX_SAMPLE2 = 0xFFF;		// 12 bits
	/**
	 * Number of layers that createLayers names from suffixes; later layers get their index as
	 * suffix.
	 */
	public static final int NAMED_COUNT = 4;
	
	static final boolean DEBUG = true;
	static final boolean VERBOSE = false;

	// name suffixes of the first layers made by createLayers
	private static String[] suffixes = { decode( "" ), decode( "" ), decode( "" ), decode( "" ) };

	// -----------------------------------------------------------------------
	// Static. 
	// -----------------------------------------------------------------------
	public static final void warmUp () {}
	public static final void coolDown () {}
	
	// report a grid error

	static final void fail( String s ) 
	{
		// Throws an Error rather than an exception, so callers that catch only Exception will not
		// stop it.
		Error e = new Error( decode( "" ) + s );
		throw e;
	}	
		
	// -----------------------------------------------------------------------
	// Methods.
	// Get size,verify.
	// -----------------------------------------------------------------------
		
	public final int getWidth()	{
		return width; 
	}
	
	public final int getHeight() {
		return height; 
	}
	
	public final String getName() { 
		return name; 
	}	
	
	public final boolean isInside( int x, int y ) {
		return x >= 0 && x < width && y >= 0 && y < height; 
	}	

	public static final int getWidth( ShortGrid grid )	{
		return grid.width; 
	}
	
	public static final int getHeight( ShortGrid grid ) {
		return grid.height; 
	}
	
	public static final String getName( ShortGrid grid ) { 
		return grid.name; 
	}	
	
	public static final boolean isInside( ShortGrid grid, int x, int y )
	{
		return x >= 0 && x < grid.width && y >= 0 && y < grid.height; 
	}
	
	/**
	 * Row buffer sized for readRow and writeRow on this grid.
	 */
	public final short[] newRow() {
		return new short[ width ];
	}
	
	public static final void printInfo( ShortGrid grid )
	{
		System.out.print( decode( "" ) +
				grid.getName() );
		System.out.print( " " + grid.getWidth() + 
				decode( "" ) +
				grid.getHeight() );
		System.out.println( "" );
	}

	public final void printInfo()
	{
		System.out.print( this.getName() );
		System.out.print( " " + this.getWidth() + 
				decode( "" ) +
				this.getHeight() );
		System.out.println( "" );
	}
	
	// -----------------------------------------------------------------------
	// Methods.
	// Basic get,set.
	// -----------------------------------------------------------------------

	public static final int getValue( ShortGrid grid, int x, int y )
	{
        // Row-major offset; on a grid 100 wide, (3, 2) reads data[203].
        int ofs = grid.width * y + x;
        return grid.data[ ofs ];
	}
		
	public static final void setValue( ShortGrid grid, int x, int y, int val )
	{
        int ofs = grid.width * y + x;
        // The cast keeps only the low 16 bits, so 70000 is stored as 4464; callers are expected to
        // pass values within the sample range.
        grid.data[ ofs ] = (short) val;
	}
	
    public final int getValue( int x, int y )
    {
        int ofs = width * y + x;
        return data[ ofs ];
    }
        
    public final void setValue( int x, int y, int val )
    {
        int ofs = width * y + x;
        data[ ofs ] = (short) val;
    }

	public static final void readRegion( ShortGrid grid, int lx, int ty, int rx, int by, short[] buf )
	{
		// Both corners are inclusive, and buf is filled row after row, so it needs
		// (rx-lx+1)*(by-ty+1) entries; a 3x2 region reads 6 values.
		int bi = 0;
        for( int y = ty; y <= by; y++ )
        {
            int ii = y * grid.width + lx;
            for( int x = lx; x <= rx; x++ )
            {
                buf[ bi ] = grid.data[ ii ];
                ii++;
                bi++;
            }
        }
	}
		
	public static final void writeRegion( ShortGrid grid, int lx, int ty, int rx, int by, short[] buf )
	{
		// Inverse of readRegion, consuming buf in the same row-after-row order.
		int bi = 0;
        for( int y = ty; y <= by; y++ )
        {
            int ii = y * grid.width + lx;
            for( int x = lx; x <= rx; x++ )
            {
                grid.data[ ii ] = buf[ bi ];
                ii++;
                bi++;
            }
        }
	}
		
    /**
     * Same traversal as the static readRegion, on this grid.
     */
    public final void readRegion( int lx, int ty, int rx, int by, short[] buf )
    {
        int bi = 0;
        ShortGrid grid = this;
        for( int y = ty; y <= by; y++ )
        {
            int ii = y * grid.width + lx;
            for( int x = lx; x <= rx; x++ )
            {
                buf[ bi ] = grid.data[ ii ];
                ii++;
                bi++;
            }
        }
    }
        
    public final void writeRegion( int lx, int ty, int rx, int by, short[] buf )
    {
        int bi = 0;
        ShortGrid grid = this;
        for( int y = ty; y <= by; y++ )
        {
            int ii = y * grid.width + lx;
            for( int x = lx; x <= rx; x++ )
            {
                grid.data[ ii ] = buf[ bi ];
                ii++;
                bi++;
            }
        }
    }

	public static final void readSpan( ShortGrid grid, int y, int lx, int rx, short[] buf )
	{
		// Copies columns lx through rx inclusive of row y into buf starting at index 0; rx below
		// lx copies nothing.
		int cp = y * grid.width + lx;
		int ep = y * grid.width + rx;
		int bp = 0;
		final short[] gp = grid.data;
		while( cp <= ep ) {
			buf[ bp++ ] = gp[ cp++ ];
		}
	}
			
	public static final void writeSpan( ShortGrid grid, int y, int lx, int rx, short[] buf )
	{
		int cp = y * grid.width + lx;
		int ep = y * grid.width + rx;
		int bp = 0;
		final short[] gp = grid.data;
		while( cp <= ep ) {
			gp[ cp++ ] = buf[ bp++ ];
		}
	}
	
	public static final void readRow( ShortGrid grid, int y, short[] buf )
	{
		// Whole row y; buf must hold at least width entries.
		readRegion( grid, 0, y, grid.width-1, y, buf );
	}
		
	public static final void writeRow( ShortGrid grid, int y, short[] buf )
	{
		writeRegion( grid, 0, y, grid.width-1, y, buf );
	}
		
	// -----------------------------------------------------------------------
	// Methods.
	// Advanced get,set.
	// -----------------------------------------------------------------------
		
	public static final void fillRegion( ShortGrid grid, int lx, int ty, int rx, int by, short val )
	{
        // Inclusive corners as in readRegion; an empty range, with rx < lx or by < ty, writes
        // nothing.
        for( int y = ty; y <= by; y++ )
        {
            int ii = y * grid.width + lx;
            for( int x = lx; x <= rx; x++ ) { grid.data[ ii ] = val; ii++; }
        }
	}
		
    public final void fillRegion( int lx, int ty, int rx, int by, short val )
    {
        for( int y = ty; y <= by; y++ )
        {
            int ii = y * width + lx;
            for( int x = lx; x <= rx; x++ ) { data[ ii ] = val; ii++; }
        }
    }
    
    public static final void fill( ShortGrid grid, short val )
    {
        // Sets every sample of the grid to val.
        fillRegion( grid, 0, 0, grid.width-1, grid.height-1, val );
    }

	// -----------------------------------------------------------------------

	public final Grid[] createLayers( String baseName, int width, int height, int layers )
	{
		// Builds new grids of the given size and does not touch this grid's own data; layer i gets
		// channel i, so the first three map to red, green and blue in colorize.
		final ShortGrid[] playars = new ShortGrid[ layers ];
		
		for( int i = 0; i < layers; i++ ) 
		{
			String cname;
			// The first NAMED_COUNT layers get a suffix from suffixes and later ones get their
			// index appended, so layer 5 of "img" is named "img5".
			if( i < NAMED_COUNT ) cname = baseName + suffixes[ i ];
			else cname = baseName + "" + i;
			
			playars[ i ] = new ShortGrid( cname, width, height, i );
		}
		
		return playars;
	}
	
	// -----------------------------------------------------------------------
	// Methods.
	// Output, colorization.
	// -----------------------------------------------------------------------
		
	static final void writeLine( BufferedOutputStream stream, String s )
	{
		// Writes s.length() bytes of the platform-encoded bytes; a write failure is turned into an
		// Error through fail.
		final byte[] bytes = s.getBytes();
		try {
			stream.write( bytes, 0, s.length() ); 
		}
		catch( IOException e ) { fail( decode( "" ) ); }
	}
	
	public static final void saveAsPgm( ShortGrid[] playars, int format, String path )
	{
		final String messages = decode( "" );
		System.out.println( messages );
	
        BufferedOutputStream stream = null;

		// At least 64 bytes long and at least as wide as the first plane, which is the only plane
		// written.
		final byte[] scanbuf = new byte[ Math.max( playars[0].getWidth(), 64 ) ];
		final short[] scanbuf0 = new short[ playars[0].getWidth() ];
		final float amp = 0.062271062f;		// 255 / 4095: 12-bit sample to 8 bits
		
		{
			boolean b;
			try {
				stream = new BufferedOutputStream( new FileOutputStream( path ) );
				b = format == 1;
			}
			catch( IOException e ) { fail( decode( "" ) + path ); return; }
			// Only format 1, 8-bit binary greyscale, is accepted; any other value fails the check
			// after the file has been opened.
			Assert.check( b );

			// PGM header: magic number, a comment line, width and height, then the maximum grey
			// value 255.
			writeLine( stream, "P5\n" );
			writeLine( stream, decode( "" ) );
			writeLine( stream, "" + playars[0].getWidth() + " " + playars[0].getHeight() + "\n" );
			writeLine( stream, "255\n" );
			
			int channel = 0;
			for( int y = 0; y < playars[ channel ].getHeight(); y++ )
			{
				final int width = playars[ channel ].getWidth();
				final float bamp = amp;
				
				readRow( playars[ channel ], y, scanbuf0 );
				
				for( int x = 0; x < width; x++ ) 
				{
					// Scales to 0..255 with rounding, so 2048 becomes 128. Values above 127 are
					// moved into the signed byte range, so 128 becomes -128, which is stored as
					// byte 0x80.
					int vx = (int) (0.5f + bamp * scanbuf0[ x ]);
					if( vx > 127 ) vx -= 256;
					scanbuf[ x ] = (byte) vx;
				}
				
				try {
					// A failed row write is ignored, and the loop goes on to the next row.
					stream.write( scanbuf, 0, width ); 
				}
				catch( IOException e ) {}
			}

			try { stream.close(); } 
			catch( IOException e ) { System.err.println( decode( "" ) ); }
		}
	}
	
	public static final void saveAsJpeg( PixelImage pic, String path )
	{
		final String messages = decode( "" );
		System.out.println( messages );
	
		try
		{
			// Uses the packed pixel array as a source with scan width pic.width, so pic.pixels
			// must hold width*height values.
			MemoryImageSource source = new MemoryImageSource( pic.width, pic.height, pic.pixels, 0, pic.width );
			final java.awt.Toolkit toolkit = java.awt.Toolkit.getDefaultToolkit();
			Image img = toolkit.createImage( source );
			
			BufferedOutputStream stream = null;
			stream = new BufferedOutputStream( new FileOutputStream( path ) );
			// Quality 90 is passed to the encoder, which writes to the buffered file stream closed
			// below.
			final JpegEncoder encoder = new JpegEncoder( img, 90, stream );
			encoder.encode();
			stream.close();
		}
		catch( IOException e ) 
		{
			System.err.println( e );
		}
	}
	
	public static final void colorize( ShortGrid grid, PixelImage image )
	{
		final float amp = 0.062271062f;		// 255 / 4095: 12-bit sample to 8 bits
		int index = 0;
		for( int y = 0; y < grid.height; y++ )
		{
			for( int x = 0; x < grid.width; x++ )
			{
				// Truncates instead of rounding, so 2048 gives 127, unlike saveAsPgm's 128.
				int ival = (int) (amp * grid.data[ index ]);
				int col = image.pixels[ index ];
				// Channel -1 overwrites the pixel with opaque grey. Channels 0 to 2 OR their byte
				// into red, green or blue of the existing pixel, so three channel planes build one
				// RGB image only if those bytes start at zero.
				if( grid.channel == -1 ) { 
					int alpha = 0;
					col = alpha<<24 | ((int) 0xFF<<24 | ival << 16 | ival << 8 | ival); 
				}
				else if( grid.channel == 0 ) col |= (int) 0xFF<<24 | ival << 16;
				else if( grid.channel == 1 ) col |= (int) 0xFF<<24 | ival << 8;
				else if( grid.channel == 2 ) col |= (int) 0xFF<<24 | ival;
				else fail( decode( "" ) );
				// index matches the grid's own row-major offset, so the image must be exactly as
				// large as the grid.
				image.pixels[ index ] = col;
				index++;
			}
		}
	}

	public static final void fillTestPattern( ShortGrid grid )
	{
		// One random level used for every bar; the other columns show a vertical ramp.
		final short rc = (short)( MAX_SAMPLE2 * RandomGenerator2.nextFloat() );
		short bgc; 
			
		int xx = 0;
		for( int y = 0; y < grid.height; y++ )
		{
			// Rises from 0 on the top row to MAX_SAMPLE2 on the bottom row.
			int gv = (int) (MAX_SAMPLE2 * ((float) y / (grid.getHeight()-1)));
			boolean bar = false;
			for( int x = 0; x < grid.width; x++ )
			{
				// Toggles at every multiple of 20, starting with bar true at x = 0, so columns
				// 0-19 hold rc, 20-39 the ramp, and so on.
				if( x % 20 == 0 ) bar = !bar;
				if( bar ) bgc = rc;
				else bgc = (short) gv;
				grid.data[ xx ] = bgc;
				xx++;
			}
		}
		
		final int printw = 64;
		final int printh = 8;
		final short[] tbuf = new short[ printw * printh ];

		int xt = 0;
		for( int y = 0; y < printh; y++ )
		{
			for( int x = 0; x < printw; x++ )
				tbuf[ xt++ ] = (short)( 0x800 + ( x * 0x008 ) );
		}
		final int gran = 4;
		// Puts the 64x8 ramp at rows 40-47 from column 0, so the grid must be at least 64 wide and
		// 48 tall.
		writeRegion( grid, 0, 10*gran, printw-1, 10*gran+printh-1, tbuf );
	}

	// -----------------------------------------------------------------------
	// Methods.
	// Create, destroy.
	// -----------------------------------------------------------------------

	public static final ShortGrid fromGrid( Grid g )
	{
		// Starts from a 1x1 grid, then takes the size and the pixels array of g, which must be a
		// ShortImage; the new grid shares that array with g, so writes through either are seen by
		// both.
		ShortGrid grid = new ShortGrid( g.getName(), 1, 1, -1 );
		grid.width = g.getWidth();
		grid.height = g.getHeight();
		grid.data = ((ShortImage) g).pixels;
		return grid;
	}

	public ShortGrid()
	{
		// Leaves data null and sizes at -1, so any access before real data is assigned fails.
		name = decode( "" );
		width = -1;
		height = -1;
		channel = -1;
		data = null;
	}
	
	public ShortGrid( String name, int width, int height, int channel )
	{
		this.name = name;
		this.width = width;
		this.height = height;
		this.channel = channel;
		
		// Java zeroes the new array; the loop then sets one sample per row to the maximum.
		data = new short[ width * height ];
		
		// mark a diagonal, clamped to the last column
		for( int y = 0; y < height; y++ )
		{
			// Column equals row until the width runs out, after which the last column is used; on
			// a 3x5 grid, rows 3 and 4 mark column 2.
			int x = y;
			if( x >= width ) x = width-1;
			data[ y * width + x ] = ShortGrid.MAX_SAMPLE2;		
		}
	}

	private static String decode( String s )
	{
		// Same scheme as the other decode methods, with this class's own five keys.
		char[] chars = s.toCharArray();
		int length = chars.length;
		for( int i = 0; i < length; i++ )
		{
			int index = i;
			char c = chars[ index ];
			int key;
			switch( i % 5 )
			{
				case 0:
					key = 86;
					break;
				case 1:
					key = 55;
					break;
				case 2:
					key = 95;
					break;
				case 3:
					key = 23;
					break;
				default:
					key = 46;
					break;
			}
			chars[ index ] = (char) (c ^ key);
		}
		return new String( chars );
	}

	// -----------------------------------------------------------------------
	// Variables.
	// -----------------------------------------------------------------------
		
		
	String name;

	/**
	 * Row length used in every offset computation; data must hold width*height samples.
	 */
	int width;
	int height;
	
	// aux data
	int channel;		// -1: all, (0,1,2): r,g,b 
	
	/**
	 * Row-major samples, nominally 0..MAX_SAMPLE2.
	 */
	short[] data;
}
