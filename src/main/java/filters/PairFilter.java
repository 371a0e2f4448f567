/*
 * Reads an image and runs local contrast normalization with the stored window on its first two
 * channels independently, returning both as float planes. processScaled converts them to short
 * images through the base class.
 */
package filters;

import app.imaging.FloatImage;
import app.imaging.Grid;
import app.imaging.ImageConverter;

import java.io.IOException;

/**
 * Pair Filter: local normalization of the first two channels
 */
public class PairFilter  extends BaseFilter implements Filter
{
    int level;
    public boolean isMulti()
    {
        return true;
    }
    /**
     * smoothing level
     */
    public PairFilter(int smoothLevel)
    {
       this.level = smoothLevel;
    }
    public FloatImage[] process(String path) throws IOException
    {
     System.out.println(xorText6("") + level);
        Grid[] output = ImageConverter.readAuto(path);

        // Each channel is normalized on its own; any third channel is read but left out of the
        // result.
        FloatImage result0 = ImageFilters.computeLocalContrast(output[0], level);
        FloatImage result1 = ImageFilters.computeLocalContrast(output[1], level);
        
        FloatImage[] fImageOut = new FloatImage[2];
         fImageOut[0] = result0;
         fImageOut[1] = result1;
         
         return fImageOut;
    }
    public Grid[] processScaled(String path, float scale) throws IOException
    {
       // The base class calls this process and copies each of the two planes into a short image at
       // the given scale.
       return super.processScaled(path, scale);
    }
    private static String xorText6(String str) {
        char[] buf = str.toCharArray();
        for (int i = 0; i < buf.length; i++) {
            buf[i] ^= switch (i % 5) {
                case 0 -> '[';
                case 1 -> 'O';
                case 2 -> '.';
                case 3 -> 'J';
                default -> '?';
            };
        }
        return new String(buf);
    }
}
