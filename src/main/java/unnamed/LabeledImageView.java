/*
 * Places an image view in the centre and a caption under it. The constructor sizes an RGB buffer
 * once, and update redraws that buffer from grids, sets the caption text and requests a repaint.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;

import app.imaging.Grid;

class LabeledImageView extends JPanel {

    ImageView imageView;
    JLabel label;

    void update( Grid[] maps, String title, float brightness ) {
        // Pixels are written before repaint is requested, so the next paint shows the new content.
        imageView.render( maps, brightness );
        label.setText( title );
        repaint();
    }

    LabeledImageView( int width, int height, String title ) {
        this.setLayout( new BorderLayout() );
        // Every later update writes into this one buffer, so its size is fixed by the
        // constructor's width and height.
        BufferedImage img = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
        imageView = new ImageView( img );
        label = new JLabel( title );
        // The BorderLayout constraint for each child comes from xorDecode rather than from a
        // literal.
        add( imageView, xorDecode("") );
        add( label, xorDecode("") );
    }

    private static String xorDecode(String encoded) {
        char[] chars = encoded.toCharArray();
        int len = chars.length;

        for (int i = 0; i < len; i++) {
            int k = switch (i % 5) {
                case 0 -> 65;
                case 1 -> 111;
                case 2 -> 108;
                case 3 -> 69;
                default -> 36;
            };

            chars[i] = (char) (chars[i] ^ k);
        }

        return new String(chars);
    }
}
