/*
 * Applies one in-place gradient-descent update to the flow arrays vx and vy. For each pixel in row
 * order it reads the three direction responses of the previous, current and next frames. It then
 * evaluates energyTermA and energyTermB at the pixel's current flow and subtracts
 * stepSize*stepScale times each term. Each update uses only that pixel's own vx and vy values, so
 * the scan order does not affect the result. When verbose is above 1, both components are exported
 * after the pass.
 */
package unnamed;

import app.Assert;
import app.imaging.FloatGrids;
import app.imaging.FloatImage;

import java.io.IOException;

/**
 * One step of gradient descent on flow constraint equation.
 */
class FlowStep {
    /**
     * These are static and shared by every call. Their product, 0.01 by default, is the effective
     * step: a term of 5 lowers the flow by 0.05.
     */
    static float stepScale = 0.1f;
    static float stepSize = 0.1f;

    public static void applyUpdate(int frameNumber, int iterationNumber,
            FloatImage[] beforeDirectional, FloatImage[] directional, FloatImage[] afterDirectional,
            FloatImage filtered, float[][] vx, float[][] vy, FlowPipeline2 flowWriter) throws IOException {
        // Reports the range of vx as it was before this step.
        FloatGrids.getRange(decode(""), vx, null);

        // Configure workspace
        int directionCount = beforeDirectional.length;
        int frameWidth = beforeDirectional[0].getWidth();
        int frameHeight = beforeDirectional[0].getHeight();
        int frameWidthM = frameWidth-1;
        int frameHeightM = frameHeight-1;
        
        // Compute range where we can correctly compute gradients
        int yMin = 0;
        int yMaxM = frameHeightM;
        int xMin = 0;
        int xMaxM = frameWidthM;

        boolean borderPixel = false;
        float laplacianSum = 0;

        // Row buffers, one per direction
        float[][] beforeDirectionalRow = new float[directionCount][frameWidth];
        float[][] directionalRow = new float[directionCount][frameWidth];
        float[][] afterDirectionalRow = new float[directionCount][frameWidth];
        for (int i = 0; i < directionCount; i++) {
            // The buffers are replaced by each image's own data arrays, and readRegion later
            // writes row y into those same arrays.
            beforeDirectionalRow[i] = beforeDirectional[i].getData();
            directionalRow[i] = directional[i].getData();
            afterDirectionalRow[i] = afterDirectional[i].getData();
        }
        float[] filteredRow = filtered.getData();
        
        // The unpacking below reads directions 0, 1 and 2, so exactly three are required.
        Assert.check(directionCount == 3);
        // These aliases point at the row buffers, so they see each new row after readRegion
        // refills it.
        float[] beforeKx = beforeDirectionalRow[0];
        float[] beforeKy = beforeDirectionalRow[1];
        float[] beforeKz = beforeDirectionalRow[2];
        float[] kx = directionalRow[0];
        float[] ky = directionalRow[1];
        float[] kz = directionalRow[2];
        float[] afterKx = afterDirectionalRow[0];
        float[] afterKy = afterDirectionalRow[1];
        float[] afterKz = afterDirectionalRow[2];
        for (int y = yMin; y <= yMaxM; y++) {
            // Edge pixels reuse their own value for missing neighbours
            if (y == 0 || y == frameHeightM)
                borderPixel = true;
            
            for (int i = 0; i < directionCount; i++) {
                // Reads all of row y, columns 0 to frameWidth-1, of every direction into its
                // buffer.
                beforeDirectional[i].readRegion(0, y, frameWidth-1, y, beforeDirectionalRow[i]);
                directional[i].readRegion(0, y, frameWidth-1, y, directionalRow[i]);
                afterDirectional[i].readRegion(0, y, frameWidth-1, y, afterDirectionalRow[i]);
            }
            filtered.readRegion(0, y, frameWidth-1, y, filteredRow);
            
            for (int x = xMin; x <= xMaxM; x++) {
                // Edge pixels reuse their own value for missing neighbours
                if (x == 0 || x == frameWidthM)
                    borderPixel = true;

                float filteredX = vx[y][x];
                float filteredY = vy[y][x];

                float skx = beforeKx[x];
                float sky = beforeKy[x];
                float skz = beforeKz[x];

                float ckx = kx[x];
                float cky = ky[x];
                float ckz = kz[x];
                
                float akx = afterKx[x];
                float aky = afterKy[x];
                float akz = afterKz[x];

                // The two terms are evaluated from the pixel's flow before either component
                // changes, so the y update does not see the new x value.
                float b1 = energyTermA(skx, sky, skz, ckx, cky, ckz, akx, aky, akz, filteredX, filteredY);
                float b2 = energyTermB(skx, sky, skz, ckx, cky, ckz, akx, aky, akz, filteredX, filteredY);
                
                // Compute Laplacian term (not applied to the update)
                laplacianSum = 0;
                if (borderPixel) {
                    // Handle boundary
                    laplacianSum += (y > 0) ? vx[y-1][x] : vx[y][x];
                    laplacianSum += (y < frameHeightM) ? vx[y+1][x] : vx[y][x];
                    laplacianSum += (x > 0) ? vx[y][x-1] : vx[y][x];
                    laplacianSum += (x < frameWidthM) ? vx[y][x+1] : vx[y][x];
                } else {
                    // Use all neighbors to compute Laplacian
                    laplacianSum += vx[y-1][x] + vx[y+1][x] + vx[y][x-1] + vx[y][x+1];
                }
                
                // For example, a value of 2 with neighbours summing to 6 gives 0.25*(8-6) = 0.5.
                float laplacian = 0.25f * (4 * vx[y][x] - laplacianSum);

                float dataTermX = stepScale * b1;
                float dataTermY = stepScale * b2;
                vx[y][x] -= stepSize * dataTermX;
                vy[y][x] -= stepSize * dataTermY;

                // Prints the diagonal pixels, where x equals y, as a progress trace.
                if (x == y)
                    System.out.println(decode("")+x+decode("")+vx[y][x]);
                // When the update produces NaN, the inputs that produced it are printed.
                if (Float.isNaN(vx[y][x])) {
                    System.out.println(decode("")+dataTermX);
                    System.out.println(decode("")+skx+""+sky+""+skz);
                    System.out.println(decode("")+ckx+""+cky+""+ckz);
                    System.out.println(decode("")+akx+""+aky+""+akz);
                    System.out.println(decode("")+filteredX+""+filteredY);
                }
            }
        }
        
        if (FlowPipeline2.verbose > 1) {
            FloatGrids.exportPgm(vx, decode("")+frameNumber+""+iterationNumber+decode(""));
            FloatGrids.exportPgm(vy, decode("")+frameNumber+""+iterationNumber+decode(""));
        }
    }
    
