/*
 * Panel that draws its public image field at natural size in the top-left corner, and draws
 * nothing while that field is null.
 */
package app.image;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class ImagePanel extends JPanel {

  public BufferedImage image;


  public void paint( Graphics g ) 
  {
    if (g == null || image == null)
        return;
    
    g.drawImage( image, 0, 0, image.getWidth(), image.getHeight(), this );
  }

}
