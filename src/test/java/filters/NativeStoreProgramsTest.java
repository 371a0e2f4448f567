/*
 * Runs each filters program in a child JVM through Programs.start, against a store folder inside
 * the JUnit temporary directory, and then checks the grids it left by loading them through a
 * NativeGridFactory opened in this JVM. openStore sets velvanix.dir and velvanix.size before
 * building and opening the factory, and run passes the same two values to every child as -D flags.
 * Test pictures come from picture(), scaled from 0..255 to 0..4095 when written to a grid, and
 * assertPicture compares them back with a tolerance of 9. closeStore closes the factory and then
 * clears both properties, so the next test starts without them.
 */
package filters;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import VelvaNix.NativeGrid;
import VelvaNix.NativeGridFactory;
import app.imaging.Grid;
import app.imaging.ImageTransforms;
import support.Programs;

/**
 * The programs that work on the VelvaNix frame store, each run as a user runs it (its own JVM) on a
 * collection made in a temporary store folder; the test reads the grids back through NativeGridFactory.
 */
class NativeStoreProgramsTest {

	/**
	 * Grid size for every store in these tests: it goes into velvanix.size as "24x16" and sets the
	 * size of rows, PPM files and PNG images.
	 */
	static final int W = 24, H = 16;

	@TempDir
	Path dir;

	/**
	 * Opened before each test and closed after it; the test reads and writes grids through it
	 * while the child programs work on the same folder.
	 */
	NativeGridFactory store;

	/**
	 * Exit status of the last child started by run, kept in a field because run returns the log
	 * instead, so a test can check it afterwards.
	 */
	int exitCode;

	@BeforeEach
	void openStore() {
		// Puts the store in a folder inside the temporary directory and fixes the grid size; run
		// hands the children the same two values as -D flags.
		System.setProperty("velvanix.dir", dir.resolve("store").toString());
		System.setProperty("velvanix.size", W + "x" + H);
		store = new NativeGridFactory();
		store.open();
	}

	@AfterEach
	void closeStore() {
		// Closes the factory before clearing the properties, so the next test's openStore finds
		// them unset.
		store.close();
		System.clearProperty("velvanix.dir");
		System.clearProperty("velvanix.size");
	}

