/*
 * Draws the image field unscaled at the top-left corner, and skips painting while the graphics or
 * the image is null.
 */
package unnamed;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

class BufferedImagePanel extends JPanel {
    BufferedImage image;

    public void paint(Graphics g) {
        if( g != null && image != null )
            g.drawImage(
                    image, 0, 0, image.getWidth(), image.getHeight(),
                    this);
    }
}
