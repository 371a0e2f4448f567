/*
 * Saves Grid channels as an uncompressed BMP file and loads a paletted BMP back into new grids.
 * Grid samples use a 0..4095 scale, so write multiplies each by about 255/4095 to get a byte and
 * read widens palette bytes by about 4095/255. write emits the two headers, a grey palette and the
 * pixel rows, bottom row first; read checks the header fields it relies on, loads the palette and
 * unpacks every row into ShortImage grids whose first three hold red, green and blue.
 */
package app.imaging;

import app.Assert;
import app.Utils;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BmpIO {
  
  /**
   * channels[0] sets width and height for every channel; with one channel each pixel is one
   * palette-index byte, with more it is three bytes.
   */
  public static void write(Grid[] channels, String file) throws IOException {
    LittleEndianOutputStream out = new LittleEndianOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    
    //write the bmp header.
    out.write(66);
    out.write(77);
    int widthPixel = channels[0].getWidth();
    int heightPixel = channels[0].getHeight();
    int numChannels = channels.length;
    int bytesPerPixel = numChannels > 1 ? 3 : 1; // grey through the palette, else blue, green, red
    // Example: width 5 at 3 bytes per pixel gives (15 + 3) / 4 * 4 = 16, so one pad byte follows
    // each row.
    int rowSize = (widthPixel * bytesPerPixel + 3) / 4 * 4; // each row is padded to four bytes
    
    int headerSize = 14;
    int infoSize = 40;
    int paletteSize = 1024;
    int startOffset = headerSize + infoSize + paletteSize;
    
    out.writeIntLittleEndian(startOffset + (rowSize * heightPixel));
    out.writeIntLittleEndian(0);
    out.writeIntLittleEndian(startOffset);
    
    out.writeIntLittleEndian(infoSize);
    
    out.writeIntLittleEndian(widthPixel);
    out.writeIntLittleEndian(heightPixel);
    out.writeShortLittleEndian((short) 1);
    out.writeShortLittleEndian((short) (8 * bytesPerPixel));
    out.writeIntLittleEndian(0);
    out.writeIntLittleEndian(rowSize * heightPixel);
    out.writeIntLittleEndian(0);
    out.writeIntLittleEndian(0);
    out.writeIntLittleEndian(0);
    out.writeIntLittleEndian(0);
    
    //for a greyscale image: 
    for (int c = 0; c < 256; c++) {
      // Entry c maps index c to grey level c in blue, green, red order with a zero fourth byte, so
      // a one-channel byte shows as that grey.
      byte ic = (byte) c; 
      out.writeByte(ic);
      out.writeByte(ic);
      out.writeByte(ic);
      out.writeByte(0);
    }
    // About 255/4095: a sample of 1000 becomes 62; samples are expected in 0..4095, since the byte
    // cast keeps only the low eight bits.
    float cf = 0.062271062F;
    
    short[] row0 = channels[0].newRow();
    short[] row1 = channels[0].newRow();
    short[] row2 = channels[0].newRow();
    for (int r = heightPixel - 1; r >= 0; r--) { //rows. bitmaps are written down to top.
      channels[0].readRegion(0, r, widthPixel - 1, r, row0);
      if (numChannels >= 3) { //do this only in case of rgb. 
        channels[1].readRegion(0, r, widthPixel - 1, r, row1);
        channels[2].readRegion(0, r, widthPixel - 1, r, row2);
      }
      for (int col = 0; col < widthPixel; col++) {
        // BMP stores three-byte pixels blue first, hence channel 2, then 1, then 0.
        if (numChannels > 1) {
          out.writeByte((byte) (cf * row2[col]));
          out.writeByte((byte) (cf * row1[col]));
        }
        out.writeByte((byte) (cf * row0[col]));
      }
      for (int pad = widthPixel * bytesPerPixel; pad < rowSize; pad++)
        out.writeByte(0);
    }
    out.close();
    
  }
  
  /**
   * Accepts only single-plane, uncompressed files with a 40-byte info header and 1 to 8 bits per
   * pixel; anything else throws IOException.
   */
  public static Grid[] read(String file) throws IOException {
    BmpReader in = new BmpReader(new BufferedInputStream(new FileInputStream(file)));
    char magic0 = (char) in.readByte();
    char magic1 = (char) in.readByte();
    if (magic0 != 'B' || magic1 != 'M') {
      throw new IOException(__DECODE(""));
    }
    int size = in.readIntLittleEndian();
    
    int reserved = in.readInt();
    int firstPixel = in.readIntLittleEndian();
    
    int infoHeaderSize = in.readIntLittleEndian();
    if (infoHeaderSize != 40) {
      throw new IOException(__DECODE(""));
    }
    int widthPixel = in.readIntLittleEndian();
    int heightPixel = in.readIntLittleEndian();
    long pixelCount = (long) widthPixel * heightPixel;
    // Rejects negative sizes and any pixel count above eight times the file length in bytes, since
    // even at one bit per pixel the file cannot hold more; a 1000-byte file allows at most 8000
    // pixels.
    if (widthPixel < 0 || heightPixel < 0 || pixelCount > 8 * new File(file).length()) {
      throw new IOException("Invalid BMP dimensions: " + widthPixel + "x" + heightPixel);
    }
    
    short numChannels = in.readShortLittleEndian();
    if (numChannels != 1 && pixelCount > 0) {
      throw new IOException("Unsupported BMP plane count: " + numChannels);
    }
    // at least three channels are always allocated
    int layerCount = numChannels < 3 ? 3 : numChannels;
    
    Grid[] channels = new Grid[layerCount];
    for (int i = 0; i < layerCount; i++) {
      channels[i] = 
        new ShortImage(Utils.removeExtension(file) + i,
          widthPixel, heightPixel);
    }
    
    int bitsPerPixel = in.readShortLittleEndian();
    if (bitsPerPixel < 1 || bitsPerPixel > 8) {
      throw new IOException("Unsupported BMP bit depth: " + bitsPerPixel);
    }
    int colorsInPalette = 1 << bitsPerPixel;
    // Rounds the row's bit count up to a multiple of 32; width 5 at 1 bit gives (5 + 31) / 32 * 4
    // = 4 bytes.
    int rowSize = (widthPixel * bitsPerPixel + 31) / 32 * 4; // each row is padded to four bytes
    int compressionType = in.readIntLittleEndian();
    if (compressionType != 0) {
      throw new IOException(__DECODE(""));
    }
    int imageSize = in.readIntLittleEndian();
    int xpixelsPerMeter = in.readIntLittleEndian();
    int ypixelsPerMeter = in.readIntLittleEndian();
    
    int definedColorCount = in.readIntLittleEndian();
    int h = in.readIntLittleEndian();
    // Entries are stored blue, green, red plus an unused byte; writing to 2 - j reverses them so
    // index 0 holds red and 2 holds blue.
    byte[][] colorPlatte = new byte[colorsInPalette][3];
    for (int i = 0; i < colorsInPalette; i++) {
      for (int j = 0; j < 3; j++) {
        colorPlatte[i][2 - j] = in.readByte();
      }
      //skip last byte.
      in.readByte();
    }
    short[] rowa = channels[0].newRow();
    short[] rowb = channels[0].newRow();
    short[] rowc = channels[0].newRow();
    
    // About 4095/255; a palette byte of 128 becomes 2055.
    float cf = 16.058823F;
    int r,col,p;
    for (r = heightPixel - 1; r >= 0; r--) { //rows. bitmaps are written down to top.
      p = r * widthPixel;
      int bits = 0, bitsLeft = 0; // a byte holds 8 / bitsPerPixel pixels, the first in its high bits
      for (col = 0; col < widthPixel; col++) {
        if (numChannels == 1) {
          if (bitsLeft == 0) {
            bits = in.readByte() & 0xFF;
            bitsLeft = 8;
          }
          bitsLeft -= bitsPerPixel;
          // Pixels come from the high bits first: at 4 bits the byte 0xA3 yields index 10, then 3.
          int index = (bits >> bitsLeft) & (colorsInPalette - 1);
          if (index >= colorsInPalette) {
            throw new IOException("BMP palette index out of range: " + index);
          }
          rowa[col] = (short) (cf * (colorPlatte[index][0] & 0xFF));
          rowb[col] = (short) (cf * (colorPlatte[index][1] & 0xFF));
          rowc[col] = (short) (cf * (colorPlatte[index][2] & 0xFF));
        }
        else {
          Assert.checkWithMessage(false, __DECODE(""));
        }
      }
      // Skips the row padding; width 5 at 1 bit reads (5 + 7) / 8 = 1 byte of a 4-byte row, so 3
      // are skipped.
      in.skipBytes(rowSize - (widthPixel * bitsPerPixel + 7) / 8);
      channels[0].writeRegion(0, r, widthPixel - 1, r, rowa);
      channels[1].writeRegion(0, r, widthPixel - 1, r, rowb);
      channels[2].writeRegion(0, r, widthPixel - 1, r, rowc);
    }
    in.close();
    return channels;
  }
  

  /**
   * XORs each character with one of five keys chosen by its position mod 5; applying it twice
   * returns the input.
   */
  private static String __DECODE(String input) {
    char[] _charArray = input.toCharArray();
    int _length = _charArray.length;
    for (int i = 0; i < _length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 35;
          break;
        case 1:
          key = 47;
          break;
        case 2:
          key = 107;
          break;
        case 3:
          key = 93;
          break;
        default:
          key = 6;
          break;
      }
      _charArray[i] = (char) (_charArray[i] ^ key);
    }
    return new String(_charArray);
  }
  
}
