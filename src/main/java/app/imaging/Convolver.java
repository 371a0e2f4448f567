package app.imaging;

import app.Assert;
import java.text.NumberFormat;

/** Processing routines for one-dimensional separable filter
kernels. In most applications these are applied along
the X-axis (horizontal scanline), Y-axis (column), and T-axis (temporal). */
final public class Convolver {
    public static int verbosity = 1;
    public static NumberFormat numberFormat;
    public static NumberFormat extraFormat;
    
    static {
	numberFormat = NumberFormat.getInstance();
	numberFormat.setMinimumFractionDigits(3);
	numberFormat.setMaximumFractionDigits(3);
	numberFormat.setGroupingUsed(false);
    }

    /** Convolves in the horizontal (X) direction for the selected images.

<PRE>
outputs[i][y][x] = convolve( images[i][y][x-r] for r in [-n/2..n/2] )
</PRE>

Populates images in outputs, which must already be allocated, with the convolution of input
images inputs in the x-direction with the one-dimensional separable kernel
kernel of width 2n+1. The region processed is given by range, indexed as follows:
<UL>
<LI> range[0] --&gt; x (start, end inclusive)
<LI> range[1] --&gt; y (start, end inclusive)
<LI> range[2] --&gt; image (start, end inclusive)
</UL>

   @param inputs images to read
   @param range  regions to process
   @param kernel must have odd length
   @param outputs images to write
	 */	
    final public static void horizontalConvolve(
	FloatImage[] inputs, 
	int[][] range,
	double[] kernel,
	FloatImage[] outputs) {
	
	final int numInputs     = inputs.length;
	final int inputRows     = inputs[0].getHeight();
	final int inputCols     = inputs[0].getWidth();

	final int numOutputs    = outputs.length;
	final int outputRows    = outputs[0].getHeight();
	final int outputCols    = outputs[0].getWidth();
	
	Assert.check((kernel.length & 1) == 1);	    // must be odd

	final int kernelLength  = kernel.length;
	final int kernelWidth   = kernelLength / 2;  // [-width..width]

	// Unpack parameters
	final int xstart  = range[0][0];
	final int xend    = range[0][1];
	final int ystart  = range[1][0];
	final int yend    = range[1][1];
	final int istart  = range[2][0];
	final int iend    = range[2][1];
       

	if (verbosity > 1)
	    System.out.println(decode("") + numInputs + " " + inputRows + " " + inputCols + "\n" +
			       decode("")  + kernelLength + "\n" +
			       decode("") + numOutputs + " " + outputRows + " " + outputCols + decode("") +
			       istart + decode("") + iend + " " + ystart + decode("") + yend + " " +
			       xstart + decode("") + xend);

	for (int i = istart; i <= iend; i++) {
	    FloatGrid pin = (FloatGrid)inputs[i];
	    FloatGrid pout = (FloatGrid)outputs[i - istart];
	    float[] p = pin.getPixels(), q = pout.getPixels();

	    for (int x = xstart; x <= xend; x++) {
		for (int y = ystart; y <= yend; y++) {
		    int inputindex = inputCols * y + x - kernelWidth;
		    int outputindex = ((y - ystart) * outputCols) - xstart;
		    int xx = x - kernelWidth;
		    double sample = 0;
		    for (int k = 0; k < kernelLength; k++) {
			if (xx + k >= 0 && xx + k < inputCols) {
			    sample += kernel[k] * p[inputindex + k];
			    if (verbosity > 2 && (xx+k) % 3 == 0 && y % 4 == 0)
				System.out.println(decode("") + i + "" + y + "" +
				       (xx + k) + decode("") + k + decode("") + 
				       numberFormat.format(p[inputindex + k]) + " " +
				       numberFormat.format(kernel[k]));
			}
		    }
		    q[outputindex + x] = (float)sample;
		    if (verbosity > 1)
			System.out.println(decode("") + (i - istart) + "" +
			    (	y - ystart) + "" + (x - xstart) + decode("") + 
			    numberFormat.format(sample) + "\n");
		}
	    }
	}
    }

    /** Convolves in the vertical (Y) direction for the selected images.

<PRE>
outputs[i][y][x] = convolve( images[i][y-r][x] for r in [-n/2..n/2] )
</PRE>

Populates images in outputs, which must already be allocated, with the convolution of input
images inputs in the y-direction with the one-dimensional separable kernel
kernel of width 2n+1. The region processed is given by range, indexed as follows:
<UL>
<LI> range[0] --&gt; x (start, end inclusive)
<LI> range[1] --&gt; y (start, end inclusive)
<LI> range[2] --&gt; image (start, end inclusive)
</UL>

   @param inputs images to read
   @param range  regions to process
   @param kernel must have odd length
   @param outputs images to write
     */

