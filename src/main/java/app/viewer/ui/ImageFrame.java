/*
 * Window showing one image in a scrolling ImageCanvas, with a status text field and a zoom menu.
 * The image comes either from a file name, loaded through the default toolkit and polled until its
 * size is known, or from an Image object. In both cases a PixelGrid copy of its pixels backs the
 * status readout. Zoom is an integer scale handed to the canvas through setView. The view always
 * covers the whole image, because the offsets stay 0 and the view size equals the image size.
 */
package app.viewer.ui;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.ImageObserver;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class ImageFrame extends JFrame
	implements ImageObserver, ActionListener {
    /**
     * Null when the image was supplied directly rather than loaded from a file.
     */
    private String fileName;
    private Image image;
    /**
     * Set by imageUpdate once the image reports ALLBITS.
     */
    private boolean loaded;

    /**
     * Starts at 1. Zoom out is disabled at 1, so menu actions keep it at 1 or above; zoom in has
     * no upper limit.
     */
    private int zoomLevel;
    private int imageWidth;

    private int imageHeight;
    private int viewWidth;
    private int viewHeight;
    private int offsetX;
    private int offsetY;

    private ImageCanvas canvas;
    private JPanel contentPanel;
    private JMenuBar menuBar;
    private JTextField statusField;
    private PixelGrid pixelGrid;
    private JMenuItem zoomInItem;
    private JMenuItem zoomOutItem;

    public JMenuBar getJMenuBar() {
        return menuBar;
    }

    /**
     * Does not update the canvas, so it only suits construction, before the canvas exists.
     */
    public void setImage(Image image) {
        this.fileName = null;
        this.image = image;
        imageWidth = this.image.getWidth(null);
        imageHeight = this.image.getHeight(null);
        pixelGrid = new PixelGrid(this.image);
    }

    /**
     * Polls every 100 ms. If checkImage reports ERROR while the width is unknown, it throws
     * IllegalArgumentException with the file name. An interruption ends the wait early and can
     * leave a dimension at -1.
     */
    public void loadImage(String fileName) {
        this.fileName = fileName;
        image = Toolkit.getDefaultToolkit().getImage(this.fileName);

        // Wait until the image dimensions are known.
        try {
            while ((imageWidth = image.getWidth(null)) == -1) {
                if ((checkImage(image, null) & ERROR) != 0)
                    throw new IllegalArgumentException(fileName);
                Thread.sleep(100);
            }
            while ((imageHeight = image.getHeight(null)) == -1)
                Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        pixelGrid = new PixelGrid(image);
    }

    /**
     * Unlike setImage, this also pushes the image to the canvas, which resets the canvas view to
     * scale 1.
     */
    public void replaceImage(Image image) {
        this.fileName = null;
        this.image = image;
        imageWidth = this.image.getWidth(null);
        imageHeight = this.image.getHeight(null);
        pixelGrid = new PixelGrid(this.image);
        canvas.setImage(image);
        repaint();
    }

    public Image getImage() {
        return image;
    }

    public int[] getPixels() {
        return pixelGrid.getPixels();
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    /**
     * y is a canvas screen row and is shown flipped: with imageHeight 100, y 0 is displayed as 99.
     * It relies on the caller having checked that x and y are in range.
     */
    public void showPixelInfo(int x, int y) {
        int red, green, blue;
        red = pixelGrid.getRed(x, y);
        green = pixelGrid.getGreen(x, y);
        blue = pixelGrid.getBlue(x, y);
        statusField.setText("" + x + "" + (imageHeight -1 - y)
            + decodeText("") + red + " "
            + green + " " + blue);
    }

    public ImageCanvas getCanvas() {
        return canvas;
    }

    /**
     * Commands are matched against the menu item labels. After setView invalidates the canvas,
     * validate lays it out again so the scroll pane takes the new size.
     */
    public void actionPerformed(ActionEvent e) {
        String arg;
        arg = e.getActionCommand();
        if ("zoom in".equals(arg)) {
            zoomLevel += 1;
            updateZoomMenu();
            updateCanvasView();
            repaint();
            validate();
        } else if ("zoom out".equals(arg)) {
            zoomLevel -= 1;
            updateZoomMenu();
            updateCanvasView();
            repaint();
            validate();
        }
        return;
    }

    private final void updateZoomMenu() {
        if (zoomLevel == 1)
            zoomOutItem.setEnabled(false);
        else
            zoomOutItem.setEnabled(true);
    }

    private final void updateCanvasView() {
        canvas.setView(offsetX, offsetY, viewWidth, viewHeight, zoomLevel);
    }

    /**
     * Sets loaded only when infoflags equals ALLBITS exactly. Returning false then stops further
     * updates, while any other combination of flags keeps them coming.
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y,
			       int width, int height) {

        if (infoflags == ImageObserver.ALLBITS) {
            loaded = true;
            repaint();
            return false;
        }
        return true;
    }

    /**
     * arg must be a String file name or an Image; anything else fails the cast. The image is
     * loaded before the canvas is created because the canvas constructor reads its size. pack then
     * sizes the window to the canvas's preferred size.
     */
    public ImageFrame(Object arg) {
        super();
        if (arg instanceof String)
            loadImage((String) arg);
        else {
            setImage((Image) arg);
        }
        setContentPane(contentPanel = new JPanel(new BorderLayout()));
        contentPanel.add(new JScrollPane(canvas = new ImageCanvas(image, this)),
                         "Center");
        contentPanel.add(statusField = new JTextField(20), "South");

        offsetX = offsetY = 0;
        viewWidth = imageWidth;
        viewHeight = imageHeight;
        zoomLevel = 1;
        updateCanvasView();
        menuBar = new JMenuBar();
        JMenu zoomMenu;
        menuBar.add(zoomMenu = new JMenu(decodeText("")));
        zoomMenu.add(zoomInItem = new JMenuItem("zoom in"));
        zoomMenu.add(zoomOutItem = new JMenuItem("zoom out"));
        zoomInItem.addActionListener(this);
        zoomOutItem.addActionListener(this);
        setJMenuBar(menuBar);
        updateZoomMenu();

        pack();
    }

    private static String decodeText(String s) {
        char [] cs = s.toCharArray();
        int length = cs.length;
        for (int i = 0; i < length; i++) {
            cs[i] = (char) (cs[i] ^ (i % 5 == 0 ? 'g'
                                                 : i % 5 == 1 ? '`'
                                                 : i % 5 == 2 ? '{'
                                                 : i % 5 == 3 ? 8
                                                 : ','));
        }
        return new String(cs);
    }
}
