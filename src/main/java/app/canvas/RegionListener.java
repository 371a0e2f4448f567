/*
 * Callback that receives a Placement describing a panel region.
 */
package app.canvas;

/**
 * パネルの領域を補足するインターフェイス
 */
public interface RegionListener {
	public void onRegion(Placement place);
}
