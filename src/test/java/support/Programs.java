package support;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs a program's main in its own JVM (it may call System.exit), or in this one capturing what it prints. */
public final class Programs {

    private Programs() {
    }

    /** Runs main's class with args in dir, headless, with no input; its output goes to dir/log.txt. Returns the exit code. */
    public static int run(Path dir, Class<?> main, String... args) throws Exception {
        return run(dir, main.getName(), args);
    }

    /** The same for a class named main. */
    public static int run(Path dir, String main, String... args) throws Exception {
        return run(dir, List.of("-Djava.awt.headless=true"), "", main, args);
    }

    /** The same with the JVM flags (they replace the headless one) and the text input on its standard input. */
    public static int run(Path dir, List<String> flags, String input, String main, String... args) throws Exception {
        return start(dir, "log.txt", flags, input, main, args).waitFor();
    }

    /** The same with the JVM flags and no input, stopped after the given seconds: its exit code, or -1 if it still ran. */
    public static int runWithin(Path dir, int seconds, List<String> flags, String main, String... args) throws Exception {
        Process p = start(dir, "log.txt", flags, "", main, args);
        boolean ended = p.waitFor(seconds, java.util.concurrent.TimeUnit.SECONDS);
        p.destroyForcibly();
        return ended ? p.exitValue() : -1;
    }

    /**
     * Starts main with args in dir and returns at once: the JVM flags, the test's class path with the folders of
     * the project's classes and of Jama (a test launcher may keep them off it), input written to its standard input
     * (then closed), its output and errors in the file dir/log.
     */
    public static Process start(Path dir, String log, List<String> flags, String input, String main, String... args)
            throws Exception {
        Class<?> c = Class.forName(main, false, Programs.class.getClassLoader());
        String sep = File.pathSeparator;
        String cp = new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()) + sep
                + new File(Jama.Matrix.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + sep
                + System.getProperty("java.class.path");
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        cmd.addAll(flags);
        cmd.addAll(List.of("-cp", cp, main));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve(log).toFile()).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes());
        }
        return p;
    }

    /** What the last program run in dir printed. */
    public static String log(Path dir) throws Exception {
        return Files.readString(dir.resolve("log.txt"));
    }

    public interface Main {
        void run() throws Exception;
    }

    /** Runs main in this JVM and returns what it printed on System.out (a checked exception comes out wrapped). */
    public static String stdout(Main main) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            main.run();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }
}
