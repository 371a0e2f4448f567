package app.imaging;

import numeric.RandomGenerator2;

// Point-in-polygon and segment intersection tests.
public final class PolygonSolver
{
	final static boolean debugChecks = false;
	final static boolean traceEnabled = false;
	
	public static final boolean isInsideConvex(int nVertices, float[][] vertex, float[] tp)
	{
		float prevPos[] = vertex[0], thisPos[];
		float sx = prevPos[0];
		float sy = prevPos[1];
		for (int i=0; i<nVertices; i++)
		{
			int j = (i+1);
			if (j == nVertices)
				j = 0;
			
			thisPos = vertex[j];
			float ortho = ((tp[0] - sx) * (thisPos[1] - sy)) - ((tp[1] - sy) * (thisPos[0] - sx));
			if (ortho > 0)
				return false;
			sx = thisPos[0];
			sy = thisPos[1];
		}
		return true;
	}
	
	
	private float[] probe = new float[2], bound = new float[2], segStart = new float[2], segDir = new float[2], hitTemp = new float[2];
	private double[] normal = new double[2];
	private float[] tempPoint = new float[2];
	
	public final boolean containsPoint(int nVertices, float vxVec[], float vyVec[], float px, float py)
	{
		int hits = 0;
		probe[0] = px;
		probe[1] = py;
		bound[0] = 100000; // far end of the test ray
		bound[1] = 1000 * RandomGenerator2.nextFloat(); // random vertical offset of the ray end
		for (int i=0; i<nVertices; i++)
		{
			int j = (i+1);
			if (j == nVertices)
				j = 0;
			
			float tx = vxVec[i], ty = vyVec[i];
			segStart[0] = tx;
			segStart[1] = ty;
			segDir[0] = vxVec[j]-tx;
			segDir[1] = vyVec[j]-ty;
			if (segmentsIntersect(probe, bound, segStart, segDir, hitTemp))
				++hits;
		}
		// An odd number of crossings means the point is inside
		return ((hits %2) == 1);
	}
	
	public final Float intersectLine(float[] l0, float[] ld, float[] s0, float[] sd, float[] ip)
	{
		normal[0] = ld[1];
		normal[1] = -ld[0];
		
		// Test if [l0, ld] and [s0, sd] intersect. If so, return t, where [s0 + t*sd] is the intersection point. 
		// Return null if the lines are parallel
		double k = -(normal[0]*l0[0] + normal[1]*l0[1]);
		double ortho = (normal[0]*sd[0] + normal[1]*sd[1]); 
		if (ortho != 0)
		{		
			double l = -(k + normal[0]*s0[0] + normal[1]*s0[1]) / ortho;
			ip[0] = (float)(s0[0] + l*sd[0]);
			ip[1] = (float)(s0[1] + l*sd[1]);
			return new Float(l);
		}
		else
			return null; // either lines are identical, or parallel and non-intersecting
	}
	
	public final boolean segmentsIntersect(float[] l0, float[] ld, float[] s0, float[] sd, float[] ip)
	{
		float eps = 0.99999f;
		Float l1, l2;
		l1 = intersectLine(l0, ld, s0, sd, ip);
		l2 = intersectLine(s0, sd, l0, ld, tempPoint);
		float d1 = (l1 != null) ? l1.floatValue() : 0.0f;
		float d2 = (l2 != null) ? l2.floatValue() : 0.0f;
		boolean metric =   l1 != null 
						&& l2 != null 
						&& d1 > 0 
						&& d1 < eps 
						&& d2 > 0 
						&& d2 < eps;
		return metric;
	}
	
	
	
	public PolygonSolver()
	{
	}
	
	// Removes the component of v along axis and returns the remainder [v]
	public static final Vec2 projectOnto(Vec2 v, Vec2 axis)
	{
		float vx=v.x, vy=v.y;
		// v . ax
		float vDotAxis = vx*axis.x + vy*axis.y;
		// [v] = v - (v.ax)*ax
		float ox = vx - vDotAxis*axis.x;
		float oy = vy - vDotAxis*axis.y;
		return new Vec2(ox, oy);
	}
	
	public static final float dot(Vec2 a, Vec2 b)
	{
		return a.x*b.x + a.y*b.y;
	}
	
	private static String decodeString(String c) {
		char[] d = c.toCharArray();
		int l = d.length;
		for (int i = 0; i < l; i++) {
			int x=i;
			char y=d[x];
			switch (i % 5) {
			case 0:
				y^='e' ;
				break;
			case 1:
				y^='\u0016' ;
				break;
			case 2:
				y^='0' ;
				break;
			case 3:
				y^='\u0018' ;
				break;
			default:
				y^='0' ;
				break;
			}
			d[x]=y;
		}
		return new String(d);
	}

}
