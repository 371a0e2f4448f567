/*
 * Fills in optical flow at pixels whose flow is unknown, marked by positive infinity, through
 * repeated smoothing sweeps that also follow the image gradients. compute writes that marker over
 * a region. update copies u, v into working matrices with infinity as the excluded value, runs the
 * configured number of updateFlow sweeps and then copies the result back. Each sweep replaces
 * every unknown pixel with an edge-preserving weighted mean of its eight neighbours, corrected
 * along the gradient averaged over the frames. The regularising alpha rises from alphaStart to
 * alphaEnd across the sweeps, and the constructor lets solver.* properties override the defaults.
 */
package unnamed;

import app.Assert;

import app.imaging.FloatGridIO;
import app.imaging.FloatImage;
import app.imaging.FloatMatrix;
import app.imaging.ImageKernels;

import numeric.solver.GridProcessor;

import java.io.IOException;
import java.util.Properties;

final class FlowSolver implements Kernel
{
   final boolean enabled= true;
   int iterations= 200;
   float alphaEnd= 1.5f;
   float alphaStart= 0.1f;
   float smoothness= 0.3f;
   int windowSize= 15;
   int frameLimit= -1;
   
   final static int DEBUG_LEVEL= 1;
   final static boolean VERBOSE= false;
   /**
    * Offsets of the eight neighbours, paired by index with neighborDy; the centre (0,0) is left
    * out.
    */
   static int[] neighborDx= new int[]{-1, 0, 1,   -1,1,   -1,0,1};
   static int[] neighborDy= new int[]{-1, -1, -1,    0,0,    1,1,1}; 
       
   
   /**
    * Half the window, rounded down: 15 gives 7.
    */
   public final int getSize(){ return windowSize / 2; }

   public final void reset(){ // noop
   }

   public final void compute(final int width, final int height, 
   			 final int x0, final int x1, final int y0, final int y1,
	   		 final float xPyramid0[][][], final float yPyramid0[][][],
			 final float ixPyramid0[][][], final float iyPyramid0[][][],
			 final float ixPyramid1[][][], final float iyPyramid1[][][],
			 final float tdPyramid0[][][], final float tdPyramid1[][][],
			 final float[][] destX, final float[][] destY, 
			 final float[][] jxx, final float[][] jxy, 
			 final Object reusable)
   		         throws IOException{
	 
      final int rows= destX.length;
      final int cols= destX[0].length;
      final int frameCount= (frameLimit > 0 ? frameLimit : xPyramid0.length);
      System.out.println(decode("") + cols + "" + rows);
      System.out.println(decode("") + x0 + decode("") + x1 + decode("") + y0 + decode("") + y1);
      System.out.println(decode("") + frameCount);
      final float pixelWeights[]= new float[2]; 
      final int saveWindowSize= windowSize / 2;
      ImageKernels.createGaussianWeights(windowSize);
      final float[][] savePatch= new float[2][2];
      final float[] alphas= new float[frameCount];
      final float[] saveRowSums= new float[2];
      final float huge= Float.POSITIVE_INFINITY;
      
      System.out.println(decode("") + width);
      // mark the region as not yet computed
      for (int y= y0; y <= y1; y++)
        for (int x= x0; x <= x1; x++){
          // updateFlow tests for this infinity marker to pick the pixels it solves; jxx is zeroed
          // at the same pixels.
          destX[y][x]= huge;
          destY[y][x]= huge;
          jxx[y][x]= 0.0f;
        }
   }
   
   public final void accumulate(final float[][] jzx, final float[][]jzy, 
   				final Object reusable)
   throws IOException{
   
   }

