/*
 * Reads an image and copies its channels before a hue rotation is applied to the originals, then
 * computes a corner map from that copy. The map is converted to a short plane and written over the
 * third channel, and all channels are returned as float images. processScaled prints the scale and
 * converts through the base class.
 */
package filters;

import app.imaging.FloatGridIO;
import app.imaging.FloatImage;
import app.imaging.Grid;
import app.imaging.GridOps;
import app.imaging.ImageConverter;
import app.imaging.ImageTransforms;
import app.imaging.ShortImage;

import java.io.IOException;

/**
 *  Pass Through Filter - converts the input channels to float images,
 *  replacing the third channel with a corner map
 */
public class PassthroughFilter extends BaseFilter implements Filter
{
    public boolean isMulti()
    {
        return true;
    }

    public FloatImage[] process(String imagePath) throws IOException
    {
        Grid[] output = ImageConverter.readAuto(imagePath);
        // The copy must be made before rotateHueChannels so the corner map sees the channels as
        // read, not rotated.
        Grid[] copy   = ImageConverter.copyChannelsNamed(xorText8(""), output);
        ColorPlaneTool.rotateHueChannels(output, false);

        // corner map is computed on the copied channels
        FloatImage map = ImageTransforms.computeCornerMap(copy, 9);

 FloatGridIO.computeRange(xorText8(""), map, null);

         Grid scaledMap = FloatGridIO.toShortImage(map);

        // DEV is a compile-time false constant, so only the else branch runs.
        final boolean DEV = false;

        if (DEV)
        {
            ImageFilters.smooth(copy);
            ImageConverter.writePgm(copy[0], xorText8(""));
            Grid[] buff = new Grid[1];

            buff[0] = new ShortImage(xorText8(""), output[0]
                                            .getWidth(), output[0]
                                            .getHeight());

            Grid[] clean   = new Grid[0];
            Grid[] pre     = new Grid[0];

            GridOps.blend(pre, buff, scaledMap, clean);

            ImageConverter.applyLinear(output[2], 2f, 0);
            ImageConverter.computeRange(xorText8(""), output[2], null);
        }
        else
        {
             // Here the short corner map is written into the third channel, so the returned third
             // plane is the map while the first two keep the hue rotation.
             ImageConverter.copyPlane(scaledMap, output[2]);
             scaledMap = null;
        }
        return FloatGridIO.toFloatImages(output);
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
        // The base class prints its own label with the scale as well.
        System.out.println(xorText8("") + scale);
        return super.processScaled(imagePath, scale);
    }
    private static String xorText8(String str) {
        char[] buf = str.toCharArray();
        for (int i = 0; i < buf.length; i++) {
            buf[i] ^= switch (i % 5) {
                case 0 -> ':';
                case 1 -> 'x';
                case 2 -> 'z';
                case 3 -> 'v';
                default -> 'u';
            };
        }
        return new String(buf);
    }
}
