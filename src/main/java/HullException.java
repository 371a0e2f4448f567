/**
 * Checked exception ConvexHull throws when its input cannot form a hull.
 */
public class HullException extends Exception {
	public HullException() {
	}
	
	public HullException(String s) {
		super(s);
	}
}
