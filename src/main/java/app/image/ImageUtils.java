/*
 * Loads, converts and saves AWT images through static helpers that poll the default Toolkit until
 * image data is ready. Loading goes through Toolkit.getImage with sleep loops, or through readPnm,
 * which parses binary P5 and P6 files into an ARGB int array behind a MemoryImageSource image.
 * Saving either grabs pixels with PixelGrabber and streams them as byte rows, or draws into a
 * TYPE_INT_RGB BufferedImage and encodes JPEG with the com.sun codec. Many helpers wait first
 * because getWidth, getHeight and pixel grabs give -1 or partial data until loading is complete.
 */
package app.image;

import app.Assert;
import app.Utils;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Utilities for image loading and saving
 *
 */
public class ImageUtils {


	/**
	 * Blocks until an image is loaded
	 */
	public static Image
		loadImage( String filename ){
		// getImage returns at once and loads in the background, so the loop polls every 100 ms
		// until the width is known. An ERROR flag from checkImage ends it through Assert.fail, and
		// after five polls every further pass prints a message. An interrupt leaves the loops
		// early, so the returned image may still report -1 sizes.
		Image image = null;
		image = Toolkit.getDefaultToolkit().getImage( filename );
		int attempts = 0;
		try {
			while ( image.getWidth( null ) == -1 ){
				if ( ( Toolkit.getDefaultToolkit().checkImage( image, -1, -1, null ) & ImageObserver.ERROR ) != 0 ){
					Assert.fail( decode("") + filename );
				}
				Thread.sleep( 100 );
				if ( ++attempts > 5 ){
					System.out.println( decode("") );
				}
			}
			while ( image.getHeight( null ) == -1){
				Thread.sleep( 100 );
			}
		} catch ( InterruptedException e ){
		} 
		return image;
	}  // loadImage


	/**
	 * Uses the same polling as loadImage after first printing a message.
	 */
	public static Image loadImageVerbose( String filename ){
		System.out.println( decode("") );
		Image image = null;
		image = Toolkit.getDefaultToolkit().getImage( filename );
		int attempts = 0;
		try {
			while ( image.getWidth( null ) == -1 ){
				if ( ( Toolkit.getDefaultToolkit().checkImage( image, -1, -1, null ) & ImageObserver.ERROR ) != 0 ){
					Assert.fail( decode("") + filename );
				}
				Thread.sleep( 100 );
				if ( ++attempts > 5 ){
					System.out.println( decode("") );
				}
			}
			while ( image.getHeight( null ) == -1){
				Thread.sleep( 100 );
			}
		} catch ( InterruptedException e ){
		} 
		return image;
	}  // loadImageVerbose
	
	
	/**
	 * Writes a jpg formatted file with the given quality in percent.
	 */
	public static void
		saveJpeg( Image image, int quality, String filename ) throws IOException {
		// Quality in percent is scaled to the float the encoder takes, e.g. 75 becomes 0.75F.
		ImageUtils.waitForImage( image );
		ImageUtils.writeJpeg(
			ImageUtils.toBufferedImage( image ),
			(float) quality / 100F, filename
		);
	}  // saveJpeg


