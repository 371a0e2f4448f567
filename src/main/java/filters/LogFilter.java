/*
 * Applies a logarithmic map to every channel of an image in place. process returns the planes as
 * float images, while processScaled returns the short planes directly and accepts only unit scale.
 */
package filters;

import app.Assert;
import app.imaging.FloatGridIO;
import app.imaging.FloatImage;
import app.imaging.Grid;
import app.imaging.ImageConverter;

import java.io.IOException;

/**
 *  Log Transform
 */
public class LogFilter extends BaseFilter implements Filter
{
    public FloatImage[] process(String imagePath)
        throws IOException
    {
        Grid[]       output = ImageConverter.readAuto(imagePath);
        logTransform(output);
        FloatImage[] filteredImages = FloatGridIO.toFloatImages(output);

        return  filteredImages;
    }

    /**
     * process
     *
     * @param imagePath path to input image
     * @param scale target scale, must be 1
     *
     * @return filter output
     */
    public Grid[] processScaled(String imagePath, float scale)
        throws IOException
    {
        Assert.check(scale == 1.0f);

        Grid[] shortImages  = ImageConverter.readAuto(imagePath);
        logTransform(shortImages);

        return shortImages;
    }

    static void logTransform(Grid[] output)
    {
        int numChannels = output.length;
        int     numCols   = output[0].getWidth();
        int     numRows   = output[0].getHeight();

        // Scales ln(v + 1) so that 4095 maps to itself: ln(4096) times 4095 / ln(4096) gives 4095,
        // and 0 maps to 0.
        float constant = (float) ((1 << 12) - 1) / (float) Math.log(1 << 12);

        // One row buffer, sized from channel 0, serves every channel, so all planes are read with
        // channel 0's width.
        short row2[] = output[0].newRow();

        for (int i = 0; i < numChannels; i++)
        {
            Grid plane  = output[i];
            int     value;

            for (int row = 0; row < numRows; row++)
            {
                plane.readRegion(0, row, numCols - 1, row, row2);

                for (int col = 0; col < numCols; col++)
                {
                    value = row2[col];
                    // Shifting by one keeps log away from zero, where it would be negative
                    // infinity.
                    value += 1;
                    row2[col] =
                        (short) (.5f + (constant * (float) Math.log(value)));
                }
                plane.writeRegion(0, row, numCols - 1, row, row2);
            }
        }
    }
}
