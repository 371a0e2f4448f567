package app.imaging;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs a program in its own JVM with the working directory dir, and makes small images with the project's writers. */
public class Programs {

    /** Runs main's class with args in dir; its output goes to dir/log.txt. Returns the exit code. */
    public static int run(Path dir, Class<?> main, String... args) throws Exception {
        String sep = File.pathSeparator;
        String cp = new File(main.getProtectionDomain().getCodeSource().getLocation().toURI()) + sep
                + new File(Jama.Matrix.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + sep
                + System.getProperty("java.class.path");
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-cp", cp, main.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("log.txt").toFile()).start();
        return p.waitFor();
    }

    public static String log(Path dir) throws Exception {
        return Files.readString(dir.resolve("log.txt"));
    }

    /** Three channels: a smooth red ramp, a green ramp down, blue bright inside a centred rectangle. */
    public static Grid[] rgb(int w, int h) {
        Grid[] g = ShortImage.createImages("t", w, h, 3);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                g[0].setValue(x, y, 4095 * x / (w - 1));
                g[1].setValue(x, y, 4095 * (h - 1 - y) / (h - 1));
                boolean in = x >= w / 4 && x < 3 * w / 4 && y >= h / 4 && y < 3 * h / 4;
                g[2].setValue(x, y, in ? 4095 : 0);
            }
        return g;
    }

    /** One channel of the value v, with the value spike at (sx,sy). */
    public static Grid[] gray(int w, int h, int v, int sx, int sy, int spike) {
        Grid g = new ShortImage("t", w, h);
        g.fillRegion(0, 0, w - 1, h - 1, (short) v);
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
