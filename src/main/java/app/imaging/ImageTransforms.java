/*
 * Computes corner maps from multi-band grids. For each band, five-point first derivatives are
 * taken along rows (x) and down columns (y); their squares and cross product are
 * Gaussian-smoothed, averaged over bands and turned into a Harris or Shi/Tomasi response per
 * pixel. computeCornerMap chains filterRowsToFloat, filterBandsToFloat and harrisResponse in that
 * order, and findCorners then keeps thresholded 3x3 local maxima sorted strongest first. The
 * short-output filters and the run methods are command-line drivers that read images, filter,
 * normalize and write results. Every filter shares the static coefficients table and handles the
 * two outer rows or columns with fixed one- and two-pixel formulas.
 */
package app.imaging;

import app.Assert;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import numeric.MathUtil;

public class ImageTransforms {



   /*
       Approximate a 1st derivative by convolving with [-1/12  2/3   0 -2/3   1/12].
   */
   static float coefficients[] = {
     0.083333336f, -0.6666667f,  0.f,  0.6666667f, -0.083333336f
   };

   /**
    * Runs filterRow on each input/output pair by index, so output must have at least as many
    * entries as input. The taps are applied as coefficients[ii] times in[col-2+ii], giving
    * (in[c-2] - 8 in[c-1] + 8 in[c+1] - in[c+2]) / 12; for a ramp in[k] = 10k this yields 10, the
    * slope.
    */
   public static void filterRows( Grid input[], Grid output[] ) {
      for( int ii=0, len=input.length; ii < len; ii++ ) {
         // Prints a fixed label followed by the grid's name before each image is filtered.
         System.out.println(decode("") + input[ii].getName());
         filterRow( input[ii], output[ii] );
      }
   }

 //////////////////////////////////////////////////////////
 //    Filter the rows of the input image
 //////////////////////////////////////////////////////////
   public static void filterRow( Grid input, Grid output ) {

     ImageConverter.checkSize( input, output );
     final int height = input.getHeight();
     final int width = input.getWidth();
     // One input and one output row buffer are reused for every row; each row is read, filtered
     // and written back before the next is read.
     short in[] = input.newRow(), out[] = output.newRow();
     for( int row=0; row<height; ++row ) {
       input.readRegion( 0, row, width - 1, row, in );
       // Only columns 2 to width-3 have two neighbours on each side for the five-tap sum; the four
       // edge columns are set after this loop.
       for( int col=2, end = width - 2; col<end; ++col ) {
         float acc = 0.f;
         int start = col - 2;
         for( int ii=0, len = coefficients.length; ii<len; ii++ ) {
           acc += coefficients[ii] * in[start + ii];
         }
         // Adding 0.5 before the short cast rounds non-negative sums to nearest, but the cast
         // truncates toward zero, so -2.7 becomes -2.2 and then -2.
         out[col] = (short) (acc + 0.5f);
       }
       // Edge columns fall back to a one-sided difference at 0 and width-1 and half a central
       // difference at 1 and width-2, cast without the 0.5 offset; in[2] and in[width-3] require a
       // width of at least 3.
       out[0] = (short) (in[1] - in[0]);
       out[1] = (short) ( 0.5f*(in[2] - in[0]) );
       out[width - 1] = (short) (in[width-1] - in[width-2]);
       out[width - 2] = (short) (0.5f*(in[width-1] - in[width-3]));
       output.writeRegion( 0, row, width - 1, row, out );
     }

   }