   public final void update(final int width, final int height, 
   			int margin,
			final int x0, final int x1, final int y0, final int y1,
			float[][] u, float[][] v, 
			float[][][] xPyramid, float[][][] yPyramid, 
			float[][][] td, Object reusable)
   throws IOException{
   
       final float huge= Float.POSITIVE_INFINITY;
       final int rows= u.length;
       final int cols= u[0].length;
	   FloatImage flowX= FloatMatrix.fromData("", u);
	   FloatImage flowY= FloatMatrix.fromData("", v);
	   
	   // read from flowX,Y and write to iu,iv, then update flow from iu,iv and write back to flowX,Y
	   FloatMatrix iu= new FloatMatrix(decode(""), cols, rows);
	   FloatMatrix iv= new FloatMatrix(decode(""), cols, rows);
	   // The assertions in updateFlow expect every finite pixel of u, v to hold the same value in
	   // iu, iv after this copy.
	   GridProcessor.copyExcludingValue(flowX, iu, huge);
	   GridProcessor.copyExcludingValue(flowY, iv, huge);
	   // Sweeps must run in order, because each one reads what the previous one left in iu, iv and
	   // alpha depends on the sweep index.
	   for (int iteration= 0; iteration < iterations; iteration++){
	      updateFlow(width, height, iteration, x0, x1, y0, y1,
			    u, v, iu, iv, xPyramid, yPyramid, td, reusable);
	   }
	   GridProcessor.maxDifference("", flowX, iu, huge);
	   FloatGridIO.computeRange(decode(""), iu, null);
	   FloatGridIO.computeRange(decode(""), flowX, null);
	   
	   // copy iterated flow back to flow grids
	   FloatGridIO.copyData(iu, flowX);
	   // This copies the iterated values into flowX, flowY, the images built from u and v.
	   FloatGridIO.copyData(iv, flowY);
   }
   
   public final void updateFlow(final int width, final int height, 
   			final int step, 
			final int x0, final int x1, final int y0, final int y1,
			float[][] flowX, float[][] flowY, 
			FloatImage flowXDest, FloatImage flowYDest,
			float[][][] xPyramid, float[][][] yPyramid, 
			float[][][] tPyramid, Object reusable)
   throws IOException{

	  final float huge= Float.POSITIVE_INFINITY;
	  // Alpha rises linearly with the sweep index; with the defaults (0.1 to 1.5 over 200 sweeps),
	  // sweep 0 gives 0.1, sweep 99 about 0.797 and sweep 199 gives 1.5.
	  final float alpha= alphaStart + 
	  	  ((float)step / (iterations - 1)) * (alphaEnd - alphaStart);
      System.out.println(decode("") + alpha);
	  final float alpha2= alpha * alpha;

      final int rows= flowX.length;
      final int cols= flowX[0].length;
      final int frameLimit2= (frameLimit > 0 ? frameLimit : xPyramid.length);
      
	  final int neighborMax= neighborDx.length;
	  final float[] weights= new float[neighborMax];
	  // With the default smoothness 0.3 this is about 33.3, so a neighbour differing by 0.03 in
	  // |du|+|dv| gets weight 1/(1+1) = 0.5 and an equal neighbour gets 1.
	  float smoothnessScale= 10 / smoothness;
	  // The destination images must be FloatMatrix instances, and their arrays are written in
	  // place, so pixels later in the same sweep already read values written earlier in it.
	  final float[][] currentFlowX= ((FloatMatrix)flowXDest).getData2();
	  final float[][] currentFlowY= ((FloatMatrix)flowYDest).getData2();
	  Assert.check(rows == currentFlowX.length);
	  Assert.check(cols == currentFlowX[0].length);
	  Assert.check(rows == currentFlowY.length);
	  Assert.check(cols == currentFlowY[0].length);
	  float maxDelta= 0.0f;
	  
	  final int x1magic= cols - 1;
	  final int y1magic= rows - 1;

	  for (int y= y0; y <= y1; y++)
	    for (int x= x0; x <= x1; x++){
		  int k= 0;
		  // pixels with a known flow stay fixed
		  if (flowX[y][x] != huge){
		    // Known pixels must match between the original and working grids; update guarantees
		    // this by copying before the first sweep.
		    Assert.check(currentFlowX[y][x] == flowX[y][x]);
		    Assert.check(currentFlowY[y][x] == flowY[y][x]);
		    continue;
		  }
		  Assert.check(flowY[y][x] == huge);
	      float weightSum= 0.0f;
		  float currentU= currentFlowX[y][x], 
		        currentV= currentFlowY[y][x];
		  for (k= 0; k < neighborMax; k++){
		    final int xk= x + neighborDx[k];
			// Neighbours in the outermost row or column (index 0, cols-1 or rows-1) are skipped.
			if ((xk <= 0) || (xk >= x1magic))
			  continue; 
		    final int yk= y + neighborDy[k];
			if ((yk <= 0) || (yk >= y1magic))
			  continue; 
		    float neighborU= currentFlowX[yk][xk] - currentU;
			if (neighborU < 0.0f)
				neighborU= -neighborU;
		    float neighborV= currentFlowY[yk][xk] - currentV;
			if (neighborV < 0.0f)
				neighborV= -neighborV;
			float neighborDelta= neighborU + neighborV;
			if (neighborDelta > maxDelta)
				maxDelta= neighborDelta;
			weights[k]= 1.0f / (1.0f + (smoothnessScale * neighborDelta));
			weightSum += weights[k];
          }
		  float sumX, sumY;
		  sumX= sumY= 0.0f;
		  // This pass must skip exactly the neighbours the first pass skipped, since weights[k] is
		  // only set for those the first pass kept.
		  for (k= 0; k < neighborMax; k++){
		    final int xk= x + neighborDx[k];
			if ((xk <= 0) || (xk >= x1magic))
				continue; 
		    final int yk= y + neighborDy[k];
			if ((yk <= 0) || (yk >= y1magic))
				continue; 
			sumX += weights[k] * currentFlowX[yk][xk];
			sumY += weights[k] * currentFlowY[yk][xk];
		  }
		  final float nbrU= sumX / weightSum;
		  final float nbrV= sumY / weightSum;
		  
		  float sumIX= 0.0f, sumIY= 0.0f, sumIT= 0.0f;
		  // Gradients and temporal differences at this pixel are averaged over the first
		  // frameLimit2 frames.
		  for (k= 0; k < frameLimit2; k++){
		    sumIX += xPyramid[k][y][x];
		    sumIY += yPyramid[k][y][x];
		    sumIT += tPyramid[k][y][x];
          }

		  final float invFrames= 1.0f / frameLimit2;
		  float avgIx= sumIX * invFrames;
		  float avgIy= sumIY * invFrames;
		  float avgIt= sumIT * invFrames;
		  // The mean flow moves against the gradient by (Ix·ū + Iy·v̄ + It)/(Ix² + Iy² + α²); with
		  // Ix=1, Iy=0, It=-2, ū=v̄=0 and α=0.1, ia = -2/1.01 ≈ -1.98, so u becomes 1.98 and v
		  // stays 0.
		  float iixu_yv_t= (avgIx * nbrU) + (avgIy * nbrV) + avgIt;
		  float ii_terms2= (avgIx * avgIx) + (avgIy * avgIy) + alpha2;
		  float ia= iixu_yv_t / ii_terms2;
		  
		  float iaixj= ia * avgIx;
		  currentFlowX[y][x]= nbrU - (1.0f * iaixj);
		  float iaiyj= ia * avgIy;
		  currentFlowY[y][x]= nbrV - (1.0f * iaiyj);
		}
		// maxDelta, the largest neighbour difference seen in this sweep, is printed only when
		// width is 0.
		if (width == 0)
			System.out.println(decode("") + maxDelta);
	  }
  
