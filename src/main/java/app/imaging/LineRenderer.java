/*
 * Draws thick line segments into a ShortGrid. drawSegment turns a segment into a four-corner quad
 * of constant value in qd, builds a second quad in qdAug that is longer and wider by a fixed
 * margin, and passes the enlarged quad and the sampler to Contourer.contour. The sampler was given
 * the qd array itself at construction, so each drawSegment call replaces the shape it samples, and
 * one renderer handles one segment at a time. drawRandomStrokes chains ten random segments end to
 * end.
 */
package app.imaging;

import app.Assert;
import numeric.RandomGenerator2;

public class LineRenderer
{
	static final int MODE_PLAIN = 0;
	static final int MODE_RAISED = 1;
	static final int MODE_SUNKEN = 2;
	
	static boolean DEBUG = false;
	
	/**
	 * Corners of the exact quad, one row per corner holding x, y and sample value; the same array
	 * object is held by shader.
	 */
	final float[][] qd = new float[4][3];
	/**
	 * Corners of the enlarged quad in the same layout; this is the shape handed to the painter.
	 */
	final float[][] qdAug = new float[4][3];
	
	ShortGrid dest;
	Contourer painter;
	CoverageSampler shader;
	
	// -----------------------------------------------------------------------
	// Methods.
	// -----------------------------------------------------------------------
		
	static final void buildQuad(
		float x0, 
		float y0,
		float x1,
		float y1,
		float width, 
		float length,
		float vx,
		float vy,
		float value,
		float[][] vs
		)
	{			
		// The corners sit half the width to each side of the ends, along the unit normal (vy,
		// -vx)/length. For example, (0,0) to (10,0) with width 4 gives bx = 2 and by = 0, so the
		// corners are (0,2), (0,-2), (10,-2) and (10,2). The caller must pass the true length of
		// (vx, vy).
		float vol = width / 2;
		
		float bx = vol * vx / length;
		float by = -vol * vy / length;
		vs[ 0 ][ 0 ] = x0 + by; vs[ 0 ][ 1 ] = y0 + bx;	
		vs[ 1 ][ 0 ] = x0 - by; vs[ 1 ][ 1 ] = y0 - bx;	
		vs[ 2 ][ 0 ] = x1 - by; vs[ 2 ][ 1 ] = y1 - bx;	
		vs[ 3 ][ 0 ] = x1 + by; vs[ 3 ][ 1 ] = y1 + bx;	
						
		vs[ 0 ][ 2 ] = value;
		vs[ 1 ][ 2 ] = value;
		vs[ 2 ][ 2 ] = value;
		vs[ 3 ][ 2 ] = value;
	}
	
	public final void drawSegment(
			float x0, 
			float y0,
			float x1,
			float y1,
			float width, 
			int value,
			int mode 
			)			
	{
		Assert.check( dest != null );
							
		if( DEBUG ) System.out.println( decode( "" ) + x0 + " " + y0 + decode( "" ) + x1 + " " + y1 );
		
		final float vx = x1 - x0;	// line vector
		final float vy = y1 - y0;
		final float length = (float) Math.sqrt( vx * vx + vy * vy ); 

		// Must fill qd before contour runs, because the shader reads qd during contour.
		buildQuad( x0, y0, x1, y1, width, length, 
				vx, vy, value, qd );
	
		final float GAP = 3;
		float xa0, ya0;
		float xa1, ya1;
		
		{	// extend both ends along the line direction
			float vx0 = vx / length;
			float vy0 = vy / length;
			
			// Moves each end GAP units outward along the unit direction; with the widening below,
			// (0,0) to (10,0) at width 4 becomes (-3,0) to (13,0) at width 7.
			xa0 = x0 - GAP*vx0; ya0 = y0 - GAP*vy0; 	
			xa1 = x1 + GAP*vx0; ya1 = y1 + GAP*vy0; 	
		}

		float vlong = xa1 - xa0;	
		float vshort = ya1 - ya0;	
		float vlength = (float) Math.sqrt( 
				vlong * vlong + vshort * vshort ); 

		buildQuad( xa0, ya0, xa1, ya1, width+GAP, vlength,
				vlong, vshort, value, qdAug );
		
		// Checks that every corner of the exact quad lies within the enlarged quad.
		for( int e = 0; e < 4; e++ )
			Assert.check( PolygonSolver.isInsideConvex( 4, qdAug, qd[ e ] ) );
		
		if( DEBUG ) ShortGrid.printInfo( dest );
		if( DEBUG ) Contourer.printGrid( 4, qdAug );
		
		painter.contour( 4, 3, qdAug, shader, true );
	}
	
	// -----------------------------------------------------------------------
	// Methods.
	// Draw!
	// -----------------------------------------------------------------------
	
	public static void drawRandomStrokes( ShortGrid dest ) 
	{
		float xa = 0.5f * dest.width;
		float ya = 0.5f * dest.height;
		
		System.out.println( decode( "" ) );
		
		LineRenderer mt = new LineRenderer( dest );
	
		// Each segment starts where the previous one ended, beginning at the grid centre; widths
		// fall in [1, 11) and values in [0, MAX_SAMPLE2).
		for( int opu = 0; opu < 10; opu++ )
		{
			float xb = dest.width * RandomGenerator2.nextFloat();
			float yb = dest.height * RandomGenerator2.nextFloat();
							
			mt.drawSegment( xa, ya, xb, yb,
					1 + 10 * RandomGenerator2.nextFloat(), (int) (ShortGrid.MAX_SAMPLE2 * RandomGenerator2.nextFloat()),
					5 );
			xa = xb; ya = yb;
		}		
	}

	// -----------------------------------------------------------------------
		
	public LineRenderer( ShortGrid dest )
	{	
		this.dest = dest;
		painter = new Contourer( dest );
		// The sampler keeps qd, so later drawSegment calls change what it samples without building
		// a new sampler.
		shader = new CoverageSampler( dest, qd );
		System.out.println( decode( "" ) );
	}

	/**
	 * Returns s with each character XORed by a key chosen by its position modulo five; applying it
	 * twice gives back s.
	 */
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
					key = 112;
					break;
				case 1:
					key = 67;
					break;
				case 2:
					key = 123;
					break;
				case 3:
					key = 31;
					break;
				default:
					key = 46;
					break;
			}
			chars[ index ] = (char) (c ^ key);
		}
		return new String( chars );
	}
}
