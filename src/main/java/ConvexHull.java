/*
 * Builds the convex hull of a set of integer points incrementally as a triangle mesh, using the
 * face storage inherited from EditableMesh. The constructor picks a seed tetrahedron from the
 * first usable points, then feeds each later point to addPoint. addPoint deletes each face whose
 * orientation toward the point is negative and joins new triangles from the point to the horizon.
 * collectEdges and toggleEdge share one border Vector, toggling edges of removed faces in and out
 * so that shared interior edges cancel. Points skipped while seeding are buffered and added last.
 */
import java.util.Enumeration;
import java.util.Vector;

public class ConvexHull extends EditableMesh {
	/**
	 * Largest absolute value any coordinate may have before isWithinBounds reports the point.
	 */
	private static final int MAX_COORDINATE = 1000000;
	
	/**
	 * A face qualifies when at least one of its vertices is in s1 and at least one is in s2,
	 * possibly the same vertex. Vector.contains uses equals, which Point3D does not override, so
	 * matching is by reference, not by coordinates.
	 */
	public Vector selectFacets(Vector s1, Vector s2) {
		Vector facets = getFaces(), result = new Vector();
		for(Enumeration e = facets.elements(); e.hasMoreElements(); ) {
			Triangle t = (Triangle)e.nextElement();
			Vector verts = t.getVertices();
			Point3D v0 = (Point3D)verts.firstElement();
			Point3D v1 = (Point3D)verts.elementAt(1);
			Point3D v2 = (Point3D)verts.lastElement();
			if( (s1.contains(v0) || s1.contains(v1) || s1.contains(v2)) &&
				(s2.contains(v0) || s2.contains(v1) || s2.contains(v2)) )
				result.addElement(t);
		}
		return result;
	}
	
	/**
	 * A null point passes; otherwise a coordinate beyond MAX_COORDINATE prints a message and
	 * yields false.
	 */
	private static final boolean isWithinBounds(Point3D p) {
		if(p == null) return true;
		int[] c = p.toIntArray();
		if(Math.abs(c[0]) > MAX_COORDINATE ||
			Math.abs(c[1]) > MAX_COORDINATE ||
			Math.abs(c[2]) > MAX_COORDINATE) {
			System.out.println(decode(""));
			return false;
			}
		return true;
	}
	
	/**
	 * Closes the seed face into a tetrahedron by adding one triangle from apex p over each edge of
	 * the seed.
	 */
	private final void attachPoint(Face seedFace, Point3D p, int refPointOn) {
		Vector verts = seedFace.getVertices();
		Point3D v0 = (Point3D)verts.elementAt(0);
		Point3D v1 = (Point3D)verts.elementAt(1);
		Point3D v2 = (Point3D)verts.elementAt(2);
		// With p on the negative side, the first and last vertices are swapped, both in the Vector
		// from getVertices and in the locals, so the three side triangles are built with the
		// reverse winding.
		if(refPointOn < 0) {
			verts.setElementAt(v2, 0);
			verts.setElementAt(v0, 2);
			Point3D tmp = v0;
			v0 = v2;
			v2 = tmp;
		}
		addFace(new Triangle(v2, v1, p));
		addFace(new Triangle(v1, v0, p));
		addFace(new Triangle(v0, v2, p));
	}
	
	/**
	 * Visible faces are first gathered into a separate Vector, so the face list is not changed
	 * while it is enumerated. If none is visible, border stays empty and the mesh is unchanged.
	 */
	private final void addPoint(Point3D p) {
		Vector border = new Vector(), facesVisible = new Vector();
		isWithinBounds(p);
		Vector faces = getFaces();
		for(Enumeration fe = faces.elements(); fe.hasMoreElements(); ) {
			Triangle t = (Triangle)fe.nextElement();
			if(t.orientation(p) < 0) {
				facesVisible.addElement(t);
			}
		}
		for(Enumeration fe = facesVisible.elements(); fe.hasMoreElements(); ) {
			collectEdges((Face)fe.nextElement(), border);
		}
		// Each border edge keeps the direction it had in its removed face, so the triangle (start,
		// end, p) follows that face's winding.
		for(Enumeration be = border.elements(); be.hasMoreElements(); ) {
			Edge e = (Edge)be.nextElement();
			Point3D[] eps = e.getEndpoints();
			addFace(new Triangle(eps[0], eps[1], p));
		}
	}
	
