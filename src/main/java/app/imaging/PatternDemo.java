package app.imaging;

import app.Assert;

public class PatternDemo
{
    /**
     * Writes a deterministic test layout into integer planes. Every layer is
     * cleared, then 20-column bands are filled: 1351 on layer zero at x 0..19,
     * and 2702 on layer one at x 20..39 and on layer two at x 40..59. Columns
     * 0..59 of each layer are copied to columns 100..159. A 4095 diagonal is
     * written on layer zero, and a horizontal 2047 line is drawn at the middle
     * row of layer two.
     *
     * @param layers output planes written in place
     */
    public static void drawTestPattern(Grid[] layers)
    {
        int layerCount = layers.length;
        int width = layers[0].getWidth();
        int height = layers[0].getHeight();
        for (int layerIndex = 0; layerIndex < layerCount; ++layerIndex)
        {
            layers[layerIndex].fillRegion(0, 0, width - 1, height - 1, (short)0);
        }
        int pixelValue = 1351;
        int x = 0;
        layers[0].fillRegion(x, 0, x + 19, height - 1, (short)pixelValue);
        x += 20;
        pixelValue *= 2;
        layers[1].fillRegion(x, 0, x + 19, height - 1, (short)pixelValue);
        x += 20;
        layers[2].fillRegion(x, 0, x + 19, height - 1, (short)pixelValue);
        short[] buffer = new short[60 * height];
        for (int layerIndex = 0; layerIndex < layerCount; ++layerIndex)
        {
            layers[layerIndex].readRegion(0, 0, 59, width - 1, buffer);
            layers[layerIndex].writeRegion(100, 0, 159, width - 1, buffer);
        }
        for (int diagonalIndex = 0; diagonalIndex < height; ++diagonalIndex)
        {
            layers[0].setValue(diagonalIndex, diagonalIndex, 4095);
        }
        for (int x2 = 0; x2 < width; ++x2)
        {
            layers[2].setValue(x2, height / 2, 2047);
        }
    }

    /**
     * Writes the same test layout into floating-point planes, with 1351.35 and
     * 2702.70 as band values, 4095 on the diagonal and 2047.5 on the
     * horizontal line.
     *
     * @param layers at least three float planes with identical dimensions
     */
    public static void drawTestPatternFloat(FloatImage[] layers)
    {
        int layerCount = layers.length;
        int width = layers[0].getWidth();
        int height = layers[0].getHeight();
        for (int layerIndex = 0; layerIndex < layerCount; ++layerIndex)
        {
            layers[layerIndex].fillRegion(0, 0, width - 1, height - 1, 0.0f);
        }
        float pixelValue = 1351.3501f;
        int x = 0;
        layers[0].fillRegion(x, 0, x + 19, height - 1, pixelValue);
        x += 20;
        pixelValue *= 2.0f;
        layers[1].fillRegion(x, 0, x + 19, height - 1, pixelValue);
        x += 20;
        layers[2].fillRegion(x, 0, x + 19, height - 1, pixelValue);
        float[] buffer = new float[60 * height];
        for (int layerIndex = 0; layerIndex < layerCount; ++layerIndex)
        {
            layers[layerIndex].readRegion(0, 0, 59, width - 1, buffer);
            layers[layerIndex].writeRegion(100, 0, 159, width - 1, buffer);
        }
        for (int diagonalIndex = 0; diagonalIndex < height; ++diagonalIndex)
        {
            layers[0].setValue(diagonalIndex, diagonalIndex, 4095.0f);
        }
        for (int x2 = 0; x2 < width; ++x2)
        {
            layers[2].setValue(x2, height / 2, 2047.5f);
        }
    }

    public static void main(String[] args)
    {
        try
        {
            int width = 512;
            int height = 512;
            int numImages = 3;
            // Draw a test pattern for integer images
            String name = decodeString("");
            Grid[] images = ShortImage.createImages(name, width, height, numImages);
            PatternDemo.drawTestPattern(images);
            ImageConverter.writePpm(images, "shortimage.ppm");
            images = null;
            // Draw a test pattern for float images
            FloatImage[] fimages = FloatGrid.createArray(decodeString(""), width, height, numImages);
            PatternDemo.drawTestPatternFloat(fimages);
            ImageConverter.writePpm(FloatGridIO.toShortImages(fimages), "floatgrid.ppm");
            fimages = null;
            FloatImage[] f2images = FloatMatrix.createNamedArrayStatic(decodeString(""), width, height, numImages);
            PatternDemo.drawTestPatternFloat(f2images);
            ImageConverter.writePpm(FloatGridIO.toShortImages(f2images), "floatmatrix.ppm");
        }
        catch (Exception e)
        {
            Assert.fatal(e);
        }
    }

    private static String decodeString(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; ++i) {
            chars[i] ^= switch (i % 5) {
                case 0 -> 'K';
                case 1 -> '~';
                case 2 -> '\026';
                case 3 -> '\027';
                default -> '\006';
            };
        }
        return new String(chars);
    }

}
