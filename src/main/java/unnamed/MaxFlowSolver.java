/*
 * Estimates a dense optical-flow field one channel at a time, choosing at each pixel the channel
 * whose Gaussian-weighted gradient tensor has the largest eigen[1] value. It then solves the 2x2
 * flow system for that channel only. Pixels whose best value does not exceed the absolute
 * threshold get the sentinel in both flow grids. Accepted pixels feed running averages that are
 * printed. A mask is written from the unsmoothed u grid, and then u and v are each diffused for
 * the configured number of iterations, with the sentinel excluded. The constructor must run first,
 * because it loads the tuning fields that process reads.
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

// For each point, find the channel with the largest
// second eigenvalue, solve the flow from that channel alone,
// then smooth the flow iteratively.

class MaxFlowSolver implements Processor
{
     static final int verbosityLevel = 1;

     /**
      * Absolute cutoff compared directly with the winning channel's eigen[1] value; unlike a
      * relative threshold it is not scaled by the frame's maximum.
      */
     float threshold = 0.002f;
     /**
      * Must be odd, because process asserts it; the default 15 gives a half width of 7, so each
      * window spans offsets -7 to 7 in both axes, which is 225 samples.
      */
     int windowSize = 15;  // size of the Gaussian-weighted window over which
     // derivatives are accumulated
     int iterations = 200;

     /**
      * Passed to the Diffuser as its step size for every smoothing iteration.
      */
     float stepSize = 0.1f;
     /**
      * A negative value means "all channels"; process replaces it with ix.length on the first call
      * and keeps that value in the field for later calls.
      */
     int channelCount = -1; // if nothing specified later, use all
     float smoothingWeight = 0.08f;
     float noiseFloor = 1;
     float priorWeight = 2;


