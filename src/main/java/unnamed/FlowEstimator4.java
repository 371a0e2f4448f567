/*
 * Estimates a dense optical flow field from a set of gradient maps with a Gaussian-weighted window
 * solve, then diffuses each flow component. For each pixel it builds a 2x2 structure tensor from
 * every map's x and y gradients and keeps the map with the largest eigenvalue response. If that
 * response exceeds minResponse, it solves the tensor against the gradient-times-temporal terms for
 * a displacement. Otherwise both flow components get positive infinity, which is then passed as
 * the excluded value to the mask writer, the copy step and the diffusion stepper. The constructor
 * reads overrides from Properties.
 */
package unnamed;

import app.Assert;

import app.imaging.FloatGridIO;
import app.imaging.FloatImage;
import app.imaging.FloatMatrix;
import app.imaging.ImageKernels;

import numeric.MathUtil;
import numeric.solver.Diffuser;
import numeric.solver.GridProcessor;
import numeric.solver.Stepper;

import java.io.IOException;
import java.util.Properties;

/** Optical flow estimator that, for each pixel, picks the gradient map with the strongest
    structure tensor response and derives a single displacement estimate from it.
    The resulting flow field is then smoothed.
*/
class FlowEstimator4 implements Processor {
    /** Controls how much logging to print out. */
    static final int logLevel = 1;

    /** Minimum eigenvalue response to permit a flow vector. */
    float minResponse = 0.002f;
    /** Size of the calculation window in pixels. */
    int windowSize = 15;
    /** Number of smoothing iterations. */
    int iterations = 200;
    /** Smoothing diffusion rate. */
    float stepSize = 0.1f;
    /** Number of gradient maps to use; negative means all of them. */
    int frameCount = -1;

    float minCoherence = 0.08f;
    float initialScale = 1.0f;
    float sigma = 2;

