/*
 * Keeps, for each level of a Pyramid, a list of entries in which grids and other objects sit side
 * by side, with entry names registered to entry indices. addImagesLinked appends one new grid per
 * input plane at every level. Level 0 copies the input, and each deeper level is a filtered copy
 * of the entry at the same index one level up, reduced by nearest-neighbour lookup.
 * transformLevels maps one pyramid's level planes into another pyramid level by level. Saving and
 * display resample every level back to the full width and height, using bilinear sampling for
 * files and ImageConverter.resample for the window.
 */
package unnamed;

import app.Assert;
import app.Utils;
import app.image.ImagePanel;
import app.imaging.Grid;
import app.imaging.ImageConverter;
import app.imaging.ShortImage;
import numeric.BeamPropagation;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

// A Pyramid with a fixed scale factor between levels.

public class ScaledPyramid extends Pyramid {
  // =====================================================
  public String toString(){
	  return decodeString( "" )
          + name + " " + getWidth() + "" + getHeight() + decodeString( "" ) + getLevelCountValue() + decodeString( "" ) + getFrameCount() + "";
  }

  // Return an array of planes for a single level.
  Grid[] getLevelImages (int level){
    // Two passes: the first counts the Grid entries to size the array, and the second copies them
    // in list order. Entries that are not Grids are skipped, and a level with no Grids yields null
    // rather than an empty array.
    PyramidLevel lev = levels[level];
    int numEntries = lev.entries.size();
    int numImages = 0;
    for(int ii = 0; ii < numEntries; ++ii ){
      if( lev.entries.get(ii) instanceof Grid ){
        ++numImages;
      }
    }
    if( numImages == 0 ){ return null; }

    Grid[] images = new Grid[numImages];
    int i = 0;
    for (int ii = 0; ii < numEntries; ++ii){
      Object obj = lev.entries.get(ii);
      if( obj instanceof Grid ){
        images[i] = (Grid)obj;
        ++i;
      }
    }
    return images;
  }

  Grid getImageByName (int level, String imageName){
    // The index found for the name is applied at whichever level is requested, so this relies on
    // entries with the same index lining up across levels.
    int entryIndex = lookupIndex(imageName);
    return (Grid)levels[level].entries.get(entryIndex);
  }

  Grid getImage (int level, int entryIndex){
    // Returns null for an entry that is not a Grid, whereas getImageByName casts and fails in that
    // case.
    Object obj = levels[level].entries.get(entryIndex);
    if( obj instanceof Grid ){
      return (Grid)obj;
    } else {
      return null;
    }
  }

  // add images, linked
  public void addImages (Grid[] images0){
    addImagesLinked(images0, true /*linked*/);
  }

  // Add a set of images into the pyramid.  The plane count must match the number of images.
  // linked says whether to forward the low-frequency image stream.
  public void addImagesLinked (Grid[] images0, boolean linked){
    final int n = images0.length;
    System.out.println( decodeString( "" ) + images0[0].getWidth() + decodeString( "" )
        + levels[0].getWidth() );
    System.out.println( decodeString( "" ) + images0[0].getHeight() + decodeString( "" )
        + levels[0].getHeight() );
    // Only the first image is checked against level 0's size, but every input plane is copied into
    // a grid of that size.
    Assert.check(images0[0].getWidth() == levels[0].getWidth());
    Assert.check(images0[0].getHeight() == levels[0].getHeight());

    for (int nl = 0; nl < levelCount; ++nl){ // foreach level
      PyramidLevel lev = levels[nl];

      // Counted before appending, so the new planes get indices numEntries..numEntries+n-1 at this
      // level.
      int numEntries = lev.entries.size();
      for (int p = 0; p < n; ++p){ // foreach plane
        // create dummy - ready for the pyramid
        Grid dummy = new ShortImage(decodeString( "" ) + nl + "" + (p + numEntries),
                                      lev.getWidth(), lev.getHeight());
        // The index is registered before the add, and it equals the list position the entry is
        // about to take, because the list holds exactly p+numEntries items at this point.
        register(dummy.getName(), p + numEntries);
        lev.entries.add(dummy);
  
        if (nl == 0){ // Level 0: copy from original image.
          ImageConverter.copyPlane(images0[p], dummy);

        }
        // The outer loop runs from level 0 downward, so the entry read from level nl-1 was created
        // and filled on the previous outer pass. When linked is false, levels below 0 keep fresh,
        // unfilled grids.
        if (linked && nl > 0){ // Other levels just forward the pyramid stream.
          Grid orig = (Grid)getEntry(nl-1, p + numEntries);
          // hook up the pyramid stream
          Grid scaled = createScaledCopy(orig, scale);
          upsampleInto(scaled, dummy);
        }
      }
    }
  }
					
