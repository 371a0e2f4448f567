package numeric.solver;

import app.Assert;

import app.imaging.FloatGrid;
import app.imaging.FloatGridIO;
import app.imaging.FloatImage;
import app.imaging.FloatMatrix;

import java.text.NumberFormat;

public class ImageTests {

   /**
    * A value above 0 turns on per-row prints in thresholdToMask and toBinaryMask; being static, it
    * affects every call.
    */
   static int debugLevel = 0;
   
   /**
    * Uses the default locale; the static block below fixes output at exactly four decimals so that
    * printed rows line up.
    */
   static  NumberFormat formatter = NumberFormat.getInstance() ;
   
   static {
		formatter.setMinimumFractionDigits(4) ;
		formatter.setMaximumFractionDigits(4) ;
   }

  /*--------------------------------------------------------------
      Defines a small synthetic bitmap with a 'bright wall'.
     -------------------------------------------------------------*/
   
   public static FloatImage createWalledBitmap(int width, int height, float lightValue) {
		Assert.check(width > 20) ;
		Assert.check(lightValue != 0) ;
        
        // setup the bitmap as all background    
         
        final FloatImage ugg = new FloatMatrix(decode(""),width,height) ;
        // The first width entries of the buffer are zeroed and written as the top and bottom rows,
        // giving those two edges a value of 0.
        float[] pixels = ugg.getData() ;
        for (int i = 0; i < width; i++) pixels[i] = 0 ;
        ugg.writeRegion(0,0,width - 1, 0, pixels);
        ugg.writeRegion(0,height - 1,width - 1, height - 1, pixels);
        
        // fill in the walls
        
        for (int i = 1; i < width - 1; i++) pixels[i] = lightValue ;
        // Entries 0 and width-1 keep the 0 from the earlier loop, so each middle row reads 0, then
        // lightValue, then 0. In main, lightValue is the background value -10, so the interior
        // becomes the region to fill and the zero frame becomes its boundary.
        for (int i = 1; i < height - 1; i++)
            ugg.writeRegion(0,i,width - 1, i, pixels);     
        
        // place a few extra 'points' through direct access
        
        ugg.setValue(10,10, 0.5f) ;      
        // With main's 40 by 35 size, these three points lie inside the frame whichever argument
        // order setValue uses, so they become fixed non-background values inside the filled
        // region.
        ugg.setValue(5,20, -1.5f) ;
        ugg.setValue(25,20, 1.1f) ;
               
        return ugg ;       
    }
   
  /*--------------------------------------------------------------
      Defines a grid of low and high points.
     -------------------------------------------------------------*/
   
   public static FloatImage createGridBitmap(float bkg) {
		final int width = 256, height = 256 ;

		Assert.check(width > 20) ;
        
        // setup the bitmap as all background    
         
        final FloatImage ugg = new FloatMatrix(decode(""),width,height) ;
        float[] scanLine = ugg.getData() ;
        // Only the first width entries are set to bkg; the loop below writes that same row to
        // every line, so the whole image starts as bkg.
        for (int i = 0; i < width; i++) scanLine[i] = bkg ;
        
        for (int i = 0; i < height; i++) {
	        ugg.writeRegion(0,i,width - 1, i, scanLine);
        	}
        // place a few extra 'points' in the underlying array as offsets
        
        float low = 0xAAA * 0.5f ;
        float hi = 0xAAA * 1.0f ;
        // Covers rows 60 to 180 in steps of 20, which is seven positions, and draws a low, high,
        // low triple of columns at each one.
        for (int i = 60; i <= 180; i += 20) {
        	ugg.setValue(80,i, low) ;    
        	ugg.setValue(100, i, hi) ;
        	ugg.setValue(120, i, low) ;    
        } 	
     	ugg.setValue(100, 200, hi) ;
     	ugg.setValue(80,200, low) ;    
    	ugg.setValue(80,220, low) ;   
    	ugg.setValue(100,220, low) ;   
     	
        // Adds a horizontal band of points along 180, 200 and 220 at positions 120 to 200,
        // crossing the vertical band drawn above.
        for (int i = 120; i <= 200; i += 20) {
        	ugg.setValue(i,180, low) ;    
        	ugg.setValue(i, 200, hi) ;
        	ugg.setValue(i,220, low) ;    
        } 
    
        return ugg ;       
    }
   
  /*--------------------------------------------------------------
      Generates a sine wave pattern.
     -------------------------------------------------------------*/
   
