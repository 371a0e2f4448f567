package app.imaging;

import app.Assert;
import app.canvas.ImageViewer;
import numeric.MatrixPrinter;

import VisualNumerics.math.DoubleMatrix;
import VisualNumerics.math.MathException;

import java.awt.Color;
import java.awt.Graphics;
import java.io.PrintWriter;

/**
 * Fits a planar homography from four point correspondences and can render
 * warped images and warp individual points. The forward matrix maps target
 * coordinates back to source coordinates and drives rasterization; the inverse
 * matrix maps source points into the target domain.
 */
public class Homography
{
    static PrintWriter writer;
    private static double[][] sourceCorners;
    private static double[][] targetCorners;
    static int counter;
    double[][] forwardMatrix;
    double[][] inverseMatrix;
    float[][] targetPoints;

    /**
     * Validates corresponding point sets and solves both homography directions
     * with DLT. Both arrays contain exactly four rows of at least two
     * coordinates (u,v).
     *
     * @param source rectangular source coordinates
     * @param target rectangular destination coordinates
     * @param targetOut float copy of the target coordinates, kept for rendering
     */
    private final void setup(double[][] source, double[][] target, float[][] targetOut)
    {
        Assert.check(source.length == 4);
        Assert.check(target.length == 4);
        Assert.check(source[0].length >= 2);
        Assert.check(target[0].length >= 2);
        forwardMatrix = new double[3][3];
        Homography.solveHomography(source, target, forwardMatrix);
        this.targetPoints = targetOut;
        inverseMatrix = new double[3][3];
        Homography.solveHomography(target, source, inverseMatrix);
    }

    /**
     * Warps the source layers into the destination layers using the forward
     * homography and the stored target points.
     *
     * @param source source layers to sample
     * @param destination destination layers receiving homography-mapped texels
     */
    public void warpImages(Grid[] source, Grid[] destination)
    {
        if (this.forwardMatrix == null)
            Assert.fail(Homography.decodeString(""));
        ProjectiveSpanRenderer renderer = new ProjectiveSpanRenderer(source, destination, this.forwardMatrix);
        Contourer contourer = new Contourer(destination);
        contourer.contour(4, 2, this.targetPoints, renderer, true);
    }

    /**
     * Renders every texel of the destination domain with a projective mapping.
     * Each destination pixel is transformed by the stored forward homography
     * and projective divide, and the source layers are sampled at the
     * resulting point.
     *
     * @param source source planes to sample
     * @param destination destination planes receiving mapped texels
     */
    public void renderWarp(Grid[] source, Grid[] destination)
    {
        if (this.forwardMatrix == null)
            Assert.fail(Homography.decodeString(""));
        int width = destination[0].getWidth();
        int height = destination[0].getHeight();
        int channels = destination.length;
        short[][] rowBuffers = new short[channels][];
        for (int i = 0; i < channels; ++i)
        {
            rowBuffers[i] = destination[0].newRow();
        }
        float m00 = (float)forwardMatrix[0][0];
        float m02 = (float)forwardMatrix[0][2];
        float m10 = (float)forwardMatrix[1][0];
        float m12 = (float)forwardMatrix[1][2];
        float m20 = (float)forwardMatrix[2][0];
        float m22 = (float)forwardMatrix[2][2];
        for (int y = 0; y < height; ++y)
        {
            float m01y = (float)(forwardMatrix[0][1] * y);
            float m11y = (float)(forwardMatrix[1][1] * y);
            float m21y = (float)(forwardMatrix[2][1] * y);
            for (int x = 0; x < width; ++x)
            {
                float fx = x;
                float projectiveW = 1.0f / (m20 * fx + m21y + m22);
                float sourceX = projectiveW * (m00 * fx + m01y + m02);
                float sourceY = projectiveW * (m10 * fx + m11y + m12);
                for (int i = 0; i < channels; ++i)
                {
                    double sample = ImageConverter.sampleBilinear(source[i], sourceX, sourceY);
                    rowBuffers[i][x] = (short)sample;
                }
            }
            for (int i = 0; i < channels; ++i)
            {
                destination[i].writeRegion(0, y, width - 1, y, rowBuffers[i]);
            }
        }
    }

