/*
 * Generates noisy sample points along a known segment, draws them on an AWT canvas, and searches
 * for a robust line through them. runRansac tries random point pairs and scores each candidate
 * line by the median perpendicular distance of the other points, using computeResiduals. It keeps
 * the pair with the lowest median, then calls computeResiduals again with a threshold to get 0/1
 * inlier weights for drawWeightedFit. All drawing goes through the static graphics, size and
 * min/max fields. So main must obtain the canvas graphics, and generatePoints must set the bounds,
 * before redraw runs.
 */
package app.ransac;

import VisualNumerics.math.DoubleMatrix;

import app.Assert;

import numeric.RandomGenerator2;

import java.awt.Color;

public class
RansacLineDemo {
    static java.awt.Frame	window;
    static java.awt.Canvas	canvas;
    static java.awt.Graphics	graphics;
    /**
     * When true, computeResiduals draws every candidate line and its perpendiculars, and runRansac
     * pauses for Enter during the first ten tries.
     */
    static boolean		drawing = true;
    /**
     * Canvas edge length in pixels; toPixel scales coordinates by it, so the plotted area covers
     * coordinates 0 to 1.
     */
    static int			size = 600;
    
    /**
     * Ends of the noise-free segment, set by generatePoints; redraw draws the reference line
     * between them.
     */
    static float minX, minY, maxX, maxY;
    
    /**
     * Needs at least three points: with fewer than two the loop that redraws iB can never find a
     * distinct index, and with two the median read in computeResiduals has no residuals to index.
     */
    public static void
    runRansac(float[][] points, int tries, float threshold) 
    throws Exception
    {
    	//*ransac model fitting*/
    	
    	int N = points.length;
    	// Indices of the best pair so far; they stay -1 when tries is 0.
    	int i0 = -1, i1 = -1;
    	float bestCost = Float.POSITIVE_INFINITY;
    	
    	for (int iteration=0; iteration<tries; iteration++) {
    	    // A random fraction scaled by N and truncated picks a point index.
    	    int iA = (int) (N * RandomGenerator2.nextFloat());
    	    int iB = (int) (N * RandomGenerator2.nextFloat());
    		
    	    // draw again until the two points differ
    	    while (iA == iB) iB = (int) (N * RandomGenerator2.nextFloat());
    	    /*---------------------------------------------------------*/
    	    float[] residuals = computeResiduals(iA, iB, points, 0);
    		
    	    // With threshold 0 computeResiduals returns a single value, the median distance, so a
    	    // lower value means more points lie close to the candidate line.
    	    if (residuals[0] < bestCost) {
    		bestCost = residuals[0];
    		i0=iA; i1=iB;
    	    }
    	    // For the first ten tries the user sees the candidate drawn by computeResiduals,
    	    // presses Enter, and redraw clears it; later tries draw on top of each other without
    	    // clearing.
    	    if (drawing && iteration<10) {
    		app.Utils.waitForEnter();
    		redraw(points);
    	    }
    	}
    	System.out.println(scramble("")+i0+" "+i1);
    	
    	if (drawing) {
    	    redraw(points);
    	    graphics.setColor(java.awt.Color.red);
    	    drawSegment(points, i0,i1);
    	}
    	
    	// With a positive threshold the result holds a 0 or 1 per point, marking points within
    	// threshold of the best line; the two sampled points keep 0 because the loop skips them.
    	float[] residuals = computeResiduals(i0, i1, points, threshold);
    	// Weighting by these flags limits the least-squares fit to the inlier points.
    	drawWeightedFit(points, residuals);
    }
    
    /**
     * Returns an array of length 1 holding the median distance when threshold is not positive,
     * otherwise an array of length N with inlier flags; both modes draw the candidate when drawing
     * is on.
     */
    static float[]
    computeResiduals(int iA, int iB, float[][] points, float threshold) {
    	int N = points.length;
    	
    	boolean isRansac = (threshold > 0);
    	
    	// Only N-2 distances exist because the two points that define the line are skipped.
    	float residual[] = new float[N-2];
    	float inliers[] = new float[N];
    	
    	int ir = 0;
    	
    	// x
    	float x1 = points[iA][0];
    	float x2 = points[iB][0];
    	
    	// y
    	float y1 = points[iA][1];
    	float y2 = points[iB][1];
    	
    	if (drawing) {
    	    graphics.setColor(java.awt.Color.blue);
    	    drawLine(x1,y1,x2,y2);
    	}
    	
    	// normalized direction of the line
    	float mY =  (y2-y1) / (float) Math.sqrt( (y2-y1)*(y2-y1) + (x2-x1)*(x2-x1));
    	float mX =  (x2-x1) / (float) Math.sqrt( (y2-y1)*(y2-y1) + (x2-x1)*(x2-x1));
    	
    	for (int i=0; i<N; i++) {
    	    if (i==iA || i==iB) continue;
    	    /*---------------------------------------------------------*/
    	    float xi = points[i][0];
    	    float yi = points[i][1];
    	    
    	    // distance of point i to the line through iA and iB,
    	    // via its projection onto the unit direction (mX, mY)

    	    float  xd = xi - x1;
    	    float  yd = yi - y1;
    	    
    	    float  l2 = (float) Math.sqrt(xd*xd + yd*yd);
    	    // l2 times cosBeta equals the dot product of (xd, yd) with the unit direction, i.e.
    	    // how far along the line from point iA the foot of the perpendicular lies.
    	    float  cosBeta = (mX * (xd/l2) + mY * (yd/l2));
    	    
    	    // Foot of the perpendicular: for direction (1,0) from (0,0) and point (2,3), l2 times
    	    // cosBeta is 2, the foot is (2,0) and the distance e is 3.
    	    float x0 = x1 + mX * (l2 * cosBeta);
    	    float y0 = y1 + mY * (l2 * cosBeta);
    	    
    	    if (drawing) {
    		graphics.setColor(java.awt.Color.green);
    		drawLine(xi,yi,x0,y0);
    	    }
    	    float xe = xi - x0;
    	    float ye = yi - y0;
    	    
    	    float e = (float) Math.sqrt(xe*xe + ye*ye);
    	    
    	    if (!isRansac) {
        		residual[ir++] = e; // only the median is used
    	    } else {
        			if (e > threshold) { 
        				inliers[i] = 0; // false
        				System.out.print("");
        			} else { // e <= threshold
        				inliers[i] = 1;
        				System.out.print("");
        			}
        			
    	    	// ir advances in this mode too, but only the flags are returned.
    	    	ir++;
    	    } // if(!isRansac)
    	} // i
    	
    	if (isRansac == false) {
    		// find the median
    		java.util.Arrays.sort(residual);
    		// On an even count the index (N-2)/2 picks the upper of the two middle values; with N
    		// 30 it is element 14 of the 28 sorted distances.
    		float[] result = new float[1]; result[0] = residual[(N-2)/2];
    		return result;
    	}
 	    System.out.println();
    	return(inliers);
    }

/***** least squares fit ****************************************************/

    public static void 
    drawLeastSquaresFit(float points[][]) 
    throws Exception
    {
    	// Ordinary least squares for y = slope*x + intercept: each row of a is (x, 1) and b holds
    	// y, so the normal equations put the slope in x[0] and the intercept in x[1].
    	int N = points.length;
    	
    	// A : Nx2 matrix, comes from points
    	// B : Nx1 vector, comes from points

    	double[][] a = new double[N][2];
    	double[] b = new double[N];
    	
    	for (int i=0; i<N; i++) {
    	    a[i][0] = points[i][0]; // x
    	    a[i][1] = 1;
    	    b[i]    = points[i][1]; // y
    	}
    	
    	// x = inv(A'*A) * A' * B
    	
    	double[] x = null;
    	double[][] a2 = DoubleMatrix.transpose(a);										//	A'
    	// The inverse needs A'A to be nonsingular, i.e. at least two distinct x values.
    	x = DoubleMatrix.multiply(DoubleMatrix.multiply(DoubleMatrix.inverse(DoubleMatrix.multiply(a2,a)),a2),b);	        
    	
    	double line[] = x;
    	
    	// The fitted line is drawn only between x 0.1 and 0.9, the span generatePoints samples
    	// along.
    	float x1 = .1f;
    	float y1 = (float) line[0] * x1 + (float) line[1];
    	
    	float x2 = .9f;
    	float y2 = (float) line[0] * x2 + (float) line[1];
    	
    	graphics.setColor(Color.red);
    	drawLine(x1,y1, x2,y2);
    }

    /**
     * Same fit as drawLeastSquaresFit with each row's squared error scaled by its weight squared;
     * with 0/1 weights it is a plain fit over the weight-1 points, which need two distinct x
     * values for the inverse.
     */
    public static void 
    drawWeightedFit( float points[][], float weight[] ) 
    throws Exception
    {
    	int N = points.length;
    	
    	// A : Nx2 matrix, comes from points
    	// W : NxN diagonal matrix, squared weights

    	double[][] a = new double[N][2];
    	// A full N by N matrix with only the diagonal set, so memory and the products grow with N
    	// squared.
    	double[][] w = new double[N][N];
    	double[] b = new double[N];

    	for (int i=0; i<N; i++) {
    	    a[i][0] = points[i][0]; // x
    	    a[i][1] = 1;
	    w[i][i] = weight[i] * weight[i];
    	    b[i] = points[i][1]; // y
    	}
    	
    	// x = inv(A'*W*A) * (A'*W) * b
    	
    	double[][] a2 = DoubleMatrix.transpose(a);					//	A'
    	double[] x;
    	x = DoubleMatrix.multiply(DoubleMatrix.multiply(
    					DoubleMatrix.inverse(		//	  (            )^-1 
    					DoubleMatrix.multiply(a2,	//	      (A'*	   )
    					DoubleMatrix.multiply(w,a))),	//	           W*A))    
    					DoubleMatrix.multiply(a2,w)),	//	             *(A'*W)
    				b);	// * b        
    	
    	double line[] = x;
    	
    	float x1 = .1f;
    	float y1 = (float) line[0] * x1 + (float) line[1];
    	
    	float x2 = .9f;
    	float y2 = (float) line[0] * x2 + (float) line[1];
    	
    	// Drawn in white, unlike the red plain least-squares line.
    	graphics.setColor(Color.white);
    	drawLine(x1,y1, x2,y2);
    }
	
/*****************************************************************************/
    
    static float[][]
    generatePoints(int N, float outlierChance, float inlierNoise, float outlierNoise) {
    	
    	// Points lie at random positions t along the segment from (0.1, 0.1) to (0.9, 0.7) before
    	// noise is added.
    	float x1 = .1f;
    	float y1 = .1f;
    	
    	float x2 = .9f;
    	float y2 = .7f;
    	
    	float[][] points = new float[N][2];
    	
    	for (int i=0; i<N; i++) {
    	    float t =  RandomGenerator2.nextFloat();
    	    
    	    float x =  x1 + t * (x2 - x1);
    	    float y =  y1 + t * (y2 - y1);
    	    
    	    // A point becomes an outlier only when the draw exceeds outlierChance, so larger
    	    // values give fewer outliers.
    	    boolean b_outlier = RandomGenerator2.nextFloat() > outlierChance;
    	    
    	    // Each axis gets its own signed noise, scaled by the outlier or inlier amplitude.
    	    float nx =  b_outlier ? outlierNoise * RandomGenerator2.nextSignedFloat() :
    	    			     inlierNoise * RandomGenerator2.nextSignedFloat();
    	    float ny =  b_outlier ? outlierNoise * RandomGenerator2.nextSignedFloat() :
    	    			     inlierNoise * RandomGenerator2.nextSignedFloat();
    	    
    	    x += nx;
    	    y += ny;
    	    
    	    points[i][0] = x;
    	    points[i][1] = y;
    	    
    	    System.out.println(i+" "+x+" "+y+" "+b_outlier);
    	}
    	// The bounds are the noise-free segment ends, not the extent of the noisy points, which
    	// can fall outside them.
    	minX = x1; maxX = x2;
    	minY = y1; maxY = y2;
    	
    	return(points);
	}
    
    static void
    redraw(float[][] points) 
    throws Exception
    {
    	// Clears, then draws the reference segment in black, the plain least-squares line in red
    	// and a marker per point.
    	graphics.clearRect(0,0,size,size);
    	graphics.setColor(java.awt.Color.black);
    	
    	drawLine(minX, minY, maxX, maxY);
    	
    	graphics.setColor(java.awt.Color.red);
    	drawLeastSquaresFit(points);
    	
    	graphics.setColor(java.awt.Color.black);
    	for (int i=0, N=points.length; i<N;  i++) {
    	    drawMarker(points[i][0], points[i][1]);
    	}
    }
    
    static void
    drawMarker(float x, float y) {
    	// Both axes are mapped the same way and AWT y grows downward, so the plot appears upside
    	// down relative to the usual axes.
    	int ix = toPixel(x);
    	int iy = toPixel(y);
    	// This local size is the marker's half-width in pixels and shadows the canvas size field.
    	int size = 5;
    	
    	graphics.drawLine(ix-size,iy-size, ix+size,iy+size);
    	graphics.drawLine(ix+size,iy-size, ix-size,iy+size);
    }
    
    static void
    drawSegment(float points[][], int iA, int iB) {
    	drawLine(points[iA][0], points[iA][1],
    		 points[iB][0], points[iB][1]);
	}

    static void
    drawLine(float x1, float y1, float x2, float y2) {
    	graphics.drawLine(toPixel(x1), toPixel(y1),
		    	  toPixel(x2), toPixel(y2));
    }
    
    static final int
    toPixel(float a) {
    	// Truncates toward zero; with size 600, 0.5 maps to 300.
    	return((int) (a*size));
    }

    public static void
    main(String args[]) {
    	try {
    	    RandomGenerator2.reseedFromClock();
    	    window = new java.awt.Frame(scramble(""));
    	    canvas = new java.awt.Canvas();
    	    window.add(canvas);
    	    // The frame is 20 pixels larger than the area that is cleared and plotted.
    	    window.setSize(size+20,size+20);
    	    window.setVisible(true);
	    
    	    // Taken after the frame is made visible, since a canvas that is not yet displayable
    	    // returns null from getGraphics.
    	    graphics = canvas.getGraphics();
	    
    	    graphics.clearRect(0,0,size,size);
    	    graphics.setColor(java.awt.Color.black);
	    
	    /*******************************************************************/
	    
    	    int N =  30;
	    
    	    float outlierChance = .8f;  
    	    float inlierNoise = .01f; 
    	    float maxOutlierNoise = .25f;
	    
    	    float[][] points = generatePoints(N, outlierChance, inlierNoise, maxOutlierNoise);
    	    redraw(points);
	    
    	    graphics.setColor(java.awt.Color.red);
	    
    	    int iterations = 200;
	    	    
    	    // The inlier threshold is half the outlier noise amplitude, 0.125 here.
    	    runRansac(points, iterations, maxOutlierNoise/2);
    	    // Draws the plain least-squares line in red over the weighted result.
    	    drawLeastSquaresFit(points);
    	} catch (Exception x) {
    	    Assert.fatal(x);
    	}
    }
    
    /**
     * Returns a string of the same length, each char XORed with a key picked by its position
     * modulo 5.
     */
    static private String scramble(String s) {
    	char[] c = s.toCharArray();
    	for(int i1=0, len = c.length; i1<len; i1++) 
        c[i1]=((char)(c[i1] ^ (i1 % 5 == 0 ? 0x01 :
    				   i1 % 5 == 1 ? 0x3c :
    				   i1 % 5 == 2 ? 0x35 :
    				   i1 % 5 == 3 ? 0x60 : 0x3d)));
    	return(new String(c));
    }
}
