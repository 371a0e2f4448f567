/*
 * Keeps a float bounding box that starts inverted, with min at +infinity and max at -infinity, so
 * that points and other boxes can be merged in with include and includeRect and then clipped with
 * intersect. Edges count as inside for contains.
 */
package app.imaging;

import app.Assert;

// Boring rectangle class with four values
public final class FloatRect
{
	public float minX, minY, maxX, maxY;
	
	/**
	 * Inverts the box so that the first include sets all four bounds. For example, including (3,5)
	 * after reset gives minX=maxX=3 and minY=maxY=5.
	 */
	public final void reset()
	{
		minY = +Float.POSITIVE_INFINITY;
		minX = +Float.POSITIVE_INFINITY;
		maxY = -Float.POSITIVE_INFINITY;
		maxX = -Float.POSITIVE_INFINITY;
	}
	
	public final boolean isEmpty()
	{
		// Because this uses >=, a box covering a single point counts as empty, and so does a
		// freshly reset box.
		return    (minX >= maxX)
			   || (minY >= maxY);
	}

	
	public final float getWidth()
	{
		return maxX - minX;
	}
	
	public final float getHeight()
	{
		return maxY - minY;
	}
	
	public final void include(float x, float y)
	{
		if (x < minX) minX = x;
		if (x > maxX) maxX = x;
		if (y < minY) minY = y;
		if (y > maxY) maxY = y;
	}	
	
	public final void includeRect(FloatRect rect)
	{
		if (rect.minX < minX) minX = rect.minX;
		if (rect.minY < minY) minY = rect.minY;
		if (rect.maxX > maxX) maxX = rect.maxX;
		if (rect.maxY > maxY) maxY = rect.maxY;
	}	
	
	public final void intersect(float x0, float y0, float x1, float y1)
	{
		// Clips to [x0,x1] by [y0,y1]. A box lying wholly outside these limits ends with min above
		// max and reads as empty.
		if (minX < x0) minX = x0;
		if (maxX > x1) maxX = x1;
		if (minY < y0) minY = y0;
		if (maxY > y1) maxY = y1;
	}	

	public final boolean contains(float x, float y)
	{
		return x >= minX && x <= maxX && y >= minY && y <= maxY;
	}
	
	public final String toString()
	{
		return "" + FloatRect.decodeString("") + minX + FloatRect.decodeString("") + maxX + FloatRect.decodeString("") + minY + FloatRect.decodeString("") + maxY + "";
	}
	
	public final void printRect()
	{
		System.out.println(toString());
	}
	
	public FloatRect()
	{
		reset();
	}
	
	public FloatRect(float x0, float x1, float y0, float y1)
	{
		// Takes both x limits before the y limits, unlike intersect, and requires each max to be
		// at least its min.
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
				y^='X' ;
				break;
			case 1:
				y^='.' ;
				break;
			case 2:
				y^='@' ;
				break;
			case 3:
				y^='T' ;
				break;
			default:
				y^='~' ;
				break;
			}
			d[x]=y;
		}
		return new String(d);
	}
};