    /** Descent term for the x component of the flow. */
    static final float energyTermA(float skx, float sky, float skz, float kx,
            float ky, float kz, float akx, float aky, float akz, float filteredX, float filteredY) {
        // Computes (s·s)vx + (s·c)vy + s·a, where s, c and a are the previous, current and next
        // response vectors. This is the first row of the same 2x2 system that FlowSolver3 solves,
        // here taken per pixel over three directions and with no window. It is zero when the flow
        // satisfies that row.
        return (0
                + skx*skx + sky*sky + skz*skz
                )*filteredX
            + (0
                + skx * kx + sky * ky + skz * kz
                )*filteredY
            + (0
                + skx * akx + sky * aky + skz * akz
                )
            ;
    }

    /** Descent term for the y component of the flow. */
    static final float energyTermB(float skx, float sky, float skz, float kx,
            float ky, float kz, float akx, float aky, float akz, float filteredX, float filteredY) {
        // Computes (c·s)vx + (c·c)vy + c·a, the second row of that system.
        return (0
                + kx * skx + ky * sky + kz * skz
                )*filteredX
            + (0
                + kx * kx + ky * ky + kz * kz
                )*filteredY
            + (0
                + kx * akx + ky * aky + kz * akz
                )
            ;
    }

    /** XOR-decodes an embedded string. */
    private static String decode(String encoded) {
        // Uses the same five-position XOR scheme as FlowSolver3, but with its own keys.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
