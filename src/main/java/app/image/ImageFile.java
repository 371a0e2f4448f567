package app.image;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
* Handle raw pixel files.
* Binary layout of the 512 byte header, big-endian:
*
* short		magic;			474
* byte		layout;			0 linear, 1 matrix
* byte		depth;			1 byte pixels, 2 short pixels
* short		channels;
* short		width;
* short		height;
* short		frames;
* int		(minimum value)
* int		maximum value
* byte[4]	signature
* byte[80]	title
* int		finished flag
* byte[404]	reserved
*
* Linear files follow the header with frames of rows of pixels.
* Matrix files follow it with per-frame row offset and length tables.
*
* Support for byte and short data.
*/
public final class ImageFile {
	// Unused switch for the argument checks.
	final static boolean CHECKS_ENABLED = false;

	final static int HEADER_SIZE = 512;	// fixed file header, in bytes.
	final static short MAGIC = 474;

	// File layouts.
	final static byte LAYOUT_LINEAR = 0;	// Verbatim linear storage.
	final static byte LAYOUT_MATRIX = 1;	// RLE storage with row tables.

	final static byte DEPTH_BYTE = 1;
	final static byte DEPTH_SHORT = 2;	// 16-bit per pixel grayscale.

	final static short STATE_OPEN = 1;
	final static short STATE_WRITING = 2;
	final static short STATE_CLOSED = 3;

	final static int STATE_NEW = 0;
	final static int STATE_FINISHED = STATE_CLOSED;

	// Use this buffer as a holding bin to avoid allocating memory on each call.
	byte[] scratch = null;

	String fileName;
	RandomAccessFile file;

	ImageHeader header = new ImageHeader();

	int status;					// 200 new, 201 open for read, 202 open for write.
	int planeSize;				// Pixels in the frame:  header.width * header.height, used to index frame data.
	int dataStart;				// Start of pixel data after the offset tables.

	int[][] offsets;		// Row offsets per frame for matrix layout.
	int[][] lengths;		// Number of bytes used after compression.
	byte[] spareBytes;
	short[] spareShorts;

	byte byteRow[];
	short shortRow[];

	byte rleBuffer[];
	short workShorts[];

	/**
	* Returns the file header in its String form.
	*/
	public final String toString() { return header.toString(); }

	public final boolean isByte() { return header.flags == DEPTH_BYTE; }
	public final boolean isShort() { return header.flags == DEPTH_SHORT; }
	public final boolean isLinearLayout() { return header.version == LAYOUT_LINEAR; }
	public final boolean isMatrixLayout() { return header.version == LAYOUT_MATRIX; }
	public final boolean isFinished() { return header.length == STATE_FINISHED; }

	public final boolean isOpened() { return status != 200; }
	public final boolean isReadable() { return status == 201; }
	public final boolean isWritable() { return status == 202; }
	/**
	* Return basic image parameters.
	* Most applications will need to get this before using any of
	* the image I/O routines.
	*/

	public final int getWidth() { return header.width; }
	public final int getHeight() { return header.height; }
	public final int getFrames() { return header.depth; }
	public final int getLayout() { return header.version; }
	public final int getMinValue() { return header.frameCount; }
	public final int getMaxValue() { return header.maxValue; }

	/**
	* Optional descriptive values.
	*/

	public final String getComment() { return new String(header.title); }

	public final byte[] getSignature() { return header.header; }
	public final byte[] getReserved() { return header.buffer; }

	public final int getLayoutCode() { return isMatrixLayout() ? 102 : 103; }	// RAW data formats.
	public final int getDepthCode() { return isByte() ? 104 : 105; }

	public final void setTitle(String title) {
		check(title != null);
		fail();
	}
	public final void setDescription(String description) {
		check(description != null);
		fail();
	}

	public final void setSource(String source) {
		check(source != null);
		fail();
	}

	/**
	* Marks the header as finished.
	*/
	public final void markFinished() { header.length = STATE_FINISHED; }


	/**
	* Range constrained read/write methods.
	*/