   /**
    * Float form of filterRow with the same taps and edge formulas, but with no size check and no
    * rounding to short. The array from output.getData() serves as the row buffer, so it must hold
    * at least width values.
    */
   public static void filterRowToFloat( Grid input,  FloatImage output ) {
     final int height = input.getHeight();
     final int width = input.getWidth();
     short in[] = input.newRow();
     float out[] = output.getData();

     for( int row=0; row<height; ++row ) {
       input.readRegion( 0, row, width - 1, row, in );

       for( int col=2, end = width - 2; col<end; ++col ) {
         float acc = 0.f;
         int start = col - 2;
         for( int ii=0, len = coefficients.length; ii<len; ii++ ) {
           acc += coefficients[ii] * in[start + ii];
         }
         out[col] = acc + 0.5f;
       }
       out[0] = in[1] - in[0];
       out[1] = 0.5f*(in[2] - in[0]);
       out[width - 1] = in[width-1] - in[width-2];
       out[width - 2] = 0.5f*(in[width-1] - in[width-3]);

       output.writeRegion( 0, row, width - 1, row, out );
     }
     
   }

   /**
    * Fills each output with the horizontal (x) derivative of the input at the same index;
    * harrisResponse takes these as dx.
    */
   public static void filterRowsToFloat( Grid input[], FloatImage output[] ) {

     for( int ii=0, len=input.length; ii < len; ii++ )
       ImageTransforms.filterRowToFloat(input[ii], output[ii]);
   }

   /**
    * Applies the vertical five-tap derivative to each input/output pair by index.
    */
   public static void filterBands( Grid input[], Grid output[] ) {
      for( int ii=0, len=input.length; ii < len; ii++ )
         filterBandsRow( input[ii], output[ii] );
   }

 //////////////////////////////////////////////////////////
 //   Filter the input image by bands
 //////////////////////////////////////////////////////////
   public static void filterBandsRow( Grid input, Grid output ) {
     // Uses the same taps as filterRow, but down each column: for output row line the five buffers
     // hold input rows line-2 to line+2, so the result is positive where values grow downward.
     ImageConverter.checkSize( input, output );
     final int height = input.getHeight();
     final int width = input.getWidth();
     short in0[] = input.newRow(), in1[] = input.newRow(), in2[] = input.newRow(), in3[] = input.newRow(), in4[] = input.newRow();
     short out[] = output.newRow();

     // Rows 0 to 3 are read before the loop, so the input needs at least four rows; each pass then
     // reads only the one new row, line+2.
     input.readRegion( 0, 0, width - 1, 0, in0 );
     input.readRegion( 0, 1, width - 1, 1, in1 );
     input.readRegion( 0, 2, width - 1, 2, in2 );
     input.readRegion( 0, 3, width - 1, 3, in3 );

     for( int line=2, limit = height-2; line<limit; ++line ) {

       input.readRegion( 0, line + 2, width - 1, line + 2, in4 );

       for( int col=0; col<width; ++col ) {
         float acc = 0.f;
         acc += coefficients[0] * in0[col];
         acc += coefficients[1] * in1[col];
         acc += coefficients[2] * in2[col];
         acc += coefficients[3] * in3[col];
         acc += coefficients[4] * in4[col];
         out[col] = (short) (acc + 0.5f);
       }
       output.writeRegion( 0, line, width - 1, line, out );

       // rotate the read buffers

       short t[] = in0;
       // Rotating the references makes in0..in3 the next four rows and hands the oldest buffer to
       // in4 for the next read, so no pixel data is copied.
       in0 = in1;
       in1 = in2;
       in2 = in3;
       in3 = in4;
       in4 = t;
     }

     //
     // take care of the first band of rows
     //

     // read the first rows for the top edge

     input.readRegion( 0, 0, width - 1, 0, in0 );
     // The rotation left the buffers holding lower rows, so rows 0 to 2 are read again before the
     // top edge rows are computed.
     input.readRegion( 0, 1, width - 1, 1, in1 );
     input.readRegion( 0, 2, width - 1, 2, in2 );

      //
      // first row
      //
      for( int col = 0; col < width; col++ )
          out[ col ] = (short) (in1[col] - in0[col]);
      // Row 0 gets the forward difference row1 - row0 without rounding, while row 1 gets half the
      // central difference plus 0.5 before truncation.
      output.writeRegion( 0, 0, width - 1, 0, out );

      //
      // second row
      //
      for( int col = 0; col < width; col++ )
          out[ col ] = (short) ( 0.5f*(in2[col] - in0[col]) + 0.5f);
      output.writeRegion( 0, 1, width - 1, 1, out );


      // fill the buffers in preparation for the final lines

      input.readRegion( 0, height - 3, width - 1, height - 3, in0 );
      // After these reads in0, in1 and in2 hold the last three rows, height-3 to height-1, for the
      // backward difference and the halved central difference.
      input.readRegion( 0, height - 2, width - 1, height - 2, in1 );
      input.readRegion( 0, height - 1, width - 1, height - 1, in2 );

      //
      // last row
      //
      for( int col = 0; col < width; col++ )
          out[col] = (short) (in2[col] - in1[col]);
      output.writeRegion( 0, height - 1, width - 1, height - 1, out );

      //
      // second-to-last row
      //
      for( int col = 0; col < width; col++ )
          out[col] = (short) ( 0.5f*(in2[col] - in0[col]) + 0.5f);
      output.writeRegion( 0, height - 2, width - 1, height - 2, out );
   }