	private final void collectEdges(Face f, Vector border) {
		Vector verts = f.getVertices();
		Point3D v0 = (Point3D)verts.elementAt(0);
		Point3D v1 = (Point3D)verts.elementAt(1);
		Point3D v2 = (Point3D)verts.elementAt(2);
		Edge e01 = new Edge(v0, v1);
		Edge e12 = new Edge(v1, v2);
		Edge e20 = new Edge(v2, v0);
		toggleEdge(e01, border);
		toggleEdge(e12, border);
		toggleEdge(e20, border);
		removeFace(f);
	}
	
	/**
	 * An edge shared by two removed faces is toggled twice and cancels, leaving only edges of
	 * exactly one removed face. For faces ABC and BAD, A-B is added, then B-A matches it in
	 * reverse and AB is removed.
	 */
	private final void toggleEdge(Edge e, Vector border) {
		boolean delete = false;
		for(Enumeration be = border.elements(); be.hasMoreElements(); ) {
			Edge borderEdge = (Edge)be.nextElement();
			if(Edge.sameEdge(e, borderEdge)) {
				delete = true;
				// Edge does not override equals, so removeElement finds only the very object
				// stored in border; hence the stored instance replaces e.
				e = borderEdge;
				break;
			}
		}
		if(delete)
			border.removeElement(e);
		else
			border.addElement(e);
	}
	
	public ConvexHull() {
	}
	
	/**
	 * Fewer than four points throws HullException with the count in its message.
	 */
	public ConvexHull(Vector s) throws HullException {
		if(s.size() < 4) {
			throw new HullException(decode("") + s.size() + decode(""));
		}
		// For (0,0,0), (1,0,0), (2,0,0), (0,1,0), (0,0,1): v1 is (1,0,0), (2,0,0) is collinear and
		// buffered, v2 is (0,1,0) and (0,0,1) becomes the apex.
		Enumeration it = s.elements();
		if(it.hasMoreElements()) {
			Point3D v0 = (Point3D)it.nextElement();
			Point3D v1 = null;
			while(it.hasMoreElements()) {
				// Locate a point distinct from the first one
				v1 = (Point3D)it.nextElement();
				if(!Point3D.sameAs(v0, v1)) {
					break;
				}
			}
			// Points collinear with v0 and v1 cannot form the seed face, so they go to backBuffer
			// instead of being dropped.
			Point3D v2 = null;
			Triangle seedFace = null;
			Vector backBuffer = new Vector();
			while(it.hasMoreElements()) {
				v2 = (Point3D)it.nextElement();
				if(!Point3D.areCollinear(v0, v1, v2)) {
					seedFace = new Triangle(v0, v1, v2);
					break;
				}
				backBuffer.addElement(v2);
			}
			Point3D refPoint = null;
			// Points with orientation 0 lie in the seed's plane and are buffered too; the seed
			// face enters the mesh only once an off-plane apex is found.
			while(it.hasMoreElements()) {
				refPoint = (Point3D)it.nextElement();
				int refPointOn = seedFace.orientation(refPoint);
				if(refPointOn != 0) {
					addFace(seedFace);
					attachPoint(seedFace, refPoint, refPointOn);
					break;
				}
				backBuffer.addElement(refPoint);
			}
			isWithinBounds(v0);
			isWithinBounds(v1);
			isWithinBounds(v2);
			isWithinBounds(refPoint);
			int added = 0;
			while(it.hasMoreElements()) {
				Point3D p = (Point3D)it.nextElement();
				addPoint(p);
			}
			// An empty mesh means no apex was found, so no hull is built and HullException is
			// thrown. Buffered points are added only once the tetrahedron exists.
			if(getFaces().size() > 0) {
				for(Enumeration bbit = backBuffer.elements(); bbit.hasMoreElements(); ) {
					Point3D p = (Point3D)bbit.nextElement();
					addPoint(p);
				}
			} else {
				throw new HullException(decode(""));
			}
		}
	}
	
	// Reverses the XOR obfuscation of string literals
	private static String decode(String s) {
		// Each character is XORed with a key that cycles through five values by its index.
		char[] cs = s.toCharArray();
		for(int i = 0; i < cs.length; i++) {
			int key;
			switch(i % 5) {
				case 0: key = 126; break;
				case 1: key = 24; break;
				case 2: key = 38; break;
				case 3: key = 64; break;
				default: key = 111; break;
			}
			cs[i] = (char)(cs[i] ^ key);
		}
		return new String(cs);
	}
}
