/*
 * Builds a multi-resolution stack of short-valued grids from one source image, each level half the
 * width and height of the one above it. Construction sizes every level to powers of two, copies
 * the source into level 0, and fills the padding past the source's right and bottom edges by
 * repeatedly smoothing the last real column and row. Lower levels are then built in one of two
 * ways: a QuadAverage reduces each 2x2 block, or filterLevels blurs a copy of the level above and
 * keeps every second pixel. Static helpers apply these steps across arrays of pyramids, pull out
 * one level from each, and write stacked PGM files.
 */
package unnamed;

import app.Assert;
import app.Utils;
import app.imaging.ChannelVisitor;
import app.imaging.Grid;
import app.imaging.ImageConverter;
import app.imaging.ImageKernels;
import app.imaging.ShortImage;
import numeric.MathUtil;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

// A pyramid of images, each level half the size of the one before.


public class ImagePyramid implements GridSource  {
  // =====================================================
  ArrayList levels; // of ShortImages, from full size down
  /**
   * Unpadded size of the source image. Level 0 itself is padded up to powers of two, so any pixel
   * of level 0 outside this rectangle holds values written by filterBorders, not source data.
   */
  int width, height; // in "levels" 0

  /**
   * Set by allocateLevels. combineLevels asserts it is non-null, so a pyramid built with a null
   * combiner must use combineLevelsWith, filterLevels or forEachPair instead.
   */
  QuadAverage combiner = null;

  /**
   * Set to true by each of the three constructors before any level is allocated.
   */
  final boolean initialized;
	
  // =================================================================

  // private constructor
  private final void initFromImage (String nameRoot, Grid image,
                                    QuadAverage combiner1){
    // Allocation must come first: it sets width and height, which the copy loop below reads, and
    // it creates level 0.
    allocateLevels(nameRoot, image.getWidth(), image.getHeight(), combiner1);
    Grid level0 = (Grid)levels.get(0);

    // copy the original pixels
    final int levelHeight = level0.getHeight();
    final int levelWidth = level0.getWidth();

    final short[] line = level0.newRow();
    for (int y = 0; y < height; ++y) {
      // Only the source's own columns 0..width-1 of rows 0..height-1 are copied. The padded
      // remainder of level 0 is left for filterBorders.
      image.readRegion(0, y, this.width-1, y, line);
      level0.writeRegion(0, y, levelWidth-1, y, line);
    }

    // Runs before any lower level is built, so averaging or filtering near the padded edges reads
    // smoothed border values rather than whatever the fresh level held.
    filterBorders();

    // compute the lower-resolution levels
    if (combiner1 != null){
      // With a null combiner the lower levels stay as allocated until the caller fills them, for
      // example through filterLevels.
      combineLevelsWith(combiner1);
    }
  }

  // Expand the borders of the original pixels to avoid spikes
  private final void filterBorders (){
    Grid level0 = (Grid)levels.get(0);

    final int levelHeight = level0.getHeight();
    final int levelWidth = level0.getWidth();
    final int w = this.width;
    final int h = this.height;

    { // expand the right border 
      final short[] lineBuf1 = new short[levelWidth];
      final short[] lineBuf2 = new short[levelWidth];
      short[] src = new short[levelHeight];
      short[] dst = new short[levelHeight];

      // fill with the right-bottom corner value
      final short corner = (short)level0.getValue(w-1, h-1);
      // Gives column w-1 a value below the image before that column is read as the seed of the
      // right border. Every other pixel of this rectangle is overwritten by the two loops that
      // follow.
      level0.fillRegion(w-1, h-1,
                        levelWidth-1, levelHeight-1, corner);

      final float[] kernel = ImageKernels.createGaussianWeights(11); // large

      // fill with smoothed border values
      level0.readRegion(w-1, 0, w-1, levelHeight-1, src);
      // Each new column is the previous one smoothed again. Blur therefore grows with distance
      // from the real edge: column w holds one pass of column w-1, column w+1 holds two passes,
      // and so on.
      for (int x = w; x < levelWidth; ++x) {
        ImageKernels.applySeparable1D(src, dst, kernel);
        level0.writeRegion(x, 0, x, levelHeight-1, dst);
        short[] t = dst; dst = src; src = t; // swap buffers
      }
	
      // fill the bottom border with smoothed values
      short[] line = lineBuf1;
      short[] smooth = lineBuf2;
      // The seed row spans the full padded width, so it already includes the right border written
      // above. The bottom-right area is thus smoothed from values that are themselves smoothed.
      level0.readRegion(0, h-1, levelWidth-1, h-1, line);
      for (int y = h; y < levelHeight; ++y) {
        ImageKernels.applySeparable1D(line, smooth, kernel);
        level0.writeRegion(0, y, levelWidth-1, y, smooth);
        short[] t = smooth; smooth = line; line = t; // swap buffers
      }
    }
  }

	
  // creates the Image array list	
  private final void allocateLevels (String nameRoot, int blockWidth, int blockHeight,
                                     QuadAverage combiner1){
    width = blockWidth; height = blockHeight;
    // The level count comes from the smaller side, so halving stops before that side falls below
    // about 1 pixel. For example, a 640x480 image, taking log2Ceil as the exponent of the next
    // power of two, gives 9 levels: 1024x512, 512x256, and so on down to 4x2.
    final int nn = width < height ? width : height;
    final int lastLevel = MathUtil.log2Ceil(nn);

    int w = 1 << MathUtil.log2Ceil(width);
    int h = 1 << MathUtil.log2Ceil(height);
    levels = new ArrayList();

    for (int l = 0; l < lastLevel; ++l){
      System.out.println( l + decodeString( "" ) + w
          + decodeString( "" ) + h );
      ShortImage level = new ShortImage( nameRoot + "" + l, w, h);
      levels.add(level);
	    
      // Padded sizes are powers of two, so halving divides exactly until the side shrinks to 1.
      w /= 2; h /= 2;
    }
    this.combiner = combiner1;
  }

