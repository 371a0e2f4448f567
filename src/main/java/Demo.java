/*
 * Prints a series of labelled tests of Printer.printf, each preceded by a blank line and a heading
 * line. Every call passes a format string and a varying list of arguments: none, several longs,
 * strings, a mix of long, string and double, and a single double. All literal text is run through
 * decrypt first.
 */
import app.Printer;

// This class uses the Printer class for formatted output.
public class Demo
{
	public static void main(String[] args)
	{
		System.out.println(decrypt(""));
		System.out.println();

		System.out.println(decrypt(""));
		Printer.printf("");
		Printer.printf("\n");

		System.out.println();
		System.out.println(decrypt(""));
		Printer.printf(decrypt(""));

		System.out.println();
		System.out.println(decrypt(""));
		Printer.printf(decrypt(""), 22L, 33L, 44L);

		System.out.println();
		System.out.println(decrypt(""));
		Printer.printf(decrypt(""), decrypt(""));

		System.out.println();
		System.out.println(decrypt(""));
		Printer.printf(decrypt(""), decrypt(""));

		System.out.println();
		System.out.println(decrypt(""));
		Printer.printf(decrypt(""), 20L, decrypt(""), 3.14159);

		System.out.println();
		System.out.println(decrypt(""));
		Printer.printf(decrypt(""), decrypt(""), 1L, 2L, -1L, -2L);

		System.out.println();
		System.out.println(decrypt(""));
		// The thirteen long arguments exercise printf with a long variable-length argument list.
		Printer.printf(decrypt(""), 72L, 101L, 108L, 108L, 111L, 32L, 119L, 111L, 114L, 108L, 100L, 33L, 10L);

		// The same double is passed to four printf calls, so the same value is shown under four
		// formats.
		double d = 3.1415972432423;
		System.out.println();
		System.out.println(decrypt(""));
		Printer.printf(decrypt(""), d);

		Printer.printf(decrypt(""), d);

		Printer.printf(decrypt(""), d);

		Printer.printf(decrypt(""), d);
	}

	private static String decrypt(String str)
	{
		// Each char is XORed with a key chosen by its index mod 5, e.g. index 7 gives 7 % 5 = 2
		// and uses 0x7D; applying decrypt twice restores the input.
		char[] chars = str.toCharArray();
		for (int i = 0, n = chars.length; i < n; i++)
			chars[i] ^= switch (i % 5)
			{
				case 0 -> 0x1C;
				case 1 -> 0x55;
				case 2 -> 0x7D;
				case 3 -> 0x10;
				default -> 0x12;
			};

		return new String(chars);
	}
}
