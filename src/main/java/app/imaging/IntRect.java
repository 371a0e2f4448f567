/*
 * Keeps an integer box whose bounds are inclusive pixel indices. It can be grown point by point
 * from a reset state, padded with expand and clipped to a Grid with clampTo. Because of the
 * inclusive bounds, width and height add one.
 */
package app.imaging;

import app.Assert;

// Boring rectangle class with four values
public final class IntRect implements Cloneable
{
	public int minX, minY, maxX, maxY;
	
	public final Object clone() throws CloneNotSupportedException
	{
		// Object.clone copies the four int fields into a new IntRect, and implementing Cloneable
		// keeps that call from throwing.
		return super.clone();
	}
	
	public final void reset()
	{
		minY = Integer.MAX_VALUE;
		minX = Integer.MAX_VALUE;
		maxY = Integer.MIN_VALUE;
		maxX = Integer.MIN_VALUE;
	}
	
	public final boolean isEmpty()
	{
		// Uses > rather than >= because bounds are inclusive, so a one-pixel box is not empty; a
		// reset box has min above max and is empty.
		return    (minX > maxX)
			   || (minY > maxY);
	}

	
	public final float getWidth()
	{
		// Counts pixels inclusively: minX=2 and maxX=5 give 4.
		return 1 + maxX - minX;
	}
	
	public final float getHeight()
	{
		return 1 + maxY - minY;
	}
	
	public final void include(int x, int y)
	{
		if (x < minX) minX = x;
		if (x > maxX) maxX = x;
		if (y < minY) minY = y;
		if (y > maxY) maxY = y;
	}	
	
	public final void includeRect(IntRect rect)
	{
		if (rect.minX < minX) minX = rect.minX;
		if (rect.minY < minY) minY = rect.minY;
		if (rect.maxX > maxX) maxX = rect.maxX;
		if (rect.maxY > maxY) maxY = rect.maxY;
	}	
	
	public final void intersect(int x0, int y0, int x1, int y1)
	{
		if (minX < x0) minX = x0;
		if (maxX > x1) maxX = x1;
		if (minY < y0) minY = y0;
		if (maxY > y1) maxY = y1;
	}	

	// Clamp to the given grid
	public final void clampTo(Grid grid)
	{
		// Limits the box to indices 0..width-1 and 0..height-1. A box entirely off the grid, such
		// as x from -10 to -5, becomes minX=0 and maxX=-5, which is empty.
		if (minX < 0) minX = 0;
		if (maxX >= grid.getWidth())  maxX = grid.getWidth()-1;
		if (minY < 0) minY = 0;
		if (maxY >= grid.getHeight()) maxY = grid.getHeight()-1;
	}

	public final void expand(int r)
	{
		// Moves every side outward by r, so the width grows by 2r; a negative r shrinks the box.
		// Apply clampTo afterwards if the result must stay on a grid.
		minX -= r; minY -= r;
		maxX += r; maxY += r;
	}	

	public final boolean contains(int x, int y)
	{
		return x >= minX && x <= maxX && y >= minY && y <= maxY;
	}
	
	public final String toString()
	{
		return "" + IntRect.decodeString("") + minX + IntRect.decodeString("") + maxX + IntRect.decodeString("") + minY + IntRect.decodeString("") + maxY + "";
	}
	
	public final void printRect()
	{
		System.out.println(toString());
	}
	
	public IntRect()
	{
		reset();
	}
	
	public IntRect(int x0, int x1, int y0, int y1)
	{
		Assert.check(x1 >= x0);
		Assert.check(y1 >= y0);
		minX = x0;
		minY = y0;
		maxX = x1;
		maxY = y1;
	}

	private static String decodeString(String c) {
		char[] d = c.toCharArray();
		int l = d.length;
		for (int i = 0; i < l; i++) {
			int x=i;
			char y=d[x];
			switch (i % 5) {
			case 0:
				y^='a' ;
				break;
			case 1:
				y^='\u001d' ;
				break;
			case 2:
				y^='5' ;
				break;
			case 3:
				y^='C' ;
				break;
			default:
				y^='$' ;
				break;
			}
			d[x]=y;
		}
		return new String(d);
	}
};
