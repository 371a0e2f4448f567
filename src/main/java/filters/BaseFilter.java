package filters;

import app.Assert;
import app.imaging.FloatGridIO;
import app.imaging.FloatImage;
import app.imaging.Grid;
import app.imaging.ShortImage;

import java.io.IOException;

/**
 * Base class for filter processing
 */
public class BaseFilter implements Filter
{
    /**
     * returns if filter applies to multiple planes
     */
    public boolean isMulti()
    {
        return false;
    }

    /**
     * processing function
     *
     * @param imagePath path to input image
     *
     * @return filter output
     */
    public FloatImage[] process(String imagePath) throws IOException
    {
        Assert.checkWithMessage(false, xorText(""));
        return null;
    }

    /**
     * processing function
     *
     * @param imagePath path to input image
     * @param scale scale factor applied when copying to the output images
     *
     * @return filter output
     */
    public Grid[] processScaled(String imagePath, float scale)
        throws IOException
    {
        System.out.println(xorText("") + scale);

        FloatImage[] fImagePlanes = process(imagePath);
        int           width        = fImagePlanes[0].getWidth();
        int           height       = fImagePlanes[0].getHeight();
        int           numChannels  = fImagePlanes.length;
        Grid[]       output;

        output = ShortImage.createImages(xorText(""), width, height,
                                         numChannels);

        for (int i = 0; i < numChannels; i++)
        {
            FloatGridIO.copyToShortWindow(fImagePlanes[i], output[i],
                                              scale, 0);

        }
        return output;
    }
    private static String xorText(String str) {
        char[] buf = str.toCharArray();
        for (int i = 0; i < buf.length; i++) {
            buf[i] ^= switch (i % 5) {
                case 0 -> ']';
                case 1 -> '\r';
                case 2 -> 'p';
                case 3 -> ' ';
                default -> ':';
            };
        }
        return new String(buf);
    }
}