   /**
    * Fills each output with the vertical (y) derivative of the input at the same index;
    * harrisResponse takes these as dy.
    */
   public static void filterBandsToFloat( Grid input[], FloatImage output[] ) {

     for( int ii=0, len=input.length; ii < len; ++ii ) {
       filterBandRowToFloat( input[ii], output[ii] );
     }
   }

   /**
    * Float form of filterBandsRow with the same row order and edge handling; output.getData()
    * serves as the row buffer, so it must hold at least width values.
    */
   public static void filterBandRowToFloat( Grid input, FloatImage output ) {
     final int height = input.getHeight();
     final int width = input.getWidth();
     short in0[] = input.newRow(), in1[] = input.newRow(), in2[] = input.newRow(), in3[] = input.newRow(), in4[] = input.newRow();
     float out[] = output.getData();

     input.readRegion( 0, 0, width - 1, 0, in0 );
     input.readRegion( 0, 1, width - 1, 1, in1 );
     input.readRegion( 0, 2, width - 1, 2, in2 );
     input.readRegion( 0, 3, width - 1, 3, in3 );

     for( int line=2, limit = height-2; line<limit; ++line ) {

       input.readRegion( 0, line + 2, width - 1, line + 2, in4 );

       for( int col=0; col<width; ++col ) {
         float acc = 0.f;
         acc += coefficients[0] * in0[col];
         acc += coefficients[1] * in1[col];
         acc += coefficients[2] * in2[col];
         acc += coefficients[3] * in3[col];
         acc += coefficients[4] * in4[col];
         out[col] = acc + 0.5f;
       }
       output.writeRegion( 0, line, width - 1, line, out );

       // rotate the read buffers

       short t[] = in0;
       in0 = in1;
       in1 = in2;
       in2 = in3;
       in3 = in4;
       in4 = t;
     }

     //
     // take care of the first band of rows
     //

     // read the first rows for the top edge

     input.readRegion( 0, 0, width - 1, 0, in0 );
     input.readRegion( 0, 1, width - 1, 1, in1 );
     input.readRegion( 0, 2, width - 1, 2, in2 );

      //
      // first row
      //
      for( int col = 0; col < width; col++ )
          out[ col ] = in1[col] - in0[col];
      output.writeRegion( 0, 0, width - 1, 0, out );

      //
      // second row
      //
      for( int col = 0; col < width; col++ )
          out[ col ] = 0.5f*(in2[col] - in0[col]) + 0.5f;
      output.writeRegion( 0, 1, width - 1, 1, out );


      // fill the buffers in preparation for the final lines

      input.readRegion( 0, height - 3, width - 1, height - 3, in0 );
      input.readRegion( 0, height - 2, width - 1, height - 2, in1 );
      input.readRegion( 0, height - 1, width - 1, height - 1, in2 );

      //
      // last row
      //
      for( int col = 0; col < width; col++ )
          out[col] = in2[col] - in1[col];
      output.writeRegion( 0, height - 1, width - 1, height - 1, out );

      //
      // second-to-last row
      //
      for( int col = 0; col < width; col++ )
          out[col] = 0.5f*(in2[col] - in0[col]) + 0.5f;
      output.writeRegion( 0, height - 2, width - 1, height - 2, out );
   }

