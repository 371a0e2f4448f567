/*
 * Checks PageRange, which turns names such as dir/base.first-last.suffix or dir/base.n.suffix into
 * a numbered sequence of page paths. It also checks ImageFile, whose main writes test.rgb into the
 * working directory; the test then opens that file for reading. PageRange.main is called
 * in-process with its output captured, while ImageFile is started through run in the temporary
 * directory. A last test builds binary PGM and PPM files by hand, one with a comment line, reads
 * them with ImageUtils.readPnm and compares the packed ARGB pixels.
 */
package app.image;

import static org.junit.jupiter.api.Assertions.*;
import static support.Programs.*;

import java.awt.Image;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PageRange and ImageFile (programs), with the name parsing and the PNM reading they rest on. */
class ImageProgramsTest {

    @TempDir
    Path dir;

    @Test
    void pageRangePrintsRunsOfItsNumbers() {
        // The numbers are given in ascending order, so consecutive values form runs. A run prints
        // as first:last, and a lone number prints by itself.
        String out = stdout(() -> PageRange.main(new String[] { "1", "2", "3", "5", "7", "8", "10" }));
        // runs 1-3, 5, 7-8, 10, joined by the (blank) list separator
        assertEquals("1:3" + "5" + "7:8" + "10", out.strip());
    }

    @Test
    void pageRangeParsesNamesAndReadsBackItsOwnRangeString() throws Exception {
        // The name splits into path dir/foo, pages 1 to 7 (a count of 7) and suffix img. pathAt
        // pads the page number to four digits, so 3 gives 0003.
        PageRange r = new PageRange("dir/foo.1-7.img");
        assertEquals("dir/foo", r.getPath());
        assertEquals("img", r.getSuffix());
        assertEquals(7, r.getCount());
        assertEquals("dir/foo.0003.img", r.pathAt(3));
        // The clone keeps the range. setBaseName then replaces only the base name and keeps the
        // parent, while setParentPath replaces the parent; the "top/" given keeps its slash as the
        // separator.
        PageRange c = (PageRange) r.clone();
        assertNotNull(c);
        assertEquals(1, c.getFirst());
        assertEquals(7, c.getLast());
        assertEquals("dir/foo.0007.img", c.pathAt(7));
        c.setBaseName("bar");
        assertEquals("dir/bar", c.getPath());
        c.setParentPath("top/");
        assertEquals("top/bar", c.getPath());
        // With no directory part, the renamed path is just the new base name.
        PageRange plain = new PageRange("foo.1-2.img");
        plain.setBaseName("bar");
        assertEquals("bar", plain.getPath());
        // A single number gives a range whose first and last pages are both that number, and a
        // clone keeps it.
        PageRange one = new PageRange("dir/bar.5.pgm");
        assertEquals(5, one.getFirst());
        assertEquals(5, one.getLast());
        assertEquals(5, ((PageRange) one.clone()).getLast());
        // A descending range (7-1) and a name with no dots must both be rejected.
        assertThrows(Exception.class, () -> new PageRange("dir/foo.7-1.img"));
        assertThrows(Exception.class, () -> new PageRange("nodots"));
    }

    @Test
    void imageFileMainWritesItsTestImageThatReadsBack() throws Exception {
        assertEquals(0, run(dir, ImageFile.class));
        // 512 header bytes plus 3 frames of 300 rows by 400 one-byte samples: 512 + 360000 =
        // 360512 bytes.
        assertEquals(512 + 3 * 300 * 400, Files.size(dir.resolve("test.rgb")));   // header + data, nothing more
        ImageFile f = new ImageFile(ImageFormat.Read, dir.resolve("test.rgb").toString());
        assertEquals(400, f.getWidth());
        assertEquals(300, f.getHeight());
        assertEquals(3, f.getFrames());
        assertTrue(f.isByte() && f.isLinearLayout());
        byte[] row = new byte[400];
        // The arguments are the frame and then the row, and the call fills one byte per column of
        // that row.
        f.readRowBytes(0, 5, row);
        assertEquals(63, row[100] & 255);    // red ramps with x
        assertEquals(255, row[200] & 255);   // with its marked column
        f.readRowBytes(1, 0, row);
        assertEquals(255, row[0] & 255);     // row 0 of a later frame is written whole
        assertEquals(0, row[205] & 255);
        f.readRowBytes(2, 150, row);
        assertEquals(127, row[0] & 255);     // blue ramps with y
        f.close();
    }

    @Test
    void readPnmReadsGrayAndColorFilesWithAComment() throws Exception {
        Path gray = dir.resolve("g.pgm"), color = dir.resolve("c.ppm");
        // Gray file: P5, a comment line, 3x2, maximum 255, then six samples. Sample 3 (value 30 =
        // 0x1e) must read back as 0xff1e1e1e, with R, G and B all equal to it.
        Files.write(gray, concat("P5\n# made\n3 2\n255\n".getBytes(), new byte[] { 0, 10, 20, 30, 40, (byte) 250 }));
        Files.write(color, concat("P6\n2 1\n255\n".getBytes(), new byte[] { (byte) 200, 1, 2, 3, 4, (byte) 255 }));
        Image g = ImageUtils.readPnm(gray.toString());
        assertEquals(3, g.getWidth(null));
        int[] p = ImageUtils.grabPixels(g);
        assertEquals(0xff1e1e1e, p[3]);
        assertEquals(0xfffafafa, p[5]);
        int[] c = ImageUtils.grabPixels(ImageUtils.readPnm(color.toString()));
        // Color file: two RGB pixels, (200,1,2) and (3,4,255). They are packed with opaque alpha
        // as 0xffc80102 and 0xff0304ff.
        assertArrayEquals(new int[] { 0xffc80102, 0xff0304ff }, c);
    }

    /**
     * Joins a text header and raw sample bytes into one array, header first.
     */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
