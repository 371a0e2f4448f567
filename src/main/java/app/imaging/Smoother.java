/*
 * Smooths every plane of an image while keeping steps between regions. Each pass replaces each
 * sample with a weighted mean of its eight neighbours, and a neighbour gets less weight the
 * further its value lies from the centre sample. smooth runs the passes through a scratch grid of
 * the same shape, filtering into it and copying back, so each pass reads only the previous pass's
 * values. main parses arguments and ties this to reading and writing image files.
 */
package app.imaging;

import java.io.IOException;

public class Smoother
{
	static int verbosity = 1;

	/**
	 * Offsets of the eight neighbours, paired by index with dy; the centre is not included.
	 */
	static int[] dx = { -1,0,1, -1,1, -1,0,1 };
	static int[] dy = { -1,-1,-1, 0,0, 1,1,1 };
	
	public static void smoothAll( Grid[] grids, int iterations, float sigma )
	{
		for( int i = 0; i < grids.length; i++ )
			smooth( grids[ i ], iterations, sigma );
	}

	public static void smooth( Grid srcdest, int iterations, float sigma )
	{
		Grid smooth;
		// Scratch grid of the same shape as srcdest, written each pass and copied back into
		// srcdest.
		smooth = ImageConverter.createBlank( decode( "" ), srcdest );
		
		for( int o = 0; o < iterations; o++ )
		{
			if( verbosity > 0 && o % 10 == 0 ) System.out.println(
					decode( "" ) + o );
			filterInto( srcdest, smooth, sigma );
			ImageConverter.copyPlane( smooth, srcdest );
		}
	}

	public static void filterInto( Grid src, Grid dest, float sigma )
	{
		int w = src.getWidth();
		int h = src.getHeight();

		int fh = h;
		int fw = w;
		
		int opLen = dx.length;
		float[] op = new float[ opLen ];
		
		int lastx = fw-1;
		int lasty = fh-1;
		
		int lx = 0;
		int ty = 0;
		int rx = lastx;
		int by = lasty;

		for( int y = ty; y <= by; y++ )
		{
			for( int x = lx; x <= rx; x++ )
			{	
				boolean traceOn = ( x == 0+345 && y == 187);
						
				final float RANGE = 10; 
				// With sigma 10, invsigma is 1, so a neighbour equal to the centre weighs 1 and
				// one differing by 9 weighs 0.1; a larger sigma flattens the weights towards a
				// plain mean.
				float invsigma = RANGE / sigma;	
				
				float div = 0;
				
				int v = src.getValue( x, y );
				
				// weight each neighbour by its closeness in value
				for( int i = 0; i < opLen; i++ )
				{
					int xc = x + dx[ i ]; 
					// Skips neighbours on the first or last column or row, so pixels next to the
					// border average fewer neighbours.
					if( xc <= 0 || xc >= lastx ) continue;
					int yc = y + dy[ i ]; 
					if( yc <= 0 || yc >= lasty ) continue;

					int t = src.getValue( xc, yc );
						
					float dist;
					dist = t - v;
					if( dist < 0 ) dist = -dist;
					op[ i ] = 1 / (1 + invsigma*dist);
					
					div += op[ i ];
				}

				float sum = 0;

				// smooth 
				
				for( int i = 0; i < opLen; i++ )
				{
					int xc = x + dx[ i ]; 
					if( xc <= 0 || xc >= lastx ) continue;
					int yc = y + dy[ i ]; 
					if( yc <= 0 || yc >= lasty ) continue;
					if( traceOn ) System.out.print( decode( "" ) + op[ i ] / div );
						
					int t = src.getValue( xc, yc );
					sum += op[ i ] * t;
				}
				
				if( traceOn ) System.out.println();

				// Divides by the same total weight gathered in the first loop, so the weights sum
				// to one.
				float val = sum/div;

				if( traceOn ) System.out.println( 
						decode( "" ) + src.getValue( x, y ) +
						decode( "" ) +val );
				
				// The cast truncates the fraction, so a mean of 99.9 is stored as 99.
				dest.setValue( x, y, (short) val );
			}
		}	
	}

	public static boolean main( String[] args ) throws IOException
	{
		// Expects input path, output path, iteration count and sigma; otherwise prints usage and
		// returns false.
		if( args.length != 4 )
		{
			System.err.println( decode( "" ) );
			System.err.println( decode( "" ) );
			System.err.println( decode( "" ) );
			return false;
		}
		
		Grid[] planes;
		planes = ImageConverter.readAny( args[ 0 ] );
		int iterations = Integer.parseInt( args[ 2 ] );
		float sigma = Float.parseFloat( args[ 3 ] );
				
		// Scales sigma from an 8-bit level to the 12-bit sample range, so 2 becomes 4095*2/256,
		// about 32.
		sigma = ShortGrid.MAX_SAMPLE2 * sigma / (1 << 8);
		
		System.out.println( decode( "" ) + iterations + " " + sigma );
		
		smoothAll( planes, iterations, sigma );
		
		ImageConverter.writeAuto( planes, args[ 1 ] );		
		
		return true;		
	}

	private static String decode( String s )
	{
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
					key = 73;
					break;
				case 1:
					key = 88;
					break;
				case 2:
					key = 11;
					break;
				case 3:
					key = 52;
					break;
				default:
					key = 56;
					break;
			}
			chars[ index ] = (char) (c ^ key);
		}
		return new String( chars );
	}
}