    /**
     * Projects a source point by the active inverse homography. The first two
     * result coordinates are normalized by the projective denominator and a
     * third element, when present, is set to one for homogeneous consumers.
     *
     * @param sourceX source x coordinate
     * @param sourceY source y coordinate
     * @param output destination storage for projected coordinates
     */
    public void transformPoint(float sourceX, float sourceY, float[] output)
    {
        float m00 = (float)inverseMatrix[0][0];
        float m01y = (float)(inverseMatrix[0][1] * sourceY);
        float m02 = (float)inverseMatrix[0][2];
        float m10 = (float)inverseMatrix[1][0];
        float m11y = (float)(inverseMatrix[1][1] * sourceY);
        float m12 = (float)inverseMatrix[1][2];
        float m20 = (float)inverseMatrix[2][0];
        float m21y = (float)(inverseMatrix[2][1] * sourceY);
        float m22 = (float)inverseMatrix[2][2];
        float projectiveW = 1.0f / (m20 * sourceX + m21y + m22);
        output[0] = projectiveW * (m00 * sourceX + m01y + m02);
        output[1] = projectiveW * (m10 * sourceX + m11y + m12);
        if (output.length == 3)
            output[2] = 1.0f;
    }

    /**
     * Projects four corner points through the current inverse homography.
     *
     * @param channelPoints four rows of x and y coordinates
     * @return projected point coordinates
     */
    public float[][] transformPoints(float[][] channelPoints)
    {
        float[][] result = new float[4][2];
        float m00 = (float)inverseMatrix[0][0];
        float m02 = (float)inverseMatrix[0][2];
        float m10 = (float)inverseMatrix[1][0];
        float m12 = (float)inverseMatrix[1][2];
        float m20 = (float)inverseMatrix[2][0];
        float m22 = (float)inverseMatrix[2][2];
        for (int i = 0; i < result.length; ++i)
        {
            float px = channelPoints[i][0];
            float py = channelPoints[i][1];
            float m21y = (float)(inverseMatrix[2][1] * py);
            float m11y = (float)(inverseMatrix[1][1] * py);
            float m01y = (float)(inverseMatrix[0][1] * py);
            float projectiveW = 1.0f / (m20 * px + m21y + m22);
            result[i][0] = projectiveW * (m00 * px + m01y + m02);
            result[i][1] = projectiveW * (m10 * px + m11y + m12);
        }
        return result;
    }

    /**
     * Projects four corner points through the current inverse homography.
     *
     * @param points four rows of x and y coordinates
     * @return projected point coordinates
     */
    public double[][] transformPoints(double[][] points)
    {
        double[][] result = new double[4][2];
        double m00 = inverseMatrix[0][0];
        double m02 = inverseMatrix[0][2];
        double m10 = inverseMatrix[1][0];
        double m12 = inverseMatrix[1][2];
        double m20 = inverseMatrix[2][0];
        double m22 = inverseMatrix[2][2];
        for (int i = 0; i < 4; ++i)
        {
            double px = points[i][0];
            double py = points[i][1];
            double m21y = inverseMatrix[2][1] * py;
            double m11y = inverseMatrix[1][1] * py;
            double m01y = inverseMatrix[0][1] * py;
            double projectiveW = 1.0 / (m20 * px + m21y + m22);
            result[i][0] = projectiveW * (m00 * px + m01y + m02);
            result[i][1] = projectiveW * (m10 * px + m11y + m12);
        }
        return result;
    }

    /**
     * Returns a shallow copy of the inverse homography matrix.
     *
     * @return row-major inverse matrix
     */
    public double[][] getInverseMatrix()
    {
        return (double[][]) this.inverseMatrix.clone();
    }

    /**
     * Returns a shallow copy of the forward homography matrix.
     *
     * @return row-major forward matrix
     */
    public double[][] getForwardMatrix()
    {
        return (double[][]) this.forwardMatrix.clone();
    }

