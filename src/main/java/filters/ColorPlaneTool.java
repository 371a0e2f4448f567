package filters;

import app.Assert;
import app.imaging.FloatGrid;
import app.imaging.FloatGridIO;
import app.imaging.FloatImage;
import app.imaging.Grid;
import app.imaging.GridOps;
import app.imaging.ImageConverter;
import app.imaging.ImageKernels;
import app.imaging.RankFilter;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Filter algorithms which can process colour stored as
 * three planar image grids.
 */
public class ColorPlaneTool {

    /**
     * Replaces the first three channels of a set of Image Grids
     * with a chroma point computed from their values. The two
     * coordinates of the point are stored, offset to mid-range,
     * in the first two channels and the third channel is cleared.
     *
     * @param grids set of at least three image channels
     * @param medianFrame if <c>true</c> then include a median filter
     * frame size 3x3 before the conversion.
     */
    public static void rotateHueChannels(
        Grid[] grids, boolean medianFrame)
    {
        if (medianFrame) RankFilter.medianFilterAll(grids, 3);

        final float SQRT_3_OVER_2 = 0.8660254f;
	Assert.checkWithMessage(grids.length >= 3, decodeText(""));
        int width = grids[0].getWidth();
        int height = grids[0].getHeight();
        float max12Bit = (float)(0xFFF);
        float offset = max12Bit / 2.0f;
        float scale = max12Bit / 3.0f;

        float[] point = new float[2];

        // image lines
        short[] red = grids[0].newRow();
        short[] green = grids[0].newRow();
        short[] blue = grids[0].newRow();

        for (int y = 0; y < height; y++) {
            grids[0].readRegion(0, y, width-1, y, red);
            grids[1].readRegion(0, y, width-1, y, green);
            grids[2].readRegion(0, y, width-1, y, blue);
            for (int x = 0; x < width; x++) {
                float r = (float)red[x]/max12Bit;
                float g = (float)green[x]/max12Bit;
                float b = (float)blue[x]/max12Bit;
                ColorMath.toChroma(r, g, b, point);
                r = point[0];
                g = point[1];
                b = 0.0f;
                red[x] = (short)(offset + offset * r);
                green[x] = (short)(offset + offset * g);
                blue[x] = (short)(b);
            }
            grids[0].writeRegion(0, y, width-1, y, red);
            grids[1].writeRegion(0, y, width-1, y, green);
            grids[2].writeRegion(0, y, width-1, y, blue);
        }
    }

    /**
     * Converts a set of three image grids storing YUV colour space
     * to RGB colour space. Only the first three grids are treated
     * as YUV data. The remaining grids (if any) are ignored
     *
     * @param yuv set of grids storing image data in YUV format
     * @param rgb set of grids to store resultant RGB values. The
     * set of YUV grids and the set of RGB grids can be the same.
     */
    public static void convertYuvToRgbPlanes(Grid[] yuv, Grid[] rgb) {
        Assert.check(yuv.length >= 3);
        Assert.check(rgb.length >= 3);
        ImageConverter.checkChannelSizes(yuv, rgb);

        int lines = yuv[0].getHeight();
        int lineSize = yuv[0].getWidth();
        float max12Bit = (float)(0xFFF);
        short[][] imgData = new short[3][];
        for (int ch=0; ch < 3; ch++)
            imgData[ch] = yuv[0].newRow();

        float[] result = new float[3];

        for (int y = 0; y < lines; y++) {
            yuv[0].readRegion(0, y, lineSize-1, y, imgData[0]);
            yuv[1].readRegion(0, y, lineSize-1, y, imgData[1]);
            yuv[2].readRegion(0, y, lineSize-1, y, imgData[2]);
            for (int x = 0; x < lineSize; x++) {
                ColorMath.toPolarAlt(imgData[0][x], imgData[1][x],
                    imgData[2][x], result);
                imgData[0][x] = (short)(max12Bit * result[0]);
                imgData[1][x] = (short)(max12Bit * result[1]);
                imgData[2][x] = (short)(max12Bit * result[2]);
            }
            rgb[0].writeRegion(0, y, lineSize-1, y, imgData[0]);
            rgb[1].writeRegion(0, y, lineSize-1, y, imgData[1]);
            rgb[2].writeRegion(0, y, lineSize-1, y, imgData[2]);
        }
    }

    /**
     * Creates an Image Grid which represents the (green - average)
     * chrominance ratio of a set of three Image Grids representing
     * RGB colour data. The resulting Image Grid might be one
     * of the input grids passed in, or a new (empty) grid. Only
     * the first three grids are treated as RGB data. The remaining
     * grids (if any) are ignored.
     *
     * @param rgb set of three image grids storing RGB colour
     * @param ratio Image Grid to store the (G - avg(R,G,B)) / avg(R,G,B) ratio
     */
    public static void computeChromaRatio(Grid[] rgb, Grid ratio) {
        Assert.check(rgb.length >= 3);
        ImageConverter.checkSize(rgb[0], ratio);

        FloatImage ratioImage =
            new FloatGrid(
                decodeText(""),
                ratio.getWidth(), ratio.getHeight());

        int lines = rgb[0].getHeight();
        int lineSize = rgb[0].getWidth();

        short[][] imgData = new short[3][];
        imgData[0] = rgb[0].newRow();
        imgData[1] = rgb[0].newRow();
        imgData[2] = rgb[0].newRow();
        float[] ratios = ratioImage.getData();

        for (int y = 0; y < lines; y++) {
            rgb[0].readRegion(0, y, lineSize-1, y, imgData[0]);
            rgb[1].readRegion(0, y, lineSize-1, y, imgData[1]);
            rgb[2].readRegion(0, y, lineSize-1, y, imgData[2]);
            for (int x = 0; x < lineSize; x++) {
                float r = (float)imgData[0][x];
                float g = (float)imgData[1][x];
                float b = (float)imgData[2][x];
                float avg = (r + g + b) / 3.0f;
                ratios[x] = (avg == 0) ? 0 : (g - avg) / avg;
            }
            ratioImage.writeRegion(0, y, lineSize-1, y, ratios);
        }
        FloatGridIO.copyToShortScaled(ratioImage, ratio);
    }