   static  FloatImage createSinePattern(int width, int height, float lightValue) {
		Assert.check(width > 20) ;
        
        // setup the bitmap as all background    
         
        final FloatImage ugg = new FloatMatrix(decode(""),width,height) ;
        // With a factor of PI/width, sin(xfactor*x) makes one half period across the image: 0 at
        // x=0, 1 at the center. The product of the two sines times 10 therefore lies between 0 and
        // 10.
        final float xfactor = (float) (Math.PI / width);
        final float yfactor = (float) (Math.PI / height);
        
        float[] pixels = ugg.getData() ;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++)	{
           		// Inside the rectangle of rows 4 up to height/2-1 and columns 11 to width-11, the
           		// value is lightValue; everywhere else it follows the sine pattern.
           		if (y > 3 && y < height / 2 && x > 10 && x < width - 10) pixels[x] = lightValue ;
           		else pixels[x] = 10 * (float)(Math.sin(xfactor * x) * Math.sin(yfactor * y)) ;
           		}
            ugg.writeRegion(0, y,width -1, y, pixels) ;
       }
        return ugg ; 
    }
   
   /*--------------------------------------------------------------
      Prints the given row of numbers.
     -------------------------------------------------------------*/
   
   static void printDoubleRow(String prefix, double[][] input) {
		System.out.print(prefix + decode("")) ;
		// Prints row 10, columns 8 to 15, so the array needs at least 11 rows and 16 columns.
		for (int i = 8; i < 16; i++) {
			System.out.print(formatter.format(input[10][i]) + " ");
		}
		System.out.println("");
	}
    
   /*--------------------------------------------------------------
      Prints the given row of numbers. 
     -------------------------------------------------------------*/
   
   static void printBitmapRow(String prefix, FloatImage bitmap) {
		System.out.print(prefix + decode("")) ;
		float[] scanLine = bitmap.getData() ;
		// Reads the same row 10 and columns 8 to 15 as printDoubleRow, so an image result and an
		// array result can be compared side by side.
		bitmap.readRegion(0, 10, bitmap.getWidth() - 1, 10, scanLine) ;
		for (int i = 8; i < 16; i++) {
			System.out.print(formatter.format(scanLine[i]) + " ");
		}
		System.out.println("");

	}
   
  /*--------------------------------------------------------------
      Initializes a new array from a bitmap that uses 12bits of
     grayscale data. The bkg pixel color is mapped to 0.
   --------------------------------------------------------------*/
   
   static double[][] toDoubles(FloatImage bitmap, float bkg) {
		// The array is indexed [row][column]. The test is exact equality, so only pixels equal to
		// bkg are cleared: with bkg -10, a -10 becomes 0.0 while -1.5 is kept.
		final double[][] input = FloatGridIO.toDouble2D(bitmap) ; 
		final int height = bitmap.getHeight();
		final int width = bitmap.getWidth();
		for (int i = 0; i < height; i++) {
		        for (int j = 0; j < width; j++) {
		        	if (input[i][j] == bkg) input[i][j] = 0.0 ;
				}
		    } 
		return input ;
   }
   
  /*--------------------------------------------------------------
     Converts the input bitmap to a 12 bit mask image: background
     pixels map to 0xFFF, all others to 0.
   --------------------------------------------------------------*/
   
   static FloatImage thresholdToMask(FloatImage bitmap, float bkg) {

	    int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		Assert.check(width > 20) ;
        
        // build a temporary bitmap of mask values
        
        final FloatImage output = new FloatGrid(decode(""), width, height,-1) ;
        float[] scanline = bitmap.getData() ;
        float[] scanline1 = bitmap.getData() ;
        
        // a, b, c hold sample mask values for debugging
        
        for (int i = 0; i < height; i++) {
            bitmap.readRegion(0, i, width - 1, i, scanline);
            float val, a, b, c ;
            
            for (int j = 0; j < width; j++) {
                val = scanline[j];
                // The comparison is exact. Background pixels become 0xFFF (4095) and all others 0,
                // so toBinaryMask's 2047.5 threshold later maps background to 1.
                if (val == bkg) {
               	 scanline1[j] = 0xFFF;
                } else {
                	scanline1[j] = 0;
                }
            }
            // Prints the first two and last two mask values of each row. It reads index width-2,
            // which the width check above keeps valid.
            if (debugLevel > 0) {
            	a = scanline1[0] ;
            	b = scanline1[1] ;
            	c = scanline1[width - 2] ;
            	System.out.println(a + decode("")
            	+ b + decode("") + c + decode("") 
            	+ scanline1[width - 1]) ;
            }
            output.writeRegion(0, i,width -1, i, scanline1) ;
        }
       
        return output ;
	}
	
  /*--------------------------------------------------------------
      Processes a 12 bit grayscale image and returns a binary 
      flag mask: 1 for pixels above half scale, 0 otherwise.
      Asserts that at least one pixel is set.
   --------------------------------------------------------------*/
   
   public static int[][] toBinaryMask(FloatImage bitmap) {

	    final int height = bitmap.getHeight();
		final int width = bitmap.getWidth();
		final int[][] output = new int[height][width] ;
		float[] scanline = bitmap.getData() ;
		int a, b, c ;
		boolean bCurve = false ;
		
		for (int i = 0; i < height; i++) {
			bitmap.readRegion(0, i,width - 1, i, scanline) ;
			for (int j = 0; j < width; j++) {
				// threshold halfway through the 12 bit range
                if (scanline[j] > 2047.5f) bCurve = true;
                if (scanline[j] > 2047.5f) { output[i][j] = 1; }
				else { output[i][j] = 0;  }
            }
            if (debugLevel > 0) {
            	a = output[i][0] ;
            	b = output[i][1] ;
            	c = output[i][width / 2] ;
            	int d = output[i][width - 2] ;
            	int e = output[i][width - 1] ;
            	System.out.println(a + decode("")
            	+ b + decode("") + c + decode("") 
            	+ d + decode("") + e) ;
            }
        }
	
		// This fails when no pixel exceeds the threshold, for example when the source image
		// contained no background value.
		Assert.check(bCurve) ;
		return output ;
	}
	
  /*--------------------------------------------------------------
       Helper that invokes poisson solver with the given array
       and mask.
   --------------------------------------------------------------*/
       

  static double[][] solveWithMask(double[][] input, int[][] mask) {
		// Builds a PoissonSolver from the zero-filled array and the mask, then asserts that
		// compute returned a result.
		final double[][] soln = ( (new PoissonSolver(input, mask)).compute());
		Assert.check(soln != null) ;
		return soln ;
   }
    

   /*--------------------------------------------------------------
      Compares the bitmaps and reports differences.
     -------------------------------------------------------------*/
	
	public static void compareBitmaps(String prefix1, FloatImage bitmap1, 
	      String prefix2, FloatImage bitmap2, float epsilon) {

		System.out.println(decode("") + prefix1 
		      + decode("") + prefix2);
		final int height = bitmap1.getHeight();
		final int width = bitmap1.getWidth();
		FloatGridIO.checkSameSize(bitmap1, bitmap2) ;
		
		float maxdiff = 0 ;
		int count = 0 ;
		float min = Float.POSITIVE_INFINITY;
		float max = Float.NEGATIVE_INFINITY ;
		float[] scanline1 = bitmap1.getData();
		float[] scanline2 = bitmap2.getData();
		
		for (int i = 0; i < height; i++) {
			bitmap1.readRegion(0,i,width - 1, i, scanline1) ;
			bitmap2.readRegion(0,i,width - 1, i, scanline2) ;
		
			for (int j = 0; j < width; j++) {				
				// Each pixel whose absolute difference exceeds epsilon is printed and counted.
				// maxdiff is taken over all pixels, while min and max track bitmap1 alone.
				final float diff = Math.abs(scanline2[j] - scanline1[j]) ;
				if (diff > epsilon) {
				    System.out.print(decode("") + i + "" + j) ;
					System.out.println(decode("") + 
						scanline1[j] + decode("") + scanline2[j]) ;
					count++ ;
				}
				if (diff > maxdiff) maxdiff = diff ;
				if (scanline1[j] < min) min = scanline1[j] ;
				if (scanline1[j] > max) max = scanline1[j] ;
			}
		}
		System.out.println(decode("") + maxdiff
		 + decode("") + count + decode("") +
		 decode("") + min + decode("") + max) ;
	}
    
   /*--------------------------------------------------------------
      Compares two arrays, prints differences.
     -------------------------------------------------------------*/
	
	public static void compareArrays(String prefix1, double[][] input1,
	      String prefix2, double[][] input2, float epsilon) {

		System.out.println(decode("") + prefix1
		      + decode("") + prefix2);
		final int height = input1.length;
		// Width comes from the first row, so the arrays must be non-empty and rectangular. Unlike
		// compareBitmaps, this method reports no value range.
		final int width = input1[0].length;
		
		float maxdiff = 0 ;
		int count = 0 ;
				
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {				
				final float diff = (float) Math.abs(input2[i][j] - input1[i][j]) ;
				if (diff > epsilon) {
					System.out.print(decode("") + i + "" + j) ;
					System.out.println(decode("") + 
						 input1[i][j] + decode("") + input2[i][j]) ;
					count++ ;
				}
				if (diff > maxdiff) maxdiff = diff ;
			}
		}
		System.out.println(decode("") + maxdiff
		 + decode("") + count + decode("")) ;
	}	
  

   /*--------------------------------------------------------------
      Main test harness
    --------------------------------------------------------------*/
	
	public static void main(String[] args) {
        try {
        	// -10 serves both as the walled bitmap's interior fill and as the background marker
        	// passed to every later step, which is what ties the mask and the fills together.
        	final float kBKG = -10 ;
        	final int width = 40, height = 35 ;
            
            final FloatImage ugg = createWalledBitmap(width, height, kBKG) ;            
            FloatGridIO.computeRange(decode(""), ugg, null);
            
            // threshold it to a 12 bit mask
            
   			FloatImage mask = thresholdToMask(ugg, kBKG);
            
           double[][] input = toDoubles(ugg, kBKG) ;
           final int[][] binaryMask = toBinaryMask(mask);
           
           FloatGridIO.saveGray(FloatGridIO.fromDouble2D(decode(""), input), "input.pgm");
           printDoubleRow(decode(""), input);
           System.out.println(decode("")) ;
            
           // The Poisson solution is the reference; it is saved and wrapped as fresh so that the
           // other three methods can be compared against it.
           double[][] soln = solveWithMask(input, binaryMask) ;
       		
           printDoubleRow(decode(""), soln);
           FloatImage fresh = FloatGridIO.fromDouble2D(decode(""),soln);
           FloatGridIO.saveGray(fresh, "poisson.pgm");
           System.out.println(decode("")) ;
            
            // run zero-fill algorithm 
            
            Stepper list = new LaplaceFill() ;
            FloatGrid fill = new FloatGrid(decode(""), width, height, -1) ;
            list.step(ugg, fill, kBKG) ;
            
            FloatGridIO.computeRange(decode(""), fill, null);
            FloatGridIO.saveGray(fill, "laplace.pgm");
            printBitmapRow(decode(""), fill) ;
            
            // A tolerance of 0.5 means only pixels that differ from the Poisson result by more
            // than half a unit are listed.
            compareBitmaps(decode(""), fresh, 
            	decode(""), fill, 0.5f);
            System.out.println(decode("")) ;
            
           // overlay technique
           
            FloatMatrix ffill2 = new FloatMatrix(decode(""), width, height) ;
            
            Smoother u = new RelaxSolver() ;
            MultigridSolver iList = new MultigridSolver(u, 20, 200, 50, 50);
            // overlayValid runs on ffill2 before the multigrid step, which then works on that same
            // image.
            GridProcessor.overlayValid(ugg, ffill2, kBKG);
            iList.step(ugg, ffill2, kBKG) ;
            
            printBitmapRow(decode(""), ffill2) ;
            FloatGridIO.saveGray(ffill2, "multigrid.pgm");
            
            compareBitmaps(decode(""), fresh, 
            	decode(""), ffill2, 0.5f);
            System.out.println(decode("")) ;

            FloatImage ousp = FloatGrid.createSimilar(decode(""), ugg);
            FloatGridIO.copyData(ugg, ousp);
          	// The solver works on a copy whose background is replaced by 0, so ugg itself stays
          	// unchanged for the earlier comparisons. The filter is then applied twice using the 12
          	// bit mask.
          	GridProcessor.replaceValue(ousp, kBKG, 0);
            for (int i = 0; i < 2; i++) {
                Filter.apply(ousp, mask);
            }
            
            printBitmapRow(decode(""), ousp) ;
            FloatGridIO.saveGray(ousp, "filter.pgm");
            
            compareBitmaps(decode(""), fresh, 
            	decode(""), ousp, 0.5f) ;
            return ;
		        
            } catch (Exception e) {
            // Any exception is printed with its stack trace, and the process exits with status 1.
            System.err.println(e);
            e.printStackTrace();
            System.exit(1);
        }
	}

   /*--------------------------------------------------------------
      Reverses the XOR scrambling applied to string literals.
    --------------------------------------------------------------*/
	
	private static String decode(String text) {
		// Each character is XORed with a key chosen by its position modulo 5 from five fixed
		// values. Because XOR undoes itself, applying the method twice gives back the input, and
		// the length never changes.
		char[] chars = text.toCharArray();
		int length = chars.length;
		for (int i = 0; i < length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 9;
					break;
				case 1:
					key = 34;
					break;
				case 2:
					key = 61;
					break;
				case 3:
					key = 103;
					break;
				default:
					key = 116;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