    public void process(int frameNo, int frameCount,
                        FloatImage[] dxs, 
                        FloatImage[] dys, 
                        FloatImage[] dts, 
                        float[][] flowx, 
                        float[][] flowy, 
                        float[][] flown, 
                        float[][] mask,
                        FlowPipeline2 flow) throws IOException {

        // All maps are assumed to share the first map's size, since every tensor lookup indexes
        // them with the same p and q.
        int width = dxs[0].getWidth();
        int height = dxs[0].getHeight();

        int hmm = width-1; 
        int vmm = height-1; 
        // The pixel loops run over the full image, inclusive of these bounds, from 0 to width-1
        // and 0 to height-1.
        int vertical1 = 0; int vertical2 = vmm; int horizontal1 = 0; int horizontal2 = hmm; 
            
        // A negative setting is overwritten on the first call, so later calls keep that first
        // dxs.length even if fewer maps arrive, and the assertion then fails.
        if (this.frameCount <0) this.frameCount = dxs.length; 
        int featureCount = this.frameCount; 
        Assert.check(featureCount<=dxs.length); 

        // Statistics over the accepted flow vectors
        double mx  = 0.0;
        double my  = 0.0;
        int count  = 0;
        double ploc = 0.0;
        float pmax = 0.0f;

        // Tensor
        float[][][] tx = new float[featureCount][][];
        // Each image must be a FloatMatrix, or the cast throws; only the row arrays are taken, so
        // later reads are plain array accesses.
        for (int x = 0; x < featureCount; x++) {
            float[][] data = ((FloatMatrix)dxs[x]).getData2();
            tx[x] = data;
        }

        float[][][] ty = new float[featureCount][][];
        for (int x = 0; x < featureCount; x++) {
            float[][] data = ((FloatMatrix)dys[x]).getData2();
            ty[x] = data;
        }

        float[][][] tz = new float[featureCount][][];
        for (int x = 0; x < featureCount; x++) {
            float[][] data = ((FloatMatrix)dts[x]).getData2();
            tz[x] = data;
        }
            
        // An odd size gives a centred window, e.g. 15 gives radius 7, so offsets -7..7 map to
        // weight indices 0..14.
        Assert.check((windowSize&1)==1);
        int windowRadius = windowSize/2;
        float[] window = ImageKernels.createGaussianWeights(windowSize);
            
        float[][] xtinv = new float[2][2]; 
        float[] response = new float[featureCount]; 
        // Sentinel stored in rejected flow cells and passed to the mask writer and smoothing calls
        // as the value to exclude.
        final float blah = Float.POSITIVE_INFINITY; 
            
        System.out.println(decrypt("")); 
        float[] ev = new float[2]; 

        // j is the row and i the column, matching the [row][column] layout of all arrays.
        for (int j = vertical1; j <= vertical2; j++) {
            for (int i = horizontal1; i <= horizontal2; i++) {
                    
                // Compute the weight matrix (xx,xy,yy) for each gradient map
                // and the eigenvalues for each of them
                for (int f = 0; f < featureCount; f++) { 
                    float xx = 0; 
                    float xy = 0; 
                    float yx = 0; 
                    float yy = 0; 
                    float xt = 0; 
                    float yt = 0; 

                    // Offsets that fall outside the image are skipped rather than clamped, so
                    // border pixels sum over a smaller, partly cut-off window.
                    for (int u = -windowRadius; u <= windowRadius; u++) {
                        int p = j + u;
                        if (p < 0 || p >= height) {
                            continue;
                        }
                        float[] ptxf = tx[f][p];
                        float[] ptyf = ty[f][p];
                        float[] ptzf = tz[f][p];
                        for (int v = -windowRadius; v <= windowRadius; v++) {
                            int q = i + v;
                            if (q < 0 || q >= width) {
                                continue;
                            }
                            // The 2D weight is the product of two 1D Gaussian weights, e.g. offset
                            // (0,0) uses window[7]*window[7] when the size is 15.
                            float w = window[u + windowRadius] * window[v + windowRadius];
                            float valx = ptxf[q];
                            float valy = ptyf[q];
                            float valt = ptzf[q];
                            float wx = (w * valx);
                            float wy = (w * valy);
                            xx += wx * valx;
                            xy += wx * valy;
                            yy += wy * valy;
                            xt += wx * valt;
                            yt += wy * valt;
                        }
                    }
                    // Only the second value written into ev is kept as the response; the xt and yt
                    // sums from this pass are discarded.
                    MathUtil.eigenvalues2x2(xx,xy,yy,ev);  
                    float lambda1 = ev[1]; 
                    response[f] = lambda1; 
                }
                    
                // Locate the 'optimal' feature 
                float maxr = Float.NEGATIVE_INFINITY; 
                int maxp = -1; 
                // Strict comparison keeps the lowest index on ties; maxp stays -1 only if no
                // response beats negative infinity, and with a finite threshold that pixel takes
                // the rejected branch.
                for (int f=0; f<featureCount; f++) { 
                    if ( response[f] > maxr ) { 
                        maxr = response[f]; 
                        maxp = f; 
                    } 
                }  
                    
                // The tensor of the chosen map is rebuilt here because the first pass kept only
                // the eigenvalue for each map.
                if  ( maxr > this.minResponse ) {

                    // Then, compute the weight matrix (xx,xy,yy) for this response. 
                    float xx = 0; 
                    float xy = 0; 
                    float yx = 0; 
                    float yy = 0; 
                    float xt = 0; 
                    float yt = 0; 
                    for (int u = -windowRadius; u <= windowRadius; u++) {
                        int p = j + u;
                        if (p < 0 || p >= height) continue;
                        for (int v = -windowRadius; v <= windowRadius; v++) {
                            int q = i + v;
                            if (q < 0 || q >= width) {
                                continue;
                            }
                            // Window weight
                            float w = window[u + windowRadius] * window[v + windowRadius];
                            float valx = tx[maxp][p][q];
                            float valy = ty[maxp][p][q];
                            float valt = tz[maxp][p][q];

                            xx += w * valx * valx;
                            xy += w * valx * valy;
                            yy += w * valy * valy;
                            xt += w * valx * valt;
                            yt += w * valy * valt;
                        }
                    }

                    // Then solve for the flow vector 
                    MathUtil.invert2x2(xx,xy,xy,yy,xtinv); 

                    // The solve gives flow = -(A^-1 b) with A the tensor and b = (xt, yt), the
                    // weighted least-squares displacement under the brightness-constancy gradient
                    // equation.
                    flowx[j][i] = -(xtinv[0][0]*xt + xtinv[0][1]*yt); 
                    flowy[j][i] = -(xtinv[1][0]*xt + xtinv[1][1]*yt); 
                    // The response is stored for accepted and rejected pixels alike, so flown
                    // holds the chosen map's response everywhere.
                    flown[j][i] = maxr;   
                    // Mask cells are written only for accepted pixels; rejected ones keep their
                    // previous contents.
                    if ( mask!=null ) mask[j][i] = 0.0f;

                    // Sums feed the mean flow and mean response printed after the pass; pmax
                    // tracks the largest accepted response.
                    mx+=flowx[j][i]; 
                    my+=flowy[j][i]; 
                    ploc+=maxr;
                    // Largest response
                    if (maxr > pmax )pmax = maxr; 
                    count++;
                }
                else { 
                    // Both components get the sentinel so later steps can recognise the cell as
                    // having no estimate.
                    flowx[j][i] = blah; 
                    flowy[j][i] = blah;
                    flown[j][i] = maxr;   
                }
            }
        }

        // If no pixel was accepted, count is zero and these means become NaN.
        mx /= (double)count;             
        my /= (double)count;             
        ploc /= (double)count;             
        
        System.out.println(
        decrypt("")
        +frameNo+
        decrypt("")+
        mx+
        decrypt("")+my);

        System.out.println(decrypt("")+ploc+
        decrypt("")+pmax);

        // The raw flow, sentinels included, is handed over before any smoothing changes it.
        FlowPipeline2.writeMask(flow.frames, frameNo, flowx, blah); 
        
        System.out.println(decrypt(""));

        // Smoothing step: 
        FloatImage data;
        FloatMatrix last;
        // One stepper is reused for both components; stepSize comes from the settings, while the
        // second argument is fixed.
        Stepper simple = new Diffuser(this.stepSize, 1.5f);
        
        data = FloatMatrix.fromData("", flowx);         
        last = new FloatMatrix(decrypt(""),width,height,-1);
        // last starts as a copy of the x flow with sentinel cells given to the excluded-value rule
        // of the copy call.
        GridProcessor.copyExcludingValue(data,last,blah);
            
            // Each step updates last from data, again with the sentinel as the excluded value;
            // every 50th iteration is saved as an image when the pipeline's verbosity is above 1.
            for (int i = 0; i < iterations; i++) {
                if (FlowPipeline2.verbose > 1 && i % 50 == 0) {
                    FloatGridIO.saveGray(last,
                            (decrypt("")) + 
                            frameNo + 
                            "" + i +
                            (decrypt("")));
                }
                simple.step(data,last,blah);
            }

            GridProcessor.maxDifference((decrypt("")), data, last, blah);
            FloatGridIO.computeRange((decrypt("")), last, null);
            FloatGridIO.computeRange((decrypt("")), data, null);
            // The smoothed grid in last is copied back into data, which was built from flowx.
            FloatGridIO.copyData(last, data);

            // And the same for the y-dimension 
            data = FloatMatrix.fromData("", flowy);         
            // last is reused as the buffer for the y component, so it is refilled from the new
            // data before stepping.
            GridProcessor.copyExcludingValue(data,last,blah);
            for (int i = 0; i < iterations; i++) {
                simple.step(data,last,blah);
            }
            
            GridProcessor.maxDifference((decrypt("")), data, last, blah);
            // The smoothed y result is copied back into the grid built from flowy.
            FloatGridIO.copyData(last, data);    


        System.out.println(decrypt(""));

    
    }