    /**
     * Installs a new inverse matrix and derives the matching forward matrix
     * through dense linear inversion.
     *
     * @param inverse row-major inverse matrix
     */
    public void setInverseMatrix(double[][] inverse) throws MathException
    {
        inverseMatrix = (double[][]) inverse.clone();
        forwardMatrix = DoubleMatrix.inverse(inverseMatrix);
    }

    /**
     * Installs a new forward matrix and derives the matching inverse matrix
     * through dense linear inversion.
     *
     * @param forward row-major forward matrix
     */
    public void setForwardMatrix(double[][] forward) throws MathException
    {
        forwardMatrix = (double[][]) forward.clone();
        inverseMatrix = DoubleMatrix.inverse(forwardMatrix);
    }

    /**
     * Builds an 8x8 linear system with h33 fixed to one and solves for the
     * remaining coefficients, in row-major order, of the homography that maps
     * the target points onto the source points.
     *
     * @param source points the result maps onto
     * @param target points the result maps from
     * @param output row-major 3x3 result
     */
    public static void solveHomography(double[][] source, double[][] target, double[][] output)
    {
        Assert.check(source.length == 4);
        Assert.check(target.length == 4);
        double[][] a = new double[8][8];
        double[] b = new double[8];
        double[] coefficients = new double[8];
        for (int i = 0; i < 8; ++i)
        {
            for (int j = 0; j < 8; ++j)
            {
                a[i][j] = 0.0;
            }
        }
        for (int i = 0; i < 4; ++i)
        {
            a[i][0] = target[i][0];
            a[i][1] = target[i][1];
            a[i][2] = 1.0;
            a[i][6] = -target[i][0] * source[i][0];
            a[i][7] = -target[i][1] * source[i][0];
        }
        for (int i = 4; i < 8; ++i)
        {
            a[i][3] = target[i - 4][0];
            a[i][4] = target[i - 4][1];
            a[i][5] = 1.0;
            a[i][6] = -target[i - 4][0] * source[i - 4][1];
            a[i][7] = -target[i - 4][1] * source[i - 4][1];
        }
        for (int i = 0; i < 4; ++i)
        {
            b[i] = source[i][0];
            b[4 + i] = source[i][1];
        }
        try
        {
            coefficients = DoubleMatrix.solve(a, b);
        }
        catch (Exception e)
        {
            System.err.println(e);
            e.printStackTrace();
        }
        output[0][0] = coefficients[0];
        output[0][1] = coefficients[1];
        output[0][2] = coefficients[2];
        output[1][0] = coefficients[3];
        output[1][1] = coefficients[4];
        output[1][2] = coefficients[5];
        output[2][0] = coefficients[6];
        output[2][1] = coefficients[7];
        output[2][2] = 1.0;
    }

    /**
     * Prints the stored inverse matrix and the inverse computed from the
     * forward matrix for diagnostic comparison.
     */
    static void printMatrices(Homography homography, double[][] source, double[][] target) throws MathException
    {
        if (Homography.writer == null)
            Homography.writer = new PrintWriter(System.out);
        double[][] analyticMatrix = DoubleMatrix.inverse(homography.getForwardMatrix());
        double[][] currentMatrix = homography.getInverseMatrix();
        MatrixPrinter.print(writer, decodeString(""), currentMatrix);
        System.out.println(decodeString(""));
        MatrixPrinter.print(writer, decodeString(""), analyticMatrix);
    }

    /**
     * Exhaustively searches the source corners.
     *
     * @param x point x coordinate
     * @param y point y coordinate
     * @return the nearest source corner index
     */
    private static final int nearestCornerIndex(int x, int y)
    {
        int cornerIndex = -1;
        double minDistance = Double.MAX_VALUE;
        for (int i = 0; i < 4; ++i)
        {
            double dx = x - Homography.sourceCorners[i][0];
            double dy = y - Homography.sourceCorners[i][1];
            double distance = dx * dx + dy * dy;
            if (distance < minDistance)
            {
                cornerIndex = i;
                minDistance = distance;
            }
        }
        return cornerIndex;
    }

    /**
     * Draws a small black cross marker at a corner location.
     */
    static void drawCross(Graphics graphics, int x, int y)
    {
        int markerRadius = 10;
        graphics.setColor(Color.black);
        graphics.drawLine(x - markerRadius, y, x + markerRadius, y);
        graphics.drawLine(x, y - markerRadius, x, y + markerRadius);
    }

