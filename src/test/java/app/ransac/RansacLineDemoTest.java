package app.ransac;

import static org.junit.jupiter.api.Assertions.*;
import static support.Programs.stdout;

import java.awt.Color;
import java.awt.image.BufferedImage;

import numeric.RandomGenerator2;

import org.junit.jupiter.api.Test;

/** RansacLineDemo's fit (the part of its window that needs no screen: drawn into an image). */
class RansacLineDemoTest {

    @Test
    void ransacDrawsTheWeightedFitOnTheTrueLine() throws Exception {
        BufferedImage im = new BufferedImage(RansacLineDemo.size, RansacLineDemo.size, BufferedImage.TYPE_INT_RGB);
        RansacLineDemo.graphics = im.createGraphics();
        RansacLineDemo.drawing = false;
        // A fixed seed makes the generated points, and so the fitted line, the same on every run.
        RandomGenerator2.setSeed(12345);
        // What the run prints is captured here, so only the drawn image is checked.
        stdout(() -> {
            float[][] points = RansacLineDemo.generatePoints(30, .8f, .01f, .25f);
            RansacLineDemo.runRansac(points, 200, .125f);
        });
        // the true line runs from (.1,.1) to (.9,.7): at x = .5 it is at y = .4, pixel (300, 240)
        int white = Color.white.getRGB(), hit = -1;
        // Keeps the last white row found in the 21 rows around y = 240.
        for (int y = 230; y <= 250; y++)
            if (im.getRGB(300, y) == white) hit = y;
        assertTrue(Math.abs(hit - 240) <= 4, "white fit at y=" + hit);
    }

    @Test
    void inlierWeightsBelongToTheirOwnPoints() {
        RansacLineDemo.drawing = false;
        // points on y = x/2 + .1; point 3 lies far off the line
        float[][] p = { { .1f, .15f }, { .2f, .2f }, { .3f, .25f }, { .4f, .6f }, { .5f, .35f }, { .6f, .4f } };
        float[] w = RansacLineDemo.computeResiduals(0, 1, p, .05f);
        assertEquals(6, w.length);
        // Points 0 and 1 are the pair the line is drawn through, so only the weights of points 2
        // to 5 are checked. The far point 3 gets 0.
        assertArrayEquals(new float[] { 1, 0, 1, 1 }, new float[] { w[2], w[3], w[4], w[5] });
        // without a threshold: the median distance of the other points (three on the line, one off)
        assertEquals(0, RansacLineDemo.computeResiduals(0, 1, p, 0)[0], 1e-4);
    }
}
