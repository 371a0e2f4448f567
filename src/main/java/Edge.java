/**
 * Pair of points used as a directed edge when ConvexHull collects the horizon of removed faces.
 */
public class Edge {
	private Point3D start, end;
	
	/**
	 * Edges match when they are the same object or join the same two points in either direction,
	 * so A-B equals B-A; points are compared by Point3D.sameAs.
	 */
	public static boolean sameEdge(Edge e1, Edge e2) {
		return e1 == e2 || (Point3D.sameAs(e1.start, e2.start) && Point3D.sameAs(e1.end, e2.end)) ||
			(Point3D.sameAs(e1.end, e2.start) && Point3D.sameAs(e1.start, e2.end));
	}
	
	public Point3D[] getEndpoints() {
		Point3D[] endpoints = new Point3D[2];
		endpoints[0] = start;
		endpoints[1] = end;
		return endpoints;
	}
	
	public String toString() {
		return "[" + start + decode("") + end + "]";
	}
	
	public Edge(Point3D a, Point3D b) {
		start = a;
		end = b;
	}
	
	// Reverses the XOR obfuscation of string literals
	private static String decode(String s) {
		char[] cs = s.toCharArray();
		for(int i = 0; i < cs.length; i++) {
			int key;
			switch(i % 5) {
				case 0: key = 101; break;
				case 1: key = 12; break;
				case 2: key = 34; break;
				case 3: key = 59; break;
				default: key = 21; break;
			}
			cs[i] = (char)(cs[i] ^ key);
		}
		return new String(cs);
	}
}
