/*
 * Overrides only processScaled: it reads an image, applies a local rank filter with window 5 and
 * rank degree 10 to all channels, and returns the short planes. Scale must be 1.
 */
package filters;

import app.Assert;
import app.imaging.Grid;
import app.imaging.ImageConverter;

import java.io.IOException;

/**
 * Applies rank filter to the Short Image
 */
public class SmoothFilter extends BaseFilter implements Filter
{

    public Grid[] processScaled(String imagePath, float scale)
        throws IOException
    {
        Assert.check(scale == 1.0f);

        Grid[] shortImages  = ImageConverter.readAuto(imagePath);
        int                kernelSize  = 5;
        int                rankDegree  = 10;

        ImageFilters.localRankAll(shortImages, kernelSize, rankDegree);

        return shortImages;
    }
}
