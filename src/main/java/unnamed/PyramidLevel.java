package unnamed;

import numeric.MathUtil;

import java.util.ArrayList;

// One level of a pyramid: its size and its entries.
public class PyramidLevel {
  // =====================================================
  int width, height;
  int paddedWidth, paddedHeight; // power-of-two
  ArrayList entries;  // images and other entries of this level

  final public int getWidth (){ return width; }
  final public int getHeight (){ return height; }

  public String toString (){
    return decodeString( "" )
      + width + decodeString( "" ) + height + decodeString( "" ) + entries.size() + "";
  }
  
  public PyramidLevel (int width0, int height0){ // entries are initially EMPTY
    width = width0; height = height0;
    paddedWidth = 1 << MathUtil.log2Ceil(width);
    paddedHeight = 1 << MathUtil.log2Ceil(height);
    entries = new ArrayList();
  }

  // decrypt string
  private static String decodeString( String s )
  {
    final char[] array = s.toCharArray();
    for( int nn = 0, len = array.length; nn < len; nn++ ){
      final int xxor;
      switch( nn % 5 ){
      case 0: xxor = 48; break;
      case 1: xxor = 34; break;
      case 2: xxor = 2; break;
      case 3: xxor = 8; break;
      default: xxor = 40; break;
      }
      array[nn] ^= xxor;
    }
    return new String( array );
  }

}