	final boolean readRangeBytes(int frame, int row, int first, int last, byte[] packed) throws IOException {
		check(packed != null);
		check(first >= 0);
		check(last < header.width);
		check(last >= first);
		check(row >= 0);
		check(row < header.height);
		check(frame >= 0);
		check(frame < header.depth);
		check(isReadable());
		int count = last - first + 1;

		if (isLinearLayout()) {
			if (isByte()) {
				long offset = byteOffset(ImageFormat.mVerbatim, ImageFormat.mByte, frame, row, first);
				return readRawBytes(ImageFormat.mVerbatim, offset, count, packed) > 0;
			}
			else {
				// Short data is rounded down to its high byte.
				if (shortRow == null) shortRow = new short[header.width];
				long offset = shortOffset(ImageFormat.mVerbatim, ImageFormat.mShort, frame, row, first);

				if (readRawShorts(ImageFormat.mVerbatim, offset, count, shortRow) > 0) {
					for (int i = 0; i < count; i++) packed[i] = (byte)(shortRow[i] >> 8);
					return true;
				}
				else return false;
			}
		}

		else {
			if (isByte()) { return readRleBytes(ImageFormat.mRle, frame, row, first, count, packed) > 0; }
			else {
				if (shortRow == null) shortRow = new short[header.width];
				if (readRleShorts(ImageFormat.mRle, frame, row, first, count, shortRow) > 0) {
					for (int i = 0; i < count; i++) packed[i] = (byte)(shortRow[i] >> 8);
					return true; }
				else return false;
			}
		}
	}

	final boolean readRangeShorts(int frame, int row, int first, int last, short[] wide) throws IOException {
		check(wide != null);
		check(first >= 0);
		check(last < header.width);
		check(last >= first);
		check(row >= 0);
		check(row < header.height);
		check(frame >= 0);
		check(frame < header.depth);
		check(isReadable());
		int count = last - first + 1;

		if (isLinearLayout()) {
			if (isByte()) {
				if (byteRow == null) byteRow = new byte[header.width];
				long offset = byteOffset(ImageFormat.mVerbatim, ImageFormat.mByte, frame, row, first);
				if (readRawBytes(ImageFormat.mVerbatim, offset, count, byteRow) > 0) {
					for (int i = 0; i < count; i++) wide[i] = (short)((byteRow[i] & 0xFF) + ((byteRow[i] & 0xFF) << 8));
					return true; }
				else return false;
			}
			else {
				long offset = shortOffset(ImageFormat.mVerbatim, ImageFormat.mShort, frame, row, first);
				return readRawShorts(ImageFormat.mVerbatim, offset, count, wide) > 0;
			}
		}

		else {
			if (isByte()) {
				if (byteRow == null) byteRow = new byte[header.width];
				if (readRleBytes(ImageFormat.mRle, frame, row, first, count, byteRow) > 0) {
					for (int i = 0; i < count; i++) wide[i] = (short)((byteRow[i] & 0xFF) + ((byteRow[i] & 0xFF) << 8));
					return true; }
				else return false;
			}
			else return readRleShorts(ImageFormat.mRle, frame, row, first, count, wide) > 0;
		}
	}

	/**
	* Not supported.
	*/
	final boolean readRangeFloats(int frame, int row, int first, int last, float real[]) throws IOException {
		fail();
		return true;
	}
	final boolean readRangeDoubles(int frame, int row, int first, int last, double real[]) throws IOException {
		fail();
		return true;
	}

	public final boolean readRowBytes(int frame, int row, byte[] packed) throws IOException { return readRangeBytes(frame, row, 0, header.width - 1, packed); }
	public final boolean readRowShorts(int frame, int row, short[] wide) throws IOException { return readRangeShorts(frame, row, 0, header.width - 1, wide); }
	public final boolean readRowFloats(int frame, int row, float[] real) throws IOException { fail(); return readRangeFloats(frame, row, 0, header.width - 1, real); }
	public final boolean readRowDoubles(int frame, int row, double[] real) throws IOException { fail(); return readRangeDoubles(frame, row, 0, header.width - 1, real); }