   //********
   //***    Pass in 2 lists of sibling images coming from the x- and y-derivative filters,
   //***    generate the output image as result of the Harris or Shi/Tomasi transforms
   //********
   public static void harrisResponse( FloatImage dx[], FloatImage dy[], int smoothcount, boolean doHarris, int border, FloatImage output ) {
     // All sizes come from dx[0], and every dx and dy image is read with that width and height; dy
     // must hold as many images as dx.
     int height = dx[0].getHeight(), width = dx[0].getWidth();
     int count = dx.length;
     float countf = count;
     Assert.check( dy.length == count );
     FloatGridIO.checkSameSize( dx[0], dy[0] );

     // Three sibling lists of count images hold, per band, the squared x derivative, the squared y
     // derivative and their product.
     FloatImage gx2[] = dx[0].createSiblings( decode(""), dx[0].getWidth(), dx[0].getHeight(), dx.length );
     FloatImage gy2[] = dy[0].createSiblings( decode(""), dy[0].getWidth(), dy[0].getHeight(), dy.length );
     FloatImage gxy[] = dx[0].createSiblings( decode(""), dx[0].getWidth(), dx[0].getHeight(), dx.length );
     // The row buffers are the data arrays returned by getData on the first image of each list,
     // reused for every band and row.
     float gxbuf[] = dx[0].getData(), gybuf[] = dy[0].getData(), gxybuf[] = gxy[0].getData();
     float gxsqbuf[] = gx2[0].getData(), gysqbuf[] = gy2[0].getData();

     //
     //***   Compute, write products of 1st derivatives
     //
     for( int row=0; row<height; ++row ) {
       // Each band's derivative rows are read into the same buffers, and the three products are
       // written to that band's images before the next band is read.
       for( int im=0; im<count; ++im ) {
         dx[im].readRegion( 0, row, width - 1, row, gxbuf );
         dy[im].readRegion( 0, row, width - 1, row, gybuf );
         // squares and cross product of the derivatives
         for( int x=0; x<width; ++x ) {
           float t = gxbuf[x];
           gxsqbuf[x] = t * t;
           t = gybuf[x];
           gysqbuf[x] = t * t;
           gxybuf[x] = gxbuf[x] * gybuf[x];
         }
         gx2[im].writeRegion( 0, row, width - 1, row, gxsqbuf );
         gy2[im].writeRegion( 0, row, width - 1, row, gysqbuf );
         gxy[im].writeRegion( 0, row, width - 1, row, gxybuf );
       }
     }

     //
     //***   Smooth the products
     //
     FloatImage t1[] = null;
     FloatImage t2[] = null;
     // filterMatrix is applied smoothcount times to each product image, and the results are read
     // back from those same images below; a count of 0 leaves the raw products.
     for( int im=0; im<count; ++im ) {
       for( int ii=0; ii < smoothcount; ii++ ) {
         KernelFilter.filterMatrix( gx2[im], ImageKernels.GAUSSIAN_KERNEL, false );
         KernelFilter.filterMatrix( gxy[im], ImageKernels.GAUSSIAN_KERNEL, false );
         KernelFilter.filterMatrix( gy2[im], ImageKernels.GAUSSIAN_KERNEL, false );
       }
     }

     //
     //***********************************************************
     //*** a, b, c are the smoothed derivative products,
     //*** averaged over all the images
     //***
     //*** Matrix:     /  a   c  \
     //***             \  c   b  /
     //************************************************************
     //
     float gbuf[] = output.getData();
     float eigen[] = new float[2];
     float a=0.f, b=0.f, c=0.f, local=0.f;
     // Per-band row arrays hold every band's products for the current row at once, so the values
     // at one column can be summed across bands.
     float gxsqtemp[][] = new float[count][width];
     float gxytemp[][] = new float[count][width];
     float gysqtemp[][] = new float[count][width];
     // read buffer of derivatives
     for( int row=0; row<height; ++row ) {
       for( int im=0; im<count; ++im ) {
         gx2[im].readRegion( 0, row, width - 1, row, gxsqtemp[im] );
         gy2[im].readRegion( 0, row, width - 1, row, gysqtemp[im] );
         gxy[im].readRegion( 0, row, width - 1, row, gxytemp[im] );
       }
       for( int col=0; col<width; ++col ) {
         a = b = c = 0.f;
         for( int im=0; im<count; ++im ) {
           a += gxsqtemp[im][col];
           b += gysqtemp[im][col];
           c += gxytemp[im][col];
         }
         // Dividing by the band count gives the mean tensor entries; with a single band they equal
         // that band's values.
         a = a / countf;
         b = b / countf;
         c = c / countf;

         // Harris uses det - 0.04 trace squared: for a=4, b=1, c=0 this is 4 - 0.04*25 = 3, while
         // an edge such as a=4, b=0, c=0 gives -0.64. Shi/Tomasi keeps the smaller eigenvalue,
         // which is 1 and 0 in those two cases.
         if( doHarris ) {
           //*** Harris
           float det = a * b - c * c;
           float trace = a + b;
           local = det - 0.04f * (trace * trace);
         } else {
           //*** Shi
           MathUtil.eigenvalues2x2( a, c, b, eigen );
           // The check requires eigenvalues2x2 to put the larger value first, so eigen[1] is the
           // smaller one.
           Assert.check( eigen[0] >= eigen[1] );
           local = eigen[1];
         }
         // gbuf is the output's own data array, reused as the row buffer; each finished row is
         // written before the next row overwrites the buffer.
         gbuf[col] = local;
       }
       output.writeRegion( 0, row, width - 1, row, gbuf );
     }

     //
     //***   Zero out margins
     //
     if( border > 0 )
       zeroBorders( output, border );

     //
     //*** Normalize the Shi/Tomasi response
     //
     if( ! doHarris ) {
       FloatGridIO.normalize(output);
     }
   }

