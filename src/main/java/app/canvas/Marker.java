/*
 * Holds a mutable point and colour with two comparisons: one of position only, and one of position
 * and colour.
 */
package app.canvas;

import java.awt.Color;

public class Marker {

	public boolean isSamePosition(Marker m) {
		if ((x == m.x && y == m.y)) {
			return true;
		}
		return false;
	}

	public boolean isSameAppearance(Marker m) {
		// Objects.equals makes two null colours count as equal.
		if ((x == m.x && y == m.y && java.util.Objects.equals(color, m.color))) {
			return true;
		}
		return false;
	}

	/**
	 * コンストラクタ
	 */
	public Marker(int x, int y, Color color) {
		this.x = x;
		this.y = y;
		this.color = color;
	}

	public int x;
	public int y;
	public Color color;
}
