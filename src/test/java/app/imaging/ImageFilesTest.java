/*
 * Writes and reads images through the package's write and read helpers, checking that each format
 * survives the round trip. Each format is tried on a generated 16x12 three-channel image. Samples
 * here use a 0..4095 scale, so full intensity reads back near 4095, and lossy or 8-bit formats are
 * compared within a tolerance. The BMP and PNG inputs are made with ImageIO, so for them only the
 * reading side is exercised. The last two tests check that ImageKernels returns 1 on an unknown
 * extension, and that two float-grid writers produce identical PGM bytes.
 */
package app.imaging;

import static app.imaging.Programs.*;
import static org.junit.jupiter.api.Assertions.*;
import static support.Programs.run;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file formats readAuto/writeAuto choose by extension, and the PNM writers other packages use. */
class ImageFilesTest {

    @TempDir Path dir;

    @Test
    void eachExtensionWritesAFileThatReadsBack() throws Exception {
        // At the sampled points, red at (15,3) is full and green at (7,11) is zero, and each
        // format must reproduce both.
        Grid[] g = rgb(16, 12);
        for (String name : new String[] {"a.ppm", "a.cin", "a.rgb", "a.sgi", "a.jpg"}) {
            write(dir, name, g);
            Grid[] r = read(dir, name);
            // The check allows more than three channels back; only the first three are compared.
            assertTrue(r.length >= 3, name);
            assertEquals(16, r[0].getWidth(), name);
            assertEquals(12, r[0].getHeight(), name);
            // JPEG is lossy and gets a tolerance of 400 on the 0..4095 scale. The other formats
            // get 20, a little above one 8-bit step (4095/255, about 16).
            int tol = name.endsWith(".jpg") ? 400 : 20;
            for (int c = 0; c < 3; c++)
                assertEquals(g[c].getValue(8, 6), r[c].getValue(8, 6), tol, name + " " + c);
            assertEquals(4095, r[0].getValue(15, 3), tol, name);
            assertEquals(0, r[1].getValue(7, 11), tol, name);
        }
        write(dir, "g.pgm", new Grid[] {g[0]});
        // The file is read as ISO-8859-1, so each byte maps to one char. The header must be P5,
        // width 16, height 12 and maximum 255, each ended by a newline.
        assertTrue(Files.readString(dir.resolve("g.pgm"), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("P5\n16 12\n255\n"));
        assertEquals(1, read(dir, "g.pgm").length);
    }

    @Test
    void bmpIsReadThroughItsPalette() throws Exception {
        // An indexed-colour BMP. Red at (2,1) must read back full in channel 0 and empty in
        // channel 2, white at (5,3) full in channel 2, and untouched pixels black.
        BufferedImage img = new BufferedImage(8, 4, BufferedImage.TYPE_BYTE_INDEXED);
        img.setRGB(2, 1, 0xff0000);
        img.setRGB(5, 3, 0xffffff);
        ImageIO.write(img, "bmp", dir.resolve("a.bmp").toFile());
        Grid[] r = read(dir, "a.bmp");
        assertEquals(3, r.length);
        assertEquals(8, r[0].getWidth());
        assertEquals(4, r[0].getHeight());
        assertEquals(4095, r[0].getValue(2, 1), 20);
        assertEquals(0, r[2].getValue(2, 1), 20);
        assertEquals(4095, r[2].getValue(5, 3), 20);
        assertEquals(0, r[0].getValue(0, 0), 20);
        // 1 bit per pixel, rows of 9 bytes padded to 12
        img = new BufferedImage(70, 40, BufferedImage.TYPE_BYTE_BINARY);
        // Pixels in the first bytes and at the very last position test the bit unpacking at both
        // ends of a row and of the image. Their neighbours (4,1) and (3,2) must stay black.
        img.setRGB(3, 1, 0xffffff);
        img.setRGB(69, 39, 0xffffff);
        ImageIO.write(img, "bmp", dir.resolve("b.bmp").toFile());
        r = read(dir, "b.bmp");
        assertEquals(4095, r[1].getValue(3, 1), 20);
        assertEquals(4095, r[1].getValue(69, 39), 20);
        assertEquals(0, r[1].getValue(4, 1), 20);
        assertEquals(0, r[1].getValue(3, 2), 20);
    }

    @Test
    void pngIsReadIntoThreeChannels() throws Exception {
        BufferedImage img = new BufferedImage(10, 8, BufferedImage.TYPE_INT_RGB);
        // Orange 0xff8000 is red full, green 128 of 255 (about 2055 of 4095, hence 2048 within 40)
        // and blue zero.
        img.setRGB(2, 3, 0xff8000);
        ImageIO.write(img, "png", dir.resolve("a.png").toFile());
        Grid[] r = read(dir, "a.png");
        assertEquals(10, r[0].getWidth());
        assertEquals(8, r[0].getHeight());
        assertEquals(4095, r[0].getValue(2, 3), 20);
        assertEquals(2048, r[1].getValue(2, 3), 40);
        assertEquals(0, r[2].getValue(2, 3));
        assertEquals(0, r[0].getValue(3, 3));
    }

    @Test
    void pnmReaderSkipsACommentLine() throws Exception {
        // The header has a comment line and a size of 2x1, followed by a red pixel (255,0,0) and a
        // blue one (0,0,255).
        byte[] head = "P6\n# made by hand\n2 1\n255\n".getBytes("US-ASCII");
        byte[] px = {(byte) 255, 0, 0, 0, 0, (byte) 255};
        byte[] all = new byte[head.length + px.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(px, 0, all, head.length, px.length);
        Files.write(dir.resolve("c.ppm"), all);
        Grid[] r = read(dir, "c.ppm");
        assertEquals(2, r[0].getWidth());
        assertEquals(4095, r[0].getValue(0, 0), 20);
        assertEquals(4095, r[2].getValue(1, 0), 20);
        assertEquals(0, r[2].getValue(0, 0));
    }

    @Test
    void unknownExtensionStopsTheProgram() throws Exception {
        write(dir, "a.ppm", rgb(4, 4));
        // a.xyz holds valid PPM data, so the failure of the second run comes from the extension
        // alone.
        Files.copy(dir.resolve("a.ppm"), dir.resolve("a.xyz"));
        assertEquals(1, run(dir, ImageKernels.class, "a.ppm", "o.xyz", "1", "1"));
        // The first run must stop without creating its output file.
        assertFalse(Files.exists(dir.resolve("o.xyz")));
        assertEquals(1, run(dir, ImageKernels.class, "a.xyz", "o.ppm", "1", "1"));
    }

    @Test
    void floatGridWritersMapTheRangeOntoAPgm() throws Exception {
        // Values run from -2 to 2, and the writer maps that range onto the gray scale. The minimum
        // -2 gives 0, the maximum 2 gives full scale, and 0 lands halfway, near 2048.
        float[][] f = {{-2f, 0f, 2f}, {2f, 2f, 2f}};
        FloatGrids.exportPgm(f, dir.resolve("e.pgm").toString());
        Grid[] e = read(dir, "e.pgm");
        assertEquals(3, e[0].getWidth());
        assertEquals(0, e[0].getValue(0, 0));
        assertEquals(2048, e[0].getValue(1, 0), 20);
        assertEquals(4095, e[0].getValue(2, 1), 20);
        // saveGray, given the same values inside a FloatMatrix, must write the same bytes as
        // exportPgm.
        FloatGridIO.saveGray(new FloatMatrix("m", f), dir.resolve("s.pgm").toString());
        assertArrayEquals(Files.readAllBytes(dir.resolve("e.pgm")), Files.readAllBytes(dir.resolve("s.pgm")));
    }
}