   /**
    * Fills four strips with zero using inclusive corners; with width 100 and border 5 these are
    * columns 0-4 and 95-99 plus rows 0-4 and the last five rows. The corner blocks are filled
    * twice. A border wider than the image would put the coordinates out of range.
    */
   public static void zeroBorders( FloatImage image, int border ) {
     int width = image.getWidth(), height = image.getHeight();
     image.fillRegion( 0, 0, border - 1, height - 1,  0.f );
     image.fillRegion( width - border, 0, width - 1, height - 1,  0.f );
     image.fillRegion( 0, 0, width - 1, border - 1,  0.f );
     image.fillRegion( 0, height - border, width - 1, height - 1,  0.f );
   }

   /**
    * Builds two float image lists from the inputs, fills the first with x derivatives and the
    * second with y derivatives, and returns the Shi/Tomasi response with a five-pixel zeroed
    * border.
    */
   static public FloatImage computeCornerMap( Grid in0[], int smoothcount ) {

     FloatImage in[] = FloatGrid.createFromImages( decode(""), in0 );
     FloatImage out[] = FloatGrid.createFromImages( decode(""), in0 );
     filterRowsToFloat(in0, in);
     filterBandsToFloat(in0, out);
     // Nulling the parameter drops only this method's reference; the caller's array is left
     // untouched.
     in0 = null;

     // The response image is sized from the first derivative image, so all bands are expected to
     // share its dimensions.
     final FloatGrid gResponse = new FloatGrid( decode(""), in[0].getWidth(), in[0].getHeight() );
     boolean doHarris = false;  // Do Harris, if false do Shi/Tomasi
     int border = 5;  // Zero out margin with border elements
     harrisResponse( in, out, smoothcount, doHarris, border, gResponse );
     in = null;
     out = null;
     return gResponse;
   }

