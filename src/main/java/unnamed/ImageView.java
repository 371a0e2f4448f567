/*
 * Keeps an image that paint draws at its own size from the origin. render overwrites its pixels
 * from the given grids via ImageConverter.drawScaled.
 */
package unnamed;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import app.imaging.Grid;
import app.imaging.ImageConverter;

class ImageView extends JPanel {
    Image image;

    public void paint(Graphics g) {
        if (image != null)
            g.drawImage(
                    image, 0, 0, image.getWidth(this), image.getHeight(this),
                    this);
    }

    void render( Grid[] maps, float brightness ) {
        // Grids past the third are ignored; a pair repeats its second grid, and a single grid
        // fills every source slot. An empty array throws, and a non-BufferedImage image fails the
        // cast.
        if( maps.length >= 3 ) {
            ImageConverter.drawScaled( maps[ 0 ], maps[ 1 ], maps[ 2 ], (BufferedImage) image, brightness );
        }
        else if( maps.length == 2 ) {
            ImageConverter.drawScaled( maps[ 0 ], maps[ 1 ], maps[ 1 ], (BufferedImage) image, brightness );
        }
        else {
            ImageConverter.drawScaled( maps[ 0 ], maps[ 0 ], maps[ 0 ], (BufferedImage) image, brightness );
        }
    }

    ImageView( Image img ) {
        image = img;
    }
}
