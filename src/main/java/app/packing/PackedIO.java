/*
 * Converts between a file of packed cells and three separate Grid channels; each cell is one
 * 32-bit big-endian int holding three 10-bit channel values. readChannels opens the file for
 * reading, creates three ShortImages named from the file name without its extension, and unpacks
 * the file row by row. writeChannels writes a header sized from the first channel, then packs each
 * row. Both methods seek to the start of each row before reading or writing its bytes, and close
 * the file at the end.
 */
package app.packing;

import app.Utils;

import app.imaging.Grid;
import app.imaging.ShortImage;

import java.io.IOException;
import java.io.RandomAccessFile;

/*
  Color image as three 10-bit channels packed into one int per pixel.
 */

public
class PackedIO {

/*
  Read the packed image from a filename.
 */
public static Grid[] readChannels(String fileName) throws IOException {
	PackedImageFile pif = new PackedImageFile(fileName, true);
	RandomAccessFile file = pif.getFile();
	int width = pif.getWidth();
	int height = pif.getHeight();
	Grid[] channels = new Grid[3];	
	String prefix = Utils.removeExtension(fileName);
	for (int i = 0; i < channels.length; i++) {
		channels[i] = new ShortImage(prefix, width, height);
	}
	// Each cell takes four bytes, so a row of width 100 needs a 400-byte buffer.
	byte[] line = new byte[width * 4];
	short[] red = channels[0].newRow();
	short[] green = channels[0].newRow();
	short[] blue = channels[0].newRow();
	for (int j = 0; j < height; j++) {
		pif.seekCell(0, j);
		file.readFully(line);
		for (int i = 0; i < width; i++) {
			int cell = BigEndianCodec.readInt(line, i * 4);
			// Red sits in bits 22..31, green in bits 12..21 and blue in bits 2..11. Each shifted
			// value is masked to 10 bits, so every value read lies in 0..1023.
			short redVal = (short)((cell >>> 22) & 0x03FF);
			short greenVal = (short)((cell >>> 12) & 0x03FF);
			short blueVal = (short)((cell >>> 2) & 0x03FF);
			red[i] = redVal;
			green[i] = greenVal;
			blue[i] = blueVal;
		}
		channels[0].writeRegion(0, j, width - 1, j, red);
		channels[1].writeRegion(0, j, width - 1, j, green);
		channels[2].writeRegion(0, j, width - 1, j, blue);
	}
	pif.close();
	return channels;
}

/*
  Write three channels into a packed image file.
 */
public static void writeChannels(Grid[] channels, String fileName)
	throws IOException
{
	PackedImageFile pif = new PackedImageFile(fileName, false);
	DefaultProfile pro = new DefaultProfile(0, 0, channels[0].getWidth(),
		channels[0].getHeight());
	RandomAccessFile file = pif.getFile();
	pif.writeHeader(pro);
	int width = channels[0].getWidth();
	int height = channels[0].getHeight();
	byte[] line = new byte[width * 4];
	short[] red = channels[0].newRow();
	short[] green = channels[0].newRow();
	short[] blue = channels[0].newRow();
	for (int j = 0; j < height; j++) {
		channels[0].readRegion(0, j, width - 1, j, red);
		channels[1].readRegion(0, j, width - 1, j, green);
		channels[2].readRegion(0, j, width - 1, j, blue);
		pif.seekCell(0, j);
		for (int i = 0; i < width; i++) {
			// Each value must lie in 0..1023 so its field does not overlap the next one. For
			// example, red 1, green 2 and blue 3 give 4194304 + 8192 + 12 = 4202508, and the low
			// two bits stay zero.
			int cell = (blue[i] << 2) | (green[i] << 12) | (red[i] << 22);
			BigEndianCodec.writeInt(cell, line, i * 4);
		}
		file.write(line);
	}
	pif.close();
}

} // end class