    /**
     * Given a set of three image grids, produces an image grid
     * holding the difference between the first channel and the
     * mean of the three channels, offset to mid-range. Only
     * the first three grids are used. The remaining
     * grids (if any) are ignored.
     * @param yuv set of three image grids
     * @param luminance Image Grid to store the result
     */
    public static void adjustLuminance(Grid[] yuv, Grid luminance) {
        Assert.check(yuv.length >= 3);
        ImageConverter.checkSize(yuv[0], luminance);

        int lines = yuv[0].getHeight();
        int lineSize = yuv[0].getWidth();

        short[][] imgData = new short[3][];
        imgData[0] = yuv[0].newRow();
        imgData[1] = yuv[0].newRow();
        imgData[2] = yuv[0].newRow();
        float midPoint = (float)(0xFFF >> 1);

        for (int y = 0; y < lines; y++) {
            yuv[0].readRegion(0, y, lineSize-1, y, imgData[0]);
            yuv[1].readRegion(0, y, lineSize-1, y, imgData[1]);
            yuv[2].readRegion(0, y, lineSize-1, y, imgData[2]);
            for (int x = 0; x < lineSize; x++) {
                float y1 = (float)imgData[0][x];
                float y2 = (float)imgData[1][x];
                float y3 = (float)imgData[2][x];
                float newY = (y1 + y2 + y3) / 3.0f;
                imgData[0][x] = (short)(midPoint + 0.5f + y1 - newY);
            }
            luminance.writeRegion(0, y, lineSize-1, y, imgData[0]);
        }
    }

    /**
     * Produces an output grid holding the scaled ratio of the first
     * channel to the second channel plus a constant. At least three
     * grids must be passed in.
     * @param grids set of three image grids
     * @param result the result is stored here
     */
    public static void normalizeChannels(Grid[] grids, Grid result) {
        Assert.check(grids.length >= 3);
        ImageConverter.checkSize(grids[0], result);

        int lines = grids[0].getHeight();
        int lineSize = grids[0].getWidth();
        int scale = (0xFFF >> 1);
        float noiseFloor = 1023.75f;

        short[] red = grids[0].newRow();
        short[] green = grids[0].newRow();
        short[] out = grids[0].newRow();

        for (int y = 0; y < lines; y++) {
            grids[0].readRegion(0, y, lineSize-1, y, red);
            grids[1].readRegion(0, y, lineSize-1, y, green);
            for (int x = 0; x < lineSize; x++) {
                out[x] = (short)(scale * red[x]/(noiseFloor + green[x]));
            }
            result.writeRegion(0, y, lineSize-1, y, out);
        }
    }

    /**
     * Writes out a curve table
     * @throws IOException if there is a problem writing the file
     */
    private static final void writeCurveTable() throws IOException {
        PrintWriter output = new PrintWriter(
            new FileWriter(decodeText("")));

        final int entries = 200;

        float a = entries / 4.0f;
        float b = entries / 2.0f;
        float c = 10.0f;

        output.print(decodeText(""));
        for (int i=0; i < entries; i++) {
            float value;
            if (i < a)
                value = 1.0f + (c - 1.0f) * ((float)i / (a - 1.0f));
            else
            if (i < b)
                value = c + (b - 1.0f - c) * ((float)(i - a) / (a - 1.0f));
            else
                value = i;
            output.println("" + (int)(value));
        }
	output.println(decodeText(""));
        output.close();
    }

    // test harness
    public static void main(String[] args) {
        try {
            Grid[] in = ImageConverter.readAny(args[0]);

            GridOps.gammaAll(in, 0.5);
            ImageKernels.applyKernelSequence(
                in, ImageKernels.createUniform(3, 3), false);
                normalizeChannels(in, in[0]);
                RankFilter.minFilterAll(in, 3);
                    GridOps.gammaAll(in, 2.0);
                    ImageConverter.scaleAll(in, 2.0f);
                ImageConverter.writeSingle(in[0], args[1]);
        } catch (IOException e) {
            Assert.fatal(e);
        }
    }

    private static String decodeText(String data) {
        char[] chars = data.toCharArray();
        int dataLen = chars.length;
        for (int i=0; i < dataLen; i++) {
            int mask = 0;
            switch(i % 5) {
                case 0: mask = 5; break;
                case 1: mask = 3; break;
                case 2: mask = 't'; break;
                case 3: mask = 'u'; break;
                default: mask = 'z'; break;
            }
            chars[i] ^= mask;
        }
        return new String(chars);
    }
}
