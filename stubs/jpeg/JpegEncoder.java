// Stand-in for jpeg.JpegEncoder (James R. Weeks' JPEG encoder, not on Maven Central): encodes an AWT Image via javax.imageio.
package jpeg;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.OutputStream;

public class JpegEncoder {
    private final Image image;
    private final int quality;
    private final OutputStream out;

    public JpegEncoder(Image image, int quality, OutputStream out) {
        this.image = image;
        this.quality = quality;
        this.out = out;
    }

    public void encode() throws IOException {
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
        try {
            grabber.grabPixels();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        int w = grabber.getWidth(), h = grabber.getHeight();
        BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        rgb.setRGB(0, 0, w, h, (int[]) grabber.getPixels(), 0, w);
        com.sun.image.codec.jpeg.JPEGImageEncoder.write(rgb, quality / 100f, out);
    }
}
