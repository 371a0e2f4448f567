/*
 * Turns float grids into grey images with one linear mapping. The constructor fixes scale and
 * offset from the range of its grid and writes that grid, and saveScaled later writes other grids
 * with the same mapping so the images can be compared.
 */
package unnamed;

import app.imaging.FloatGrids;

import java.io.IOException;

class RangeScaler
{
    float scale, offset;

    public void saveScaled (float[][] c, String prefix) throws IOException
    {
        FloatGrids.writePgm (c, prefix, scale, offset);
        FloatGrids.exportPgm (c, new StringBuffer ().append (prefix).append ("").toString());
    }

    public RangeScaler (float[][] c, String prefix) throws IOException
    {
        float[] range = new float [2];
        FloatGrids.getRange (null, c, range);
        scale = 1;

        // A flat grid keeps scale 1; otherwise the range spans 170 grey steps, e.g. -2..3 gives
        // 34.
        if (range [1] > range [0])
            scale = (float) 170 / (range [1] - range [0]);

        float neutral = 20;
        // e.g. minimum -2 and scale 34 give offset -2 - 20/34 ≈ -2.59.
        offset = range [0] + neutral / (float) -scale;
        FloatGrids.writePgm (c, prefix, scale, offset);
        FloatGrids.exportPgm (c, new StringBuffer().append (prefix).append ("").toString());
    }
}