    final public static void verticalConvolve(
	FloatImage[] inputs, 
	int[][] range,
	double[] kernel,
	FloatImage[] outputs) {
	
	final int numInputs     = inputs.length;
	final int inputRows     = inputs[0].getHeight();
	final int inputCols     = inputs[0].getWidth();

	final int numOutputs    = outputs.length;
	final int outputRows    = outputs[0].getHeight();
	final int outputCols    = outputs[0].getWidth();
	
	Assert.check((kernel.length & 1) == 1);	    // must be odd

	final int kernelLength  = kernel.length;
	final int kernelWidth   = kernelLength / 2;  // [-width..width]

	// Unpack parameters
	final int xstart  = range[0][0];
	final int xend    = range[0][1];
	final int ystart  = range[1][0];
	final int yend    = range[1][1];
	final int istart  = range[2][0];
	final int iend    = range[2][1];
       

	if (verbosity > 1)
	    System.out.println(decode("") + numInputs + " " + inputRows + " " + inputCols + "\n" +
			       decode("")  + kernelLength + decode("") +
			       decode("") + numOutputs + " " + outputRows + " " + outputCols + decode("")
			       + istart + decode("") + iend + " " + ystart + decode("") + yend + " " +
			       xstart + decode("") + xend);

	for (int i = istart; i <= iend; i++) {
	    FloatGrid pin = (FloatGrid)inputs[i];
	    FloatGrid pout = (FloatGrid)outputs[i - istart];
	    float[] p = pin.getPixels(), q = pout.getPixels();

	    for (int x = xstart; x <= xend; x++) {
		for (int y = ystart; y <= yend; y++) {
		    int yy = y - kernelWidth;
		    double sample = 0;
		    for (int k = 0; k < kernelLength; k++) {
			if (yy + k >= 0 && yy + k < inputRows) {
			    sample += kernel[k] * p[x + inputCols * (yy + k)];
			    if (verbosity > 2 && x % 3 == 0 && y % 4 == 0)
				System.out.println(decode("") + i + "" + (yy + k) +
				    "" + x + decode("") + k + decode("") +
				    numberFormat.format(p[x + inputCols*(yy+k)]) + " " +
				    numberFormat.format(kernel[k]));
			}
		    }
		    q[((y - ystart) * outputCols) + (x - xstart)] = (float)sample;
		    if (verbosity > 1)
			System.out.println(decode("") + (i - istart) + "" +
			       (y - ystart) + "" + (x - xstart) + decode("") + 
			       numberFormat.format(sample) + "\n");
		}
	    }
	}
    }

    /** Convolves in the temporal (T) direction for the selected images.

<PRE>
outputs[i][y][x] = convolve( images[i + r][y][x] for r in [-n/2..n/2] )
</PRE>

Populates images in outputs, which must already be allocated, with the convolution of input
images inputs in the t-direction with the one-dimensional separable kernel
kernel of width 2n+1. The region processed is given by range, indexed as follows:
<UL>
<LI> range[0] --&gt; x (start, end inclusive)
<LI> range[1] --&gt; y (start, end inclusive)
<LI> range[2] --&gt; image (start, end inclusive)
</UL>

   @param inputs images to read
   @param range  regions to process
   @param kernel must have odd length
   @param outputs images to write
     */