  // Add a set of images into one level of the pyramid.
  // linked says whether to copy the images into new ones.
  public void addImagesToLevel (Grid[] newimages, int level,
                                boolean linked){
    final int n = newimages.length;
    System.out.println( decodeString( "" ) + newimages[0].getWidth()
        + decodeString( "" ) + levels[level].getWidth() );
    System.out.println( decodeString( "" ) + newimages[0].getHeight() + decodeString( "" )
        + levels[level].getHeight() );
    Assert.check(newimages[0].getWidth() == levels[level].getWidth());
    Assert.check(newimages[0].getHeight() == levels[level].getHeight());

    PyramidLevel lev = levels[level];

    int numEntries = lev.entries.size();
    for (int p = 0; p < n; ++p){ // foreach plane

      // When linked is true the incoming pixels are copied into a new grid. Otherwise the caller's
      // grid object is stored as is, so later changes to it show in the pyramid.
      String name0 = decodeString( "" ) + level + "" + (p + numEntries);
      register(name0, p + numEntries);

      if( linked ){
        ShortImage dummy = new ShortImage(name0, lev.getWidth(), lev.getHeight());
        lev.entries.add(dummy);
        ImageConverter.copyPlane(newimages[p], dummy);
      } else {
        // If not linked, just use the image.
        lev.entries.add(newimages[p]);
      }
    }
  }

  // create a filtered copy for the given scale factor
  private final static Grid createScaledCopy (Grid orig, double factor){
    // Works on a copy so that the previous level's entry is not changed by the filtering.
    Grid scaled = ImageConverter.copyChannel(decodeString( "" ), orig);
    BeamPropagation.processImage(scaled, BeamPropagation.window, (float)factor, false);
    return scaled;
  }

  // Resample src onto dst by nearest-neighbour lookup.
  final private void upsampleInto (Grid src, Grid dst){
    final int dst_w = dst.getWidth(), dst_h = dst.getHeight();
    final int src_w = src.getWidth(), src_h = src.getHeight();
    // The destination must be the smaller grid.
    Assert.check(src_h > dst_h);

    // Destination pixel (x,y) takes the source pixel nearest (x/scale, y/scale). With a scale of
    // 0.75, factor is 1.333, so y=2 gives (int)(2.667+0.5) = 3. An index that rounds up to the
    // source size is clamped to the last row or column.
    final float factor = (float)(1.0 / scale);

    final short[] line = dst.newRow();
    for (int y = 0; y < dst_h; ++y) {
      int jm = (int)(factor * y + 0.5f); if (jm == src_h) { jm = src_h - 1; }
      for (int x = 0; x < dst_w; ++x) {
        int im = (int)(factor * x + 0.5f); if (im == src_w) { im = src_w - 1; }
        line[x] = (short)src.getValue(im, jm);
      }
      dst.writeRegion(0, y, dst_w-1, y, line);
    }
  }

  // resample an image to a different size
  public static void resampleImage (Grid source, Grid dest,
                                    double scaleFactor){
		// The reciprocal is passed on, so scaleFactor 0.5 hands 2.0 to ImageConverter.resample.
		ImageConverter.resample(source, dest, (float)(1.0/scaleFactor));
  }

  // Perform a transform on the levels.
  public static void transformLevels (ScaledPyramid dest_py, ScaledPyramid src_py,
                                      ArrayTransform transform){
    System.out.println( decodeString( "" ) + dest_py + " " + src_py );
    // Level count comes from the source. The destination needs at least as many levels, each sized
    // like the transformed planes, because addImagesToLevel asserts the sizes match.
    for (int nl = 0; nl < src_py.getLevelCountValue(); ++nl){
      // for level nl

      Grid[] src_planes = src_py.getLevelImages(nl);

      Grid[] dst_planes = transform.transform(src_planes);

      System.out.println( decodeString( "" ) + dst_planes[0]
          + decodeString( "" ) + decodeString( "" ) + src_planes[0] + decodeString( "" ) );
      // Added unlinked, so the destination holds the very grids returned by the transform.
      dest_py.addImagesToLevel(dst_planes, nl, false);
    }
  }

  // Save all levels to files, named basedirName followed by the level number.
  void saveLevels (String basedirName) throws IOException {
    for (int l = 0; l < getLevelCountValue(); ++l){
      String pathname = basedirName + decodeString( "" ) + l;
      saveLevel(l, pathname);
    }
  }

  void saveLevel(int level, String pathname) throws IOException {
    Grid[] images = getLevelImages(level);
    writeLevelFile(level, images, pathname);
  }

