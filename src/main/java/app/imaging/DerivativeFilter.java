/*
 * Computes first derivatives of float images with a five-tap central difference, either along x
 * row by row or along y using five rotating row buffers. Each line is read from the source into a
 * buffer, filtered, and written to the same line of the target. The two outer lines at each edge
 * get simpler differences instead. The All variants pair src[i] with targs[i].
 */
package app.imaging;

public class DerivativeFilter {

    /**
     * Taps for offsets -2..+2 sum to zero; on a ramp 0,1,2,3,4 the centre gives (-8 + 24 - 4)/12 =
     * 1, the slope.
     */
    static float kernel[] = {1 / 12f, -8 / 12f, 0, 8 / 12f, -1 / 12f};

    public static void derivativeAll( FloatImage[] src, FloatImage[] targs) {
        int n = src.length;
        for ( int i=0; i<n; i++) {
            derivativeRows( src[i], targs[i]);
        }
    }

    public static void derivativeRows( FloatImage g, FloatImage targ) {
        FloatGridIO.checkSameSize( g, targ);
        int w, h;
        h = g.getHeight();
        w = g.getWidth();
        float[] data = g.getData();
        float[] dest = targ.getData();
        for ( int y=0; y<h; y++) {
            // Widths below 5 skip the interior loop, and the border lines read data[w-3], so at
            // least three columns are needed.
            g.readRegion( 0, y, w-1, y, data);
            for ( int x=2; x<w-2; x++) {
                float deriv = 0;
                deriv += kernel[0]*data[x-2];
                deriv += kernel[1]*data[x-1];
                deriv += kernel[2]*data[x];
                deriv += kernel[3]*data[x+1];
                deriv += kernel[4]*data[x+2];
                dest[x] = deriv;
            }
            // simpler differences at the borders
            dest[0] = data[1]-data[0];
            dest[1] = 0.5f*(data[2]-data[0]);
            // The last column uses a one-sided difference and the second-to-last a half-step
            // central difference, mirroring columns 0 and 1.
            dest[w-1] = data[w-1]-data[w-2];
            dest[w-2] = 0.5f*(data[w-1]-data[w-3]);
            targ.writeRegion( 0, y, w-1, y, dest);
        }
    }

    public static void derivativeAllRolling( FloatImage[] src, FloatImage[] targs) {
        int n = src.length;
        for ( int i=0; i<n; i++) {
            derivativeRolling( src[i], targs[i]);
        }
    }


    public static void derivativeRolling( FloatImage g, FloatImage targ) {
        FloatGridIO.checkSameSize( g, targ);
        int w, h;
        h = g.getHeight();
        w = g.getWidth();
        float[] d0 = g.getData();
        float[] d1 = g.getData();
        float[] d2 = g.getData();
        float[] d3 = g.getData();
        float[] d4 = g.getData();
        float[] dest = targ.getData();
        // Rows 0..3 are preloaded unconditionally, so the height must be at least 4.
        g.readRegion( 0, 0, w-1, 0, d0);
        g.readRegion( 0, 1, w-1, 1, d1);
        g.readRegion( 0, 2, w-1, 2, d2);
        g.readRegion( 0, 3, w-1, 3, d3);
        // At each iteration d0..d4 hold rows y-2..y+2, because row y+2 is read into d4 before
        // filtering.
        for ( int y=2; y<h-2; y++) {
            g.readRegion( 0, y+2, w-1, y+2, d4);
            for ( int x=0; x<w; x++) {
                float deriv = 0;
                deriv += kernel[0]*d0[x];
                deriv += kernel[1]*d1[x];
                deriv += kernel[2]*d2[x];
                deriv += kernel[3]*d3[x];
                deriv += kernel[4]*d4[x];
                dest[x] = deriv;
            }
            targ.writeRegion( 0, y, w-1, y, dest);
            // rotate data buffers
            float[] temp = d0;
            d0 = d1;
            d1 = d2;
            d2 = d3;
            d3 = d4;
            d4 = temp;
        }

        // The buffers are reused to overwrite rows 0 and 1, then rows h-1 and h-2 from rows
        // h-3..h-1.
        g.readRegion( 0, 0, w-1, 0, d0);
        g.readRegion( 0, 1, w-1, 1, d1);
        g.readRegion( 0, 2, w-1, 2, d2);
        for ( int x=0; x<w; x++) {
            dest[x] = d1[x]-d0[x];
        }
        targ.writeRegion( 0, 0, w-1, 0, dest);
        for ( int x=0; x<w; x++) {
            dest[x] = 0.5f*(d2[x]-d0[x]);
        }
        targ.writeRegion( 0, 1, w-1, 1, dest);
        g.readRegion( 0, h-3, w-1, h-3, d0);
        g.readRegion( 0, h-2, w-1, h-2, d1);
        g.readRegion( 0, h-1, w-1, h-1, d2);

        for ( int x=0; x<w; x++) {
            dest[x] = d2[x] -d1[x];
        }
        targ.writeRegion( 0, h-1, w-1, h-1, dest);
        for ( int x=0; x<w; x++) {
            dest[x] = 0.5f*(d2[x]-d0[x]);
        }
        targ.writeRegion( 0, h-2, w-1, h-2, dest);

    }

    static public void derivativeAllWithTarget( FloatImage[] src, FloatImage[] targs, FloatImage targ) {
        int w, h;
        h = src[0].getHeight();
        w = src[0].getWidth();
    }






}
