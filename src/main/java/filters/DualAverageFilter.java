package filters;

import app.imaging.FloatImage;
import app.imaging.GridOps;
import app.imaging.Grid;
import app.imaging.ImageConverter;
import app.imaging.ImageKernels;
import app.imaging.RankFilter;

import java.io.IOException;

/**
 * Local normalization of the averaged first two channels and of a filtered
 * copy of the first channel.
 */
public class DualAverageFilter extends BaseFilter implements Filter
{
    int level;

    /**
     * returns if filter applies to multiple planes
     */

    public boolean isMulti()
    {
        return true;
    }

    /**
     * processing function
     *
     * @param imagePath path to image file
     *
     * @return filter output
     */
    public FloatImage[] process(String imagePath) throws IOException
    {
        System.out.println(xorText3("") + level);
        Grid input[]  = ImageConverter.readAuto(imagePath);
        Grid       copy[] = ImageConverter.copyChannelsNamed(xorText3(""), input);

        GridOps.gammaAll (copy, 1/2.);
        ImageKernels.applyKernelSequence(copy,
                                             ImageKernels.createUniform(3,3), false);
        ColorPlaneTool.normalizeChannels(copy, copy[0]);
        RankFilter.minFilter(copy[0],  3);
        GridOps.gammaAll(copy, 2.0);

        // set to null the channels not used.
        copy[1]   = null;
        copy[2]   = null;
        input[2]  = null;

        int                numRows  = input[0].getHeight();
        int                numCols  = input[0].getWidth();
        short[] pix1    = input[0].newRow();
        short[] pix2    = input[0].newRow();


        for (int row = 0; row < numRows; row++)
        {
            input[0].readRegion(0, row, numCols - 1, row, pix1);
            input[1].readRegion(0, row, numCols - 1, row, pix2);

            for (int i = 0; i < numCols; i++)
            {
                float w = 0.5f * (pix1[i] + pix2[i]) +.5f;

                pix1[i] = (short) w;
            }
            input[0].writeRegion(0, row, numCols - 1, row, pix1);
        }


        FloatImage result0 =
            ImageFilters.computeLocalContrast(input[0], level);
        FloatImage result1 =
            ImageFilters.computeLocalContrast(copy[0], level);

        FloatImage[] fImageOut = new FloatImage[2];
        fImageOut[0] = result0;
        fImageOut[1] = result1;

        return fImageOut;
    }

    /**
     * process scaled
     *
     * @param imagePath imagefile path
     * @param scale scale factor passed to the base class
     *
     *  @return image channels
     */

    public Grid[] processScaled(String imagePath, float scale)
        throws IOException
    {
        return super.processScaled(imagePath, scale);
    }

    /**
     * @param level  local normalization window
     */
    public DualAverageFilter(int level)
    {
        this.level = level;
    }
    private static String xorText3(String str) {
        char[] buf = str.toCharArray();
        for (int i = 0; i < buf.length; i++) {
            buf[i] ^= switch (i % 5) {
                case 0 -> '-';
                case 1 -> '\r';
                case 2 -> 'k';
                case 3 -> '\f';
                default -> '%';
            };
        }
        return new String(buf);
    }
}