	public static void
		writeJpeg( BufferedImage image, float quality, String filename ) 
			throws IOException {
		FilterOutputStream outStream = new BufferedOutputStream( 
			new FileOutputStream( filename ) 
		);
		JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder( outStream );
		JPEGEncodeParam param = JPEGCodec.getDefaultJPEGEncodeParam( image );
		// The false argument leaves baseline forcing off for the quantization tables.
		param.setQuality( quality , false );
		encoder.encode( image, param );
		outStream.close();
	}  // writeJpeg
	
	
	/**
	 * Streams the image to an ImageFile opened for writing with three channels, writing one red,
	 * one green and one blue row for each source row.
	 */
	public static void writeRaster( 
		Image image, String filename, boolean bitmap, boolean rle 
	)throws IOException {
		int[] pixels = ImageUtils.grabPixels( image );
		int width = image.getWidth( null );
		int height = image.getHeight( null );
		int data = ( rle ? ImageFormat.RLE : ImageFormat.Verbatim );
		int value = ( bitmap ? ImageFormat.Short : ImageFormat.Byte );
		ImageFile f = new ImageFile( 
			ImageFormat.Write, filename, width, height, 3,
			ImageFormat.Verbatim, ImageFormat.Byte 
		);
		System.out.println( decode("") + f );
		byte[] row = new byte[width];
		
		for ( int y = 0; y < height; y++ ){
			for ( int zc = 0; zc < 3; zc++ ){
				for ( int x = 0; x < width; x++ ){
					// Each pass copies one channel of row y: zc 0 takes bits 16 to 23, zc 1 bits 8
					// to 15, zc 2 bits 0 to 7, e.g. pixel 0xFF336699 gives 0x33, 0x66 and 0x99.
					int pixel = pixels[ y * width + x ];
					int red = ((( pixel >> 16 )) & 0xff);
					int green = ((( pixel >> 8 )) & 0xff);
					int blue = (((  pixel  )) & 0xff );	
					if ( zc == 0 ){
						row[x] = (byte) red;
					} else {
						if ( zc == 1 ){
							row[x] = (byte) green;
						} else {
							if ( zc == 2 ){
								row[x] = (byte) blue;
							}
						}
					}	
				}
				// Rows are stored bottom-up: source row y goes to row height-1-y, so with height
				// 4, y 0 is written as row 3.
				f.writeRowBytes( zc, ( height - 1 ) - y, row );
			}
		}
		f.close();
	}  // writeRaster
	
	
	/**
	 * Reads the magic line, skips at most one comment line, takes width and height from the next
	 * line, then reads the max-value line without using it.
	 */
	public static Image readPnm( String filename ){
		
		int width = 0;
		String line = null;
		Image image = null;
		int height = 0;
		
		try {
			BufferedInputStream in = 
				new BufferedInputStream( new FileInputStream( filename ), 10000 );
			String type = Utils.readLine( in );
			if ( type.equals( "P5" ) ){
				line = Utils.readLine(in);
				if ( line.startsWith("#") ){
					line = Utils.readLine(in);
				}
				StringTokenizer st = new StringTokenizer( line );
				width = Integer.parseInt(st.nextToken());
				height = Integer.parseInt(st.nextToken());
				line = Utils.readLine(in);
				int[] pixels = new int[height*width];
				// The image wraps the same pixels array that the loop below fills, and
				// waitForImage at the end makes it produce its data once all rows are in place.
				image = ImageUtils.imageFromPixels(pixels, width, height);
				byte[] row = new byte[width];
				for ( int y = 0; y < height; y++ ){
					// read may return fewer bytes than asked for, so the inner loop keeps reading
					// into the rest of the row, and end of stream goes to Assert.fail.
					int rc = in.read( row, 0, width );
					while ( rc < width ){
						int got = ( rc < 0 ) ? -1 : in.read( row, rc, width - rc );
						if ( got < 0 ){ Assert.fail( filename ); }
						rc += got;
					}
					int base = y * width;
					for ( int x = 0; x < width; x++ ){
						// Java bytes are signed, so 0xC8 reads as -56 and adding 256 restores 200.
						// The gray value then fills red, green and blue with full alpha.
						int gray = row[x];
						if ( gray < 0 ){ gray += 256;}
						pixels[base+x] = 
							0xff000000 | ( gray << 16 ) | ( gray << 8 ) | gray; 
					}
				}
			} else {
				if ( type.equals( "P6" ) ){
					line = Utils.readLine(in);
					if ( line.startsWith("#") ){
						line = Utils.readLine(in);
					}
					StringTokenizer st = new StringTokenizer( line );
					width = Integer.parseInt(st.nextToken());
					height = Integer.parseInt(st.nextToken());
					line = Utils.readLine(in);
					int[] pixels = new int[height*width];
					image = ImageUtils.imageFromPixels(pixels, width, height);
					// Each P6 pixel takes three bytes in R, G, B order, so one row is 3*width
					// bytes.
					byte[] row = new byte[3*width];
					for ( int y = 0; y < height; y++ ){
						int rc = in.read( row, 0, 3*width );
						while ( rc < 3*width ){
							int got = ( rc < 0 ) ? -1 : in.read( row, rc, 3*width - rc); 
							if ( got < 0 ){ Assert.fail( filename ); }
							rc += got;
						}
						int base = y * width;
						for ( int x = 0; x < width; x++ ){
							int i = x*3;
							int red = row[i];
							int green = row[i+1];
							int blue = row[i+2];
							if ( red < 0 ){ red += 256; } 
							if ( green < 0 ){ green += 256; } 
							if ( blue < 0 ){ blue += 256; } 
							pixels[base+x] =
								0xff000000
									| ( red << 16 ) | (green << 8 ) | blue; 
						}
					}
				} else {
					// Any magic other than P5 or P6 fails here.
					Assert.fail( decode("") + filename );
				}
			}	
			in.close();
		} catch( IOException e ) {
			// IO errors are reported but not rethrown, so whatever image exists is still waited on
			// and returned, and it may be null.
			e.printStackTrace();
			System.err.println( decode("") + filename );
			System.err.println( e.getMessage() );
		}
		ImageUtils.waitForImage( image );
		return image;
		
	}  // readPnm
		
		
	/**
	 * Converts the string with the platform default charset, and a write error goes to Assert.fail
	 * instead of propagating.
	 */
	private final static void 
		writeString( BufferedOutputStream out, String string ){
			byte[] s = string.getBytes();
			try {
				out.write( s, 0, s.length );
			} catch ( IOException e ){
				 Assert.fail( decode("") );
			} // try  
	}  //  writeString
		
		
	/**
	 * Writes three decoded header strings with the size line "w h\n" between them, then h rows of
	 * w bytes, one byte per pixel.
	 */
	public static void writeGrayscale( Image image, String filename ){
		System.out.println( decode("") );
		BufferedOutputStream out = null;
		int w = image.getWidth( null );
		int h = image.getHeight( null );
		Assert.check( w > 0 && h > 0 );
		// The row buffer holds at least 64 bytes, but only the first w are written.
		int l = Math.max( w, 64 );
		byte[] row = new byte[l];
		int[] pixels = ImageUtils.grabPixels( image );
		try {
			out = new BufferedOutputStream( new FileOutputStream( filename ) );
			ImageUtils.writeString( out, new String( decode("") ) );
			ImageUtils.writeString( out, new String( decode("") ) );
			ImageUtils.writeString(
				out, "" + w + " " + h + "\n"
			);
			ImageUtils.writeString( out, decode("") );
			for ( int y = 0; y < h; y++ ){
				int p = y * w;
				for ( int x = 0; x < w; x++ ){
					int pixel = pixels[p++];
					int alpha = ((( pixel >> 24 )) &  0xff);
					int red = ((( pixel >> 16 )) & 0xff);
					int green = ((( pixel >> 8 )) & 0xff);
					int blue = (((  pixel  )) & 0xff );
					// The green channel alone becomes the gray value.
					int gray = green;
					// Values above 127 are moved into signed byte range, e.g. 200 becomes -56,
					// which is written as byte 0xC8.
					if ( gray > 127 ){ gray = gray - 256; }
					row[x] = (byte)gray;	
				}
				out.write( row, 0, w );
			}
			out.close();
		} catch( IOException e ) {
			e.printStackTrace();
			System.err.println( decode("") + e.getMessage() );
		}
	}  // writeGrayscale		
			
	
    /**
     * prepareImage starts loading at natural size. The loop polls every 100 ms, printing each
     * time, until checkImage reports ALLBITS (32), and it fails through Assert.fail on ERROR or
     * ABORT. An interrupt only cuts the sleep short, so the wait goes on.
     */
    public static void waitForImage( Image image ){
		Toolkit tk = Toolkit.getDefaultToolkit();
		tk.prepareImage( image, -1, -1, null );
		int status;
		while (( ( status = tk.checkImage( image, -1, -1, null ) ) &
			java.awt.image.ImageObserver.ALLBITS ) != 32 ){
			if ( ( status & ( ImageObserver.ERROR | ImageObserver.ABORT ) ) != 0 ){
				Assert.fail( decode("") );
			}
			try {
				Thread.sleep( 100 );
				System.out.println( decode("") );
			} catch ( InterruptedException e ){
			}
		}
	}  // waitForImage
	
	
	/**
	 * Polls every 250 ms, printing the file name each pass, until both width and height are known,
	 * and it always sleeps at least once. An ERROR flag ends it through Assert.fail. Unlike
	 * waitForImage, it does not wait for all pixel bits.
	 */
	public static Image loadImageWhenReady( String filename ){
		Image image = Toolkit.getDefaultToolkit().getImage( filename );
		boolean ready = false;
		int l = 0;
		int height = 0;
		do {
			System.out.println( decode("") + filename + decode("") );
			if ( ( Toolkit.getDefaultToolkit().checkImage( image, -1, -1, null ) & ImageObserver.ERROR ) != 0 ){
				Assert.fail( decode("") + filename );
			}
			l = image.getWidth( null );
			height = image.getHeight( null );
			try {
				Thread.sleep( 250 );
			} catch ( InterruptedException e ){
			}
			ready = ( ( l != -1 ) && ( height != -1 ) );
		}while ( !ready );
		return image;
	}  // loadImageWhenReady
	
	
	/**
	 * Waits for complete data so the sizes are valid, then draws the image at the origin onto a
	 * new opaque RGB image, so any alpha is dropped.
	 */
	public static BufferedImage toBufferedImage( Image image ){
		ImageUtils.waitForImage( image );
		int w = image.getWidth( null );
		int h = image.getHeight( null );
		BufferedImage buffered = new BufferedImage( w, h,
		   java.awt.image.BufferedImage.TYPE_INT_RGB
		);
		Graphics g = buffered.getGraphics();
		g.drawImage( image, 0, 0, null );
		return buffered;
	}  // toBufferedImage
	
	
	/**
	 * Pixels are read as default ARGB with scan length width, so index y*width+x holds pixel (x,
	 * y), and the image draws from this array.
	 */
	public static Image imageFromPixels( int[] pixels, int width, int height ){
		Image image = null;
		MemoryImageSource mis =
			new MemoryImageSource( width, height, pixels, 0, width );
		image = Toolkit.getDefaultToolkit().createImage( mis );
		return image;
	}  // imageFromPixels
	
	
	/**
	 * comp.createImage gives null when the component is not displayable, and the second check
	 * turns that into a failure.
	 */
	public static Image createOffscreenImage( int width, int height, Component comp ){
		Assert.check( comp != null );
		Image offscreen = comp.createImage( width, height );
		Assert.check( offscreen != null );
		return offscreen;
	}  // createOffscreenImage
	
	
	/**
	 * Like imageFromPixels, but it blocks, polling every 10 ms and printing each time, until comp
	 * reports ALLBITS for the new image.
	 */
	public static Image imageFromPixelsFor( 
		Component comp, int[] pixels, int width, int height 
	){
		Image image = null;
		MemoryImageSource mis =
			new MemoryImageSource( width, height, pixels, 0, width );
		image = Toolkit.getDefaultToolkit().createImage( mis );
		comp.prepareImage(image, comp);
		while (( comp.checkImage( image, comp ) & 
			java.awt.image.ImageObserver.ALLBITS ) != 
				java.awt.image.ImageObserver.ALLBITS ){
			try {
				Thread.sleep( 10 );
				System.out.println( decode("") );
			} catch ( InterruptedException e ){
			}
		}
		Assert.check( image != null );
		return image;
	}  // imageFromPixelsFor
	
	
	/**
	 * Sizes must already be known, as after waitForImage, because -1 throws an Error. grabPixels
	 * blocks until the whole image has been copied as default-model ARGB ints, and an interrupt
	 * exits the JVM with status 1.
	 */
	public static int[]
		grabPixels( Image image ){
		int width = image.getWidth( null );
		int height = image.getHeight( null );
		if ( ( width < 0 ) || ( height < 0) ){
			throw new Error( decode("") );
		}
		int[] pixels = new int[width * height];
		PixelGrabber pg =
			new PixelGrabber( image, 0, 0, width, height, pixels, 0, width );
		try {
			pg.grabPixels();
		} catch ( InterruptedException e ){
			System.err.println( decode("") ); 
			System.exit(1);
		}
		pg.getColorModel();
		return pixels;
	}  // grabPixels