  // ====================== main accessors =============================================

  public int getLevelCount (){ return levels.size(); }

  public int getWidthAt (int level){ return ((Grid)levels.get(level)).getWidth(); }
  public int getHeightAt (int level){ return ((Grid)levels.get(level)).getHeight(); }

  Grid getLevel (int level){ return (Grid)levels.get(level); }

  // Resample a block of pixels downward.
  public void combineLevels (){
    // Uses the combiner stored at allocation. combineLevelsWith below runs the same loop with a
    // combiner that the caller supplies.
    QuadAverage combiner2 = this.combiner;
    Assert.check(combiner2 != null);

    // Levels are processed from the top down, so level l is always built from a level l-1 that has
    // already been reduced.
    for (int l = 1; l < levels.size(); ++l){
      System.out.println( decodeString( "" ) + (l-1)
          + decodeString( "" ) + l );

      Grid src = (Grid)levels.get(l - 1);
      Grid dst = (Grid)levels.get(l);
      combinePair(combiner2, src, dst);
    }
  }

  // Resample a block of pixels downward.
  public void combineLevelsWith (QuadAverage combiner0){
    for (int l = 1; l < levels.size(); ++l){
      System.out.println( decodeString( "" ) + (l-1)
          + decodeString( "" ) + l );

      Grid src = (Grid)levels.get(l - 1);
      Grid dst = (Grid)levels.get(l);
      combinePair(combiner0, src, dst);
    }
  }

  /**
   * Output pixel (x,y) is the combiner's result for source pixels (2x,2y), (2x+1,2y), (2x,2y+1)
   * and (2x+1,2y+1). The source must therefore be at least twice the destination's size in each
   * direction, which halved power-of-two levels are.
   */
  public void combinePair (QuadAverage combiner0, Grid src, Grid dst){
    final int dst_h = dst.getHeight();
    final int dst_w = dst.getWidth();

    final int src_h = src.getHeight();
    final int src_w = src.getWidth();

    // Row buffers are created once and reused for every row. Each pass reads one even source row
    // and one odd source row to produce one destination row.
    final short[] even = src.newRow();
    final short[] odd = src.newRow();
    final short[] line = dst.newRow();

    for (int y = 0; y < dst_h; ++y) {
      src.readRegion(0, 2*y, src_w-1, 2*y, even);
      src.readRegion(0, 2*y+1, src_w-1, 2*y+1, odd);
				  
      for (int x = 0; x < dst_w; ++x) {
        final int x0 = 2*x, x1 = x0+1;
        line[x] = combiner0.average(even[x0], even[x1], odd[x0], odd[x1]);
      }
      dst.writeRegion(0, y, dst_w-1, y, line);
    }
  }

  // filter the image before downsampling into each level.
  public void filterLevels (float[] kernel){
    // Filtering cascades: level l is blurred from level l-1, which this same loop has already
    // filtered, so blur builds up with depth.
    for (int l = 1; l < levels.size(); ++l){
      System.out.println( decodeString( "" ) + (l-1)
          + decodeString( "" ) + l );

      Grid src = (Grid)levels.get(l - 1);
      Grid dst = (Grid)levels.get(l);
      filterPair(kernel, src, dst);
    }
  }

