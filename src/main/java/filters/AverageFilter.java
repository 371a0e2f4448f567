package filters;

import app.imaging.FloatImage;
import app.imaging.Grid;
import app.imaging.ImageConverter;

import java.io.IOException;

/**
 * Averages the first two channels and locally normalizes the result.
 */
public class AverageFilter extends BaseFilter implements Filter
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
     * @param imagePath path to input image
     *
     * @return filter output
     */
    @Override
    public FloatImage[] process(String imagePath) throws IOException
    {
        System.out.println(xorText2("") + level);
        Grid[] input     = ImageConverter.readAuto(imagePath);
        int                numRows   = input[0].getHeight();
        int                numCols   = input[0].getWidth();
        short[] rgbRow2     = input[0].newRow();
        short[]             yuvRow1 = input[0].newRow();

        for (int row = 0; row < numRows; row++)
        {
            input[0].readRegion(0, row, numCols - 1, row, rgbRow2);
            input[1].readRegion(0, row, numCols - 1, row, yuvRow1);

            for (int i = 0; i < numCols; i++)
            {
                float w = 0.5f * (rgbRow2[i] + yuvRow1[i]) +.5f;

                rgbRow2[i] = (short) w;
            }
            input[0].writeRegion(0, row, numCols - 1, row, rgbRow2);
        }


        FloatImage          result0   =
            ImageFilters.computeLocalContrast(input[0], level);
        FloatImage[] fImageOut = new FloatImage[1];
        fImageOut[0] = result0;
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
     * @param level local normalization window
     */

    public AverageFilter(int level)
    {
        this.level = level;
    }
    private static String xorText2(String str) {
        char[] buf = str.toCharArray();
        for (int i = 0; i < buf.length; i++) {
            buf[i] ^= switch (i % 5) {
                case 0 -> ')';
                case 1 -> '?';
                case 2 -> 'R';
                case 3 -> '0';
                default -> '(';
            };
        }
        return new String(buf);
    }
}
