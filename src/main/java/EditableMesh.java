import java.util.Enumeration;
import java.util.Vector;

// Base class for editable face meshes.
// Faces can be added to and removed
// from the mesh.
public class EditableMesh extends FaceMesh
{
	// Add a new face onto the mesh faces.
	public void addFace(Face f)
	{
		getFaces().addElement(f);
	}

	// Add a set of new faces
	// onto the mesh faces.
	public void addFaces(Vector faces)
	{
		Enumeration ee = faces.elements();
		while (ee.hasMoreElements())
		{
			Face f = (Face) ee.nextElement();
			addFace(f);
		}
	}

	// Remove a face from the faces list.
	public boolean removeFace(Face f)
	{
		return getFaces().removeElement(f);
	}
}
