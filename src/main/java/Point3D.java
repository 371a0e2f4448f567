/**
 * Integer point whose coordinates are set only by its constructors, with static helpers for
 * coordinate equality, collinearity, lexicographic extremes, squared distances, dot and cross
 * products and subtraction.
 */
public class Point3D {
	private int x, y, z;
	
	public int[] toIntArray() {
		int[] result = new int[3];
		result[0] = x;
		result[1] = y;
		result[2] = z;
		return result;
	}

	public static boolean sameAs(Point3D p1, Point3D p2) {
		return p1 == p2 || (p1.x == p2.x && p1.y == p2.y && p1.z == p2.z);
	}

	/**
	 * Tests whether the cross product of p2-p1 and p3-p1 is zero in every component, in long
	 * arithmetic. For (0,0,0), (1,1,1), (2,2,2) each component is 2*1-1*2 = 0, so they are
	 * collinear.
	 */
	public static boolean areCollinear(Point3D p1, Point3D p2, Point3D p3) {
		long x1 = p1.x, y1 = p1.y, z1 = p1.z;
		long x2 = p2.x, y2 = p2.y, z2 = p2.z;
		long x3 = p3.x, y3 = p3.y, z3 = p3.z;
		return ((z3-z1)*(y2-y1) - (z2-z1)*(y3-y1)) == 0 &&
			((z2-z1)*(x3-x1) - (x2-x1)*(z3-z1)) == 0 &&
			((x2-x1)*(y3-y1) - (y2-y1)*(x3-x1)) == 0;
	}

	/**
	 * Orders points by x, then y, then z: p1 and p2 are sorted into head and tail, then result[0]
	 * is the smaller of head and p3 and result[1] the larger of tail and p3. For p1=(1,0,0),
	 * p2=(0,5,0), p3=(0,2,9), head is p2, p3 beats it on y, giving (0,2,9) and (1,0,0).
	 */
	public static Point3D[] extremePair(Point3D p1, Point3D p2, Point3D p3) {
		Point3D head = p1, tail = p2;
		if(head.x == tail.x) {
			if(head.y == tail.y) {
				if(head.z > tail.z) {
					head = p2; tail = p1;
				}
			} else if(head.y > tail.y) {
				head = p2; tail = p1;
			}
		} else if(head.x > tail.x) {
			head = p2; tail = p1;
		}
		Point3D[] result = new Point3D[2];
		result[0] = (head.x == p3.x)?
			((head.y == p3.y)? (head.z <= p3.z? head: p3): (head.y < p3.y? head: p3)):
			(head.x < p3.x? head: p3);
		result[1] = (tail.x == p3.x)?
			((tail.y == p3.y)? (tail.z >= p3.z? tail: p3): (tail.y > p3.y? tail: p3)):
			(tail.x > p3.x? tail: p3);
		return result;
	}

	public static long squaredDistance(Point3D p1, Point3D p2) {
		long x1 = p1.x, y1 = p1.y, z1 = p1.z;
		long x2 = p2.x, y2 = p2.y, z2 = p2.z;
		return (x1-x2)*(x1-x2) + (y1-y2)*(y1-y2) + (z1-z2)*(z1-z2);
	}

	public long squaredNorm() {
		return (long)x*(long)x + (long)y*(long)y + (long)z*(long)z;
	}

	public static long dot(Point3D p1, Point3D p2) {
		long x1 = p1.x, y1 = p1.y, z1 = p1.z;
		long x2 = p2.x, y2 = p2.y, z2 = p2.z;
		return x1*x2 + y1*y2 + z1*z2;
	}
	
	public static Point3D subtract(Point3D p1, Point3D p2) {
		return new Point3D(p1.x - p2.x, p1.y - p2.y, p1.z - p2.z);
	}
	
	public static Point3D cross(Point3D p1, Point3D p2) {
		// Assuming points are vectors in E^3
		return new Point3D((p1.y*p2.z) - (p1.z*p2.y), (p1.z*p2.x) - (p1.x*p2.z), (p1.x*p2.y) - (p1.y*p2.x));
	}
	
	public String toString() {
		return "(" + x + decode("") + y + decode("") + z + ")";
	}	
	
	public Point3D() {
		this.x = 0;
		this.y = 0;
		this.z = 0;
	}
	
	public Point3D(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	// Reverses the XOR obfuscation of string literals
	private static String decode(String s) {
		char[] cs = s.toCharArray();
		for(int i = 0; i < cs.length; i++) {
			int key;
			switch(i % 5) {
				case 0: key = 28; break;
				case 1: key = 58; break;
				case 2: key = 46; break;
				case 3: key = 124; break;
				default: key = 20; break;
			}
			cs[i] = (char)(cs[i] ^ key);
		}
		return new String(cs);
	}
}
