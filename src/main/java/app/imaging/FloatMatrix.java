package app.imaging;

import app.Assert;

final public class FloatMatrix implements FloatImage 
{
   static final int UNIT = 1;
   /**
   <code> FloatMatrix </code> is an implementation of imaging.FloatImage using 
   a standard Java double dimensional array.
   */
   
   final public String toString()
   {
      return TITLE + name + " " + cols + "" + rows + "";
   }
   /**
   Answers the name of the image.
   */
   public String getName()
   {
      return name;
   }
   /**
    Answers the width of the image.
   */
   public int getWidth()
   {
      return cols;
   }
   /**
    Answers the height of the image.
   */
   public int              getHeight()
   {
      return rows;
   }
   /**
    Answers if the given location is contained in the image.
   */
   public boolean          isSet( int x, int y )
   {
      return ( ( x >= 0) && ( x < cols ) && ( y >= 0 ) && ( y < rows ) );
   }
   /**
   Answers a new <code>float</code> array sized to one row.
   */
   public float[]          getData()
   {
      return new float[ cols ];
   }
   /**
   Prints the dimensions of the image.
   */
   public void             reset()
   {
      System.out.println( RESETSTRING + cols + "" + rows + "" );
   }
   /**
   Answers the float value at the give location.
   */
   public float getValue( int x, int y )
   {
      return this.data[ y ][ x ];
   }
   /**
   Sets the float value at the given location.
   */
   public void setValue( int x, int y, float val )
   {
      this.data[ y ][ x ] = val;
   }
   /**
   Read the specified region into the given array.
   No change in orientation between internal and external closures.
   */
   public void readRegion( int x1, int y1, int x2, int y2, float[] array_out ) // rectangle
   {
      Assert.check( (y1 <= y2) );
      Assert.check( (x1 <= x2) );  // xlo <= xhi
      
         int index = 0;
         for ( int y = y1; y <= y2; y++)
         {
            float[] row = this.data[ y ];
            for( int x = x1; x <= x2; x++ )
            {
               array_out[ index++ ] = row[ x ];
            }
         }
   }
   /**
   Write the array into the specified region.
   No change in orientation between internal and external closures.
   */
   public void writeRegion( int x1, int y1, int x2, int y2, float[] array_in ) // rectangle
   {
      Assert.check( (y1 <= y2) );
      Assert.check( (x1 <= x2) );  // xlo <= xhi
      
         int index = 0;
         for ( int y = y1; y <= y2; y++)
         {
            float[] row = this.data[ y ];
            for( int x = x1; x <= x2; x++ )
            {
               row[ x ] = array_in[ index++ ];
            }
         }
   }
   /**
   Write the given float value into the specified region.
   No change in orientation between internal and external closures.
   */
   public void fillRegion( int x1, int y1, int x2, int y2, float val ) // rectangle
   {
      Assert.check( (y1 <= y2) );
      Assert.check( (x1 <= x2) );  // xlo <= xhi
      
         for ( int y = y1; y <= y2; y++)
         {
            float[] row = this.data[ y ];
            for( int x = x1; x <= x2; x++ )
            {
               row[ x ] = val;
            }
         }
   }
   /**
   Write the given short array, scaled to float, into the specified region.
   No change in orientation between internal and external closures.
   */
   public void readShortRegion( int x1, int y1, int x2, int y2, short[] array_out ) // rectangle
   {
      Assert.check( (y1 <= y2) );
      Assert.check( (x1 <= x2) );  // xlo <= xhi
      float scale = 1.0f;
      
         int index = 0;
         for ( int y = y1; y <= y2; y++)
         {
            float[] row = this.data[ y ];
            for( int x = x1; x <= x2; x++ )
            {
               row[ x ] = scale * (float)array_out[ index++ ];
            }
         }
   }
   /**
   Answers an array of new <code>FloatImage</code> instances of the given size. 
   <p>The first four components are named with a suffix from a fixed table,
   the others with their index.
   */
   public FloatImage[] createSiblings( String name, int width, int height, int framesize )
   {
      FloatImage[] ret_val = new FloatImage[ framesize ];
      String prefix = name;
      for ( int i = 0; i < framesize; i++ )
      {
         if ( (i < 0x04 ) ) 
         {
              prefix = name + seqs[ i ];
         } 
         else
         {
              prefix = name + "" + i;
         }
         ret_val[ i ] = new FloatMatrix( prefix, width, height );
      }
      return ret_val;
   }
   
   public float[][]       getData2() { return this.data; }
   
