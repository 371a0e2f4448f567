/*
 * Runs four programs of package app and checks what they print. ProcessRunner is driven by typed
 * commands on a replaced System.in while its output is captured. ThreadPool runs printing tasks,
 * and Utils runs in its own JVM inside a temporary folder. ShellSortDemo's two printed rows are
 * compared. Streams that a test replaces are put back in finally blocks, so later tests print to
 * the real console again.
 */
package app;

import static org.junit.jupiter.api.Assertions.*;
import static support.Programs.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test per program of package app: ProcessRunner, ThreadPool, Utils, ShellSortDemo. */
class AppProgramsTest {

    @TempDir
    Path dir;

    @Test
    void processRunnerLaunchesChecksAndStopsByTypedCommands() throws Exception {
        // The script launches two commands, then checks, stops and rechecks the long-running one;
        // the expected lines are the five command words with each check's result after it.
        String typed = "launch \"echo hi\"\nlaunch \"sleep 30\"\ncheck \"sleep 30\"\nstop \"sleep 30\"\ncheck \"sleep 30\"\n";
        PrintStream oldOut = System.out;
        InputStream oldIn = System.in;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        System.setIn(new ByteArrayInputStream(typed.getBytes()));
        try {
            ProcessRunner.main(new String[0]);
            // Output from the launched process can reach buf after main has returned, so this loop
            // waits up to 50 × 100 ms = 5 s for the echo.
            for (int i = 0; i < 50 && !buf.toString().contains("hi\n"); i++) Thread.sleep(100);   // echoed by its pump
        } finally {
            System.setOut(oldOut);
            System.setIn(oldIn);
        }
        // The "hi" line may land anywhere among the command lines, so it is removed here and its
        // presence is asserted on its own below.
        List<String> lines = buf.toString().lines().filter(l -> !l.equals("hi")).toList();
        // a running process checks "false"; once stopped it is gone (blank "not found" line)
        assertEquals(List.of("launch", "launch", "check", "false", "stop", "check", ""), lines);
        assertTrue(buf.toString().contains("hi\n"));
    }

    @Test
    void processRunnerReportsTheExitOfItsProcess() throws Exception {
        // The Unix command false exits with status 1, so waiting, the exited flag and the stored
        // code must all agree on 1.
        ProcessRunner pr = new ProcessRunner("false", false);
        assertEquals(1, pr.waitForExit());
        assertTrue(pr.hasExited());
        assertEquals(1, pr.getExitCode());
    }

    @Test
    void threadPoolRunsEachTaskOnceAndCountsEachFinishOnce() throws Exception {
        // Two threads serve four tasks, so tasks have to queue; stopReaper sits in finally so it
        // runs even if submit or waitAll throws.
        ThreadPool pool = new ThreadPool(2);
        String out = stdout(() -> {
            try {
                for (int i = 0; i < 4; i++) pool.submit(new TimedPrinter(i));
                pool.waitAll();
            } finally {
                pool.stopReaper();
            }
        });
        List<String> lines = out.lines().toList();
        for (int i = 0; i < 4; i++) assertTrue(lines.contains(String.valueOf(i)), "task " + i);
        // a finished thread prints as Thread[name,prio,] : each exactly once
        List<String> done = lines.stream().filter(l -> l.startsWith("Thread[") && l.endsWith(",]")).toList();
        assertEquals(4, done.size(), out);
        // Counting distinct lines as well as all lines shows that no finished thread was reported
        // twice in place of another.
        assertEquals(4, done.stream().distinct().count());
        assertEquals(0, pool.activeCount);
    }

    @Test
    void utilsPrintsTheFirstLineOfItsFile() throws Exception {
        // run starts the program with dir as its working directory, so the file is written there
        // and the log must hold its first line.
        Files.writeString(dir.resolve("test.txt"), "first line\nsecond line\n");
        assertEquals(0, run(dir, Utils.class));
        assertEquals("first line", log(dir).strip());
    }

    @Test
    void shellSortDemoPrintsTheNumbersSorted() throws Exception {
        List<String> lines = stdout(() -> ShellSortDemo.main(new String[0])).lines().toList();
        // The first row is the input and the second the output; sorting the first and comparing
        // the arrays checks the order and that no value was lost or changed.
        double[] a = Arrays.stream(lines.get(0).trim().split(" ")).mapToDouble(Double::parseDouble).toArray();
        double[] b = Arrays.stream(lines.get(1).trim().split(" ")).mapToDouble(Double::parseDouble).toArray();
        assertEquals(10, a.length);
        Arrays.sort(a);
        assertArrayEquals(a, b);
    }
}