	/**
	 * Copies a srcW by srcH region into an array sized for the whole image with scan length width,
	 * so region pixel (i, j) lands at index j*width+i. For example, a 10 by 5 region of a 100-wide
	 * image fills indexes 0 to 9, 100 to 109, and so on up to 400 to 409.
	 */
	public static int[]
		grabRegion( Image image, int srcX, int srcY, int srcW, int srcH ){
		int width = image.getWidth( null );
		int height = image.getHeight( null );
		if ( ( width < 0 ) || ( height < 0) ){
			throw new Error( decode("") );
		}
		int[] pixels = new int[width * height];
		PixelGrabber pg =
			new PixelGrabber( image, srcX, srcY, srcW, srcH, pixels, 0, width );
		try {
			pg.grabPixels();
		} catch ( InterruptedException e ){
			System.err.println( decode("") ); 
			System.exit(1);
		}
		pg.getColorModel();
		return pixels;
	}  // grabRegion

	
	/**
	 * Each of these helpers pulls one 8-bit channel from a default ARGB int, e.g. red(0x80FF4020)
	 * is 0xFF.
	 */
	final static int
		red( int pixel ){
		return ((( pixel >> 16 )) & 0xff);
	}
	
	
	final static int
		green( int pixel ){
		return ((( pixel >> 8 )) & 0xff);
	}
	
	
	final static int
		blue( int pixel ){
		return (((  pixel  )) & 0xff );
	}
	

	/**
	 * The mask keeps the result in 0 to 255 even though >> copies the sign bit, so
	 * alpha(0x80FF4020) is 0x80, not -128.
	 */
	final static int
		alpha( int pixel ){
		return ((( pixel >> 24 )) &  0xff);
	}
	
	
	/**
	 * XORs each character with one of five constants picked by index modulo 5, so a second pass
	 * returns the input.
	 */
	private static String decode( String string ){
		char[] chars = string.toCharArray();
		int rem;
		for ( int i = 0, n = chars.length; i < n; i++ ){
			 switch ( i % 5 ){
			 	case 0: rem = 0x63;
			 		break;
			 	case 1: rem = 0x1d;
			 		break;
			 	case 2: rem = 0x70;
			 		break;
			 	case 3: rem = 0x2c;
			 		break;
			 	default: rem = 0x08;
			}
			 chars[i] ^= rem;
		}
		return new String( chars );
	}
	
	
}  // ImageUtils