    final public static void temporalConvolve(
	FloatImage[] inputs, 
	int[][] range,
	double[] kernel,
	FloatImage[] outputs) {
	
	final int numInputs     = inputs.length;
	final int inputRows     = inputs[0].getHeight();
	final int inputCols     = inputs[0].getWidth();

	final int numOutputs    = outputs.length;
	final int outputRows    = outputs[0].getHeight();
	final int outputCols    = outputs[0].getWidth();
	
	Assert.check((kernel.length & 1) == 1);	    // must be odd
	
	final int kernelLength  = kernel.length;
	final int kernelWidth   = kernelLength / 2;  // [-width..width]

	// Unpack parameters
	final int xstart  = range[0][0];
	final int xend    = range[0][1];
	final int ystart  = range[1][0];
	final int yend    = range[1][1];
	final int istart  = range[2][0];
	final int iend    = range[2][1];
       
	if (verbosity > 1)
	    System.out.println(decode("") + numInputs + " " + inputRows + " " + inputCols + "\n" +
			       decode("")  + kernelLength + decode("") +
			       decode("") + numOutputs + " " + outputRows +" "+outputCols + decode("") +
			       istart + decode("") + iend + " " + ystart + decode("") + yend + " " +
			       xstart + decode("") + xend);

	for (int x = xstart; x <= xend; x++) {
	    for (int y = ystart; y <= yend; y++) {
		int inputindex = inputCols * y + x;
		int outputindex = ((y - ystart) * outputCols) - xstart + x;


		for (int i = istart; i <= iend; i++) {
		    int i0 = i - kernelWidth;
		    double sample = 0;

		    for (int k = 0; k < kernelLength; k++) {

			if (i0 + k >= 0 && i0 + k < numInputs) {
			    float[] p = ((FloatGrid)inputs[i0 + k]).getPixels();
			    sample += kernel[k] * p[inputindex];
			    if (verbosity > 2 && x % 3 == 0 && y % 4 == 0)
				System.out.println(decode("") +
				    (i0 + k) + "" + y + "" + x + decode("") + k +
				    decode("") + numberFormat.format(p[inputindex]) + " " +
				    numberFormat.format(kernel[k]) );
			}
		    }
		    float[] q = ((FloatGrid)outputs[i - istart]).getPixels();
		    q[outputindex] = (float)sample;
		    if (verbosity > 1)
			System.out.println(decode("") + (i - istart) + ""
			    + (y - ystart) + "" + (x - xstart) + decode("") +
			    numberFormat.format(sample) + "\n");
		
		}
	    }
	}
    }

    //-------------------------------------------------------------
    /** Convenience routines */

    /** Like horizontalConvolve, but returns newly allocated output images
of the same size as the input images.

   @see #horizontalConvolve(FloatImage[],int[][],double[],FloatImage[])
     */
    static public final FloatImage[] horizontalConvolveNew(
    	    FloatImage[] inputs,
    	    int[][] range,
    	    double[] kernel) {

    	int num = inputs.length;
    	int imgheight = inputs[0].getHeight();
    	int imgwidth  = inputs[0].getWidth();

    	// Allocate output images
    	FloatImage[] output = new FloatImage[num];
    	for (int i = 0; i < num; ++i) {
    		output[i] = new FloatGrid(decode("") + i, imgwidth, imgheight);
    	}

    	horizontalConvolve(inputs, range, kernel, output);
    	return output;
        }

    /** Like verticalConvolve, but returns newly allocated output images
of the same size as the input images.
     
   @see #verticalConvolve(FloatImage[],int[][],double[],FloatImage[]) 
    */
    public static final FloatImage[] verticalConvolveNew(
	FloatImage[] inputs, 
	int[][] range,
	double[] kernel) {
	
	int num       = inputs.length;
	int imgheight = inputs[0].getHeight();
	int imgwidth  = inputs[0].getWidth();

	// Allocate output images
	FloatImage[] output = new FloatImage[num];
	for (int i = 0; i < num; ++i) {
	    output[i] = new FloatGrid(decode("") + i, imgwidth, imgheight);
	}

	verticalConvolve(inputs, range, kernel, output);
	return output;
    }

    /** Like temporalConvolve, but returns a newly allocated array of output images.
The bounds of the output images correspond to the range of the convolution,
not the size of the input images.
    */
    public static final FloatImage[] temporalConvolveNew(
	FloatImage[] inputs, 
	int[][] range,
	double[] kernel) {

	int xWidth = 1 + (range[0][1] - range[0][0]);
	int yHeight = 1 + (range[1][1] - range[1][0]);
	int num  = 1 + (range[2][1] - range[2][0]);

	// Allocate output images
	FloatImage[] output = new FloatImage[num];
	for (int i = 0; i < num; ++i) {
	    output[i] = new FloatGrid(decode("") + i, xWidth, yHeight);
	}

	temporalConvolve(inputs, range, kernel, output);
	return output;
    }

    // XOR-decodes an embedded string constant
    private static String decode(String s) {
	char[] chars = s.toCharArray();
	int length = chars.length;
	for (int i = 0; i < length; i++) {
	    int key;
	    switch (i % 5) {
		case 0:
		    key = 53;
		    break;
		case 1:
		    key = 94;
		    break;
		case 2:
		    key = 48;
		    break;
		case 3:
		    key = 47;
		    break;
		default:
		    key = 74;
		    break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	}
	return new String(chars);
    }

}
