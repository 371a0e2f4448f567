/*
 * Immutable record of a kind, a position and an arbitrary payload; only code in app.canvas can
 * create one, because the constructor is package-private.
 */
package app.canvas;

public class Message {
	public static final int KIND_NORMAL = 0;
	public static final int KIND_SPECIAL = 1;

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getKind() {
		return kind;
	}

	public Object getPayload() {
		return payload;
	}

	Message(int kind, int x, int y, Object payload) {
		this.x = x;
		this.y = y;
		this.kind = kind;
		this.payload = payload;
	}

	private int x;
	private int y;
	private int kind;
	private Object payload;
}