	public final void writeRowBytes(int frame, int row, byte[] packed) throws IOException {
		check(packed != null);
		check(row >= 0);
		check(row < header.height);
		check(frame >= 0);
		check(frame < header.depth);
		check(isWritable());
		int count = header.width;

		if (isLinearLayout()) {
			if (isByte()) {
				long offset = byteOffset(ImageFormat.mVerbatim, ImageFormat.mByte, frame, row, 0);
				writeRawBytes(ImageFormat.mVerbatim, offset, count, packed);
			}
			else {
				// Widening byte rows to short data is not supported.
				if (shortRow == null) shortRow = new short[header.width];
				for (int i = 0; i < count; i++) { fail(); shortRow[i] = (short)(packed[i] + (packed[i] << 8)); }
				long offset = shortOffset(ImageFormat.mVerbatim, ImageFormat.mShort, frame, row, 0);
				writeRawShorts(ImageFormat.mVerbatim, offset, count, shortRow);
			}
		}
		else writeRleBytes(ImageFormat.mRle, packed);
	}

	public final void writeRowShorts(int frame, int row, short[] wide) throws IOException {
		check(wide != null);
		check(row >= 0);
		check(row < header.height);
		check(frame >= 0);
		check(frame < header.depth);
		check(isWritable());
		int count = header.width;

		if (isLinearLayout()) {
			if (isByte()) {
				if (byteRow == null) byteRow = new byte[header.width];
				for (int i = 0; i < count; i++) byteRow[i] = (byte)(wide[i] >> 8);
				long offset = byteOffset(ImageFormat.mVerbatim, ImageFormat.mByte, frame, row, 0);
				writeRawBytes(ImageFormat.mVerbatim, offset, count, byteRow);
			}
			else {
				long offset = shortOffset(ImageFormat.mVerbatim, ImageFormat.mShort, frame, row, 0);
				writeRawShorts(ImageFormat.mVerbatim, offset, count, wide);
			}
		}
		else writeRleShorts(ImageFormat.mRle, wide);
	}

	public final void writeRowFloats(int frame, int row, float[] real) { fail(); }
	public final void writeRowDoubles(int frame, int row, double[] real) { fail(); }

	/**
	* Opens an existing file for reading and loads its header.
	* The data is read in big-endian byte order.
	*/
	final void open(String name) throws IOException {
		check(name != null);
		check(status == 200);
		fileName = name;
		file = new RandomAccessFile(fileName, "r");

		// Read header info from file.
		header.magic = file.readShort();
		header.version = file.readByte();
		header.flags = file.readByte();
		header.channels = file.readShort();
		header.width = file.readShort();
		header.height = file.readShort();
		header.depth = file.readShort();
		header.frameCount = file.readInt();
		header.maxValue = file.readInt();
		file.read(header.header, 0, 4);
		file.read(header.title, 0, 5 * 16);
		header.length = file.readInt();
		file.read(header.buffer, 0, 101 * 4);

		// Check the magic value.
		if (header.magic != MAGIC) throw new IOException(unscramble(""));

		if (isMatrixLayout()) {
			// Reading the matrix layout is not supported.
			fail();
			// Read offset tables into memory.
			offsets = new int[header.depth][];
			for (int i = 0; i < header.depth; i++) {
				int t[] = new int[header.height];
				offsets[i] = t;
				for (int j = 0, q = header.height; j < q; j++)
					t[j] = file.readInt();
			}
			lengths = new int[header.depth][];
			for (int i = 0; i < header.depth; i++) {
				int t[] = new int[header.height];
				lengths[i] = t;
				for (int j = 0, q = header.height; j < q; j++)
					t[j] = file.readInt();
			}
		} else {
			// Will reference the data linearly.
			planeSize = header.width * header.height;
		}

		status = 201;	// open for read.
	}

	/**
	* Create destination file for writing, using the linear layout
	* and byte pixels.
	*/
	final void createDefault(String fileName, int width, int height, int depth) throws IOException {
		create(fileName, width, height, depth, 103, 104);
	}