   public static final FloatImage[] createNamedArrayStatic( String prefix, int width, int height, int framesize )
   {
      FloatImage[] ret_val = new FloatImage[ framesize ];

      for ( int i = 0; i < framesize; i++ )
      {
         String name = prefix;
         if ( (i < 0x04 ) ) 
         {
              name = prefix + seqs[ i ];
         } 
         else
         {
              name = prefix + "" + i;
         }
         ret_val[ i ] = new FloatMatrix( name, width, height );
      }
      return ret_val;
   }
   
   public static final FloatImage fromData( String name, float[][] data ) 
   {
      FloatImage ret_val = new FloatMatrix();
      ((FloatMatrix)ret_val).name = name;
      ((FloatMatrix)ret_val).cols = data[ 0 ].length;
      ((FloatMatrix)ret_val).rows = data.length;
      ((FloatMatrix)ret_val).data = data;
      return ret_val;
   }
   
   public static final FloatImage[] fromMatrices( String base_name, final Grid[] frames ) 
   {
      int maxz = frames.length;
      int imWd = frames[ 0 ].getWidth();
      int imHt = frames[ 0 ].getHeight();
      
      FloatImage[] ret_val = new FloatImage[ maxz ];
      for ( int i = 0; i < ret_val.length; i++ ) 
      {
         ret_val[ i ] = new FloatMatrix( base_name + "" + i, imWd, imHt );
         FloatGridIO.copyFromShort( frames[ i ], ret_val[ i ] );
      }
      return ret_val;
   }

   public FloatMatrix( String name, int width, int height ) 
   {
      super();
      
      this.name = name;
      cols = width;
      rows = height;
      this.data = new float[ rows ][ cols ];
   }
   
   public FloatMatrix( String name, float[][] data )
   {
      super();
      this.name = name;
      cols = data[ 0 ].length; 
      rows = data.length ;
      this.data = data;
   }
   
   public FloatMatrix(String name, int width, int height, int framesize ) 
   {
      super();
      System.out.println( FloatMatrix2ndzconstructor );
 
      this.name = name;
      cols = width;
      rows = height;
      this.data = new float[ rows ][ cols ];
   }
   
   public FloatMatrix( Grid grid, int idx ) 
   {
      
      super();
      System.out.println( FloatMatrix2ndconstructor );
      
      name = grid.getName();
      cols = grid.getWidth();
      rows = grid.getHeight();
      data = new float[ rows ][ cols ]; 
      
      short[] secbuf   = grid.newRow();
      float   f_scale  = 1.0f;
      float[] floatrow = null;
      System.out.println( SCALESTRING + f_scale );
            
      for ( int y= 0; y < rows; y++ )
      {
      	grid.readRegion( 0, y, cols - 1, y, secbuf );
       	floatrow = data[ y ];
        for ( int x = 0; x < cols; x++ ) 
        {
        	floatrow[ x ] = f_scale * secbuf[ x ];
        }
      }
   }
   
   public FloatMatrix( Grid grid ) 
   {
      
      super();
      
      name = grid.getName();
      cols = grid.getWidth();
      rows = grid.getHeight();
      data = new float[ rows ][ cols ]; 
      
      short[] secbuf   = grid.newRow();
      float   f_scale  = 1.0f;
      float[] floatrow = null;
      System.out.println( SCALESTRING + f_scale );
            
      for ( int y= 0; y < rows; y++ )
      {
      	grid.readRegion( 0, y, cols - 1, y, secbuf );
       	floatrow = data[ y ];
        for ( int x = 0; x < cols; x++ ) 
        {
        	floatrow[ x ] = f_scale * secbuf[ x ];
        }
      }
   }
 
   private FloatMatrix() 
   {
      super();
   }
   
   /**
   Decodes an embedded string by XOR with a repeating five-value key.
   */
   private static String decode( String s )
   {
      char[] chars = s.toCharArray();
      int len = chars.length;
      for ( int i = 0; i < len; i++ )
      {
         int key;
         switch ( i % 5 )
         {
            case 0:
               key = 93;
               break;
            case 1:
               key = 73;
               break;
            case 2:
               key = 76;
               break;
            case 3:
               key = 126;
               break;
            default:
               key = 42;
               break;
         }
         chars[ i ] = (char)( chars[ i ] ^ key );
      }
      return new String( chars );
   }
   
   private static String[]    seqs = {
      decode( "" ),
      decode( "" ),
      decode( "" ),
      decode( "" ),
   };

   String    name;
   int       cols;
   int       rows;
   float[][] data;

   private final static String RESETSTRING                = decode( "" );
   private final static String FloatMatrix2ndzconstructor = decode( "" );
   private final static String FloatMatrix2ndconstructor  = decode( "" );
   private final static String SCALESTRING                = decode( "" );
   private final static String TITLE                      = decode( "" );
}
