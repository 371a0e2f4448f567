/*
 * Shows an array of Grid pictures in a Swing window. showPictures builds a frame titled with the
 * first picture's name minus its extension, sized from that picture plus 20 pixels, and paint
 * draws the image ImageConverter builds from the whole array at the top-left corner.
 */
package app.imaging;

import java.awt.Graphics;

import javax.swing.JFrame;
import javax.swing.JPanel;

import app.Utils;

public class ImageViewer extends JPanel
{
	Grid pictures[];
	
	public void paint(Graphics g)
	{
		g.drawImage(ImageConverter.toImageArray(pictures), 0, 0, this);
	}
	
	
	public static void showPictures(Grid[] pictures)
	{
		// Requires a non-empty array; only element 0 sets the title and size.
		int width = pictures[0].getWidth();
		int height = pictures[0].getHeight();
		String name = Utils.removeExtension(pictures[0].getName());
		
		// Create and display a frame containing the image
		JFrame frame = new JFrame(name);
		ImageViewer imageViewer = new ImageViewer(pictures);
		frame.getContentPane().add(imageViewer);
		frame.setSize(width+20, height+20);
		frame.setVisible(true);
	}

	
	public ImageViewer(Grid[] pictures)
	{
		this.pictures = pictures;
	}
	

}
