/*
 * Checks the C-style conversions of Printer.printf by capturing what it prints, then the
 * ComplexPrinter methods that pass straight through to it. The direct tests pass longs and
 * doubles, while ComplexPrinter is given int, short and float values.
 */
package app;

import static org.junit.jupiter.api.Assertions.*;
import static support.Programs.stdout;

import org.junit.jupiter.api.Test;

/** Printer.printf (Demo) and ComplexPrinter (numeric's debug output): the C conversions they rest on. */
class PrinterTest {

    static String printf(String fmt, Object... args) {
        return stdout(() -> Printer.printf(fmt, args));
    }

    @Test
    void charConversionTakesLongs() {
        // Demo's %c line: 13 longs spell the greeting
        assertEquals("Hello world!\n", printf("%c%c%c%c%c%c%c%c%c%c%c%c%c",
                72L, 101L, 108L, 108L, 111L, 32L, 119L, 111L, 114L, 108L, 100L, 33L, 10L));
    }

    @Test
    void integerFlagsWidthAndPrecision() {
        // As in C, %05d puts the zero padding after the sign (-0012) and %.3d pads 7 to three
        // digits (007).
        assertEquals("22|   33|44   |-0012|+5| 5|007|%", printf("%d|%5d|%-5d|%05d|%+d|% d|%.3d|%%", 22L, 33L, 44L, -12L, 5L, 5L, 7L));
        // %u of -1L prints 2^64 − 1, the 64-bit pattern read as unsigned.
        assertEquals("ff FF 0xff 10 010 18446744073709551615", printf("%x %X %#x %o %#o %u", 255L, 255L, 255L, 8L, 8L, -1L));
    }

    @Test
    void floatingConversionsRoundLikeC() {
        assertEquals("3.141597 3.14 3.141597e+00 3.1416 1e+06 0.0001 2.50e+00 |-00003.142",
                printf("%f %.2f %e %g %g %g %-9.2e|%010.3f", 3.1415972432423, 3.14159, 3.1415972432423,
                        3.1415972432423, 1000000.0, 0.0001, 2.5, -3.14159));
        assertEquals("2.67 2", printf("%.2f %.0f", 2.675, 2.5));   // binary value of 2.675 lies below; half to even
    }

    @Test
    void stringsAndMixedArguments() {
        assertEquals("[  abc|ab   |ab] 20 x 3.14", printf("[%5s|%-5s|%.2s] %ld %s %.2f", "abc", "ab", "abcdef", 20L, "x", 3.14159));
    }

    @Test
    void wrongOrMissingArgumentIsAnError() {
        // A string for %d, a missing second argument and a long for %f must each throw an Error
        // instead of printing.
        assertThrows(Error.class, () -> printf("%d", "text"));
        assertThrows(Error.class, () -> printf("%s %s", "one"));
        assertThrows(Error.class, () -> printf("%f", 3L));
    }

    @Test
    void complexPrinterTakesIntsAndFloats() {
        String out = stdout(() -> {
            // An int, a short and a float must be accepted here, where the tests above pass only
            // longs and doubles.
            ComplexPrinter.print("%d %d %.1f\n", 3, (short) 4, 0.5f);
            ComplexPrinter.printEntry("%d %s\n", 7, "end");
        });
        assertEquals("3 4 0.5\n7 end\n", out);
    }
}
