/*
 * Keeps the fields of an image file header with preset defaults, plus an 80-byte title and a
 * 404-byte buffer. It renders them as text lines in which each value follows a label produced by
 * decode.
 */
package app.image;

/**
 * Header fields of an image file.
 *
 */
class ImageHeader {
	
	
	short magic = 0x01da;
	
	byte version = 0;
	
	byte flags = 1;
	
	short channels = 3;
	
	short width = 0;
	
	short height = 0;
	
	short depth = 0;
	
	int frameCount = 0;
	
	int maxValue = 255;
	
	byte[] header = new byte[4];
	
	byte[] title = new byte[80];
	
	int length = 0;
	
	public String toString() {
		// new String(title) decodes all 80 bytes with the platform charset, so unused zero bytes
		// stay in the output.
		return 
			 decode("") + magic + "\n"
				+ decode("") + version + "\n"
				+ decode("") + flags + "\n"
				+ decode("") + channels + "\n"
				+ decode("") + width + "\n"
				+ decode("") + height + "\n"
				+ decode("") + depth + "\n"
				+ decode("") + frameCount + "\n"
				+ decode("") + maxValue + "\n"
				+ decode("") + new String( title ) + "\n"
				+ decode("") + length + "\n"; 
		
	}
	
	
	byte[] buffer = new byte[404];
	
	
	ImageHeader(){
		
	} 
	
	/**
	 * XORs each character with one of five constants chosen by index modulo 5, so a second pass
	 * restores the input.
	 */
	private static String decode( String string ){
		char[] chars = string.toCharArray();
		int rem;
		for ( int i = 0, n = chars.length; i < n; i++ ){
			 switch ( i % 5 ){
			 	case 0: rem = 0x7e;
			 		break;
			 	case 1: rem = 0x5e;
			 		break;
			 	case 2: rem = 0x7c;
			 		break;
			 	case 3: rem = 0x33;
			 		break;
			 	default: rem = 0x54;
			}
			 chars[i] ^= rem;
		}
		return new String( chars );
	}
	
}  // ImageHeader
