package unnamed;

import app.Assert;
import app.imaging.Grid;
import app.imaging.ImageConverter;

/** Build pyramids from input images and show or save them */

public final class PyramidDemo extends ImagePyramid implements GridSource {
  static final boolean debugOutput = false; // if true, does debugging output
  static final boolean debugTrace = false;

  // 5-tap smoothing kernel
  public static final float[] smoothingKernel5 (){
    float a = 0.4f;
    return new float[] {
      0.25f-a/2, 0.25f, a, 0.25f, 0.25f-a/2
    };
  }

  // 7-tap smoothing kernel
  public static final float[] smoothingKernel7 (){
    System.out.println( decodeString( "" ) );
    return new float[] {
      0.05f, 0.1f, 0.2f, 0.3f, 0.2f, 0.1f, 0.05f
    };
  }


  // Read the input images, build a pyramid for each of the first three,
  // then show the pyramids or save them to files.
  public static final void main (String[] argv){
    if (argv.length != 2){
      System.out.println( decodeString( "" ) );

      System.out.println( decodeString( "" ) );
      System.exit(1);
    }
    int fileArgOffset = 1;

    try {
      // Read inputs -
      Grid[] inputImages = ImageConverter.readAuto(argv[fileArgOffset]);

      final boolean Vmode = false;
      ImagePyramid[] sourcePyramids = null;
      if (Vmode){ // 5x5 pyramids, no pixel mapping
        final float[] kernel5 = smoothingKernel5();
        sourcePyramids = ImagePyramid.createFilteredPyramids(inputImages, kernel5);
      }
      else { // 2x2 pyramids
        final QuadAverage s = null;
        PyramidDemo p0 = new PyramidDemo("", inputImages[0]);
        PyramidDemo p1 = new PyramidDemo("", inputImages[1]);
        PyramidDemo p2 = new PyramidDemo("", inputImages[2]);
        sourcePyramids = new ImagePyramid[3];
        sourcePyramids[0] = p0;
        sourcePyramids[1] = p1;
        sourcePyramids[2] = p2;
	    
      }

      if(argv[0].equals("show") ){
        ImagePyramid.showPyramids(sourcePyramids);
      }
      else {
        // save pyramids to files
        ImagePyramid.writeAll(sourcePyramids, decodeString( "" ) + argv[0]);
      }
      	      
    } catch(Exception ex){
      Assert.fatal(ex);
    }
  }
	    	

  // ================ constructors ==========================================

  // Compute an averaged pyramid for an input image.
  public PyramidDemo (String name0, Grid image){
    super(name0, image, null);
    QuadAverage averager = new ShortAverager();

    combiner = averager;
    combineLevelsWith(averager);
  }

  public PyramidDemo (String name0, Grid image, QuadAverage combiner0){
    super(name0, image, null);
    this.combiner = combiner0;
    combineLevelsWith(combiner);
  }

  // decrypt string
  private static String decodeString( String s )
  {
    final char[] array = s.toCharArray();
    for( int nn = 0, len = array.length; nn < len; nn++ ){
      final int xxor;
      switch( nn % 5 ){
      case 0: xxor = 2; break;
      case 1: xxor = 75; break;
      case 2: xxor = 34; break;
      case 3: xxor = 111; break;
      default: xxor = 58; break;
      }
      array[nn] ^= xxor;
    }
    return new String( array );
  }

}
