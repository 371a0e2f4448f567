package app.imaging;

import java.nio.file.Path;

/** Makes small images with the project's writers (the programs run through support.Programs). */
public class Programs {

    /** Three channels: a smooth red ramp, a green ramp down, blue bright inside a centred rectangle. */
    public static Grid[] rgb(int w, int h) {
        Grid[] g = ShortImage.createImages("t", w, h, 3);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // Multiplying before dividing keeps the ramp exact at 0 and 4095, e.g. w = 16, x =
                // 8 gives 2184. Needs w > 1, or it divides by zero.
                g[0].setValue(x, y, 4095 * x / (w - 1));
                // Green is 4095 on the top row and 0 on the bottom. Needs h > 1.
                g[1].setValue(x, y, 4095 * (h - 1 - y) / (h - 1));
                // For 16×12 the rectangle is x 4..11 and y 3..8.
                boolean in = x >= w / 4 && x < 3 * w / 4 && y >= h / 4 && y < 3 * h / 4;
                g[2].setValue(x, y, in ? 4095 : 0);
            }
        return g;
    }

    /** One channel of the value v, with the value spike at (sx,sy). */
    public static Grid[] gray(int w, int h, int v, int sx, int sy, int spike) {
        Grid g = new ShortImage("t", w, h);
        // The end corner (w − 1, h − 1) is inclusive, so this fills the whole grid.
        g.fillRegion(0, 0, w - 1, h - 1, (short) v);
        // A negative sx leaves the image flat, with no spike.
        if (sx >= 0)
            g.setValue(sx, sy, spike);
        return new Grid[] {g};
    }

    public static String write(Path dir, String name, Grid[] g) throws Exception {
        String f = dir.resolve(name).toString();
        ImageConverter.writeAuto(g, f);
        return f;
    }

    public static Grid[] read(Path dir, String name) throws Exception {
        return ImageConverter.readAuto(dir.resolve(name).toString());
    }
}
