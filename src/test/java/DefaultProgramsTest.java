/*
 * Runs each program of the default package and checks what it prints or writes. Demo and
 * LatticePrinter are called in-process, and stdout captures their printed text. MeshConverter
 * reads a point file from the JUnit temporary directory and writes its mesh file there.
 * LicenseChecker is started through run with a string as standard input, and the test checks its
 * return code and the text of log(dir). The temporary directory is new for each test method, so
 * files from one test never reach another.
 */
import static org.junit.jupiter.api.Assertions.*;

import static support.Programs.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test per program of the default package: Demo, LatticePrinter, MeshConverter, LicenseChecker. */
class DefaultProgramsTest {

    @TempDir
    Path dir;

    @Test
    void demoRunsEveryPrintfLine() throws Exception {
        // the formats are blank, so each printf line prints nothing; the blank titles print 20 newlines in all
        String out = stdout(() -> Demo.main(new String[0]));
        // Carriage returns are removed first, so the comparison holds whatever line separator the
        // platform prints.
        assertEquals("\n".repeat(20), out.replace("\r", ""));
    }

    @Test
    void latticePrinterListsAssignmentsUntilNoneFit() throws Exception {
        // The output is split into lines. There must be 36 in all, and index 32 holds the single
        // assignment for 29 nodes.
        List<String> lines = stdout(() -> LatticePrinter.main(new String[0])).lines().toList();
        assertEquals(36, lines.size());
        // one node: 3 assignments "0"+"0"; two nodes: all 9 assignments "01"+"01" fit under the bound
        assertEquals("00".repeat(3), lines.get(4));
        assertEquals("0101".repeat(9), lines.get(5));
        // 29 nodes: only all in the first class fits (sum 30): the last listed line, one assignment
        String nodes = java.util.stream.IntStream.range(0, 29).mapToObj(String::valueOf).reduce("", String::concat);
        assertEquals(nodes + nodes, lines.get(32));
    }

    @Test
    void meshConverterWritesTheHullOfACubeWithoutTheInteriorPoint() throws Exception {
        Path in = dir.resolve("pts.txt"), out = dir.resolve("out.off");
        // Eight corners of a cube of side 2 plus its centre (1,1,1). The centre lies inside the
        // hull, so it must not appear among the written vertices.
        Files.writeString(in, "0 0 0  2 0 0  0 2 0  2 2 0\n0 0 2  2 0 2  0 2 2  2 2 2\n1 1 1\n");
        MeshConverter.main(new String[] { in.toString(), out.toString() });
        List<String> lines = Files.readAllLines(out);
        // The counts line: 8 vertices and 12 faces, which are the six square sides of the cube
        // split into two triangles each.
        assertEquals("8  12 36", lines.get(1));
        List<String> verts = lines.subList(2, 10);
        assertFalse(verts.contains("1 1 1"));
        assertTrue(verts.contains("2 2 2") && verts.contains("0 0 0"));
        assertEquals(2 + 8 + 12, lines.size());
        for (String face : lines.subList(10, 22)) {
            String[] f = face.split(" ");
            assertEquals("3", f[0]);
            // Each face must be a triangle, and each of its three indices must fall in the vertex
            // list, 0 to 7.
            for (int k = 1; k <= 3; k++) assertTrue(Integer.parseInt(f[k]) >= 0 && Integer.parseInt(f[k]) < 8, face);
        }
    }

    @Test
    void meshConverterRefusesFewerThanFourPointsOrPointsOnALine() throws Exception {
        Path in = dir.resolve("pts.txt");
        // Three points are too few for a hull. The second input has five points all on the line x
        // = y = z. In both cases main must throw HullException.
        Files.writeString(in, "0 0 0  1 0 0  0 1 0\n");
        assertThrows(HullException.class,
                () -> MeshConverter.main(new String[] { in.toString(), dir.resolve("o.off").toString() }));
        Files.writeString(in, "0 0 0  1 1 1  2 2 2  3 3 3  4 4 4\n");
        assertThrows(HullException.class,
                () -> MeshConverter.main(new String[] { in.toString(), dir.resolve("o.off").toString() }));
    }

    /**
     * Slot 0 holds the program's return code as text and slot 1 its log, so a caller can check
     * both from one run.
     */
    static String[] runLicense(Path dir, String stdin) throws Exception {
        int rc = run(dir, List.of(), stdin, "LicenseChecker");
        return new String[] { String.valueOf(rc), log(dir) };
    }

    @Test
    void licenseCheckerRefuses() throws Exception {
        // With input 0 the checker must return 1, and its log must never contain "true".
        String[] r = runLicense(dir, "0\n");
        assertEquals("1", r[0]);
        assertFalse(r[1].contains("true"), r[1]);
        // without a start position it stops at once
        r = runLicense(dir, "");
        assertTrue(r[1].contains("NumberFormatException"), r[1]);
        assertFalse(r[1].contains("true"), r[1]);
    }
}
