/*
 * Writes a 5×3 three-channel sample with PackedIO and checks the file's size. It then checks that
 * PackedImageFile.main prints the same header the class reports. Finally it reads the width,
 * height and chosen values back.
 */
package app.packing;

import static org.junit.jupiter.api.Assertions.*;
import static support.Programs.stdout;

import java.nio.file.Files;
import java.nio.file.Path;

import app.imaging.Grid;
import app.imaging.ShortImage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PackedImageFile prints the header of a file PackedIO wrote; the round trip it rests on. */
class PackedImageFileTest {

    @TempDir
    Path dir;

    String writeSample() throws Exception {
        Grid[] g = ShortImage.createImages("t", 5, 3, 3);
        for (int c = 0; c < 3; c++)
            for (int y = 0; y < 3; y++)
                for (int x = 0; x < 5; x++)
                    g[c].setValue(x, y, 300 * c + 10 * y + x);
        String name = dir.resolve("t.pak").toString();
        PackedIO.writeChannels(g, name);
        return name;
    }

    @Test
    void mainPrintsTheHeaderOfAPackedFile() throws Exception {
        String name = writeSample();
        // A 2048-byte header plus 4 bytes for each of the 15 pixels gives 2108 bytes.
        assertEquals(2048 + 4 * 5 * 3, Files.size(Path.of(name)));
        String out = stdout(() -> PackedImageFile.main(new String[] { "", name }));
        assertEquals(new PackedImageFile(name, true).getHeader().toString(), out.strip());
        assertTrue(out.contains("2048"), out);
    }

    @Test
    void packedChannelsReadBackWithTheirSizeAndValues() throws Exception {
        String name = writeSample();
        PackedImageFile f = new PackedImageFile(name, true);
        assertEquals(5, f.getWidth());
        assertEquals(3, f.getHeight());
        // The file opened for the header check is closed before PackedIO reads the same file
        // again.
        f.close();
        Grid[] r = PackedIO.readChannels(name);
        assertEquals(5, r[0].getWidth());
        assertEquals(3, r[0].getHeight());
        assertEquals(24, r[0].getValue(4, 2));
        assertEquals(311, r[1].getValue(1, 1));
        assertEquals(600, r[2].getValue(0, 0));
    }
}
