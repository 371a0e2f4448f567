/*
 * Tests ArgParser against a spec of named options and positionals, its main run in a separate JVM,
 * and Utils.parseArgs on similar arguments. parse returns a Hashtable when the arguments fit the
 * spec and null when they don't.
 */
package cli;

import static org.junit.jupiter.api.Assertions.*;
import static support.Programs.log;
import static support.Programs.run;

import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.Utils;

class ArgParserTest {

    /**
     * Each spec entry is three words: the option name (or "-" for a positional), its type and its
     * key; the positionals here are a string, an int and a float, in that order.
     */
    static final String SPEC = "-config string file -verbose int level -reverse flag reverse -weight double weight "
            + "-on boolean on - string input - int count - float scale";

    @Test
    void positionalsEachTypeAndNamedOptions() throws Exception {
        // Options are mixed in among the positionals, which still come out as in.pgm, 7 and 1.5;
        // the flag -reverse takes no value word.
        ArgParser ap = new ArgParser(new String[] {
            "-reverse", "in.pgm", "-verbose", "2", "7", "-weight", "0.25", "1.5", "-on", "false", "-config", "my.properties"});
        Hashtable h = ap.parse(SPEC);
        assertNotNull(h);
        assertEquals(3, h.get("count"));
        assertEquals("in.pgm", ap.getString(0));
        assertEquals(7, ap.getInt(1));
        assertEquals(1.5f, ap.getFloatValue(2));
        assertEquals(Integer.valueOf(2), ap.findInteger("-verbose"));
        assertEquals(0.25, ap.findDouble("-weight").doubleValue());
        assertEquals(Boolean.FALSE, ap.findBoolean("-on"));
        assertEquals(Boolean.TRUE, ap.findBoolean("-reverse"));
        assertEquals("my.properties", ap.findString("-config"));

        // the same arguments reach the properties under their option names
        Properties props = new Properties();
        // Only the options are stored: -verbose keeps its value "2", -reverse with no value
        // becomes Boolean.TRUE, and the words in.pgm and 7 are left out, giving size 2.
        Utils.parseArgs(props, new String[] {"in.pgm", "-verbose", "2", "7", "-reverse"});
        assertEquals("2", props.get("-verbose"));
        assertEquals(Boolean.TRUE, props.get("-reverse"));
        assertEquals(2, props.size());
    }

    /** The test program itself, as its README line starts it (in its own JVM: it exits on a bad spec). */
    @Test
    void mainPrintsWhatItParsed(@TempDir Path dir) throws Exception {
        assertEquals(0, run(dir, ArgParser.class, "-exponent", "3", "a.pgm", "-flag", "b.pgm", "-bits", "8"));
        // The log is split on any line break, so the ten expected entries include the blank line
        // between the two groups.
        assertEquals(java.util.List.of("a.pgm", "b.pgm", "3", "true", "", "a.pgm", "b.pgm", "3", "8", "true"),
            java.util.List.of(log(dir).split("\\R")));
    }

    @Test
    void absentOptionsAreNull() throws Exception {
        ArgParser ap = new ArgParser(new String[] {"a", "1", "2"});
        assertNotNull(ap.parse(SPEC));
        assertNull(ap.findBoolean("-reverse"));
        assertNull(ap.findInteger("-verbose"));
        // Only indices 0 to 2 exist, so asking for a fourth positional must throw.
        assertThrows(Exception.class, () -> ap.getString(3));
    }

    @Test
    void wrongArgumentsAreRejected() {
        // a missing positional, an extra argument, a word where a number goes, an option without its value
        String[][] bad = {
            {"a", "1"}, {"a", "1", "2", "extra"}, {"a", "one", "2"}, {"a", "1", "2", "-verbose"}, {"-unknown", "a", "1", "2"}};
        // Each bad list must make parse return null; the joined arguments name the failing case in
        // the message.
        for (String[] args : bad)
            assertNull(new ArgParser(args).parse(SPEC), String.join(" ", args));
    }
}
