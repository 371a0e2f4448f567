package filters;

import app.imaging.FloatGridIO;
import app.imaging.FloatImage;
import app.imaging.Grid;
import app.imaging.ImageConverter;

import java.io.IOException;

/**
 *  Local normalization plus a two-level thresholded plane
 */
public class ContrastFilter extends BaseFilter implements Filter
{
    int level;

    public boolean isMulti()
    {
        return true;
    }

    public FloatImage[] process(String imagePath)
            throws IOException
    {
        System.out.println(xorText7("") + level);

        Grid[] output = ImageConverter.readAuto(imagePath);
        Grid[] buffer = ImageConverter.createBlanks(xorText7(""), output);
        ColorPlaneTool.convertYuvToRgbPlanes(output, buffer);
        buffer[1] = null;
        buffer[0] = null;
        output[2] = null;

        // average the first two channels
        int               numRows = output[0].getHeight();
        int               numCols = output[0].getWidth();
        short[] pix1    = output[0].newRow();
        short[] pix2    = output[0].newRow();

        for (int row = 0; row < numRows; row++)
        {
            output[0].readRegion(0, row, numCols - 1, row, pix1);
            output[1].readRegion(0, row, numCols - 1, row, pix2);

            for (int i = 0; i < numCols; i++)
            {
                float w = 0.5f * (pix1[i] + pix2[i]) + .5f;

                pix1[i] = (short) w;
            }
            output[0].writeRegion(0, row, numCols - 1, row, pix1);
        }
        FloatImage result0  =
            ImageFilters.computeLocalContrast(output[0], level);
        FloatImage result1Scaled =
            ImageFilters.computeLocalContrast(buffer[2], level);
        FloatGridIO.scale(result1Scaled, 2f );
        float[] range = new float[2];
         
        FloatGridIO.computeRange(null, result1Scaled,range);
        float min=range[0];
        float max=range[1];
        System.out.println(xorText7("") +min+" "+max);
        float pivot = min+.2f*(max-min);
	float[] dataNew = result1Scaled.getData();
        for (int row = 0; row < numRows; row++)
        {
            result1Scaled.readRegion(0, row, numCols - 1, row, dataNew);
        
            for (int i = 0; i < numCols; i++)
            {
                if (dataNew[i]    < pivot)
                {
                    dataNew [i]   = min;
                }
                else
                {
                    dataNew [i]   = max;
                }
            }
            result1Scaled.writeRegion(0, row, numCols - 1, row, dataNew);
        }
        FloatImage[] fImageOut = new FloatImage[2];

        fImageOut[0] = result0;
        fImageOut[1] = result1Scaled;

        return fImageOut;
    }

    public Grid[] processScaled(String imagePath, float scale)
            throws IOException
    {
        return super.processScaled(imagePath, scale);
    }

    /**
     * @param level  local normalization window
     */
    public ContrastFilter(int level)
    {
        this.level = level;
    }
    private static String xorText7(String str) {
        char[] buf = str.toCharArray();
        for (int i = 0; i < buf.length; i++) {
            buf[i] ^= switch (i % 5) {
                case 0 -> '\u0004';
                case 1 -> 'y';
                case 2 -> '^';
                case 3 -> 'G';
                default -> 'r';
            };
        }
        return new String(buf);
    }
}