    /**
     * Draws a small red X marker at a corner location.
     */
    static void drawX(Graphics graphics, int x, int y)
    {
        int markerRadius = 10;
        graphics.setColor(Color.red);
        graphics.drawLine(x - markerRadius, y - markerRadius, x + markerRadius, y + markerRadius);
        graphics.drawLine(x - markerRadius, y + markerRadius, x + markerRadius, y - markerRadius);
    }

    public static void main(String[] arguments)
    {
        // Load an image
        Grid[] images = ImageConverter.loadImage(arguments[0]);
        // Create a second four-layer set and copy the image into it
        int width = images[0].getWidth();
        int height = images[0].getHeight();
        Grid[] images2 = images[0].createLayers(decodeString(""), width, height, 4);
        ImageConverter.copyChannels(images, images2);
        ImageViewer sbs = new ImageViewer(ImageConverter.toImageArray(images2));
        sbs.setVisible(true);
        double margin = 50.0;
        Homography.sourceCorners = new double[4][2];
        Homography.targetCorners = new double[4][2];
        // Start with a rectangle
        Homography.sourceCorners[0][0] = margin;
        Homography.sourceCorners[0][1] = margin;
        Homography.sourceCorners[1][0] = width - margin;
        Homography.sourceCorners[1][1] = margin;
        Homography.sourceCorners[2][0] = width - margin;
        Homography.sourceCorners[2][1] = height - margin;
        Homography.sourceCorners[3][0] = margin;
        Homography.sourceCorners[3][1] = height - margin;
        for (int i = 0; i < 4; ++i)
        {
            Homography.targetCorners[i][0] = sourceCorners[i][0];
            Homography.targetCorners[i][1] = sourceCorners[i][1];
        }
        sbs.getCurrentPanel().addMouseListener(new PointDragListener(images, images2, sbs));
        sbs.getCurrentPanel().addPainter(new MarkerPainter());
    }

    static int findNearestCorner(int x, int y)
    {
        return Homography.nearestCornerIndex(x, y);
    }

    static double[][] getSourceCorners()
    {
        return Homography.sourceCorners;
    }

    static double[][] getTargetCorners()
    {
        return Homography.targetCorners;
    }

    public Homography(float[][] source, float[][] target)
    {
        double[][] sourceDouble = new double[source.length][source[0].length];
        double[][] targetDouble = new double[target.length][target[0].length];
        int dim = source[0].length;
        for (int i = 0; i < source.length; ++i)
        {
            for (int j = 0; j < dim; ++j)
            {
                sourceDouble[i][j] = source[i][j];
            }
        }
        dim = target[0].length;
        for (int i = 0; i < target.length; ++i)
        {
            for (int j = 0; j < dim; ++j)
            {
                targetDouble[i][j] = target[i][j];
            }
        }
        this.setup(sourceDouble, targetDouble, target);
    }

    public Homography(double[][] source, double[][] target)
    {
        float[][] targetFloat = new float[target.length][target[0].length];
        int dim = target[0].length;
        for (int i = 0; i < target.length; ++i)
        {
            for (int j = 0; j < dim; ++j)
            {
                targetFloat[i][j] = (float)target[i][j];
            }
        }
        this.setup(source, target, targetFloat);
    }

    public Homography(double[][] initialMatrix)
    {
        this.forwardMatrix = null;
        float[][] pointsAsFloat = new float[initialMatrix.length][initialMatrix[0].length];
        int dim = initialMatrix[0].length;
        for (int i = 0; i < initialMatrix.length; ++i)
        {
            for (int j = 0; j < dim; ++j)
            {
                pointsAsFloat[i][j] = (float)initialMatrix[i][j];
            }
        }
        this.targetPoints = pointsAsFloat;
    }

    private static String decodeString(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; ++i) {
            chars[i] ^= switch (i % 5) {
                case 0 -> 'D';
                case 1 -> '\'';
                case 2 -> 'w';
                case 3 -> '<';
                default -> '%';
            };
        }
        return new String(chars);
    }

}
