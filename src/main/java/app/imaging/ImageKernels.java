package app.imaging;

import app.Assert;
import VelvaNix.NativeGridFactory;

//
// Image Processing Utilities
//
// Convolution and filtering kernels
//

public class ImageKernels {
    
    static final int	ZERO	= 0;
    
    // Convolution kernel helpers
    /*
        5x5 'Gaussian' kernel

        0.0025 0.0125 0.0200 0.0125 0.0025
        0.0125 0.0625 0.1000 0.0625 0.0125
        0.0200 0.1000 0.1600 0.1000 0.0200
        0.0125 0.0625 0.1000 0.0625 0.0125
        0.0025 0.0125 0.0200 0.0125 0.0025
    */



    public static float[][] GAUSSIAN_KERNEL = new float[][] {
                {0.0025f, 0.0125f, 0.0200f, 0.0125f, 0.0025f},
                {0.0125f, 0.0625f, 0.1000f, 0.0625f, 0.0125f},
                {0.0200f, 0.1000f, 0.1600f, 0.1000f, 0.0200f},
                {0.0125f, 0.0625f, 0.1000f, 0.0625f, 0.0125f},
                {0.0025f, 0.0125f, 0.0200f, 0.0125f, 0.0025f}
    };



    public static float[][] createUniform (int columns, int rows) {
        // Create a uniform Columns by rows kernel

        int		count;
        float[][]	kernel;
        
        count = columns * rows;
        
        kernel = new float[rows][columns];

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                // Normalize uniform kernel.

                kernel[y][x] = 1.0f / count;
            }
        }
 
        return kernel;
    }



    public static float[][] getGaussianKernel () {
        return GAUSSIAN_KERNEL;
    }



    //
    // Separable weightings
    //
    // These are symmetric about their peak value.
    //
    // The outer product of two of these is a bell-shaped
    // 2D kernel.
    //

    private static final float[] BINOMIAL_WEIGHTS = 
    {0.0625F, 0.2500F, 0.3750F, 0.2500F, 0.0625F};

    public static final float[] getBinomialWeights () {
        return BINOMIAL_WEIGHTS;
    }




    public static float[][] createBinomialKernel () {
        //
        // This 2D kernel is the outer product of the binomial weights
        // with themselves.
        //

        float[][]	kernel = new float[5][5];
        float[] 	weights = getBinomialWeights(); 

        Assert.check(weights.length == 5);

        for (int y = 0; y < 5; y++) {	
            for (int x = 0; x < 5; x++) {
                kernel[y][x] = weights[y] * weights[x];
            }
        }
        return kernel;
    }
    
    //
    // Gaussian weights
    //
    // Weights are nonnegative and approximately bell-shaped
    //


    public static float[] createGaussianWeights (int degree) {
        // Weighting factor - rolloff point
        double  	alpha;		
        int		half;
        float[]	weights;
        float	acc;
        double	nx;

        alpha = Math.sqrt(-Math.log(0.1));

        Assert.check((degree & 1) == 1);

        half = degree / 2;

        weights = new float[degree];
        acc = 0;

        for (int s = 0; s < degree; s++) {


            // -alpha .. alpha
            nx = (float)(s - half) / half * alpha;		

            // Collect weight
            weights[s] = (float)Math.exp(-(nx * nx));

            // Collect total
            acc += weights[s];
        }
 
        // Normalize
        for (int s = 0; s < degree; s++) {
            weights[s] /= acc;
        }
 
        return weights;
    }


    public static float[][] createSeparableGaussian (int columns, int rows) {
        float[]		xWeights;
        float[]		yWeights;
        float[][]	kernel;
        float	  	sum = 0.0F;

        xWeights = createGaussianWeights(columns);
        yWeights = createGaussianWeights(rows);

        kernel = new float[rows][columns];


        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                kernel[y][x] = xWeights[x] * yWeights[y];
                sum+= kernel[y][x];
            }
        }

        // Normalize
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                kernel[y][x] = xWeights[x] * yWeights[y];
                kernel[y][x] /= sum;
            }
        }
        return kernel;
    }


    public static float[][] createInverseDistanceKernel (int radius, float factor) {
        // Diameter or side length
        int		side;	
        float[][]	kernel;	
        float		inverse;

        side = radius + radius + 1;

        kernel = new float[side][side];


        for (int y = -radius; y <= radius; y++) {
            for (int x = -radius; x <= radius; x++) {
                // Avoid infinity singularity

                inverse = 1;	

                if (x != 0 || y != 0) {
                    inverse = (float) Math.pow((1.0 / (1 + Math.sqrt(x * x + y * y))), factor);
                }

                kernel[y + radius][x + radius] = inverse;
            }
        }

        normalize(kernel);
 
        return kernel;
    }

    


    public static void normalize (float[][] kernel) {
        int	height;
        int	width;
 
        float	sum = 0.0F;
        float	factor;
        
        height = kernel.length;
        width = kernel[0].length;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                sum += kernel[y][x];
            }
        }
        
        // Scale by the reciprocal of the sum
        factor = 1 / sum;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                kernel[y][x] *= factor;
            }
        }
    }


    public static void applyKernel3x3 (Grid image, float[] kernel, boolean dynamic) { 
        // Convolve with a 3x3 kernel stored column by column

        int 	width;	

        // Input line buffers
        short[]	previous;
        short[]	current;
        short[]	next;

        // Output line buffer
        short[]	output;	

        // Buffer recycled by the sliding window
        short[]	spare;

        int	y;
        int	u;	

        float	acc; 

  
        width = image.getWidth();
        
        previous = image.newRow();
        current = image.newRow();
        next = image.newRow();

        output = image.newRow();

        y = 0;

        // Populate input register set
        image.readRegion(0, y, width - 1, y, previous);

        // Read from first line
        
        image.readRegion(0, y, width - 1, y, current);

        for (; y < image.getHeight(); y++) {

            // Read ahead one line

            u = y + 1;

            if (u >= image.getHeight()) {
                u = image.getHeight() - 1;
            }

            image.readRegion(0, u, width - 1, u, next);

            // Convolve row centered at above input registers

            for (int x = 0; x < width; x++) {
                acc = 0;

                u = x - 1;

                // Check on border if no neighbor to 'west'

                if (u == -1) {
                    u = 0;
                }

                // Apply west column weights
                
                acc += kernel[0] * previous[u] + kernel[1] * current[u] + kernel[2] * next[u];

                u = x;

                // Apply central column weights
                
                acc += kernel[3] * previous[u] + kernel[4] * current[u] + kernel[5] * next[u];

                u++;

                // Check on border if no neighbor to 'east'

                if (u == width) {
                    u--;
                }

                // Apply east column weights
                
                acc += kernel[6] * previous[u] + kernel[7] * current[u] + kernel[8] * next[u];

                if (dynamic) {
                    // Clamp to the sample range

                    if (acc < 0) {
                        acc = 0;
                    } else if (acc > 4095.0F) {
                        acc = 4095.0F;
                    }
                }

                output[x] = (short) acc;
            }

            // Store output               

            image.writeRegion(0, y, width - 1, y, output);

            // Sliding window on input lines

            spare = previous;
            previous = current;
            current = next;
            next = spare;
        }
    }
 


    public static void applyKernel3x3Flat (Grid image, float[] flat, 
      int columns, int rows, boolean dynamic) {

        //
        // Unpack a row-major kernel and convolve with it
        //
 	

        float[][] kernel;
        int	i;	

        kernel = new float[rows][columns];

        i = 0;

        for (int y = 0; y < rows; y++) {

            for (int x = 0; x < columns; x++) {

                kernel[y][x] = flat[i];

                i++;
            }
        }
        
        applyKernel2D(image, kernel, dynamic);
    }


 

    public static void applyKernelSequence (Grid[] images, float[][] kernel, boolean dynamic) {
        Grid image;

        for (int z = 0; z < images.length; z++) {
            image = images[z];

            applyKernel2D(image, kernel, dynamic);
        }
    }



    public static void applyKernel2D (Grid image, float[][] kernel, boolean dynamic) {
        //
        // Convolve with a 2D kernel of odd width and height
        //
        // Assumptions:
        //  o	Kernel normalized elsewhere
        //  o	Borders repeated
        //
 	

  	int		height;		
 
	int		width;		
 
	int		rheight;	
 
	int		rwidth;		
 
	float	acc; 

	int	y;
	int	u;	
	int	v;	
	int	w;	
 
        // Input line buffer of the current kernel row
 
	short[]	register;	
 
        // Output line buffer
 
	short[]	output;	
 
        // Input line buffers, one per kernel row

	Object[]	objects;

        // Buffer moved from the top to the bottom of the window

	Object	first;
   

	int	precursor;
	int	descendant;	
	int	center;

 
        height = image.getHeight();
        
        width = image.getWidth();
 
        rheight = kernel.length;

        rwidth = kernel[0].length;
  
        Assert.check((rwidth & 1) == 1);

        Assert.check((rheight & 1) == 1);
  
        // Create input line registers
        
        objects = new Object[rheight];

        for (int r = 0; r < rheight; r++) {
            objects[r] = image.newRow();
        }


        output = image.newRow();

        // Number rows above
        precursor = (rheight / 2);

        // Number rows below			
        descendant = (rheight / 2);	

        // Number columns on each side
        center = (rwidth / 2);

	u = rheight - 1;

        // Populate input register set (ahead is implied)

        for (int r = 0; r < u; r++) {
            y = r - precursor;
            if (y < 0) {
                y = 0;
            }
            image.readRegion(0, y, width - 1, y, (short[])objects[r]);
        }

        // Read from first line

        for (y = 0; y < height; y++) {

            // Read ahead one line

            u = y + descendant;

            if (u >= height) {
                u = height - 1;
            }

            image.readRegion(0, u, width - 1, u, (short[])objects[rheight - 1]);

            // Convolve row centered at above input registers 
            
            for (int x = 0; x < width; x++) {

                acc = 0.0F;

                // Accumulate rectangular weightings per pixel

                for (int r = 0; r < rheight; r++) {

                    // Weigh into current shift register
                    
                    register = (short[]) objects[r];
                    
                    for (int c = 0; c < rwidth; c++) {
                        u = x + (c - center);

                        // Repeat border samples
                        if (u <= ZERO) {
                            u = ZERO;
                        } else if (u > width - 1) {
                            u = width - 1;
                        }

                        acc += kernel[r][c] * register[u];
                    }
                }


                // Clamp to the sample range

                if (dynamic) {
                    if (acc < 0) {
                        acc = 0;
                    } else if (acc > Grid.MAX_SAMPLE) {
                        acc = Grid.MAX_SAMPLE;
                    }
                }


                output[x] = (short) acc;
            }

            // Store output               

            image.writeRegion(0, y, width - 1, y, output);


            // Sliding window on input lines

            // Get first entry to relocate into last entry

            first = objects[0];

            w = rheight - 1;


            for (int r = 0; r < w; r++) {

                // Move downstream rows up by one

                v = r + 1;

                objects[r] = objects[v];


            }

            objects[w] = first;

        }


    }


    public static void applySeparableSequence (Grid[] images, float[] w) {
        // Apply the separable filter to each image
        for (int z = 0; z < images.length; z++) {
            applySeparable(images[z], w);
        }
    }


    public static void applySeparable (Grid image, float[] w) {
 
        // Number of lines
        int		height; 
        
        // Count of values on each line
        int		width;
        
        // Last line number / count - 1
        int		zlim;   
        
        // Last count / count - 1
        int		slim;
 
        // Number of weights
        int		degree;	
        
        // Equals weight num / 2
        int		center;
        
        // Weighted sum
        float	psum; 
        
        // Input register for row operation
        short[]	irow;	
 
        // Output register for row operation
        short[]	orow;	
        
        // Input register for column operation
        short[]	icol;	

        // Row number for row operation
        int		icn;    

        // Index of nearby sample
        int		ics;    
 
        // Output register for column operation
        short[]	ocol;   


        height = image.getHeight();
        
        width = image.getWidth();
        
        zlim = height - 1;
        
        slim = width - 1;
 
        degree = w.length;

        Assert.check((degree & 1) == 1);

        center = degree / 2;

        //
        // Generic lines
        //
 
        irow = image.newRow();    
 
        orow = image.newRow();    

        icn = 0;

        // Apply horizontal convolution to each line

        for (; icn < height; icn++) {


            // Read input row

            image.readRegion(0, icn, slim, icn, irow);

 
            for (int x = 0; x < width; x++) {

                psum = 0.0F;

                // Apply horizontal convolution to each position

                for (int t = 0; t < degree; t++) {

                    // Calculate nearby sample index

                    ics = x + t - center;

                    if (ics < ZERO) {
                        ics = ZERO;
                    }

                    if (ics >= width) {
                        ics = slim;
                    }

                    // Combine samples

                    psum = psum + w[t] * irow[ics];
                }



                // Rounded float to int representation

                orow[x] = (short) (0.5F + psum);
            }

            // Write processed output row

            image.writeRegion(0, icn, slim, icn, orow);
        }

        //
        // Generic columns
        //

        icol = new short[height];

        ocol = new short[height];

        // Apply vertical convolution to each column

        for (int x = 0; x < width; x++) {


            // Read input column

            image.readRegion(x, 0, x, zlim, icol);

 
            for (int z = 0; z < height; z++) {

                psum = 0.0F;

                // Apply vertical convolution at each position

                for (int t = 0; t < degree; t++) {

                    // Calculate nearby sample index

                    ics = z + t - center;

                    if (ics < ZERO) {
                        ics = ZERO;
                    } 

                    if (ics >= height) {
                        ics = zlim;
                    }

                    // Combine samples

                    psum = psum + w[t] * icol[ics];
                }

                // Rounded to int

                ocol[z] = (short) (0.5F + psum);
            }

 
            // Write processed output column

            image.writeRegion(x, 0, x, zlim, ocol);
        }
   
    }




    public static void applySeparable1D (short[] irow, short[] orow, float[] weights) {

        // Number of weights
        int		degree;

        // Equals weight num / 2
        int		center;

        // Count of values
        int		width;

        // Index of nearby sample
        int		ics;    
 
        // Last count / count - 1
        int		slim;

        // Weighted sum
        float	acc;

  	
        width = irow.length;

        slim = width - 1;

        Assert.check(orow.length == irow.length);
       
        degree = weights.length;
	
        // Odd for symmetry

        Assert.check((degree & 1) == 1);
  
        center = degree / 2;
	
        for (int x = 0; x < width; x++) {

            acc = 0.0F;

            // Apply convolution to each position

            for (int t = 0; t < degree; t++) {

                // Calculate nearby sample index

                ics = x + t - center;

                if (ics < ZERO) {
                    ics = ZERO;
                }

                if (ics >= width) {
                    ics = slim;
                }

                // Combine samples

                acc = acc + weights[t] * irow[ics];
            }


            // Rounded float to int representation

            orow[x] = (short) (0.5F + acc);
        }

    }



    private final static void runPresets (String []arguments) throws Exception {
        // Render the response of each kernel to a single bright point

        Grid	image;


        image = new ShortImage("", 256, 256);
        GridOps.clear(image);
        image.setValue(128, 128, 4095);


        applyKernel2D(image, ImageKernels.createInverseDistanceKernel(15, 2), true);
        ImageConverter.normalize(image);
        ImageConverter.writePgm(image, decodeString(""));

        GridOps.clear(image);
        image.setValue(128, 128, 4095);

        applySeparable(image, getBinomialWeights());
        ImageConverter.normalize(image);
        ImageConverter.writePgm(image, decodeString(""));




        GridOps.clear(image);
        image.setValue(128, 128, 4095);

        // Applies smoothing kernel to single maximal value
        applyKernel2D(image, ImageKernels.createUniform(5, 5), false);
        ImageConverter.normalize(image);
        ImageConverter.writePgm(image, decodeString(""));


        GridOps.clear(image);
        image.setValue(128, 128, 4095);

        // Applies multiple smoothing kernels to single maximal value
        applyKernel2D(image, ImageKernels.createUniform(5, 5), false);
        applyKernel2D(image, ImageKernels.createUniform(5, 5), false);
        applyKernel2D(image, ImageKernels.createUniform(5, 5), false);
        ImageConverter.normalize(image);
        ImageConverter.writePgm(image, decodeString(""));

        GridOps.clear(image);
        image.setValue(128, 128, 4095);


        applyKernel2D(image, getGaussianKernel(), false);
        ImageConverter.normalize(image);
        ImageConverter.writePgm(image, decodeString(""));
    }


    private final static void runSharpen (String []arguments) throws Exception {
        // Apply the binomial filter to the images read from the first argument


        float[]		kernel;
        Grid[]		input;




        kernel = getBinomialWeights();


        input = ImageConverter.readAuto(arguments[0]);

        for (int x = 0; x < input.length; x++) {
            applySeparable(input[x], kernel);
        }

        System.out.println(decodeString(""));
        ImageConverter.writeAuto(input, decodeString(""));
    }


    private final static void runFromArgs (String[] arguments) throws Exception {
        //
        // Applies an inverse distance kernel: input, output, radius, exponent
        //


        float[][]	kernel;
        Grid[]		input;

        if (arguments.length != 4) {
            System.err.println(decodeString(""));
            System.err.println(decodeString(""));
            System.exit(1);
        }


        kernel = createInverseDistanceKernel(Integer.parseInt(arguments[2]), Float.parseFloat(arguments[3]));

        input = ImageConverter.readAuto(arguments[0]);

        for (int x = 0; x < input.length; x++) {
            applyKernel2D(input[x], kernel, true);
        }

        System.out.println(decodeString(""));

        ImageConverter.writeAuto(input, arguments[1]);
    }


    private final static void runSampleFrames () throws Exception {
        float[][]	kernel;
        
        ImageSource	source;
       
        Grid[]	images;
        
        
        kernel = createUniform(5, 5);
        
        source = new NativeGridFactory();
                
        source.open();
       
        images = source.getImages();
 
       
        System.out.print(decodeString(""));
        
        for (int x = 0; x < images.length; x++) {
            System.out.print(" " + images[x].getName() + " " + images[x].getWidth() + " " + images[x].getHeight());
        }
        
        
        System.out.println("");

       
        for (int x = 0; x < images.length; x++) {
            applyKernel2D(images[x], kernel, true);
        }

        

        source.close();
    }
 
    public static void main (String[] args) {


        System.out.println(decodeString(""));

        try {
            runFromArgs(args);
        } catch (Exception e) {
            Assert.fatal(e);
        }
        System.exit(0);
    }


    private static String decodeString(String e) {
        char[] o = e.toCharArray();
        int p = o.length;
        for (int i=0;i<p;i++) {
            switch (i%5) {
                case 0: o[i] = (char)(o[i] ^ (char)29); break;
                case 1: o[i] = (char)(o[i] ^ (char)34); break;
                case 2: o[i] = (char)(o[i] ^ (char)62); break;
                case 3: o[i] = (char)(o[i] ^ (char)11); break;
                default: o[i] = (char)(o[i] ^ (char)58); break;
            }
        }
        return new String(o);
    }



}
