/*
 * Reads and writes an image file through one RandomAccessFile. The file holds a 2048-byte header
 * parsed into a Profile, then, after a further header.getDepth() bytes, one 4-byte cell per pixel
 * in row-major order. The accessors load the header through readHeader, which reads and checks it
 * once and caches it. Width, height and the column and row origins all come from that cached
 * Profile, and the cell positions passed in are absolute coordinates from which the origins are
 * subtracted. Whole-image, single-row and rectangular-region methods each come in interleaved and
 * planar forms. They share one row buffer and convert between cells and 10-bit components with the
 * same shifts as pack and the unpack methods.
 */
package app.packing;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import app.ByteCodec;

/**
   PackedImageFile provides random access to image files made of a
   2048-byte header followed by rows of packed pixels with 10 bits
   per color component.

   <p> Pixels may be read and written either packed (red, green and
   blue interleaved in one array) or planar (one array per component).

   <p> Packed colors are 32-bit values laid out as follows:

   <pre> bits 31-22: red
   bits 21-12: green
   bits 11-2 : blue
   bits 1-0  : not used
 </pre>
 */

public class PackedImageFile {
  /**
   * Cached header: null until the first readHeader, and replaced by writeHeader.
   */
  private Profile header = null;
  private RandomAccessFile file;
  private boolean readOnly;
  private String path;
  /**
   * Row buffer reused across calls; ensureRowBuffer reallocates it whenever the requested size
   * changes.
   */
  private byte[] rowBuffer = new byte[0];

  /**
   * Package access to the underlying file. Its file pointer is the same one every read and write
   * here moves.
   */
  RandomAccessFile getFile() {
    return file;
  }