    /** Constructor. */
    public FlowEstimator4(Properties prop) {
        System.out.println(decrypt(""));
        String s;

        // Each key is optional; a value that fails to parse throws NumberFormatException, and a
        // non-String value fails the cast.
        if ((s = (String)prop.get("estimator4.response")) != null) {
            this.minResponse = Float.parseFloat(s);
            System.out.println(decrypt("")+minResponse);
        }

        if ((s = (String)prop.get("estimator4.step")) != null) {
            this.stepSize = Float.parseFloat(s);
            System.out.println(decrypt("")+stepSize);
        }
        if ((s = (String)prop.get("estimator4.frames")) != null) {
            this.frameCount = Integer.parseInt(s);
            System.out.println(decrypt("")+frameCount);
        }
        if ((s = (String)prop.get("estimator4.window")) != null) {
            this.windowSize = Integer.parseInt(s);
            System.out.println(decrypt("")+windowSize);
        }
        if ((s = (String)prop.get("estimator4.iterations")) != null) {
            this.iterations = Integer.parseInt(s);
            System.out.println(decrypt("")+iterations);
        }
        System.out.println("");
    }

	/**
	 * Each character is XORed with the key character at index i mod 5, so an empty input returns
	 * an empty string.
	 */
	private static String decrypt(String encrypt) {
		char a[] = (encrypt).toCharArray();
		for(int i=0;i<a.length;i++) {
			a[i]=(char)(a[i]^"@gbNY".toCharArray()[(i%5)]);
		}
		return new String(a);
		
	}
    
}
