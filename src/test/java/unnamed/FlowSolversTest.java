/*
 * Checks the flow solvers on synthetic frames from Run.writePattern, where each frame is offset by
 * (2,1) from the one before. The expected flow from a frame to the next is therefore (-2,-1), and
 * composing n steps gives n times that. Run.props writes a properties file into the temporary
 * directory before each run, and the extra arguments set single keys such as the kernel. Each
 * result is averaged over an interior window, and the window cuts off the border pixels. The mean
 * must then fall within 0.3 pixels of the expected shift.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.io.TempDir;

import app.imaging.FloatGrids;
import app.imaging.Grid;
import filters.Filter;
import support.Programs;

/** FlowSolver2, Deconvolver and FlowRunner on frames of a pattern moving by (2,1) per frame: the flow is (-2,-1). */
class FlowSolversTest {
    @TempDir Path dir;

    /**
     * Frame k is written as seq.000k.pgm with offset (2k,k). A range argument such as
     * seq.0001-0004.pgm then names frames 1 to n.
     */
    void frames(int n) throws Exception {
        for (int k = 1; k <= n; k++)
            Run.writePattern(dir.resolve(String.format("seq.%04d.pgm", k)), 64, 48, 2 * k, k);
    }

    /**
     * b is a shifted by (2,1), so the flow from a to b is one step, (-2,-1).
     */
    void pair() throws Exception {
        Run.writePattern(dir.resolve("a.pgm"), 64, 48, 0, 0);
        Run.writePattern(dir.resolve("b.pgm"), 64, 48, 2, 1);
    }

    void assertFlow(float[][] u, float[][] v, double du, double dv) {
        // The rectangle from (6,5) to (57,40) keeps away from the edges of the 64x48 frames, where
        // the shifted pattern has no match.
        assertEquals(du, Run.mean(u, 6, 5, 57, 40), 0.3);
        assertEquals(dv, Run.mean(v, 6, 5, 57, 40), 0.3);
    }

    void assertFlowFile(String name, double du, double dv) throws Exception {
        float[][][] f = FlowUtil.readFlow(dir.resolve(name).toString());
        assertFlow(f[0], f[1], du, dv);
    }

    /**
     * Reads the u and v components from two separate grid files, as written by Deconvolver and by
     * the sequence modes, rather than from one flow file.
     */
    void assertGrids(String u, String v, double du, double dv) throws Exception {
        assertFlow(FloatGrids.loadGrid(dir.resolve(u).toString()).getData2(),
                FloatGrids.loadGrid(dir.resolve(v).toString()).getData2(), du, dv);
    }

    @ParameterizedTest
    @ValueSource(strings = {"estimator2", "windowed", "estimator3", "robust", "solver"})
    void flowSolver2FindsTheShiftWithEachKernel(String kernel) throws Exception {
        pair();
        Run.props(dir, "kernel=" + kernel);
        assertEquals(0, Programs.run(dir, FlowSolver2.class, "a.pgm", "b.pgm", "warped.ppm", "flow"), Programs.log(dir));
        assertFlowFile("flow", -2, -1);
        Grid w = Run.read(dir.resolve("warped.ppm"))[0], b = Run.read(dir.resolve("b.pgm"))[0];
        // A loose check that warping moved a onto b: the warped pixel at (30,20) must be within
        // 160 grey levels of b's pixel there.
        assertEquals(b.getValue(30, 20), w.getValue(30, 20), 160);
    }

    /** The shipped estimator2/windowed.threshold lets a low-contrast texture count (the built-in 2e-3 leaves the flow 0). */
    @ParameterizedTest
    @ValueSource(strings = {"estimator2", "windowed"})
    void flowSolver2FindsTheShiftOfALowContrastTexture(String kernel) throws Exception {
        Run.writeTexture(dir.resolve("a.pgm"), 64, 48, 0, 0);
        Run.writeTexture(dir.resolve("b.pgm"), 64, 48, 2, 1);
        Run.props(dir, "kernel=" + kernel);
        assertEquals(0, Programs.run(dir, FlowSolver2.class, "a.pgm", "b.pgm", "warped.ppm", "flow"), Programs.log(dir));
        assertFlowFile("flow", -2, -1);
    }

