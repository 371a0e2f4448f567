import java.util.Enumeration;
import java.util.Vector;

// Defines a triangle face in a 3-D shape.
public class Triangle extends Face
{
	// Determine whether two triangle faces
	// share all three of their vertices.
	public static boolean overlaps(Triangle t1, Triangle t2)
	{
		// Cheap screen for reference identity.
		if (t1 == t2) return true;

		Vector		vv1,
					vv2;

		vv1 = t1.getVertices();
		vv2 = t2.getVertices();

		// Check for vertex list identity.
		if (vv1 == vv2) return true;

		// Every vertex of t1 must match a vertex of t2.
		Point3D p1, p2, p3, p4, p5, p6;
		p1 = (Point3D) vv1.firstElement();
		p2 = (Point3D) vv1.elementAt(1);
		p3 = (Point3D) vv1.lastElement();

		p4 = (Point3D) vv2.firstElement();
		p5 = (Point3D) vv2.elementAt(1);
		p6 = (Point3D) vv2.lastElement();

		return (Point3D.sameAs(p1, p4) || Point3D.sameAs(p1, p5) || Point3D.sameAs(p1, p6)) &&
			   (Point3D.sameAs(p2, p4) || Point3D.sameAs(p2, p5) || Point3D.sameAs(p2, p6)) &&
			   (Point3D.sameAs(p3, p4) || Point3D.sameAs(p3, p5) || Point3D.sameAs(p3, p6));
	}

	// Determine whether this triangle face overlaps
	// any face of a set of triangle faces.
	public boolean overlapsAny(Vector t)
	{
		Enumeration e = t.elements();
		while (e.hasMoreElements())
		{
			Triangle t2 = (Triangle) e.nextElement();
			if (overlaps(this, t2)) return true;
		}
		return false;
	}

	// Find the index of the overlapping triangle
	// in a vector of triangles.
	public int indexOfOverlap(Vector t)
	{
		int i = 0;
		Enumeration e = t.elements();
		while (e.hasMoreElements())
		{
			Triangle t2 = (Triangle) e.nextElement();
			if (overlaps(this, t2)) return i;
			i++;
		}
		return -1;
	}

	// Determine the third vertex of the triangle given
	// knowledge of 2 of the vertices.
	public Point3D thirdVertex(Point3D p, Point3D pi)
	{
		Vector	v = getVertices();

		Point3D p1,
				p2,
				p3;

		p1 = (Point3D) v.elementAt(0);
		p2 = (Point3D) v.elementAt(1);
		p3 = (Point3D) v.elementAt(2);

		if ((p == p1 && pi == p2) || 
			(pi == p1 && p == p2))
			return p3;

		if ((p == p1 && pi == p3) || 
			(pi == p1 && p == p3))
			return p2;

		if ((p == p2 && pi == p3) || 
			(pi == p2 && p == p3))
			return p1;

		return null;
	}

	// Locate the triangle sharing an edge (2 vertices)
	// with a triangle.
	public Triangle findNeighbor(Vector tri, Point3D p1, Point3D p2)
	{
		Triangle t;
		Vector vv;
		Enumeration e =	tri.elements();
		while (e.hasMoreElements())
		{
			t = (Triangle) e.nextElement();

			// If the triangles don't overlap,
			// and both vertices exist in 
			// the triangle,
			if (!overlaps(t, this))
			{
				vv = t.getVertices();
				if (vv.contains(p1) && 
				    vv.contains(p2)) return t;
			}
		 }
		 
		 return null;	
	}

	// Compute the determinant needed to determine
	// the relative orientation of a point with the
	// triangle.
	public int orientation(Point3D p)
	{
		// Return the sign of the determinant:
		//
		// +-            -+
		// | 1  1  1  1   |
		// |              |
		// | x1 x2 x3 x   |
		// | y1 y2 y3 y   |
		// | z1 z2 z3 z   |
		// +-            -+
	  	Vector			setV = getVertices();
  	  	Point3D			p1, p2, p3;
		p1 = (Point3D) setV.firstElement();
		p2 = (Point3D) setV.elementAt(1);
		p3 = (Point3D) setV.lastElement();

		int[] a = p1.toIntArray();
		int[] b = p2.toIntArray();
		int[] c = p3.toIntArray();
		int[] d = p.toIntArray();

  	  	long x1, y1, z1, x2, y2, z2, x3, y3, z3;
  	  	x1 = a[0] - d[0];
  	  	y1 = a[1] - d[1];
  	  	z1 = a[2] - d[2];
  	  	x2 = b[0] - d[0];
  	  	y2 = b[1] - d[1];
  	  	z2 = b[2] - d[2];
  	  	x3 = c[0] - d[0];
  	  	y3 = c[1] - d[1];
  	  	z3 = c[2] - d[2];

    	// Evaluate the 3 x 3 determinant.
    	long det = x1 * (y2 * z3 - z2 * y3) + 
    	           y1 * (z2 * x3 - x2 * z3) + 
    	           z1 * (x2 * y3 - y2 * x3);

		if (det > 0) return 1; 
		else if (det < 0) return -1;
		else return 0;
    }

	// Compute the signed volume (times 6) of the
	// tetrahedron formed by the triangle and a point.
	public long signedVolume(Point3D p)
	{
		// Return the value of the determinant:
		//
		// +-            -+
		// | 1  1  1  1   |
		// |              |
		// | x1 x2 x3 x   |
		// | y1 y2 y3 y   |
		// | z1 z2 z3 z   |
		// +-            -+
	  	Vector		setV = getVertices();
  	  	Point3D		p1,
  	  				p2,
  	  				p3;

		p1 = (Point3D) setV.firstElement();
		p2 = (Point3D) setV.elementAt(1);
		p3 = (Point3D) setV.lastElement();

		int[] a = p1.toIntArray();
		int[] b = p2.toIntArray();
		int[] c = p3.toIntArray();
		int[] d = p.toIntArray();

    	// Translate coordinates so that the
    	// point lies at the origin.
    	long ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz;
    	ax = a[0];
    	ay = a[1];
    	az = a[2];
    	bx = b[0];
    	by = b[1];
    	bz = b[2];
    	cx = c[0];
    	cy = c[1];
    	cz = c[2];
    	dx = d[0];
    	dy = d[1];
    	dz = d[2];
    	bx -= dx;
    	by -= dy;
    	bz -= dz;
    	cx -= dx;
    	cy -= dy;
    	cz -= dz;

    	// Evaluate the 3 x 3 determinant.
    	return (az - dz) * (bx * cy - by * cx) + 
    	       (ay - dy) * (bz * cx - bx * cz) +
    		   (ax - dx) * (by * cz - bz * cy);
    }

    // Instantiate a triangle face object with
    // three given vertices.
    public Triangle(Point3D p1, Point3D p2, Point3D p3)
    {
		// By definition 3 vertices specify a triangle.
		Vector vv = getVertices();
		vv.addElement(p1);
		vv.addElement(p2);
		vv.addElement(p3);
	}
}
