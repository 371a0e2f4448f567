package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import app.imaging.FloatGrids;
import support.Programs;

/** With no `kernel` key the solvers run the Processor named by `processor`: a pattern moved by (2,1) gives (-2,-1). */
class ProcessorsTest {
    @TempDir Path dir;

    /** A properties file without `kernel` (tensor.frames=1: the pair is gray, one channel). */
    void props(String processor) throws Exception {
        // The file is written from scratch, unlike Run.props, so the solver sees only these four
        // keys and no `kernel`.
        Path p = dir.resolve("src/main/resources/flow.properties");
        Files.createDirectories(p.getParent());
        Files.writeString(p, "filter=image\nprocessor=" + processor + "\ncoarsest=8\ntensor.frames=1\n");
    }

    @ParameterizedTest
    @ValueSource(strings = {"tensor", "maxflow", "estimator4", "estimator"})
    void flowSolver2FindsTheShiftWithEachProcessor(String processor) throws Exception {
        // FlowSolver2's flow has the image's size and the Processors fill their level's (padded) size: 64x32
        Run.writePattern(dir.resolve("a.pgm"), 64, 32, 0, 0);
        Run.writePattern(dir.resolve("b.pgm"), 64, 32, 2, 1);
        props(processor);
        assertEquals(0, Programs.run(dir, FlowSolver2.class, "a.pgm", "b.pgm", "warped.ppm", "flow"), Programs.log(dir));
        float[][][] f = FlowUtil.readFlow(dir.resolve("flow").toString());
        // Only the interior (x 6..56, y 4..26) is averaged, which leaves out the frame border.
        assertEquals(-2, Run.mean(f[0], 6, 4, 57, 27), 0.3);
        assertEquals(-1, Run.mean(f[1], 6, 4, 57, 27), 0.3);
    }

    @Test
    void deconvolverRunsTheProcessorPassWithoutAKernel() throws Exception {
        Run.writePattern(dir.resolve("a.pgm"), 64, 48, 0, 0);
        Run.writePattern(dir.resolve("b.pgm"), 64, 48, 2, 1);
        props("estimator4");
        assertEquals(0, Programs.run(dir, Deconvolver.class, "a.pgm", "b.pgm", "out.ppm", "flow"), Programs.log(dir));
        // Deconvolver writes the two components as flow_u.grid and flow_v.grid next to the given
        // name "flow".
        float[][] u = FloatGrids.loadGrid(dir.resolve("flow_u.grid").toString()).getData2();
        float[][] v = FloatGrids.loadGrid(dir.resolve("flow_v.grid").toString()).getData2();
        // The window x 8..55, y 4..39 leaves out the border.
        assertEquals(-2, Run.mean(u, 8, 4, 56, 40), 0.3);
        assertEquals(-1, Run.mean(v, 8, 4, 56, 40), 0.3);
    }
}