	/** runs a program's main in a new JVM on the test's store, feeding it input; returns what it printed */
	private String run(String input, String main, String... args) throws Exception {
		// The child gets headless mode, this JVM's java.library.path so it can load native
		// libraries from the same places, and the store folder and size.
		Process p = Programs.start(dir, "log.txt", List.of("-Djava.awt.headless=true",
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Dvelvanix.dir=" + dir.resolve("store"), "-Dvelvanix.size=" + W + "x" + H), input, main, args);
		// If the child has not ended within 60 seconds the test fails with its log as the message;
		// exitValue would throw for a process still running.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), Programs.log(dir));
		exitCode = p.exitValue();
		return Programs.log(dir);
	}

	/**
	 * Fills a buffer from newRow with the span x 0..width-1 at row y; writePicture uses the same
	 * corners, W-1 being the last column.
	 */
	private static short[] row(Grid g, int y) {
		short[] r = g.newRow();
		g.readRegion(0, y, g.getWidth() - 1, y, r);
		return r;
	}

	/**
	 * Sums every row from row() and divides by the sample count, 384 for a 24x16 grid.
	 */
	private static double mean(Grid g) {
		double sum = 0;
		for (int y = 0; y < g.getHeight(); y++)
			for (short v : row(g, y))
				sum += v;
		return sum / (g.getWidth() * g.getHeight());
	}

	/** the sample of (x, y) in channel c of a test picture */
	private static int picture(int x, int y, int c) {
		// Example: x 5, y 2, channel 1 gives (50+6+80)%256 = 136; the % keeps each sample in
		// 0..255, one PPM or PNG byte.
		return (x * 10 + y * 3 + c * 80) % 256;
	}

	private void writePicture(Grid[] g) {
		for (int c = 0; c < 3; c++)
			for (int y = 0; y < H; y++) {
				short[] r = g[c].newRow();
				for (int x = 0; x < W; x++)
					r[x] = (short) (picture(x, y, c) * 4095 / 255);
				g[c].writeRegion(0, y, W - 1, y, r);
			}
	}

	/**
	 * Expects exactly three channels, each equal to picture() scaled as in writePicture, allowing
	 * 9 units of 4095 for rounding in the 8-bit conversions.
	 */
	private static void assertPicture(Grid[] g) {
		assertEquals(3, g.length);
		for (int c = 0; c < 3; c++)
			for (int y = 0; y < H; y++) {
				short[] r = row(g[c], y);
				for (int x = 0; x < W; x++)
					assertEquals(picture(x, y, c) * 4095 / 255, r[x], 9, "channel " + c + " at " + x + "," + y);
			}
	}

	@Test
	void noiseGeneratorFillsANewCollectionWithNoise() throws Exception {
		run("", "filters.NoiseGenerator", "noise");
		Grid[] g = store.loadImages("noise");
		assertEquals(3, g.length);
		for (Grid c : g) {
			assertEquals(W, c.getWidth());
			assertEquals(H, c.getHeight());
			// Noise must average within 400 of 2048 in each of the three channels.
			assertEquals(2048, mean(c), 400);
		}
	}

	@Test
	void imageFilterCliCopiesAPictureIn() throws Exception {
		ByteArrayOutputStream ppm = new ByteArrayOutputStream();
		// Binary PPM: header P6, width, height and maxval 255, then W*H pixels in row order, three
		// interleaved bytes each.
		ppm.write(("P6\n" + W + " " + H + "\n255\n").getBytes(StandardCharsets.US_ASCII));
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				for (int c = 0; c < 3; c++)
					ppm.write(picture(x, y, c));
		Files.write(dir.resolve("in.ppm"), ppm.toByteArray());
		run("", "filters.ImageFilterCli", "in.ppm", "pic");
		assertPicture(store.loadImages("pic"));
		// A second run on a file that does not exist in dir must end with exit status 1.
		run("", "filters.ImageFilterCli", "missing.ppm", "pic");
		assertEquals(1, exitCode);
	}

	@Test
	void channelSaverWritesTheCollectionOut() throws Exception {
		writePicture(store.loadImages("pic"));
		run("", "filters.ChannelSaver", "pic", "out.ppm");
		byte[] ppm = Files.readAllBytes(dir.resolve("out.ppm"));
		// Takes the last W*H*3 bytes as pixels, so the header need not be parsed. Byte i is pixel
		// i/3 in row order, channel i%3: i=77 is pixel 25, at x 1, y 1, channel 2.
		byte[] pixels = Arrays.copyOfRange(ppm, ppm.length - W * H * 3, ppm.length);
		// & 255 undoes Java's signed byte; a tolerance of 1 allows for scaling back from 4095.
		for (int i = 0; i < pixels.length; i++)
			assertEquals(picture(i / 3 % W, i / 3 / W, i % 3), pixels[i] & 255, 1, "sample " + i);
	}

	@Test
	void channelMergerLoadsAPngIntoTheCollection() throws Exception {
		// TYPE_INT_RGB packs red in bits 16..23, green in 8..15 and blue in 0..7, so channels 0, 1
		// and 2 of picture() become red, green and blue.
		BufferedImage png = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				png.setRGB(x, y, picture(x, y, 0) << 16 | picture(x, y, 1) << 8 | picture(x, y, 2));
		ImageIO.write(png, "png", dir.resolve("pic.png").toFile());
		run("", "filters.ChannelMerger", "pic.png", "pic");
		assertPicture(store.loadImages("pic"));
	}

	@Test
	void channelNormalizerBalancesTheChannelsAfterEachEnter() throws Exception {
		writePicture(store.loadImages("pic"));
		// Ten newlines go to the child's input, one per Enter; it gets no arguments, and the test
		// then reads getImages() instead of a named collection.
		run("\n\n\n\n\n\n\n\n\n\n", "filters.ChannelNormalizer");
		Grid[] g = store.getImages();
		for (Grid c : g)
			assertEquals(4095 / 3, mean(c), 60);
	}

	@Test
	void runPipelineFiltersTheRowsOfTheStoredGrids() throws Exception {
		Grid[] g = store.loadImages("pic");
		for (Grid c : g)
			for (int y = 0; y < H; y++) {
				short[] r = c.newRow();
				// Each row keeps newRow's values for x 0..11 and holds 4095 from x 12 to 23.
				Arrays.fill(r, W / 2, W, (short) 4095);
				c.writeRegion(0, y, W - 1, y, r);
			}
		// Runs in this JVM, not a child, with the system properties openStore set; the collection
		// is then loaded again to read the result.
		ImageTransforms.runPipeline(new String[] { "rows" });
		for (Grid c : store.loadImages("pic")) {
			short[] r = row(c, H / 2);
			// A step above 2000 must remain: the sample at x 12 exceeds the one at x 2, and the
			// one at x 11 exceeds the one at x 21.
			assertTrue(r[W / 2] > r[2] + 2000 && r[W / 2 - 1] > r[W - 3] + 2000, Arrays.toString(r));
		}
	}

	@Test
	void viewerAppTakesUpGridsMarkedCurrent() throws Exception {
		// Skipped when no display is available, because the viewer opens a window.
		assumeFalse(GraphicsEnvironment.isHeadless());
		// Copies into a NativeGrid[] so isCurrent can be polled; Arrays.copyOf throws
		// ArrayStoreException if an element is not a NativeGrid.
		NativeGrid[] g = Arrays.copyOf(store.loadImages("pic"), 3, NativeGrid[].class);
		// Started without the headless flag or velvanix.size; it logs to viewer.txt, so the
		// log.txt that run overwrites stays separate.
		Process viewer = Programs.start(dir, "viewer.txt", List.of(
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Dvelvanix.dir=" + dir.resolve("store")), "", "filters.ViewerApp", "pic");
		try {
			// Gives the viewer three seconds to start; if it has already exited, the assertion
			// message shows its log.
			Thread.sleep(3000);
			assertTrue(viewer.isAlive(), Files.readString(dir.resolve("viewer.txt")));
			run("", "filters.NoiseGenerator", "pic");
			long end = System.currentTimeMillis() + 10000;
			// Polls every 200 ms, for at most 10 seconds, until channel 1 is no longer current;
			// after that no channel may be current.
			while (g[1].isCurrent() && System.currentTimeMillis() < end)
				Thread.sleep(200);
			assertFalse(g[0].isCurrent() || g[1].isCurrent() || g[2].isCurrent());
		} finally {
			// Stops the viewer even when an assertion fails, so it does not outlive the test.
			viewer.destroy();
		}
	}
}
