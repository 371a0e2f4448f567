/*
 * Callback that receives each Message as a single object.
 */
package app.canvas;

public interface MessageListener {
	public void onMessage(Message message);
}
