package filters;

import app.imaging.FloatGrid;
import app.imaging.FloatGridIO;
import app.imaging.FloatImage;
import app.imaging.Grid;
import app.imaging.ImageConverter;
import app.imaging.ImageTransforms;

import java.io.IOException;

public class ThresholdFilter extends BaseFilter implements Filter
{
    // local normalization window
    int level;

    public boolean isMulti()
    {
        return true;
    }

    // returns the normalized image, the corner map and the rank-filtered plane
    public FloatImage[] process(String imagePath) throws IOException
    {
        System.out.println(xorText5("") + level);
        Grid input[] = ImageConverter.readAuto(imagePath);

        FloatImage map1 = ImageTransforms.computeCornerMap(input, 9);
        FloatGridIO.scale(map1, 3f);


        ImageConverter.copyPlane(input[1], input[2]);
        ImageFilters.localRank(input[2], 15, 0);

        int                numRows  = input[0].getHeight();
        int                numCols  = input[0].getWidth();
        short[] pix0    = input[0].newRow();
        short[] pix1    = input[0].newRow();


        for (int row = 0; row < numRows; row++)
        {
            input[0].readRegion(0, row, numCols - 1, row, pix0);
            input[1].readRegion(0, row, numCols - 1, row, pix1);

            for (int i = 0; i < numCols; i++)
            {
                float w = 0.5f * (pix0[i] + pix1[i]) +.5f;

                pix0[i] = (short) w;
            }
            input[0].writeRegion(0, row, numCols - 1, row, pix0);
        }




        FloatImage result0 =
            ImageFilters.computeLocalContrast(input[0], level);
        FloatGridIO.scale(result0, 1023.75f);


        // setup output
        FloatImage[] fImageOut = new FloatImage[3];
        fImageOut[0] = result0;
        fImageOut[1] = map1;
        fImageOut[2] = new FloatGrid(input[2]);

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

    public ThresholdFilter(int level)
    {
        this.level = level;
    }
    private static String xorText5(String str) {
        char[] buf = str.toCharArray();
        for (int i = 0; i < buf.length; i++) {
            buf[i] ^= switch (i % 5) {
                case 0 -> '\u0005';
                case 1 -> 'y';
                case 2 -> 'd';
                case 3 -> 'w';
                default -> ';';
            };
        }
        return new String(buf);
    }
}