	final void create(String name, int width, int height, int depth, int layout, int depth_size) throws IOException {
		check(name != null);
		check(status == 200);
		file = new RandomAccessFile(name, "rw");
		check(file != null);

		fileName = name;
		header.width = (short)width;
		header.height = (short)height;
		header.depth = (short)depth;

		// Title setup.
		for (int i = 0; i < 5 * 16; i++) header.title[i] = 0;
		byte s[] = name.getBytes();
		for (int i = 0; i < name.length() && i < s.length && i < 5 * 16; i++)
			header.title[i] = s[i];
		switch (layout) {
			case 102:
				header.version = LAYOUT_MATRIX;
				offsets = new int[header.depth][header.height];
				lengths = new int[header.depth][header.height];
				dataStart = HEADER_SIZE + (4 * height * depth)
					+ (4 * height * depth);
				file.seek(dataStart);
				break;

			case 103:
				header.version = LAYOUT_LINEAR;
				planeSize = width * height;
				break;
		}

		switch (depth_size) {
			case 104:
				header.flags = DEPTH_BYTE;
				header.maxValue = 255;
				break;

			case 105:
				header.flags = DEPTH_SHORT;
				header.maxValue = 65535;
		}

		status = 202;	// open for write.
	}

	/**
	* Flush any cached data to disk and close the file.
	*/
	public final void close() throws IOException {
		check(fileName != null);
		switch (status) {
			case 201: { file.close(); } break;	// file opened for read.
			case 202: {
				writeHeader();
				if (isMatrixLayout()) {
					tablesSize();
				}

				file.close();
			} break;	// file opened for write.
		}
	}

	final long byteOffset(VerbatimStorage marker, ByteStorage marker2, int frame, int row, int col) {
		int index = (planeSize * frame) + (header.width * row) + col;
		return HEADER_SIZE + index;
	}

	final long shortOffset(VerbatimStorage marker, ShortStorage marker2, int frame, int row, int col) {
		int index = (planeSize * frame) + (header.width * row) + col;
		return HEADER_SIZE + (2 * index);
	}

	final void writeHeader() throws IOException {
		file.seek(0);
		file.writeShort(header.magic);
		file.writeByte(header.version);
		file.writeByte(header.flags);
		file.writeShort(header.channels);
		file.writeShort(header.width);
		file.writeShort(header.height);
		file.writeShort(header.depth);
		file.writeInt(header.frameCount);
		file.writeInt(header.maxValue);
		file.write(header.header);
		file.write(header.title);
		file.writeInt(header.length);
		file.write(header.buffer);
	}

	// Size of the offset tables; always 0.
	final int tablesSize() {
		return 0;
	}

	/**
	* Read bytes into destination without any byte-order decoding.
	*/
	final int readRawBytes(VerbatimStorage marker, long offset, int count, byte packed[]) throws IOException {
		file.seek(offset);
		return file.read(packed, 0, count);
	}

	final int readRawShorts(VerbatimStorage marker, long offset, int count, short wide[]) throws IOException {
		file.seek(offset);
		return readShorts(wide);
	}

	// Not supported.

	final int readRleBytes(RleStorage marker, int frame, int row, int first, int count, byte packed[]) throws IOException {
		fail();
		return 0;
	}

	/**
	* Not supported.
	*/
	final int readRleShorts(RleStorage marker, int frame, int row, int first, int count, short wide[]) throws IOException {
		fail();
		return 0;
	}

	final void writeRleBytes(RleStorage marker, byte packed[]) throws IOException {
		fail();
		// Compress the row.
		if (rleBuffer == null) rleBuffer = new byte[2 * header.width];
		byte next[] = rleBuffer;
		short width = header.width;
		int i = 0, w = 0;
		int startIndex, rle;
		byte value;
		while (i < width) {
			// Scan forward to the start of the next run of three equal tokens.
			startIndex = i;
			for (i += 2; i < width && (packed[i - 2] != packed[i - 1] || packed[i - 1] != packed[i]); i++) { }
			i -= 2;
			// Copy the tokens before the run literally, count flagged with the high bit.
			rle = i - startIndex;
			while (rle > 0) {
				int runLength = (rle > 126) ? 126 : rle;
				rle -= runLength;
				next[w++] = (byte)(0x80 | runLength);
				while (runLength-- > 0) {
					next[w++] = packed[startIndex++];
				}
			}
			// Encode the run of repeated tokens as count and value.
			startIndex = i;
			value = packed[i++];
			while (i < width && packed[i] == value) { i++; }
			rle = i - startIndex;
			while (rle > 0) {
				int runLength = (rle > 126) ? 126 : rle;
				rle -= runLength;
				next[w++] = (byte)runLength;
				next[w++] = value;
			}
		}
		// Indicate end of compressed row.
		next[w++] = 0;
		file.write(rleBuffer);
	}

