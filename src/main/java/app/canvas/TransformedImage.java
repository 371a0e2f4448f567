/*
 * Pairs an image with an AffineTransform. Constructors accept either an Image or an ImageProducer,
 * which the default Toolkit turns into an Image. When no transform is given, the transform
 * defaults to identity. The getters return the stored objects themselves, so changing the returned
 * transform changes this object's transform.
 */
package app.canvas;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageProducer;

/**
 * 変換行列つき画像データ
 */
public class TransformedImage {
	/**
	 * @return 画像
	 */
	public Image getImage() {
		return image;
	}
	/**
	 * @return 変換行列
	 */
	public AffineTransform getTransform() {
		return transform;
	}
	/**
	 * コンストラクタ
	 */
	TransformedImage(Image image, AffineTransform transform) {
		this.image = image;
		this.transform = transform;
	}
	/**
	 * コンストラクタ
	 */
	TransformedImage(Image image) {
		this.image = image;
		// A newly constructed AffineTransform is the identity, so the image is drawn unchanged.
		transform = new AffineTransform();
	}
	/**
	 * コンストラクタ
	 */
	TransformedImage(ImageProducer producer, AffineTransform transform) {
		image = Toolkit.getDefaultToolkit().createImage(producer);
		this.transform = transform;
	}
	/**
	 * コンストラクタ
	 */
	TransformedImage(ImageProducer producer) {
		image = Toolkit.getDefaultToolkit().createImage(producer);
		transform = new AffineTransform();
	}
	private Image image;
	private AffineTransform transform;
}
