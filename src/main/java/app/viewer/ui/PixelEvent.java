/*
 * Immutable record of a marker being selected or deselected: type, pixel x, bottom-up y, and the
 * source canvas. Only code in this package can create one.
 */
package app.viewer.ui;

public class PixelEvent {
	public static final int SELECTED = 0;
	public static final int DESELECTED = 1;

    private int x;
	private int y;
	private int type;
	private Object source;

	public int getX() { return x; }
	public int getY() { return y; }
	public int getType() { return type; }
	public Object getSource() { return source; }

	PixelEvent(int type, int x, int y, Object source) {
          super();
          this.x = x;
          this.y = y;
          this.type = type;
          this.source = source;
	}
}
