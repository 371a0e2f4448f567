/*
 * Shows one or more images of equal size as pages in a window. Each page is an ImageCanvas inside
 * its own scroll pane, and only the current page's scroll pane sits in the content panel. Every
 * constructor first turns its input into an array of ARGB BufferedImages and then calls
 * initialize, which checks the sizes and builds the canvases, status fields and menus. Menu
 * commands reach actionPerformed and keys reach keyPressed, and both lead to showPage, which swaps
 * scroll panes and keeps the scroll offsets. A single zoom integer is pushed to every canvas at
 * once, and pages can be saved as JPEG files or restored from a captured image source.
 */
package app.canvas;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * The frame is the action listener for every menu item and tells them apart by their action
 * command text. It is also the key listener for page navigation.
 */
public class ImageViewer extends JFrame implements ImageObserver,
		ActionListener, KeyListener {

	/**
	 * Treats every command-line argument as an image file name and opens them all as pages of one
	 * window.
	 */
	public static void main(String[] args) {
		new ImageViewer(args).setVisible(true);
	}

	/**
	 * Must run after images is filled and before any other method, because it creates panels,
	 * scrollPanes, the text fields and the menu items that the rest of the class dereferences.
	 */
	private final void initialize() {
		pageCount = images.length;
		int previousWidth = 0;
		int previousHeight = 0;
		for (int i = 0; i < pageCount; i++) {
			try {
				// getWidth(null) returns -1 while the size is not yet known, so the loop polls
				// every 100 ms until a real value arrives.
				while ((imageWidth = images[i].getWidth(null)) == -1) {
					Thread.sleep(100);
				}
				while ((imageHeight = images[i].getHeight(null)) == -1) {
					Thread.sleep(100);
				}
				// The first page's size becomes the reference, and every later page must match it
				// exactly; a mismatch prints a message and exits with status 1.
				if (previousWidth == 0) {
					previousWidth = imageWidth;
					previousHeight = imageHeight;
				}
				if (imageWidth != previousWidth || imageHeight != previousHeight) {
					System.err.println(decode(""));
					System.exit(1);
				}
			} catch (InterruptedException ex) {
			}
		}
		currentIndex = 0;
		// One canvas and one scroll pane are built per page up front, so switching pages only
		// swaps which scroll pane sits in the center.
		panels = new ImageCanvas[images.length];
		scrollPanes = new JScrollPane[images.length];
		for (int i = 0; i < images.length; i++) {
			panels[i] = new ImageCanvas(images[i], this);
			scrollPanes[i] = new JScrollPane(panels[i]);
		}
		// The content panel is kept in a field because showPage removes and adds scroll panes on
		// it.
		setContentPane(contentPanel = new JPanel(new BorderLayout()));
		contentPanel.add(scrollPanes[0], "Center");
		Container infoPanel = new JPanel(new BorderLayout());
		infoPanel.add(pixelInfoField = new JTextField(15), "Center");
		infoPanel.add(pageLabel = new JTextField(8), "East");
		pageLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		contentPanel.add(infoPanel, "South");
		// Zoom starts at 1, the level at which zoom out is disabled; applyModeToPanels pushes the
		// value to every canvas.
		zoom = 1;
		applyModeToPanels();
		updatePageLabel();
		JMenuBar menuBar = new JMenuBar();
		JMenu viewMenu = new JMenu(decode(""));
		menuBar.add(viewMenu);
		JMenu saveMenu = new JMenu(decode(""));
		menuBar.add(saveMenu);
		JMenu captureMenu = new JMenu(decode(""));
		menuBar.add(captureMenu);
		JMenu pagesMenu = new JMenu(decode(""));
		menuBar.add(pagesMenu);
		// Menu item labels double as action commands, so actionPerformed compares against these
		// exact strings, and renaming a label here means changing it there too.
		zoomInItem = new JMenuItem("zoom in");
		zoomOutItem = new JMenuItem("zoom out");
		zoomInItem.addActionListener(this);
		zoomOutItem.addActionListener(this);
		viewMenu.add(zoomInItem);
		viewMenu.add(zoomOutItem);
		previousPageItem = new JMenuItem("previous page");
		previousPageItem.addActionListener(this);
		nextPageItem = new JMenuItem("next page");
		nextPageItem.addActionListener(this);
		pagesMenu.add(previousPageItem);
		pagesMenu.add(nextPageItem);
		// Adds one menu item per page, labelled with a decoded prefix plus the 1-based page
		// number; actionPerformed rebuilds the same string to find which page was chosen.
		pageItems = new JMenuItem[pageCount];
		for (int i = 0; i < pageCount; i++) {
			pageItems[i] = new JMenuItem(new StringBuffer(decode("")).append(i + 1)
					.toString());
			pageItems[i].addActionListener(this);
			pagesMenu.add(pageItems[i]);
		}
		JMenuItem jpegItem = new JMenuItem("save jpeg");
		saveMenu.add(jpegItem);
		jpegItem.addActionListener(this);
		JMenuItem jpegAllItem = new JMenuItem("save all jpeg");
		saveMenu.add(jpegAllItem);
		jpegAllItem.addActionListener(this);
		JMenuItem captureItem_ = new JMenuItem("capture");
		captureItem_.addActionListener(this);
		captureMenu.add(captureItem_);
		// restore stays disabled until capture has stored an image source to restore from.
		captureItem = new JMenuItem("restore");
		captureItem.setEnabled(false);
		captureMenu.add(captureItem);
		captureItem.addActionListener(this);
		setJMenuBar(menuBar);
		updateZoomButtons();
		addKeyListener(this);
		pack();
	}

	/**
	 * Loads the file through ImageIcon and waits in 100 ms steps until both dimensions are known.
	 * If checkImage reports ERROR, it prints a message with the file name and exits with status 1.
	 */
	public ImageViewer(String fileName) {
		Image image = new ImageIcon(fileName).getImage();
		while (image.getWidth(null) == -1 || image.getHeight(null) == -1) {
			if ((checkImage(image, null) & ERROR) != 0) {
				System.err.println(decode("") + fileName);
				System.exit(1);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
			}
		}
		images = new BufferedImage[1];
		images[0] = toArgbImage(image);
		initialize();
	}

	/**
	 * The image is drawn into a new ARGB buffer sized from getWidth and getHeight, so the size
	 * must already be known; a -1 makes the BufferedImage constructor throw.
	 */
	public ImageViewer(Image image) {
		images = new BufferedImage[1];
		images[0] = toArgbImage(image);
		initialize();
	}

	public ImageViewer(ImageProducer producer) {
		Image image = createImage(producer);
		BufferedImage buffered = toArgbImage(image);
		images = new BufferedImage[1];
		images[0] = buffered;
		initialize();
	}

	/**
	 * Applies the single-file loading and error handling to each name in order, so the first
	 * failing file ends the program before later ones are loaded.
	 */
	public ImageViewer(String[] fileNames) {
		images = new BufferedImage[fileNames.length];
		for (int i = 0; i < fileNames.length; i++) {
			Image image = new ImageIcon(fileNames[i]).getImage();
			while (image.getWidth(null) == -1 || image.getHeight(null) == -1) {
				if ((checkImage(image, null) & ERROR) != 0) {
					System.err.println(decode("") + fileNames[i]);
					System.exit(1);
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
				}
			}
			images[i] = toArgbImage(image);
		}
		initialize();
	}

	public ImageViewer(Image[] images) {
		this.images = new BufferedImage[images.length];
		for (int i = 0; i < images.length; i++) {
			this.images[i] = toArgbImage(images[i]);
		}
		initialize();
	}

	/**
	 * Cloning the array means later changes to the caller's array do not change the pages, but the
	 * image objects themselves are shared.
	 */
	public ImageViewer(BufferedImage[] images) {
		this.images = images.clone();
		initialize();
	}

	public ImageViewer(ImageProducer[] producers) {
		this.images = new BufferedImage[producers.length];
		for (int i = 0; i < producers.length; i++) {
			Image image = createImage(producers[i]);
			this.images[i] = toArgbImage(image);
		}
		initialize();
	}

	public BufferedImage getCurrentImage() {
		return images[currentIndex];
	}

	public BufferedImage currentImage() {
		return getCurrentImage();
	}

	/**
	 * Returns a new array whose elements are the same BufferedImage objects this viewer holds.
	 */
	public BufferedImage[] getImages() {
		return images.clone();
	}

	/**
	 * Stores the image exactly as given, without the ARGB conversion that updateImage applies.
	 */
	public void setCurrentImage(BufferedImage image) {
		images[currentIndex] = image;
		panels[currentIndex].setImage(images[currentIndex]);
		repaint();
	}

	public void setImage(Image image) {
		updateImage(image);
	}

	public void setImage(ImageProducer producer) {
		Image image = createImage(producer);
		setImage(image);
	}

	/**
	 * Replaces the current page with an ARGB copy of the image and hands that copy to the page's
	 * canvas; the same page stays selected.
	 */
	public void updateImage(Image image) {
		images[currentIndex] = toArgbImage(image);
		panels[currentIndex].setImage(images[currentIndex]);
		repaint();
	}

	/**
	 * Checks the index first, which exits on an invalid one, then replaces that page and switches
	 * the view to it.
	 */
	public void setImageAt(Image image, int index) {
		checkIndex(index);
		images[index] = toArgbImage(image);
		panels[index].setImage(images[index]);
		showPage(index);
		repaint();
	}

	public void setImageAt(ImageProducer producer, int index) {
		Image image = createImage(producer);
		setImageAt(image, index);
	}

	/**
	 * Replaces pages 0 to length-1 in turn, so the last one ends up shown. An array longer than
	 * pageCount makes checkIndex exit the program.
	 */
	public void setImages(BufferedImage[] images) {
		for (int i = 0; i < images.length; i++) {
			setImageAt(images[i], i);
		}
	}

	public void setImages(ImageProducer[] producers) {
		for (int i = 0; i < producers.length; i++) {
			setImageAt(producers[i], i);
		}
	}

	/**
	 * An invalid index is fatal: it prints a message with the index and calls System.exit(1).
	 */
	private final void checkIndex(int index) {
		if (isValidIndex(index)) {
		} else {
			System.err.println(
				new StringBuffer(decode("")).append(index).toString());
			System.exit(1);
		}
	}

	/**
	 * Valid indices run from 0 to pageCount-1.
	 */
	private final boolean isValidIndex(int index) {
		return (((0 <= index) && (index < pageCount)) ? true : false);
	}

	/**
	 * Shows the 1-based current page and the total page count, each preceded by a decoded text.
	 */
	private final void updatePageLabel() {
		pageLabel.setText(new StringBuffer().append(decode("")).append(
				currentIndex + 1).append(decode("")).append(pageCount).toString());
	}

	/**
	 * Reads the scroll offsets from the outgoing scroll pane and applies them to the incoming one;
	 * since all pages share one size, the same region stays visible. validate makes the layout
	 * pick up the swapped child.
	 */
	public void showPage(int index) {
		checkIndex(index);
		contentPanel.remove(scrollPanes[currentIndex]);
		int x = scrollPanes[currentIndex].getHorizontalScrollBar().getValue();
		int y = scrollPanes[currentIndex].getVerticalScrollBar().getValue();
		currentIndex = index;
		contentPanel.add(scrollPanes[currentIndex], "Center");
		scrollPanes[currentIndex].getHorizontalScrollBar().setValue(x);
		scrollPanes[currentIndex].getVerticalScrollBar().setValue(y);
		validate();
		updatePageLabel();
		repaint();
	}

	/**
	 * Wraps around: with 3 pages, index 2 goes to 0.
	 */
	public void showNextPage() {
		int nextIndex = currentIndex + 1;
		if (nextIndex == pageCount) {
			nextIndex = 0;
		}
		showPage(nextIndex);
	}

	/**
	 * Wraps from 0 to pageCount-1, so with 3 pages it goes to index 2.
	 */
	public void showPreviousPage() {
		int previousIndex = currentIndex - 1;
		if (previousIndex < 0) {
			previousIndex = pageCount - 1;
		}
		showPage(previousIndex);
	}

	/**
	 * getRGB returns packed ARGB with red in bits 16-23, green in 8-15, blue in 0-7 and alpha in
	 * 24-31. Alpha uses >>> so it stays in 0..255; for 0x80FF4000 this shows 255 64 0 and alpha
	 * 128. x and y must lie inside the current image.
	 */
	public void showPixelInfo(int x, int y) {
		int rgba = images[currentIndex].getRGB(x, y);
		pixelInfoField.setText(new StringBuffer().append("").append(x).append(
				"").append(y).append(decode("")).append((rgba & 0x00FF0000) >> 16)
						.append(" ")
						.append((rgba & 0x0000FF00) >> 8)
						.append(" ")
						.append((rgba & 0x000000FF))
						.append(decode(""))
						.append((rgba & 0xFF000000) >>> 24)
						.append("")
						.toString());
	}

	public ImageCanvas getCurrentPanel() {
		return panels[currentIndex];
	}

	/**
	 * Unlike showPage, this does no index check, so an out-of-range index throws.
	 */
	public ImageCanvas getPanel(int index) {
		return panels[index];
	}

	public ImageCanvas[] getPanels() {
		return panels.clone();
	}

	public void actionPerformed(ActionEvent event) {
		String command = event.getActionCommand();
		if ("zoom in".equals(command)) {
			// Zoom has no upper limit; it stops at 1 going down because the zoom out item is
			// disabled there.
			zoom++;
			updateZoomButtons();
			applyModeToPanels();
			repaint();
			validate();
		} else if ("zoom out".equals(command)) {
			zoom--;
			updateZoomButtons();
			applyModeToPanels();
			repaint();
			validate();
		} else if ("previous page".equals(command)) {
			showPreviousPage();
		} else if ("next page".equals(command)) {
			showNextPage();
		} else if ("capture".equals(command)) {
			// Keeps the current image's ImageProducer; restore later builds an image from it with
			// setImageAt on whichever page is current at that time.
			captureSource = images[currentIndex].getSource();
			captureItem.setEnabled(true);
		} else if ("restore".equals(command)) {
			setImageAt(captureSource, currentIndex);
		} else {
			// Page items are matched by rebuilding each label. A match shows that page and returns
			// before the save commands are checked.
			for (int i = 0; i < pageCount; i++) {
				if (new StringBuffer(decode("")).append(i + 1)
						.toString()
						.equals(command)) {
					showPage(i);
					return;
				}
			}
			if ("save jpeg".equals(command)) {
				String fileName = chooseFile();
				if (fileName == null) {
					return;
				}
				// Appends .jpg to the chosen path unless it already ends with it.
				String newFileName = withJpgSuffix(fileName, decode(""));
				saveJpeg(currentIndex, newFileName);
				System.out.println(new StringBuffer(decode("")).append(
						newFileName).toString());
			} else if ("save all jpeg".equals(command)) {
				String fileName = chooseFile();
				if (fileName == null) {
					return;
				}
				// Writes one file per page: choosing pic.jpg gives pic1.jpg, pic2.jpg and so on.
				String baseName = stripJpgSuffix(fileName, decode(""));
				for (int i = 0; i < pageCount; i++) {
					String newFileName = new StringBuffer().append(baseName)
							.append(i + 1).append(".jpg").toString();
					saveJpeg(i, newFileName);
					System.out.println(new StringBuffer(decode("")).append(
							newFileName).toString());
				}
			}
		}
	}

	/**
	 * The check is case-sensitive: out becomes out.jpg, out.jpg stays unchanged, and out.JPG
	 * becomes out.JPG.jpg.
	 */
	private final String withJpgSuffix(String fileName, String suffix) {
		if (!fileName.endsWith(".jpg")) {
			return new StringBuffer().append(fileName).append(".jpg").toString();
		}
		return fileName;
	}

	/**
	 * Removes a trailing .jpg of four characters, so scan.jpg gives scan.
	 */
	private final String stripJpgSuffix(String fileName, String suffix) {
		if (fileName.endsWith(".jpg")) {
			return fileName.substring(0, fileName.length() - 4);
		}
		return fileName;
	}

	/**
	 * Encodes the image rendered by that page's canvas, not the stored image. It converts to RGB
	 * first, since JPEG has no alpha, and uses quality 1.0, the top of the 0-1 range. I/O errors
	 * are printed, not thrown.
	 */
	public void saveJpeg(int index, String fileName) {
		try {
			FileOutputStream out = new FileOutputStream(fileName);
			FilterOutputStream bufferedOut = new BufferedOutputStream(out);
			JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(bufferedOut);
			BufferedImage image = toRgbImage(panels[index].renderImage());
			JPEGEncodeParam param = JPEGCodec.getDefaultJPEGEncodeParam(image);
			param.setQuality(1.0f, false);
			encoder.encode(image, param);
			bufferedOut.close();
		} catch (IOException ex) {
			System.err.println(new StringBuffer(decode("")).append(
					ex).toString());
		}
	}

	/**
	 * Uses the same encoding as saveJpeg but for any given image, so no viewer window is needed.
	 */
	public static void saveImageJpeg(BufferedImage image_, String fileName) {
		try {
			FileOutputStream out = new FileOutputStream(fileName);
			FilterOutputStream bufferedOut = new BufferedOutputStream(out);
			JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(bufferedOut);
			BufferedImage image = toRgbImage(image_);
			JPEGEncodeParam param = JPEGCodec.getDefaultJPEGEncodeParam(image);
			param.setQuality(1.0f, false);
			encoder.encode(image, param);
			bufferedOut.close();
		} catch (IOException ex) {
			System.err.println(new StringBuffer(decode("")).append(
					ex).toString());
		}
	}

	/**
	 * Uses an open dialog to pick the save path and returns null on cancel, which the callers
	 * treat as doing nothing.
	 */
	private final String chooseFile() {
		JFileChooser chooser = new JFileChooser();
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			return chooser.getSelectedFile().getPath();
		}
		return null;
	}

	/**
	 * Zoom out is enabled only while zoom is above 1.
	 */
	private final void updateZoomButtons() {
		if (zoom == 1) {
			zoomOutItem.setEnabled(false);
		} else {
			zoomOutItem.setEnabled(true);
		}
	}

	private final void applyModeToPanels() {
		for (int i = 0; i < panels.length; i++) {
			panels[i].setScale(zoom);
		}
	}

	public boolean imageUpdate(
			Image image,
			int infoflags,
			int x,
			int y,
			int width,
			int height) {
		// Repaints and returns false, asking for no more updates, only when the flags equal
		// exactly ALLBITS; any other combination returns true and keeps updates coming.
		if (infoflags == ImageObserver.ALLBITS) {
			repaint();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Up and down arrows move one page with wrap-around. Digit keys 1-9 jump to that 1-based page
	 * if it exists; 0 maps to index -1, which isValidIndex rejects.
	 */
	public void keyPressed(KeyEvent event) {
		char keyChar;
		switch (event.getKeyCode()) {
		case KeyEvent.VK_UP:
			showPreviousPage();
			return;
		case KeyEvent.VK_DOWN:
			showNextPage();
			return;
		default:
			keyChar = event.getKeyChar();
			if ('0' <= keyChar && keyChar <= '9') {
				int index = keyChar - '0' - 1;
				if (isValidIndex(index)) {
					showPage(index);
				}
			}
			return;
		}
	}

	public void keyReleased(KeyEvent event) {
	}

	public void keyTyped(KeyEvent event) {
	}

	/**
	 * Drawing into an RGB buffer drops the alpha channel.
	 */
	private static final BufferedImage toRgbImage(Image image) {
		return convertImage(image, BufferedImage.TYPE_INT_RGB);
	}

	private static final BufferedImage toArgbImage(Image image) {
		return convertImage(image, BufferedImage.TYPE_INT_ARGB);
	}

	/**
	 * The buffer is sized from getWidth and getHeight, and drawImage with a null transform draws
	 * the image at the origin at 1:1.
	 */
	private static final BufferedImage convertImage(Image image, int type) {
		BufferedImage buffered = new BufferedImage(
				image.getWidth(null),
				image.getHeight(null),
				type);
		Graphics2D graphics = buffered.createGraphics();
		graphics.drawImage(image, null, null);
		return buffered;
	}

	/**
	 * Null until the first capture; restore is enabled only after that.
	 */
	private ImageProducer captureSource = null;

	private BufferedImage[] images;

	private JMenuItem zoomInItem;

	private JMenuItem zoomOutItem;

	private JMenuItem previousPageItem;

	private JMenuItem nextPageItem;

	private JMenuItem captureItem;

	private JMenuItem[] pageItems;

	private int zoom;

	/**
	 * Set during initialize's size check; afterwards imageWidth and imageHeight hold the last
	 * page's size.
	 */
	private int imageWidth;

	private int imageHeight;

	private ImageCanvas[] panels;

	private JPanel contentPanel;

	private JTextField pixelInfoField;

	private JTextField pageLabel;

	/**
	 * Index of the shown page, kept in 0..pageCount-1 by checkIndex.
	 */
	private int currentIndex;

	/**
	 * Equals images.length after initialize.
	 */
	private int pageCount;

	private JScrollPane[] scrollPanes;

	/**
	 * XORs each character with a key chosen by its position modulo 5, so applying it twice returns
	 * the input.
	 */
	private static String decode(String s) {
		char[] data = s.toCharArray();
		for (int i = 0, limit = data.length; i < limit; i++) {
			data[i] ^= switch (i % 5) {
				case 0 -> 0x04;
				case 1 -> 0x54;
				case 2 -> 0x52;
				case 3 -> 0x3C;
				default -> 0x05;
			};
		}
		return new String(data);
	}

}