// ------------------------------------------------------------------------

     public void process (int frameIndex, int ignored,
                          FloatImage [] ix, FloatImage [] iy, FloatImage [] it,
                          float [] [] uf, float [] [] vf, float [] [] lambda,
                          float [] [] omega, FlowPipeline2 pipe) throws IOException
     {
          // Marks pixels with no flow estimate; the same value is handed to the mask writer, the
          // copy and the stepper so they can recognise those pixels.
          final float SENTINEL = Float.POSITIVE_INFINITY;

          // Dimensions come from channel 0; every other channel's data is indexed with the same
          // coordinates, so each must be at least this large.
          int imageWidth = ix [0].getWidth ();
          int imageHeight = ix [0].getHeight ();
          int ixLast = imageWidth - 1;
          int iyLast = imageHeight - 1;
          int yStart = 0;
          int yEnd = imageHeight - 1;
          int xStart = 0;
          int xEnd = imageWidth - 1;
          int nChannels;

          if (channelCount < 0)
               channelCount = ix.length;
          nChannels = channelCount;

          // Fails if the configured count asks for more channels than were supplied.
          Assert.check (nChannels <= ix.length);

          // Starts at 0, so the reported maximum is never negative even if no pixel is accepted.
          float maxLambda = 0;
          float [] eigen = new float [2];
          int W1 = 1;

          // Sums are kept in double so that adding one value per accepted pixel over a whole image
          // loses less precision than float would.
          double vSumU = 0;
          double vSumV = 0;
          double vSumL = 0;
          int vCount = 0;

          // getData2 is read as [row][column], i.e. data[y][x], throughout the loops below; the
          // casts require the images to be FloatMatrix instances.
          float [] [] [] ixData = new float [nChannels] [] [];
          for (int i = 0; i < nChannels; i++)
               ixData [i] = ((FloatMatrix) ix [i]).getData2 ();
          float [] [] [] iyData = new float [nChannels] [] [];
          for (int i = 0; i < nChannels; i++)
               iyData [i] = ((FloatMatrix) iy [i]).getData2 ();
          float [] [] [] itData = new float [nChannels] [] [];
          for (int i = 0; i < nChannels; i++)
               itData [i] = ((FloatMatrix) it [i]).getData2 ();

          // An even size would make the window asymmetric around the centre pixel.
          Assert.check ((windowSize & 1) == 1);
          int halfWinSize = windowSize / 2;
          // One-dimensional weights; the 2-D weight at an offset is the product of the row and
          // column entries, giving a separable Gaussian window.
          float [] win = ImageKernels.createGaussianWeights (windowSize);
          float [] [] m2inv = new float [2] [2];

          // On each pass, we reuse these
          // to track the best channel into this spot.

          float [] channelLambdas = new float [nChannels];

          System.out.println (decodeString(""));

          // For each point in the output matrix

          for (int y = yStart; y <= yEnd; y++)
          {
               for (int x = xStart; x <= xEnd; x++)
               {

                    // Computes each channel's spatial tensor so that the channels can be compared
                    // before any flow is solved.
                    for (int c = 0; c < nChannels; c++)
                    {
                         float Dxx = 0;        // Gradient terms
                         float Dxy = 0;
                         float DxyReverse = 0;
                         float Dyy = 0;
                         float Dxt = 0;        // Gradient-time terms
                         float Dyt = 0;

                         // Accumulate Gaussian-weighted derivative matrices
                         // of this channel across the search window.

                         for (int yWinRel = -halfWinSize;
                              yWinRel <= halfWinSize; yWinRel++)
                         {
                              // Edge clamping repeats the border row: at y = 2 with offset -7,
                              // yWin = -5 becomes 0; near the bottom, indices past the last row
                              // become iyLast.
                              int yWin = y + yWinRel;
                              if (yWin < 0) yWin = 0;
                              if (yWin >= imageHeight) yWin = iyLast;

                              // Rows are fetched once per window row, so the inner loop only
                              // indexes by column.
                              float [] ixRow = ixData [c] [yWin];
                              float [] iyRow = iyData [c] [yWin];
                              float [] itRow = itData [c] [yWin];

                              for (int xWinRel = -halfWinSize; xWinRel
                                                               <= halfWinSize; xWinRel++)
                              {
                                   int xWin = x + xWinRel;
                                   if (xWin < 0) xWin = 0;
                                   if (xWin >= imageWidth) xWin = ixLast;

                                   // Both factors come from the same symmetric weight table, so
                                   // the centre sample (offsets 0,0) gets the largest weight.
                                   float weight = win [yWinRel + halfWinSize] *
                                                                      win [xWinRel + halfWinSize];
                                   float ixValue = ixRow [xWin];
                                   float iyValue = iyRow [xWin];
                                   float itValue = itRow [xWin];

                                   // Pre-multiplying by the weight lets each tensor entry cost one
                                   // more multiply.
                                   float wixValue = weight * ixValue;
                                   float wiyValue = weight * iyValue;

                                   Dxx += wixValue * ixValue;
                                   Dxy += wixValue * iyValue;
                                   Dyy += wiyValue * iyValue;
                                   Dxt += wixValue * itValue;
                                   Dyt += wiyValue * itValue;
                              }
                         }

                         // Only the spatial entries Dxx, Dxy and Dyy feed the comparison; the time
                         // terms accumulated here are not kept, and the solve below recomputes the
                         // window for the chosen channel.
                         MathUtil.eigenvalues2x2 (Dxx, Dxy, Dyy, eigen);
                         channelLambdas [c] = eigen [1];
                    }

                    // Take the maximum eigenvalue

                    float channelMaxLambda = Float.NEGATIVE_INFINITY;
                    // The strict greater-than test keeps the lowest-indexed channel on ties.
                    // Because NEGATIVE_INFINITY can never pass the threshold test, bestChannel
                    // cannot be -1 inside the solve branch.
                    int bestChannel = -1;
                    for (int c = 0; c < nChannels; c++)
                    {
                         if (channelLambdas [c] > channelMaxLambda)
                         {
                              channelMaxLambda = channelLambdas [c];
                              bestChannel = c;
                         }
                    }

                    // A pixel is solved only when its strongest channel's eigen[1] value is above
                    // the absolute threshold; with the default 0.002, a value of 0.001 sends the
                    // pixel to the sentinel branch.
                    if (channelMaxLambda > threshold)
                    {
                         float Dxx = 0;        // Gradient terms
                         float Dxy = 0;
                         float DxyReverse = 0;
                         float Dyy = 0;
                         float Dxt = 0;        // Gradient-time terms
                         float Dyt = 0;

                         // Accumulate Gaussian-weighted derivative
                         // matrices across the search window.
                         // We redo this for the best eigenvalue channel

                         int c = bestChannel;  // for readability

                         // This is the same window walk as above, but it is restricted to the
                         // winning channel, and this time its time-derivative terms are used.
                         for (int yWinRel = -halfWinSize;
                              yWinRel <= halfWinSize; yWinRel++)
                         {
                              int yWin = y + yWinRel;
                              if (yWin < 0) yWin = 0;
                              if (yWin >= imageHeight) yWin = iyLast;

                              for (int xWinRel = -halfWinSize; xWinRel
                                                               <= halfWinSize; xWinRel++)
                              {
                                   int xWin = x + xWinRel;
                                   if (xWin < 0) xWin = 0;
                                   if (xWin >= imageWidth) xWin = ixLast;

                                   float weight = win [yWinRel + halfWinSize] *
                                                                      win [xWinRel + halfWinSize];
                                   float ixValue = ixData [c] [yWin] [xWin];
                                   float iyValue = iyData [c] [yWin] [xWin];
                                   float itValue = itData [c] [yWin] [xWin];
                                   Dxx += weight * ixValue * ixValue;
                                   Dxy += weight * ixValue * iyValue;
                                   Dyy += weight * iyValue * iyValue;
                                   Dxt += weight * ixValue * itValue;
                                   Dyt += weight * iyValue * itValue;
                              }
                         }
                         // The tensor is symmetric, so the lower-left entry copies the upper-right
                         // one before the inversion.
                         DxyReverse = Dxy;

                         // set up and solve the 2x2 symmetric linear system

                         MathUtil.invert2x2 (Dxx, Dxy, DxyReverse, Dyy, m2inv);
                         // The flow solves [Dxx Dxy; Dxy Dyy](u,v) = -(Dxt,Dyt). For example, with
                         // Dxx=4, Dxy=0, Dyy=2, Dxt=8 and Dyt=-2, the inverse has diagonal 0.25
                         // and 0.5, giving u=-2 and v=1.
                         uf [y] [x] = -(m2inv [0] [0] * Dxt + m2inv [0] [1] * Dyt);
                         vf [y] [x] = -(m2inv [1] [0] * Dxt + m2inv [1] [1] * Dyt);
                         // Records the winning channel's value, which is the one tested against
                         // the threshold.
                         lambda [y] [x] = channelMaxLambda;

                         // The omega grid is optional; when it is supplied, accepted pixels get 0.
                         if (omega != null)
                              omega [y] [x] = 0;
                         // Only accepted pixels contribute to the averages and to the maximum.
                         vSumU += uf [y] [x];
                         vSumV += vf [y] [x];
                         vSumL += channelMaxLambda;
                         if (channelMaxLambda > maxLambda)
                              maxLambda = channelMaxLambda;
                         vCount++;
                    }
                    else
                    {
                         // Rejected pixels still get their best eigen[1] value in lambda, so that
                         // grid is filled everywhere.
                         uf [y] [x] = SENTINEL;
                         vf [y] [x] = SENTINEL;
                         lambda [y] [x] = channelMaxLambda;
                    }
               }
          }

          // If no pixel was accepted, vCount is 0 and these double divisions yield NaN rather than
          // throwing.
          double vAveU = vSumU / vCount;
          double vAveV = vSumV / vCount;
          double vAveL = vSumL / vCount;

          System.out.println (decodeString("") + frameIndex +
                              decodeString("") + vAveU + decodeString("") +
                              vAveV);
          System.out.println (decodeString("") + vAveL +
                              decodeString("") + maxLambda);

          // save flow mask based on pre-smoothed uMatrix

          FlowPipeline2.writeMask (pipe.frames, frameIndex, uf, SENTINEL);
          // smooth both flow components with the stepper

          System.out.println (decodeString(""));
          // A single stepper is created and used for both the u and v passes.
          Stepper stepper = new Diffuser (stepSize, (float) 1.5);

          // Wraps the u grid as an image so that the stepper and copy helpers can work on it.
          FloatImage sBand = FloatMatrix.fromData ("", uf);

          // The working grid that the stepper iterates on; it has the same size as the input.
          FloatMatrix scratch = new FloatMatrix (decodeString(""), imageWidth, imageHeight, -1);
          // Seeds the working grid from u, with the helper given the sentinel so that no-flow
          // pixels are treated separately.
          GridProcessor.copyExcludingValue (sBand, scratch, SENTINEL);

          for (int n = 0; n < iterations; n++)
          {
               // At verbosity above 1, a grayscale snapshot of the working grid is saved every 50
               // iterations; with 200 iterations, that is at n = 0, 50, 100 and 150.
               if (FlowPipeline2.verbose > 1)
                    if (n % 50 == 0)
                         FloatGridIO.saveGray (scratch, decodeString("")
                                               + frameIndex + "" + n + decodeString(""));
               // Each step reads the source band and updates the scratch grid, with sentinel
               // pixels passed through to the stepper.
               stepper.step (sBand, scratch, SENTINEL);
          }
          // Reports how far the smoothed grid moved from the original u band, followed by the
          // value ranges of the smoothed and initial grids.
          GridProcessor.maxDifference (decodeString(""), sBand, scratch, SENTINEL);
          FloatGridIO.computeRange (decodeString(""), scratch, null);
          FloatGridIO.computeRange (decodeString(""), sBand, null); // to show initial

          // Writes the smoothed u values back into the band that wraps uf.
          FloatGridIO.copyData (scratch, sBand);

          // The v grid reuses the same scratch buffer, which is reseeded from v so that none of
          // the u result leaks in.
          sBand = FloatMatrix.fromData ("", vf);
          GridProcessor.copyExcludingValue (sBand, scratch, SENTINEL);

          for (int n = 0; n < iterations; n++)
               stepper.step (sBand, scratch, SENTINEL);
          GridProcessor.maxDifference (decodeString(""), sBand, scratch, SENTINEL);
          // No snapshots or range reports are made for v; only the difference is reported before
          // the copy back.
          FloatGridIO.copyData (scratch, sBand);

          System.out.println (decodeString(""));
     }