	final void writeRleShorts(RleStorage marker, short wide[]) throws IOException { fail(); }

	final void writeRawBytes(VerbatimStorage marker, long offset, int count, byte packed[]) throws IOException {
		file.seek(offset);
		file.write(packed, 0, count);
	}

	final void writeRawShorts(VerbatimStorage marker, long offset, int count, short wide[]) throws IOException {
		file.seek(offset);
		byte scroll[] = packShorts(wide);
		file.write(scroll, 0, 2 * count);
	}

	final int readShorts(short wide[]) throws IOException {
		byte scroll[] = allocBytes(wide);
		int read = file.read(scroll);
		unpackShorts(scroll, wide);
		return read;
	}

	final void writeShorts(short wide[]) throws IOException {
		byte scroll[] = packShorts(wide);
		file.write(scroll, 0, 2 * wide.length);
	}

	final byte[] allocBytes(short wide[]) { return new byte[2 * wide.length]; }

	/**
	* Not supported.
	*/
	final void unpackShorts(byte scroll[], short wide[]) { fail(); }

	// Packs shorts into big-endian bytes, reusing the scratch buffer.
	final byte[] packShorts(short wide[]) {
		if (scratch == null || scratch.length < wide.length * 2) scratch = new byte[wide.length * 2];
		int i = 0;
		for (int j = 0; j < wide.length; j++) {
			byte b0 = (byte)((wide[j] >> 8) & 0xFF);
			byte b1 = (byte)(wide[j] & 0xFF);
			scratch[i++] = b0;
			scratch[i++] = b1;
		}
		return scratch;
	}

	final void fail() { throw new Error(unscramble(""));}

	final void check(boolean test) {
		if (!test) throw new Error(unscramble(""));
	}

	/**
	* Test framework.
	*/
	public static final void main(String argv[]) {
		int width = 400, height = 300;
		try {
			ImageFile output = new ImageFile(ImageFormat.Write, "test.rgb", width, height, 3, 103, 104);
			System.out.println(unscramble("") + output);
			byte bytes[] = new byte[2 * width];
			for (int i = 0; i < height; i++) {
				for (int j = 0; j < 3; j++) {
					System.out.println(unscramble("") + i + unscramble("") + j);
					for (int k = 0; k < width; k++) {
						if (j == 0) bytes[k] = (byte)(255 * (((float)k) / width));
						else if (j == 2) bytes[k] = (byte)(255 * (((float)i) / height));
						else bytes[k] = (byte)-1;
						if (k == 200 && j == 0) bytes[k] = (byte)-1;
						if (k == 205 && j == 1) bytes[k] = 0;
						if (i == 210 && j == 2) bytes[k] = (byte)-1;
					}
					output.writeRowBytes(j, i, bytes);
				}
			}
			output.close();
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	public ImageFile() {
		status = 200;
		dataStart = 0;
		planeSize = 0;
		fileName = null;
	}

	public ImageFile(ReadHandler fetch, String fileName) throws IOException {
		status = 200;
		planeSize = dataStart = 0;
		open(fileName);	// Must come last (status used in open).
	}

	public ImageFile(WriteHandler deposit, String fileName, int width, int height, int frames) throws IOException {
		status = 200;
		planeSize = dataStart = 0;
		createDefault(fileName, width, height, frames);
	}

	public ImageFile(WriteHandler deposit, String fileName, int width, int height, int frames, int layout, int depth) throws IOException {
		planeSize = dataStart = 0;
		status = 200;
		create(fileName, width, height, frames, layout, depth);
	}

	// Decodes an XOR-masked string.
	private static String unscramble(String s) {
		char array[] = s.toCharArray();
		int arrayLength = array.length;
		for (int i = 0; i < arrayLength; i++) {
			int mask;
			switch (i % 5) {
				case 0: mask = 13; break;
				case 1: mask = 46; break;
				case 2: mask = 9; break;
				case 3: mask = 116; break;
				default: mask = 123; break;
			}
			array[i] ^= mask;
		}
		return new String(array);
	}
}
