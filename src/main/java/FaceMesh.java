import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

// Class for describing the faces of a
// polyhedral mesh in 3-D.
public class FaceMesh
{
	private Vector faces;

	// Return the list of faces defining the mesh.
	public Vector getFaces()
	{
		return faces;
	}

	// Reset the list of face objects.
	public void setFaces(Vector faces)
	{
		this.faces = faces;
	}

	// Collect all geometric vertices of the mesh.
	public Vector collectVertices()
	{
		Vector		vv;
		Enumeration e, f;
	
		// Collect all the distinct vertices into a single list.
		vv = new Vector();
		e = faces.elements();
		while (e.hasMoreElements())
		{
			f = ((Face) e.nextElement()).getVertices().elements();
			while (f.hasMoreElements())
			{
				Point3D v = (Point3D) f.nextElement();
				if (vv.indexOf(v) == -1)
					vv.addElement(v);
			}
		}

		return vv;
	}

	// Write the face mesh set to a print stream.
	public void write(PrintWriter pw) throws IOException
	{
		// Put a header in the stream.
		pw.println(decrypt(""));

		Vector		vv, fv;
		Point3D		p;
		Enumeration e, g;

		// Collect all the vertices into a single list.
		vv = collectVertices();

		// Write the number of vertices,
		// the number of faces, and the total
		// number of vertices in the faces.
		pw.println(vv.size() + " " +
				   " " +
				   faces.size() + " " +
				   faces.size() * 3);

		// Write the vertices.
		e = vv.elements();
		while (e.hasMoreElements())
		{
			p = (Point3D) e.nextElement();
			int[] q = p.toIntArray();
			pw.println(q[0] + " " + q[1] + " " + q[2]);
		}

		// Now write the indices of the faces
		// into the vertex list.
		e = faces.elements();
		while (e.hasMoreElements())
		{
			fv = ((Face) e.nextElement()).getVertices();
			pw.print(fv.size());

			g = fv.elements();
			while (g.hasMoreElements())
			{
				p = (Point3D) g.nextElement();
				int i = vv.indexOf(p);
				pw.print(" " + i);
			}

			pw.println();
		}
	}

	// Write a description of the faces
	// to a character string.
	public String toString()
	{
		String		s = new String();
		Enumeration e = faces.elements();
		while (e.hasMoreElements())
			s += (Face) e.nextElement() + "\n";
		return s;
	}

	public FaceMesh()
	{
		faces = new Vector();
	}

	public FaceMesh(Vector faces)
	{
		this.faces = faces;
	}

	private static String decrypt(String str)
	{
		char[] chars = str.toCharArray();
		for (int i = 0, n = chars.length; i < n; i++)
			chars[i] ^= switch (i % 5)
			{
				case 0 -> 0x12;
				case 1 -> 0x04;
				case 2 -> 0x11;
				case 3 -> 0x2A;
				default -> 0x7D;
			};

		return new String(chars);
	}
}