  // filter the image before downsampling into each level.
  public void filterPair (float[] kernel, Grid src, Grid dst){
    final int dst_h = dst.getHeight();
    final int dst_w = dst.getWidth();

    final int src_h = src.getHeight();
    final int src_w = src.getWidth();

    // filter a copy of the source image
    final Grid srcCopy = ImageConverter.copyChannel(decodeString( "" ), src);
    // The blur is applied to a copy, so the source level keeps its unfiltered pixels.
    ImageKernels.applySeparable(srcCopy, kernel);

    final short[] srcLine = src.newRow();
    final short[] dstLine = dst.newRow();

    // Decimation by two: destination pixel (xd,yd) takes blurred source pixel (2xd,2yd). Odd rows
    // and odd columns of the copy are never read.
    for (int yd = 0; yd < dst_h; ++yd) {
      srcCopy.readRegion(0, 2*yd, src_w-1, 2*yd, srcLine);
			
      for (int xd = 0; xd < dst_w; ++xd) {
        final int xs = 2*xd;
        dstLine[xd] = srcLine[xs];
      }
      dst.writeRegion(0, yd, dst_w-1, yd, dstLine);
    }
  }

  // Loop thru pairs of images in lower level.
  public void forEachPair(PairProcessor fn){
    for (int l = 1; l < levels.size(); ++l){
      System.out.println( decodeString( "" ) + (l-1)
          + decodeString( "" ) + l );

      Grid src = (Grid)levels.get(l - 1);
      Grid dst = (Grid)levels.get(l);
      // The callback gets each adjacent pair, larger level first, in top-down order. It can
      // therefore rely on the source it receives having already been processed as the previous
      // pair's destination.
      fn.process(src, dst);
    }
  }

  public void forEachLevel (ChannelVisitor fn){
    for (int l = 0; l < levels.size(); ++l){
      Grid src = (Grid)levels.get(l);
      fn.accept(src);
    }
  }

  // save all levels, one below the other, to a single file.
  public void writeLevels (String fileName) throws IOException {
    final int w = getLevel(0).getWidth();
    // Sized to the widest level, level 0, with at least 64 bytes. Narrower levels fill only the
    // left part of each row.
    byte[] line = new byte[Math.max(w, 64)];
		
    // Total image height is the sum of all level heights. For a 1024x512 pyramid of 9 levels this
    // is 512+256+...+2 = 1022 rows.
    int h = 0;
    for (int l = 0; l < levels.size(); ++l){
      h += getLevel(l).getHeight();
    }
	    
    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(fileName));
    Utils.writeString(out, new String( "P5\n" ));
    Utils.writeString(out, new String( decodeString( "" ) ));
    Utils.writeString(out, w + " " + h + "\n");
    Utils.writeString(out, new String( "255\n" ));

    // Scale from stored short values to the byte range. For example, a stored 2000 becomes
    // (int)(124.54+0.5) = 125.
    float gain = 0.062271062f;

    int record = 0;
					
    for (int l = 0; l < levels.size(); ++l){
      Grid src = getLevel(l);
      int hh = src.getHeight();
      int ww = src.getWidth(); // pixels (ignore padding)
      short[] line0 = src.newRow();
			
      int i;
      // Cleared once per level. Only the first ww entries are overwritten per row, so the part to
      // the right of a narrower level is written as 0.
      for (i = 0; i < w; ++i){
        line[i] = 0; // zero background
      }

      for (int x0 = 0; x0 < hh; ++x0, ++record){
        src.readRegion(0, x0, ww-1, x0, line0);
				
        for (i = 0; i < ww; ++i){
          int v = (int)(gain * line0[i] + 0.5f);
          // Maps 128..255 onto -128..-1 so the byte cast keeps the same bit pattern. A scaled 200
          // becomes -56, which is stored as the unsigned byte 200.
          if (v > 127) { v -= 256; }
          line[i] = (byte)v;
        }
        out.write(line, 0, w);
      }
    }
	    
    // Checks that exactly as many rows were written as the header announced.
    Assert.check(record == h);
	    