   //////////////////////////////////////////////////////////
   //   Read the input image, compute its corner map
   //   and write it to the output file
   //////////////////////////////////////////////////////////
   static public void run(final String args[]) throws Exception {
     // Exactly two arguments, the input and output file, are required; otherwise a message goes to
     // stderr and the process exits with status 1.
     if(args.length != 2) {
       System.err.println(decode(""));
       System.exit(1);
     }
     String infile = args[0], outfile = args[1];

     //*** Read multiple images
     final Grid in0[] = ImageConverter.readAuto(infile);

     // Three Gaussian passes smooth the derivative products before the response is formed.
     final int smoothcount = 3;
     FloatImage gResponse = computeCornerMap( in0, smoothcount );
     // The range is computed on the raw response before normalize rescales it and toShortImage
     // converts it for writing.
     FloatGridIO.computeRange(decode(""), gResponse, null );
     FloatGridIO.normalize(gResponse);

     ImageConverter.writeSingle( FloatGridIO.toShortImage( gResponse ), outfile );
   }

   //********
   //***   Return a list of corners found using the Shi/Tomasi response
   //***           images[]   -- bands of original image to process (use rows/bands filters)
   //***           smoothcount -- count of smoothing convolutions, used to filter Grid *products*
   //***           threshhold  -- cutoff point for "corner" (0.-detect all, 1.-detect none)
   //********
   static public ArrayList findCorners( Grid images[], int smoothcount, float threshold ) {  // threshhold normalized to 1.f
     // Scans the normalized Shi/Tomasi map for 3x3 local maxima at or above the threshold and
     // returns them as CornerPoints, strongest first.
     int height = images[0].getHeight(), width = images[0].getWidth();
     final int maxx = width - 1;
     final FloatImage gResponse = computeCornerMap( images, smoothcount );
     FloatGridIO.normalize(gResponse);
     final ShortGrid out = new ShortGrid( decode(""), width, height, -1 );

     //***   Interest operation and selection
     float window[] = new float[9];

     ArrayList<CornerPoint> pts = new ArrayList<CornerPoint>(10000);
     // threshold is scaled by MAX_LEVEL, so 0.5 gives a cutoff of 2047.5 on the normalized
     // response.
     final float thresh = threshold * FloatImage.MAX_LEVEL;
     // Row 0, column 0, the last row and the last column are skipped so that the 3x3 window always
     // lies inside the image.
     for( int row = 1; row < height - 1; row++ ) {
       for( int col = 1; col < maxx; col++ ) {
         // Index 4 is the centre of the nine values whether readRegion fills the window by rows or
         // by columns.
         gResponse.readRegion( col-1, row-1, col+1, row+1, window );
         float maxval = window[4];
         // cutoff, cheaper test
         if( maxval < thresh ) continue;
         // Only a strictly larger neighbour rejects the centre, so equal values on a plateau are
         // all reported; comparing the centre with itself never rejects it.
         boolean isMax = true;
         for( int ii=0; ii < 9; ii++ ) {
             if( window[ii] > maxval ) {
               isMax = false;
               break;
             }
         }
        if( isMax )
            pts.add( new CornerPoint( col, row, maxval ) );
       }
     }
     // compareTo orders by descending strength, so the strongest corners come first; ties keep
     // their scan order because Collections.sort is stable.
     Collections.sort(pts);
     System.out.println(decode("") + pts.size() + decode(""));
     System.out.println(decode(""));
     // At most the 20 strongest corners are printed, while the returned list holds all of them.
     int ii=0, max=20;
     for( ; ii<max && ii<pts.size(); ii++ ) {
       CornerPoint pt = pts.get(ii);
       System.out.println(pt.x + " " + pt.y + " " + pt.strength);
     }

     return pts;
   }

