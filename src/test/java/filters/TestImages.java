package filters;

import java.io.File;
import java.nio.file.Path;

import app.imaging.Grid;
import app.imaging.ShortImage;

/** Small inputs for the filters tests, written with the project's own writer. */
final class TestImages {

    /** A w x h rgb image: red rises along x, green along y, blue is a bright square in the middle. */
    static Grid[] rgb(int w, int h) {
        Grid[] g = ShortImage.createImages("t", w, h, 3);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // Dividing by w - 1 makes the last column exactly 4095. w or h of 1 divides by
                // zero, so both must be at least 2.
                g[0].setValue(x, y, 4095 * x / (w - 1));
                g[1].setValue(x, y, 4095 * y / (h - 1));
                // The square spans [w/4, 3w/4) by [h/4, 3h/4): with 16 x 12 that is x 4..11 and y
                // 3..8.
                boolean in = x >= w / 4 && x < 3 * w / 4 && y >= h / 4 && y < 3 * h / 4;
                g[2].setValue(x, y, in ? 3500 : 400);
            }
        return g;
    }

    /** A w x h rgb image of uniform noise drawn from the given seed. */
    static Grid[] noise(int w, int h, long seed) {
        java.util.Random r = new java.util.Random(seed);
        Grid[] g = ShortImage.createImages("n", w, h, 3);
        for (int c = 0; c < 3; c++)
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    g[c].setValue(x, y, r.nextInt(4096));
        return g;
    }

    static String write(Path dir, String name, Grid[] g) throws Exception {
        String path = dir.resolve(name).toString();
        app.imaging.ImageConverter.writeAuto(g, path);
        return path;
    }

    static Grid[] read(String path) throws Exception {
        return app.imaging.ImageConverter.readAuto(path);
    }

    static boolean exists(String path) {
        return new File(path).isFile();
    }
}