    out.close();
  }

  // make one combined pyramid per image
  public static ImagePyramid[] createPyramids (Grid[] images, QuadAverage combiner){
    ImagePyramid[] pyramids = new ImagePyramid[images.length];
	
    // make pyramids
    for (int p = 0; p < images.length; ++p){
      // Each pyramid name is built from the image's name plus its position in the array. Level 0
      // and the reductions are computed in the constructor.
      pyramids[p] = new ImagePyramid(images[p].getName() + "" + p,
                                       images[p], combiner);
    }
    return pyramids;
  }

  // make some Gauss pyramids
  public static ImagePyramid[] createFilteredPyramids (Grid[] images, float[] kernel){
    ImagePyramid[] pyramids = new ImagePyramid[images.length];
	
    // make pyramids
    for (int p = 0; p < images.length; ++p){
      // Built without a combiner, so the levels below 0 are filled only by the filterLevels call
      // that follows.
      pyramids[p] = new ImagePyramid(images[p].getName() + "" + p,
                                       images[p]);
      pyramids[p].filterLevels(kernel);
    }
    return pyramids;
  }

  // take the pyramids, extract one level and return one image per pyramid.
  public static Grid[] extractLevels (ImagePyramid[] pyramids, int level){
    int itemCount = pyramids.length;
    Grid[] images = new Grid[itemCount];
    for (int p = 0; p < itemCount; ++p){
      // Returns each pyramid's own level grid rather than a copy, so writing to the result changes
      // that pyramid.
      images[p] = pyramids[p].getLevel(level);
		
    }
    return images;
  }

  public static void combineAll (ImagePyramid[] pyramids){
    for (int l = 0; l < pyramids.length; ++l){
      // Each pyramid must carry a non-null combiner, or the assertion in combineLevels fails.
      pyramids[l].combineLevels();
    }
  }

  public static void filterAll (ImagePyramid[] pyramids, float[] kernel){
    for (int l = 0; l < pyramids.length; ++l){
      pyramids[l].filterLevels(kernel);
    }
  }

  // save an array of Pyramids to files
  public static void writeAll (ImagePyramid[] pyramids, String baseName)
    throws IOException
  {
    for (int l = 0; l < pyramids.length; ++l){
      // Files are numbered by position in the array, for example baseName0.pgm and baseName1.pgm.
      String fileName = baseName + l + ".pgm";
      pyramids[l].writeLevels(fileName);
    }
  }

 // ========================= display =======================================

  // Display the levels of the first pyramid - testing only
  static void showPyramids (ImagePyramid[] pyramids){
    javax.swing.JFrame frame = new javax.swing.JFrame();
    BufferedImagePanel pan = new BufferedImagePanel();
    frame.getContentPane().add(pan);
    // The window is sized to level 0 of the first pyramid, and only that pyramid is drawn.
    final int wid = pyramids[0].getWidthAt(0), ht = pyramids[0].getHeightAt(0);
    frame.setSize(wid + 20, ht + 20);
    frame.setVisible(true);
    pan.getGraphics();
    java.awt.image.BufferedImage im =
      new java.awt.image.BufferedImage(wid, ht, java.awt.image.BufferedImage.TYPE_INT_RGB);
    pan.image = im;

    for (int l = 0; l < pyramids[0].getLevelCount(); ++l){
      int c = 0;
      // Show level l of pyramid 0 in all three channels:
      ImageConverter.drawScaled(pyramids[c].getLevel(l), pyramids[c].getLevel(l), pyramids[c].getLevel(l), im, 1<<l);
			
      frame.repaint();
      Utils.waitForEnter();
    }
  }

  // =================================================================
  public ImagePyramid (String name0, Grid image){
    // Passing a null combiner leaves the lower levels unfilled.
    initialized = true;
    initFromImage(name0, image, null);
  }

  public ImagePyramid (String name0, Grid image, QuadAverage scrnPyramid){
    initialized = true;
    this.initFromImage(name0, image, scrnPyramid);
  }

  // allocate an empty one
  public ImagePyramid (String name0, ImagePyramid model){
    // Allocates levels with the model's size and combiner but copies no pixels. The level grids
    // keep whatever a fresh ShortImage holds.
    initialized = true;
    this.allocateLevels(name0, model.width, model.height, model.combiner);
    Assert.check(width == model.width);
    Assert.check(height == model.height);
  }

  // decrypt string
  private static String decodeString( String s )
  {
    // XORs each character with a key picked by its position modulo 5. The keys cycle through five
    // fixed values, and applying the method twice returns the input.
    final char[] array = s.toCharArray();
    for( int nn = 0, len = array.length; nn < len; nn++ ){
      final int xxor;
      switch( nn % 5 ){
      case 0: xxor = 80; break;
      case 1: xxor = 99; break;
      case 2: xxor = 18; break;
      case 3: xxor = 17; break;
      default: xxor = 21; break;
      }
      array[nn] ^= xxor;
    }
    return new String( array );
  }

}