   //*** Filter the rows or bands of the factory's images
   static public void runPipeline(final String args[]) throws Exception {

     // Expects one argument naming the filter. "rows" applies filterRow and "bands" applies
     // filterBandsRow; any other value leaves every image unfiltered.
     System.out.println(decode(""));
     if(args.length != 1) {
       System.err.println(decode(""));
       System.err.println(decode(""));
       System.exit(1);
     }

     final ImageSource inB = new VelvaNix.NativeGridFactory();
     // The source is opened before its images are fetched and closed only after all filtering is
     // done.
     inB.open();

     // Both lists come from getImages, and each output grid is paired with the input at the same
     // index.
     Grid inimg[] = inB.getImages();
     Grid outimg[] = inB.getImages();

     System.out.print(decode(""));
     for( int ii=0; ii < inimg.length; ii++ ) {
       System.out.print(" " + inimg[ii].getName() + " " + inimg[ii].getWidth() + " " + inimg[ii].getHeight());
       System.out.print(decode("") + outimg[ii]);
     }

     System.out.println("");

     for( int ii=0; ii < inimg.length; ii++ ) {
       if( args[0].equals("rows") ) {
         filterRow( inimg[ii], outimg[ii] );
         // Each filtered grid is normalized first, and its range is computed afterwards.
         ImageConverter.normalize(outimg[ii]);
         ImageConverter.computeRange(decode(""), outimg[ii], null);
       }
       else if( args[0].equals("bands") ) {
         filterBandsRow( inimg[ii], outimg[ii] );
         ImageConverter.normalize(outimg[ii]);
         ImageConverter.computeRange(decode(""), outimg[ii], null);
       }
     }

     inB.close();
   }

   //////////////////////////////////////////////////////////
   //   Filter the rows of the first input image
   //   with the 5-point 1st derivative
   //////////////////////////////////////////////////////////
   static public void runFirstBandFiltering(final String args[]) throws IOException {
     // args[0] is read without a length check, so an empty argument array throws
     // ArrayIndexOutOfBoundsException.
     Grid[] in = ImageConverter.readPnm(args[0]);
     // Only the first grid of the file is wrapped in a one-element array, so only that band is
     // filtered and written.
     Grid[] first = new Grid[1];
     first[0] = in[0];
     Grid[] out = ImageConverter.createBlanks(decode(""), first);

     filterRows( first, out );
     ImageConverter.normalize(out[0]);
     ImageConverter.computeRange(decode(""), out[0], null);

     ImageConverter.writePpm( out, decode("") );
   }

   //////////////////////////////////////////////////////////
   //   Filter the rows of the input images
   //   with the 5-point 1st derivative
   //////////////////////////////////////////////////////////
   static public void runFiltering(final String args[]) throws IOException {
     Grid[] in = ImageConverter.readPnm(args[0]);
     Grid[] out = ImageConverter.createBlanks(decode(""), in);

     filterRows( in, out );
     // out[0] to out[2] are normalized, so the file must yield at least three grids, but only the
     // range of out[0] is computed.
     ImageConverter.normalize(out[0]);
     ImageConverter.normalize(out[1]);
     ImageConverter.normalize(out[2]);
     ImageConverter.computeRange(decode(""), out[0], null);

     ImageConverter.writePpm( out, decode("") );
   }

   //////////////////////////////////////////////////////////
   //   MAIN   compute the corner map of an image file
   //////////////////////////////////////////////////////////
   public static void main(final String args[]) {
     // Exceptions from run are printed and not rethrown, so main returns normally after a failure.
     try {
       run(args);
     }
     catch(Exception e) {
       e.printStackTrace();
       System.out.flush();
       System.err.println(e);
     }
   }

   // XOR-decodes an obfuscated string constant
   private static String decode(String s) {
     // Each character is XORed with one of five keys chosen by its index modulo 5; passing the
     // result through again restores the input.
     char[] chars = s.toCharArray();
     for( int ii=0, len=chars.length; ii < len; ii++ ) {
       int key;
       switch( ii % 5 ) {
         case 0:
           key = 71;
           break;
         case 1:
           key = 25;
           break;
         case 2:
           key = 112;
           break;
         case 3:
           key = 90;
           break;
         default:
           key = 47;
           break;
       }
       chars[ii] = (char) (chars[ii] ^ key);
     }
     return new String(chars);
   }
}
