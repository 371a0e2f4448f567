/*
 * A mutable 2D float vector. add, subtract, scale and normalize change it in place, while distance
 * and the copy constructor work from other instances.
 */
package app.imaging;

public final class Vec2
{
	public float x, y;

	public final void set(Vec2 that)
	{
		this.x = that.x;
		this.y = that.y;
	}
	
	public final float normalize()
	{
		// Scales the vector to unit length and returns the length it had before; a zero vector
		// gets NaN components.
		float len = (float)Math.sqrt(x*x + y*y);
		x = x / len;
		y = y / len;
		return len;
	}
	
	public final float length()
	{
		return (float)Math.sqrt(x*x + y*y);
	}
	
	public static final float distance(Vec2 v0, Vec2 v1)
	{
		float dx = v1.x-v0.x, dy = v1.y-v0.y;
		return (float)Math.sqrt(dx*dx + dy*dy);
	}
	
	public final void add(Vec2 that)
	{
		x += that.x; y += that.y;
	}	
	
	public final void subtract(Vec2 that)
	{
		x -= that.x; y -= that.y;
	}	

	public final void scale(float amount)
	{
		x *= amount; y *= amount;
	}	
	
	public final String toString()
	{
		return "[" + x + "," + y + "]";
	}
	
	public Vec2(float x0, float y0)
	{
		x = x0;
		y = y0;
	}
	
	public Vec2(Vec2 that)
	{
		this.x = that.x;
		this.y = that.y;
	}
};