  public FlowSolver(Properties props){
    System.out.println(decode(""));

    // Each property replaces its default only when present; a value that does not parse throws
    // NumberFormatException out of the constructor.
    String s= (String) props.get("solver.alphaend");
    if (s != null)
      alphaEnd= Float.parseFloat(s);
    System.out.println(decode("") + alphaEnd);
    
    s= (String) props.get("solver.alphastart");
    if (s != null)
      alphaStart= Float.parseFloat(s);
    System.out.println(decode("") + alphaStart);
	  
    s= (String) props.get("solver.smoothness");
    if (s != null)
      smoothness= Float.parseFloat(s);
    System.out.println(decode("") + smoothness);          
	  
    // A value of 0 or below leaves every pyramid frame in use.
    s= (String) props.get("solver.frames");
    if (s != null)
      frameLimit= Integer.parseInt(s);
    System.out.println(decode("") + frameLimit);          
	  
    s= (String) props.get("solver.iterations");
    if (s != null)
      iterations= Integer.parseInt(s);
    System.out.println(decode("") + iterations);          
    System.out.println(decode(""));
    System.out.println("");
  }

  // reverses the position-keyed XOR applied to the string constants
  private static String decode(String s){
    final char[] chars= s.toCharArray();
    final int length= chars.length;
    for (int i= 0; i < length; i++){
      final int key;
      switch (i % 5){
        case 0:
          key= 51;
          break;
        case 1:
          key= 61;
          break;
        case 2:
          key= 24;
          break;
        case 3:
          key= 101;
          break;
        default:
          key= 104;
          break;
      }
      chars[i]= (char)(chars[i] ^ key);
    }
    return new String(chars);
  }
}
