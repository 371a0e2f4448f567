import java.util.Enumeration;
import java.util.Vector;

// Class representing a face of a 3-D object.
// A face has a collection of vertices that
// dictate the geometry for the shape.
public class Face
{
	private Vector vv;

	// Rotate the ordering of a face's vertex list.
	public void rotate()
	{
		Vector v = getVertices();
		int n = v.size();
		for (int i = 1; i < n; i++)
		{
			v.insertElementAt(v.elementAt(i), 0);
			v.removeElementAt(i + 1);
		}
	}

	// Get a list of the vertices defining this face.
	public Vector getVertices()
	{
		return vv;
	}

	// Return the vertex following the given one in the
	// list (wrapping around), or null if it is absent.
	public Point3D nextVertex(Point3D p)
	{
		int i = vv.indexOf(p);
		return i == -1 ? null : (Point3D) vv.elementAt((i + 1) % vv.size());
	}

	// Write the vertex coordinates in order.
	public String toString()
	{
		String		s = new String();
		Enumeration e = getVertices().elements();
		while (e.hasMoreElements()) s += e.nextElement();
		return s;
	}

	public Face()
	{
		vv = new Vector();
	}

	public Face(Vector vv)
	{
		this.vv = vv;
	}
}
