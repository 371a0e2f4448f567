package app.canvas;

import java.awt.Graphics;

/**
 * 通常の再描画が終わってから、さらに描画を行うためのインターフェイス
 */
public interface PaintListener {
	/**
	 * 画面を描画する
	 * @param g 画面
	 */
	public void onPaint(Graphics g);
}
