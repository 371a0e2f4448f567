package app;

/**
   Formatted debug output of the numeric code: hands on to Printer.printf.
*/
public class ComplexPrinter
{
    public static void print (String fmt, Object... args) {
	Printer.printf (fmt, args);
    }

    public static void printEntry (String fmt, Object... args) {
	Printer.printf (fmt, args);
    }
}