    /** With no pyramid level exactly `coarsest` high, the solve starts at the first level below it. */
    @Test
    void flowSolver2AndDeconvolverStartBelowACoarsestSizeNoLevelHas() throws Exception {
        pair();
        // The same coarsest=12 setting is given to both programs, and both must still find the
        // one-step shift.
        Run.props(dir, "coarsest=12");
        assertEquals(0, Programs.run(dir, FlowSolver2.class, "a.pgm", "b.pgm", "warped.ppm", "flow"), Programs.log(dir));
        assertFlowFile("flow", -2, -1);
        assertEquals(0, Programs.run(dir, Deconvolver.class, "a.pgm", "b.pgm", "out.ppm", "dflow"), Programs.log(dir));
        // Deconvolver writes its flow as two grids named from the output prefix with _u and _v
        // suffixes.
        assertGrids("dflow_u.grid", "dflow_v.grid", -2, -1);
    }

    @Test
    void flowSolver2MultiscaleComposesTheFlowsOfASequence() throws Exception {
        frames(4);
        Run.props(dir);
        // In multiscale mode each flow file is named by its frame number and holds the flow from
        // frame 1. File 2 holds one step, (-2,-1), and file 4 holds three steps, 3*(-2,-1) =
        // (-6,-3).
        assertEquals(0, Programs.run(dir, FlowSolver2.class, "seq.0001-0004.pgm", "multiscale"), Programs.log(dir));
        assertFlowFile("2", -2, -1);
        assertFlowFile("4", -6, -3);
        assertEquals(0, Programs.run(dir, FlowSolver2.class, "-reverse", "seq.0001-0004.pgm", "multiscale"), Programs.log(dir));
        // Reversed, file 2 holds the flow from frame 4 back to frame 2: two steps the other way,
        // 2*(2,1) = (4,2).
        assertFlowFile("2", 4, 2);   // from the last frame back
    }

    @Test
    void flowSolver2IteratedAccumulatesTheFlow() throws Exception {
        frames(3);
        Run.props(dir);
        assertEquals(0, Programs.run(dir, FlowSolver2.class, "seq.0001-0003.pgm", "iterated"), Programs.log(dir));
        // Iterated mode accumulates the flow: u3/v3 hold frame 1 to frame 3, so two steps give
        // (-4,-2).
        assertGrids("u3.grid", "v3.grid", -4, -2);
        assertFalse(dir.resolve("u1.grid").toFile().exists());   // the first flow is from frame 1 to frame 2
        assertEquals(0, Programs.run(dir, FlowSolver2.class, "-reverse", "seq.0001-0003.pgm", "iterated"), Programs.log(dir));
        // Reversed, the accumulation runs from frame 3 back to frame 1, so u1/v1 hold (4,2).
        assertGrids("u1.grid", "v1.grid", 4, 2);
    }

    @Test
    void deconvolverWritesTheFlowGridsOfAWidePair() throws Exception {
        // A 96x32 pair, wider than it is high. The window (8,4)-(88,28) keeps the same kind of
        // margin, and the output image must keep the 96-pixel width.
        Run.writePattern(dir.resolve("a.pgm"), 96, 32, 0, 0);
        Run.writePattern(dir.resolve("b.pgm"), 96, 32, 2, 1);
        Run.props(dir);
        assertEquals(0, Programs.run(dir, Deconvolver.class, "a.pgm", "b.pgm", "out.ppm", "flow"), Programs.log(dir));
        float[][] u = FloatGrids.loadGrid(dir.resolve("flow_u.grid").toString()).getData2();
        float[][] v = FloatGrids.loadGrid(dir.resolve("flow_v.grid").toString()).getData2();
        assertEquals(-2, Run.mean(u, 8, 4, 88, 28), 0.3);
        assertEquals(-1, Run.mean(v, 8, 4, 88, 28), 0.3);
        assertEquals(96, Run.read(dir.resolve("out.ppm"))[0].getWidth());
    }

    @ParameterizedTest
    @ValueSource(strings = {"estimator2", "local"})
    void flowRunnerFindsTheShiftOfAPair(String kernel) throws Exception {
        pair();
        Run.props(dir, "kernel=" + kernel);
        // This run also passes the shipped flow.properties explicitly through -config, next to the
        // file written by Run.props.
        assertEquals(0, Programs.run(dir, FlowRunner.class, "-config", "src/main/resources/flow.properties",
                "a.pgm", "b.pgm", "out.ppm", "flow"), Programs.log(dir));
        assertFlowFile("flow", -2, -1);
    }

