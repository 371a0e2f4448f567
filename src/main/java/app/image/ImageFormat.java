/*
 * Collects integer codes for storage encoding and sample size, beside handler and storage
 * references that are all set to null.
 */
package app.image;

/**
 * Constants for the image format.
 *
 */
public interface ImageFormat {
	
	int
		RLE = 102,
		Verbatim = 103,
		Byte = 104,
		Short = 105;
	
	
	ReadHandler
		Read = null;
	
	WriteHandler
		Write = null;
	
	VerbatimStorage mVerbatim = null;
	
	RleStorage mRle = null;
	
	ByteStorage mByte = null;
	
	ShortStorage mShort = null;
	
	
}  // ImageFormat
