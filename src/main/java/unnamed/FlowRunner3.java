/*
 * Builds in-between frames from a numbered image sequence and its per-frame optical flow. For each
 * source page it reads that page's flow, scales it by fractions from 0 up to (but not including)
 * 1, and warps the current image by each scaled flow into a separate output image set that is
 * written under a running frame number. The image for the following page is read at the start of
 * each pass and becomes the warp source on the next pass. du and dv are scratch flow buffers that
 * scaleFrame overwrites before every warp.
 */
package unnamed;

import app.Assert;
import cli.ArgParser;
import app.image.PageRange;
import app.imaging.FloatGrids;
import app.imaging.FloatMatrix;
import app.imaging.Grid;
import app.imaging.GridOps;
import app.imaging.ImageConverter;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class FlowRunner3 {
    static int debugLevel = 1;

    public static void main(String[] args) {
        try {
            ArgParser as = new ArgParser(args);
            // Expects three arguments in order: a page range for the frames, a flow-file prefix,
            // and the number of frames to produce per page.
            as.parse("- string frames - string flow - int between");
            PageRange pages = new PageRange(as.getString(0));
            String prefix = as.getString(1);
            int nBetween = 1;
            Integer n = as.getInteger(2);
            // A missing count ends the program with exit status 1.
            if (n != null) {
                nBetween = n.intValue();
                System.out.println(""+nBetween);
            } else {
                System.exit(1);
            }

            int first = pages.getFirst(), last = pages.getLast();
            NumberFormat df = new DecimalFormat("");
            Grid[] images0 = ImageConverter.readAuto(pages.pathAt(first)), images1;

            // warped frames are written into separate images
            images1 = ImageConverter.createBlanks("", images0);

            float [ ][ ] [] flows = FlowUtil.readFlow (prefix + "" + df.format (first) + "");
            FloatMatrix u0 = new FloatMatrix ("", flows [0]), v0 = new FloatMatrix ("", flows [1]);
            // du and dv are made from the first page's flow matrices and keep their shape for
            // every later page; each page's flow must therefore match that shape.
            FloatMatrix du = FloatGrids.cloneWithName ("",u0), dv = FloatGrids.cloneWithName ("",v0);

            // k numbers the output files; it starts at the first page number and goes up once per
            // written frame, so (last - first + 1) * nBetween files are written.
            int k = first;
            for (int p = first; p <= last; p++) {
               flows = FlowUtil.readFlow (prefix + "" + df.format (p) + "");
               FloatMatrix u1 = new FloatMatrix ("", flows [0]), v1 = new FloatMatrix ("", flows [1]);

               // On the last page there is no next page, so the same page is read again.
               Grid [] images2 = ImageConverter.readAuto(pages.pathAt(p < last ? p + 1 : p));;
               // warp by a growing fraction of the flow to produce the in-between frames
               for (int di = 0; di < nBetween; di++) {
                  // With nBetween = 4, s takes the values 0, 0.25, 0.5 and 0.75. Full flow (s = 1)
                  // is never applied here, because the next pass starts again at s = 0 on the next
                  // image.
                  float s = (float) di / (float) ((float) nBetween);

                  scaleFrame (u1.getData2 (), s, du.getData2 ());
                  scaleFrame (v1.getData2 (), s, dv.getData2 ());

                  // Warps the current source images by the scaled flow into images1, which is
                  // overwritten on every pass before it is written.
                  GridOps.warp (images0, images1, du.getData2 (), dv.getData2 ());
                  String suffix = df.format(k);
                  System.out.println(""+k);
                  ImageConverter.writeAuto (images1, "" + suffix + ".ppm");
                  k++;
               }
               // The image read for the next page becomes the warp source on the next pass.
               images0 = images2;

            }
            System.exit(0);
       } catch (Exception e) {
          Assert.fatal(e);
       }
    }

    /**
     * Writes s times each element of u into tu; tu must have at least u's rows and columns. When
     * debugLevel is above 0 it also prints s and reports the value ranges of both arrays.
     */
    static void scaleFrame(float [][] u, float s, float [][] tu) {
       int rows = u.length, cols = u[0].length;
       System.out.println ("");
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                float a = u[r][c];
                tu[r][c] = s*a;
            }
        }
        if (debugLevel > 0) {
           System.out.println (""+s+"");
           FloatGrids.getRange ("",u,null);
           FloatGrids.getRange ("",tu,null);
        }
    }

}