    /** `local` with its built-in threshold: the points below it are relaxed from their neighbours. */
    @Test
    void flowRunnerLocalFillsThePointsBelowItsThreshold() throws Exception {
        pair();
        // Sets local.threshold=0.002, so pixels below that threshold must take their flow from
        // their neighbours and the mean still reaches (-2,-1).
        Run.props(dir, "kernel=local", "local.threshold=0.002");
        assertEquals(0, Programs.run(dir, FlowRunner.class, "a.pgm", "b.pgm", "out.ppm", "flow"), Programs.log(dir));
        assertFlowFile("flow", -2, -1);
    }

    /** Only 20 rows: the multigrid under `windowed` stops halving before a side reaches 0. */
    @Test
    void flowRunnerFindsTheShiftOfANarrowPair() throws Exception {
        // A 128x20 pair; the interior window (8,4)-(120,16) leaves a 4-row margin at the top and
        // bottom.
        Run.writePattern(dir.resolve("a.pgm"), 128, 20, 0, 0);
        Run.writePattern(dir.resolve("b.pgm"), 128, 20, 2, 1);
        Run.props(dir, "kernel=windowed");
        assertEquals(0, Programs.run(dir, FlowRunner.class, "a.pgm", "b.pgm", "out.ppm", "flow"), Programs.log(dir));
        float[][][] f = FlowUtil.readFlow(dir.resolve("flow").toString());
        assertEquals(-2, Run.mean(f[0], 8, 4, 120, 16), 0.3);
        assertEquals(-1, Run.mean(f[1], 8, 4, 120, 16), 0.3);
    }

    @Test
    void flowRunnerSequenceAccumulatesTheFlow() throws Exception {
        frames(3);
        Run.props(dir);
        assertEquals(0, Programs.run(dir, FlowRunner.class, "seq.0001-0003.pgm", "sequence"), Programs.log(dir));
        // Sequence mode names its grids like iterated mode. u3/v3 hold the two-step flow from
        // frame 1, and no grid is written for frame 1 itself.
        assertGrids("u3.grid", "v3.grid", -4, -2);
        assertFalse(dir.resolve("u1.grid").toFile().exists());   // the first flow is from frame 1 to frame 2
    }

    @Test
    void flowRunnerPipelineComposesTheFlowsOfASequence() throws Exception {
        frames(4);
        Run.props(dir);
        assertEquals(0, Programs.run(dir, FlowRunner.class, "seq.0001-0004.pgm", "pipeline"), Programs.log(dir));
        // Pipeline file 3 holds the flow from frame 1 to frame 3, two steps, and an image for the
        // last frame must be written as 4.ppm.
        assertFlowFile("3", -4, -2);
        assertTrue(dir.resolve("4.ppm").toFile().exists());
        assertEquals(0, Programs.run(dir, FlowRunner.class, "-reverse", "seq.0001-0004.pgm", "pipeline"), Programs.log(dir));
        // Reversed, file 2 holds the flow from frame 4 to frame 2, which is (4,2).
        assertFlowFile("2", 4, 2);
    }

    @ParameterizedTest
    @ValueSource(strings = {"image", "log", "passthrough", "average", "pair", "threshold", "contrast", "dualaverage", "blend"})
    void eachNamedFilterLoadsAColorPair(String name) throws Exception {
        Run.writeColor(dir.resolve("a.ppm"), 64, 48);
        Run.writeColor(dir.resolve("b.ppm"), 64, 48);
        Properties p = new Properties();
        p.put("filter", name);
        // Each filter name goes to ConfigReader.createSolver through the filter key, with null as
        // its second argument.
        Filter f = ConfigReader.createSolver(p, null);
        // verbose is a static field of FlowPipeline2, set to 0 here before calling loadPair
        // directly.
        FlowPipeline2.verbose = 0;
        Grid[][] pair = FlowPipeline2.loadPair(f, dir.resolve("a.ppm").toString(), dir.resolve("b.ppm").toString(), new float[] {-1f});
        // Both loaded frames must give arrays of the same length, and the second must keep the
        // 48-row height of the input.
        assertEquals(pair[0].length, pair[1].length);
        assertEquals(48, pair[1][0].getHeight());
    }
}