  /**
   * With no argument, prints a message to stderr and exits with status 1. When the first argument
   * matches the one accepted command, opens args[1] read-only and prints its header. Any other
   * first argument is reported and the program exits with status 1.
   */
  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println(decryptString(""));
      System.exit(1);
    } else if (args[0].equals(decryptString(""))) {
      PackedImageFile image = new PackedImageFile(args[1], true);
      System.out.println(image.getHeader());
    } else {
      System.out.println(new StringBuffer(decryptString("")).append(args[0]).toString());
      System.exit(1);
    }
  }

  /**
     Read the image header.
  */
  private final void readHeader() throws IOException {
    // Runs its body once per instance; later calls return at once. A read of fewer than 2048
    // bytes, or a header that fails isValidHeader, raises IOException.
    if (header != null) return;
    byte[] buf = new byte[2048];
    file.seek(0L);
    if (file.read(buf) != buf.length)
      throw new IOException(decryptString(""));
    header = new Profile(buf);
    if (! isValidHeader(header))
      throw new IOException(decryptString(""));
  }

  public final Profile getHeader() throws IOException {
    readHeader();
    return header;
  }

  public final void writeHeader(Profile h) throws IOException {
    // The header is validated before anything is written. It then replaces the cache and its raw
    // bytes are written at offset 0, leaving pixel data untouched.
    if (! isValidHeader(h))
      throw new IOException(decryptString(""));
    header = h;
    file.seek(0L);
    file.write(header.getRawBytes());
  }

  void seekCell(int xc, int yc) throws IOException {
    readHeader();
    // Byte offset = 2048 + depth + 4 * (row index * width + column index), with indices relative
    // to the origins. With origins 0, width 100 and depth 0, cell (3,2) sits at 2048 + 4*203 =
    // 2860.
    final long loc =
      2048 + header.getDepth() + 4*( ((yc - getRowOrigin()) * getWidth() ) + (xc - getColumnOrigin()) );
    file.seek(loc);
  }

  void seekRow(int yc) throws IOException {
    readHeader();
    // Same formula as seekCell with the column at the origin, which is the start of the row.
    final long loc =
      2048 + header.getDepth() + 4*( (yc - getRowOrigin()) * getWidth() ) ;
    file.seek(loc);
  }
  
  //
  // Write methods
  //

  public final void writeLayer(short[] image) throws IOException {
    final int width = getWidth(), height = getHeight();
    // The array must hold three shorts per pixel, red, green and blue interleaved; row yc starts
    // at index 3*yc*width.
    if(image.length < (3*width*height)) 
      throw new IOException(decryptString(""));
    // One seek is enough because rows are stored back to back. Each writeRow continues where the
    // previous one left the file pointer.
    seekRow(getRowOrigin());
    for(int yc = 0; yc < height; yc++)
      writeRow(image, 3*yc*width);
  }

  public final void writeLayerAt(int yc, short[] image, int offset) throws IOException {
    seekRow(yc);
    writeRow(image, offset);
  }

  public final void writeRow(short[] image, int offset) throws IOException {
    int width = getWidth();
    ensureRowBuffer(4*width);
    for(int i = 0; i < width; i++) {
      // Components are expected in 0..1023: red goes to bits 31-22, green to 21-12 and blue to
      // 11-2. For example, (1023, 512, 0) packs to 0xFFE00000.
      int cell = (image[offset++] << 22) | (image[offset++] << 12) |
        (image[offset++] << 2);
      ByteCodec.writeInt(cell, rowBuffer, 4*i);
    }
    // Writes the whole row in one call at the current file position.
    file.write(rowBuffer);
  }

  //
  // Planar write methods
  //

  public final void writeLayerPlanar(short[] red, short[] green, short[] blue) throws IOException {
    seekRow(getRowOrigin());
    int width = getWidth(), height = getHeight();
    // In planar arrays each row takes width entries, one short per pixel per plane.
    int offset = 0;
    for(int yc = 0; yc < height; yc++) {
      writeRowPlanar(red, green, blue, offset);
      offset += width;
    }
  }

  public final void writeLayerPlanarAt(int yc, short[] red, short[] green,
                                 short[] blue, int offset) throws IOException {
    seekRow(yc);
    writeRowPlanar(red, green, blue, offset);
  }

  public final void writeRowPlanar(short[] red, short[] green,
                             short[] blue, int offset) throws IOException {
    int width = getWidth();
    ensureRowBuffer(4*width);
    for(int i = 0; i < width; i++) {
      int cell = (red[offset] << 22) | (green[offset] << 12) |
        (blue[offset] << 2);
      offset++;
      ByteCodec.writeInt(cell, rowBuffer, 4*i);
    }
    file.write(rowBuffer);
  }

  //
  // Read operations
  //

  public final short[] readLayer(short[] image) throws IOException {
    final int width = getWidth(), height = getHeight();
    // A null array is allocated here, and a too-short one raises IOException. Otherwise the array
    // is filled in place and returned.
    if(image == null) image = new short[3*width*height];
    else if(image.length < (3*width*height)) 
      throw new IOException(decryptString(""));
    seekRow(getRowOrigin());
    for(int yc = 0; yc < height; yc++)
      readRow(image, 3*yc*width);
    return image;
  }

  public final void readLayerAt(int yc, short[] image, int offset) throws IOException {
    seekRow(yc);
    readRow(image, offset);
  }

  public final void readRow(short[] image, int offset) throws IOException {
    final int width = getWidth(), cell = 4*width;
    ensureRowBuffer(cell);
    // readFully throws EOFException if the file ends before a full row.
    file.readFully(rowBuffer);
    for(int i = 0; i < width; i++) {
      int argb = ByteCodec.readInt(rowBuffer, 4*i);
      // Unsigned shift then 10-bit mask: 0xFFE00000 gives red 1023, green 512 and blue 0.
      short red = (short) ((argb >>> 22) & 0x3ff);
      short green = (short) ((argb >>> 12) & 0x3ff);
      short blue = (short) ((argb >>> 2) & 0x3ff);
      image[offset++] = red;
      image[offset++] = green;
      image[offset++] = blue;
    }
  }

  //
  // Planar read methods
  //

  /**
     Read a packed image data from this file into planar arrays
     by red, green, and blue.
  */
  public final void readLayerPlanar(short[] red, short[] green, short[] blue) throws IOException {
    seekRow(getRowOrigin());
    // Reads width and height straight from the header; these are the same values getWidth and
    // getHeight return. The header was loaded by seekRow on the line above.
    int width = header.getSample(0).getCount(), height = header.getSample(0).getIndex();
    int offset = 0;
    for(int yc = 0; yc < height; yc++) {
      readRowPlanar(red, green, blue, offset);
      offset += width;
    }
  }

  public final void readLayerPlanarAt(int yc, short[] red, short[] green,
                                short[] blue, int offset) throws IOException {
    seekRow(yc);
    readRowPlanar(red, green, blue, offset);
  }

  public final void readRowPlanar(short[] red, short[] green, short[] blue, 
    int offset) throws IOException {
    int width = getWidth(), cell = 4*width;
    ensureRowBuffer(cell);
    file.readFully(rowBuffer);
    for(int i = 0; i < width; i++) {
      int argb = ByteCodec.readInt(rowBuffer, 4*i);
      red[offset] = (short) ((argb >>> 22) & 0x3ff);
      green[offset] = (short) ((argb >>> 12) & 0x3ff);
      blue[offset] = (short) ((argb >>> 2) & 0x3ff);
      offset++;
    }
  }

  //
  // Region read/write methods
  //

  public final void readRegion(int xc, int yc, int width, int height, 
    short[] image, int offset, int stride) throws IOException {
    // Each region row gets its own seek, because only width cells of each file row are read.
    // Region row i starts at image index offset + i*stride, and each pixel takes three shorts, so
    // a tight destination for a 10-wide region uses stride 30.
    final int mWidth = getWidth(), mHeight = getHeight();
    final int mXc = getColumnOrigin(), mYc = getRowOrigin();
    // Sized to the region width, so each readFully takes exactly width cells starting at the
    // sought column.
    ensureRowBuffer(4*width);
    for(int i = 0; i < height; i++) {
      seekCell(xc, yc + i);
      file.readFully(rowBuffer);
      int ip = offset + i*stride;
      for(int k = 0; k < width; k++) {
        int argb = ByteCodec.readInt(rowBuffer, 4*k);
        short red = (short) ((argb >>> 22) & 0x3ff);
        short green = (short) ((argb >>> 12) & 0x3ff);
        short blue = (short) ((argb >>> 2) & 0x3ff);
        image[ip++] = red;
        image[ip++] = green;
        image[ip++] = blue;
      }
    }
  }

  public final void readRegionPlanar(int xc, int yc, int width, int height, 
    short[] red, short[] green, short[] blue, int offset, 
    int stride) throws IOException {
    final int mWidth = getWidth(), mHeight = getHeight();
    final int mXc = getColumnOrigin(), mYc = getRowOrigin();
    ensureRowBuffer(4*width);
    for(int i = 0; i < height; i++) {
      seekCell(xc, yc + i);
      file.readFully(rowBuffer);
      // Here stride counts pixels, one short per plane, so a tight 10-wide plane uses stride 10.
      int ip = offset + i*stride;
      for(int k = 0; k < width; k++) {
        int argb = ByteCodec.readInt(rowBuffer, 4*k);
        red[ip] = (short) ((argb >>> 22) & 0x3ff);
        green[ip] = (short) ((argb >>> 12) & 0x3ff);
        blue[ip] = (short) ((argb >>> 2) & 0x3ff);
        ip++;
      }
    }
  }

  public final void writeRegion(int xc, int yc, int width, int height, 
    short[] image, int offset, int stride) throws IOException {
    final int mWidth = getWidth(), mHeight = getHeight();
    final int mXc = getColumnOrigin(), mYc = getRowOrigin();
    ensureRowBuffer(4*width);
    for(int i = 0; i < height; i++) {
      // Each row fills the buffer and writes it at the sought cell. This overwrites width cells
      // and leaves the rest of that file row as it was.
      seekCell(xc, yc + i);
      int ip = offset + i*stride;
      for(int k = 0; k < width; k++) {
        int cell = (image[ip++] << 22) | (image[ip++] << 12) |
          (image[ip++] << 2);
        ByteCodec.writeInt(cell, rowBuffer, 4*k);
      }
      file.write(rowBuffer);
    }
  }

  public final void writeRegionPlanar(int xc, int yc, int width, int height, 
    short[] red, short[] green, short[] blue, int offset, 
    int stride) throws IOException {
    final int mWidth = getWidth(), mHeight = getHeight();
    final int mXc = getColumnOrigin(), mYc = getRowOrigin();
    ensureRowBuffer(4*width);
    for(int i = 0; i < height; i++) {
      seekCell(xc, yc + i);
      int ip = offset + i*stride;
      for(int k = 0; k < width; k++) {
        int cell = (red[ip] << 22) | (green[ip] << 12) |
          (blue[ip] << 2);
        ip++;
        ByteCodec.writeInt(cell, rowBuffer, 4*k);
      }
      file.write(rowBuffer);
    }
  }

  //
  // Attribute accessors
  //

  public final int getWidth() throws IOException {
    readHeader();
    // Width is getSample(0).getCount() of the cached header; getHeight uses getIndex() of the same
    // sample.
    return header.getSample(0).getCount();
  }

  public final int getHeight() throws IOException {
    readHeader();
    return header.getSample(0).getIndex();
  }

  public final int getColumnOrigin() throws IOException {
    readHeader();
    return header.getCounter();
  }

  public final void setColumnOrigin(int xc) throws IOException {
    readHeader();
    // Updates the cached Profile, which seekCell and seekRow use for offsets from then on.
    // writeHeader is what writes header bytes to the file.
    header.setCounter(xc);
  }

  public final int getRowOrigin() throws IOException {
    readHeader();
    return header.getLimit();
  }

  public final void setRowOrigin(int yc) throws IOException {
    readHeader();
    header.setLimit(yc);
  }

  public final boolean isValidHeader(Profile header) {
    // Accepts only headers with the fixed mode and key values checked here. Both readHeader and
    // writeHeader reject any other header.
    return header.getMode() == 0
      && header.getKeyA() == 0
      && header.getKeyB() == 5;
  }

  /**
     Create an image which displays the packed image file.
  */

  public final BufferedImage toImage() throws IOException {
    // Defaults to the reduced scale.
    return toImage(false);
  }

  public final BufferedImage toImage(boolean fullScale) throws IOException {
    readHeader();
    final int width = getWidth(), height = getHeight();
    // 0.25 maps 10-bit values onto 0..255: 1023*0.25 = 255.75, truncated to 255. At full scale
    // (1.0) values above 255 are clamped, so 600 and 1023 both become 255.
    final double scaleFactor = fullScale? 1.0 : 0.25;
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    int[] argb = new int[width];
    short[] red = new short[width];
    short[] green = new short[width];
    short[] blue = new short[width];
    // Rows are read one after another after a single seek. The planar buffers are reused for every
    // row at offset 0.
    seekRow(getRowOrigin());
    for(int y = 0; y < height; y++) {
      readRowPlanar(red, green, blue, 0);
      for(int x = 0; x < width; x++) {
        // 0xff000000 makes every pixel opaque in the ARGB image.
        argb[x] = 0xff000000 | (Math.min(255, (int)(red[x]*scaleFactor)) << 16) |
           (Math.min(255, (int)(green[x]*scaleFactor)) << 8) | Math.min(255, (int)(blue[x]*scaleFactor));
      }
      image.setRGB(0, y, width, 1, argb, 0, width);
    }
    return image;
  }

  private final void ensureRowBuffer(int size) {
    // Reallocates on any size change, larger or smaller. readFully then always reads exactly one
    // row of the requested size.
    if(rowBuffer.length != size)
      rowBuffer = new byte[size];
  }

  /**
     Close file access associated with this packed image. Once
     closed access to the image is no longer possible.
  */

  public final void close() throws IOException {
    // After closing, further file operations throw IOException.
    file.close();
  }

  //
  // Utility methods
  //

  public final int pack(short red, short green, short blue) {
    // Same bit layout as writeRow, so a component above 1023 spills into the next field. For
    // example, pack(1,1,1) gives 0x00401004.
    return (red << 22) | (green << 12) | (blue << 2);
  }

  public final short unpackRed(int pcolor) {
    // The unsigned shift keeps red's top bit from sign-extending, and the mask keeps 10 bits.
    return (short) ((pcolor >>> 22) & 0x3ff);
  }
  public final short unpackGreen(int pcolor) {
    return (short) ((pcolor >>> 12) & 0x3ff);
  }
  public final short unpackBlue(int pcolor) {
    return (short) ((pcolor >>> 2) & 0x3ff);
  }

  public final short unpackChannel(int pcolor, int channel) {
    // Channel 0 is red, 1 green and 2 blue. Any other index returns 0 instead of throwing.
    switch(channel) {
    case 0: return unpackRed(pcolor);
    case 1: return unpackGreen(pcolor);
    case 2: return unpackBlue(pcolor);
    default: return (short) 0;
    }
  }

  //
  // Constructors
  //

  public PackedImageFile(String pathname, boolean readOnly) throws FileNotFoundException {
    path = pathname;
    this.readOnly = readOnly;
    String mode =
      readOnly? "r" : "rw";
    // "r" fails with FileNotFoundException if the file cannot be opened. "rw" creates the file
    // when it does not exist.
    file = new RandomAccessFile(path, mode);
  }

  //
  // Decodes an obfuscated string constant (XOR with a repeating 5-value key)
  //
  private static String decryptString(String prim) {
    char[] chrs = prim.toCharArray();
    int len = chrs.length;
    for(int i = 0; i < len; i++) {
      int c = chrs[i];
      switch(i%5) {
      case 0: chrs[i] = (char) (c^42); break;
      case 1: chrs[i] = (char) (c^53); break;
      case 2: chrs[i] = (char) (c^50); break;
      case 3: chrs[i] = (char) (c^59); break;
      default: chrs[i] = (char) (c^87); break;
      }
    }
    return new String(chrs);
  }

}
