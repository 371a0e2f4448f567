/*
 * Immutable rectangle given by x, y, width and height, paired with its ImageCanvas. It is the type
 * that RegionListener.onRegion receives.
 */
package app.canvas;

public class Placement {

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public ImageCanvas getPanel() {
		return panel;
	}

	public Placement(int x, int y, int width, int height, ImageCanvas panel) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.panel = panel;
	}

	private int x;

	private int y;

	private int width;

	private int height;

	private ImageCanvas panel;
}
