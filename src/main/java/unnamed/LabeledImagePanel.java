/*
 * Stacks an image panel above a text label in a BorderLayout. The constructor allocates a
 * fixed-size RGB buffer for the image panel to paint. update renders new grids into that buffer,
 * retitles the label and repaints.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;

import app.imaging.Grid;

class LabeledImagePanel extends JPanel {

    ImagePanel imagePanel;
    JLabel label;

    void update( Grid[] maps, String title, float brightness ) {
        // Rendering comes before repaint, so the repaint shows the refreshed pixels.
        imagePanel.render( maps, brightness );
        label.setText( title );
        repaint();
    }

    LabeledImagePanel( int width, int height, String title ) {
        this.setLayout( new BorderLayout() );
        // The buffer keeps the constructor's size, and later updates draw into it rather than
        // replace it.
        BufferedImage img = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
        imagePanel = new ImagePanel( img );
        label = new JLabel( title );
        add( imagePanel, "Center" );
        add( label, "South" );
    }

    private static String xorDecode(String encoded) {
        char[] chars = encoded.toCharArray();
        int len = chars.length;

        for (int i = 0; i < len; i++) {
            int k = switch (i % 5) {
                case 0 -> 41;
                case 1 -> 80;
                case 2 -> 103;
                case 3 -> 49;
                default -> 110;
            };

            chars[i] = (char) (chars[i] ^ k);
        }

        return new String(chars);
    }
}
