/*
 * Reads an image, applies gamma 2.0 to all channels, and from a copy builds a smoothed,
 * channel-normalized, min-filtered edge plane. The first two original channels are averaged,
 * edge-detected and averaged again. process returns that plane and the edge plane as floats.
 */
package filters;

import app.imaging.FloatGrid;
import app.imaging.FloatImage;
import app.imaging.Grid;
import app.imaging.GridOps;
import app.imaging.ImageConverter;
import app.imaging.ImageKernels;
import app.imaging.RankFilter;

import java.io.IOException;

/**
 *  blends the first two channels with edge-detected planes and returns them
 *  together with a min-filtered edge copy
 */
public class BlendFilter extends BaseFilter implements Filter
{
    int level;

    /**
     * Returns true where the base class returns false; process yields two planes.
     */
    public boolean isMulti()
    {
        return true;
    }

    public FloatImage[] process(String imagePath) throws IOException
    {
        System.out.println(xorText4("")+level);

        Grid  output[] = ImageConverter.readAuto(imagePath);

        GridOps.gammaAll(output, 2.0);

        Grid copy[] = ImageConverter.copyChannelsNamed(xorText4(""), output);

        ImageKernels.applyKernelSequence(copy,
                                             ImageKernels.createUniform(3,
                                                 3), false);

        ColorPlaneTool.normalizeChannels(copy, copy[0]);
        RankFilter.minFilter(copy[0], 3);
        EdgeDetector.detectEdges(copy[0]);


        // Only output[0], output[1] and copy[0] are used from here on, so clearing the other slots
        // drops these array references.
        output[2] = null;
        copy[1]   = null;
        copy[2]   = null;


       int                numRows  = output[0].getHeight();
        int                numCols  = output[0].getWidth();
        short[] pix1    = output[0].newRow();
        short[] pix2    = output[0].newRow();


        // Averages the first two channels into the first, row by row. The sum is formed in int, so
        // it cannot overflow short. Adding .5 before the cast rounds non-negative halves up: 100
        // and 103 give 101.5 + .5 = 102.
        for (int row = 0; row < numRows; row++)
        {
            output[0].readRegion(0, row, numCols - 1, row, pix1);
            output[1].readRegion(0, row, numCols - 1, row, pix2);

            for (int i = 0; i < numCols; i++)
            {
                float w = 0.5f * (pix1[i] + pix2[i]) +.5f;

                pix1[i] = (short) w;
            }
            output[0].writeRegion(0, row, numCols - 1, row, pix1);
        }




         // The second averaging pass below reads output[1] after this copy, so moving the copy
         // after the edge step would change what is blended.
         ImageConverter.copyPlane (output[0], output[1]);
        
         EdgeDetector.detectEdges (output[0]);

   
        for (int row = 0; row < numRows; row++)
        {
            output[0].readRegion(0, row, numCols - 1, row, pix1);
            output[1].readRegion(0, row, numCols - 1, row, pix2);

            for (int i = 0; i < numCols; i++)
            {
                float w = 0.5f * (pix1[i] + pix2[i]) +.5f;

                pix1[i] = (short) w;
            }
            output[0].writeRegion(0, row, numCols - 1, row, pix1);
        }




        FloatImage[] fImageOut = new FloatImage[2];
        fImageOut[0] = new FloatGrid(output[0]);
        fImageOut[1] = new FloatGrid(copy[0]);

        return fImageOut;
    }



    /**
     * process
     *
     * @param imagePath path to input image
     * @param scale target scale
     *
     * @return filter output
     */
    public Grid[] processScaled(String imagePath, float scale)
        throws IOException
    {
        // BaseFilter.processScaled calls this class's process and copies each float plane into a
        // short image with the given scale.
        return super.processScaled(imagePath, scale);
    }

    /**
     * @param level -- window for normalization
     */
    public BlendFilter(int level)
    {
        this.level = level;
    }
    private static String xorText4(String str) {
        char[] buf = str.toCharArray();
        for (int i = 0; i < buf.length; i++) {
            buf[i] ^= switch (i % 5) {
                case 0 -> '6';
                case 1 -> 'P';
                case 2 -> '\t';
                case 3 -> '^';
                default -> 'x';
            };
        }
        return new String(buf);
    }
}