// ========================================================================

     public MaxFlowSolver (Properties systemProperties)
     {
          // Each recognised property overrides one default and echoes the new value. Absent keys
          // leave the defaults in place, and malformed numbers throw NumberFormatException from
          // the parse calls.
          System.out.println (decodeString(""));

          String relThres = (String) systemProperties.get ("maxflow.threshold");
          if (relThres != null)
          {
               threshold = Float.parseFloat (relThres);
               System.out.println (new StringBuffer (decodeString("")).append(threshold).toString());
          }

          String stepRatio = (String) systemProperties.get ("maxflow.step");
          if (stepRatio != null)
          {
               stepSize = Float.parseFloat (stepRatio);
               System.out.println (new StringBuffer (decodeString("")).append(stepSize).toString());
          }

          String channels = (String) systemProperties.get ("maxflow.channels");
          if (channels != null)
          {
               // Setting this property caps the number of channels examined; it must not exceed
               // the number of images passed to process.
               channelCount = Integer.parseInt (channels);
               System.out.println (new StringBuffer (decodeString("")).append(channelCount).toString());
          }


          String shelterSize = (String) systemProperties.get ("maxflow.window");
          if (shelterSize != null)
          {
               // The value must be odd, otherwise process fails its assertion on the first call.
               windowSize = Integer.parseInt (shelterSize);
               System.out.println (new StringBuffer (decodeString("")).append(windowSize).toString());
          }

          String iterString =
               (String) systemProperties.get ("maxflow.iterations");
          if (iterString != null)
          {
               iterations = Integer.parseInt (iterString);
               System.out.println (new StringBuffer (decodeString("")).append(iterations).toString());
          }

          System.out.println ("");
     }

    /**
     * XORs each character with one of five constants chosen by its position modulo 5. Applying it
     * twice with the same key returns the input, and an empty input returns an empty string.
     */
    private static String decodeString(String str) {
         char[] c = str.toCharArray();
         for (int i = 0; i < c.length; i++) {
             switch (i % 5) {
             case 0: c[i] ^= 88; break;
             case 1: c[i] ^= 19; break;
             case 2: c[i] ^= 38; break;
             case 3: c[i] ^= 106; break;
             default: c[i] ^= 27; break;
            }
         }
         return new String(c);
     }
}