  void writeLevelFile (int level, Grid[] images, String pathname)
    throws IOException
  {
    // Every level is written at the full pyramid size, whatever its own size.
    final int wid = getWidth();
    int ht = getHeight();
    
    // Output coordinates are divided by this to reach level coordinates. With scale 0.5 at level 2
    // the factor is 4, so output pixel (100,40) samples the level at (25,10).
    final float factor = 1.0f / (float)Math.pow(scale, level);
    System.out.println( decodeString( "" ) + level
        + decodeString( "" ) + factor );

    int numChannels1 = getFrameCount();
    // Caps the output at three channels and collapses two channels to one. One channel is written
    // as grey P5, and three as interleaved P6.
    if (numChannels1 > 3){ numChannels1 = 3; }
    if (numChannels1 == 2) { numChannels1 = 1; }

    final float s = 0.062271062f;

    BufferedOutputStream out =
      new BufferedOutputStream(new FileOutputStream(pathname));

    if( numChannels1 == 1 ){
      // 8-bit file
      Utils.writeString(out, new String( "P5\n" ));
      Utils.writeString(out, new String( decodeString( "" ) ));
      Utils.writeString(out, wid + " " + ht + "\n");
      Utils.writeString(out, new String( "255\n" ));

    } else {
      // 24-bit file
      Utils.writeString(out, new String( "P6\n" ));
      Utils.writeString(out, new String( decodeString( "" ) ));
      Utils.writeString(out, wid + " " + ht + "\n");
      Utils.writeString(out, new String( "255\n" ));
    }

    // Write bytes directly to file.
    byte line[] = new byte[Math.max(numChannels1 * wid, 64)];

    // normalize pixels
    for (int jd = 0; jd < ht; ++jd){
      final float js = jd / factor;
      int p = 0;
      for (int id = 0; id < wid; ++id){
        final float is = id / factor;

        // foreach channel
        for (int cb = 0; cb < numChannels1; ++cb) {
          // Unlike writeLevels in ImagePyramid, the scaled value is truncated without adding 0.5
          // first. The wrap above 127 keeps the unsigned bit pattern when the value is cast to a
          // byte.
          int value = (int)(s * ImageConverter.sampleBilinear(images[cb], is, js));
          if (value > 127) { value -= 256; }
          line[p++] = (byte)value;
        }
      }
      // Each row must hold exactly numChannels1 bytes per pixel before it is written.
      Assert.check(p == numChannels1*wid);
      out.write(line, 0, p);
    }
    out.close();
  }

  // ========================= display =======================================

  // Display the pyramid.
  void showPyramid (){
    javax.swing.JFrame frame = new javax.swing.JFrame();
    ImagePanel pan = new ImagePanel();
    frame.getContentPane().add(pan);
    final int wid = getCellWidth(), ht = getCellHeight();
    frame.setSize(wid + 20, ht + 20);
    frame.setVisible(true);
    pan.getGraphics();
    java.awt.image.BufferedImage im =
      new java.awt.image.BufferedImage(wid, ht, java.awt.image.BufferedImage.TYPE_INT_RGB);
    pan.image = im;

    // Starts at 1 and is divided by scale after each level, so each level's planes are resampled
    // to the full width and height before they are drawn.
    double zoomFactor = 1.0;
    for (int l = 0; l < getLevelCountValue(); ++l){
      Grid[] levelPlanes = getLevelImages(l);
      Grid[] halfSize = ShortImage.createImages(decodeString( "" ),
                                                  getWidth(), getHeight(),
                                                  levelPlanes.length);
      for (int ip = 0; ip < levelPlanes.length; ++ip){
        resampleImage(levelPlanes[ip], halfSize[ip], 1.0/zoomFactor);
      }

      // With fewer than three planes, the first plane is shown in all three channels as grey.
      if (levelPlanes.length >= 3){
        ImageConverter.drawToBufferedImage(halfSize[0], halfSize[1], halfSize[2], im);
      } else {
        ImageConverter.drawToBufferedImage(halfSize[0], halfSize[0], halfSize[0], im);
      }

      frame.repaint();
      // Blocks until Enter, so the levels are shown one at a time.
      Utils.waitForEnter();
      zoomFactor /= scale;
    }
  }

  // ====================== allocation ========================================

  // Allocate a pyramid sized from the given sample images and add them
  public ScaledPyramid (String nameRoot, Grid[] sampleImages, double scale0){
    // Size comes from the first sample image only. The samples are then added linked, which builds
    // every level from them.
    this.init(nameRoot, sampleImages[0].getWidth(), sampleImages[0].getHeight(), scale0);
    addImages(sampleImages);
  }

  // Allocate a pyramid from a given width/height
  public ScaledPyramid (String nameRoot, int width, int height, double scale0){
    this.init(nameRoot, width, height, scale0);
  }

  public ScaledPyramid (String nameRoot0, Pyramid model){
    super(nameRoot0, model);
  }

  // decrypt string
  private static String decodeString( String s )
  {
    // XORs each character with one of five fixed keys, chosen by position modulo 5. Applying the
    // method twice restores the input.
    final char[] array = s.toCharArray();
    for( int nn = 0, len = array.length; nn < len; nn++ ){
      final int xxor;
      switch( nn % 5 ){
      case 0: xxor = 79; break;
      case 1: xxor = 32; break;
      case 2: xxor = 117; break;
      case 3: xxor = 42; break;
      default: xxor = 98; break;
      }
      array[nn] ^= xxor;
    }
    return new String( array );
  }

} // end of class
