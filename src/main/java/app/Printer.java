/*
 * Builds C-style formatted text. printf sorts its arguments into an ArgList by kind: integral and
 * Character values become longs, float and double become doubles, and anything else becomes its
 * String.valueOf text. format then walks the format string once. For each '%' it parses flags,
 * width, precision and skipped length modifiers, and pulls the next argument of the kind the
 * conversion needs. intPrecision, floatBody, fixed and exponent build the unsigned digit body, and
 * format adds the sign, the 0x prefix and the padding.
 */
package app;

/**
   C-style formatted output: printf walks the format and takes each
   conversion's argument from an ArgList (longs, doubles, Strings).
*/
public class Printer
{
    public static void printf (String fmt, Object... args) {
	ArgList list = new ArgList ();
	for (Object o : args) {
	    // A Character is stored as its code, because %c reads a long and casts it back to char.
	    if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte)
		list.addLong (((Number) o).longValue ());
	    else if (o instanceof Character)
		list.addLong (((Character) o).charValue ());
	    else if (o instanceof Double || o instanceof Float)
		list.addDouble (((Number) o).doubleValue ());
	    else
		list.addString (String.valueOf (o));
	}
	System.out.print (format (fmt, list));
	System.out.flush ();
    }

    // format the arguments of 'args' according to the C-style 'fmt'
    static String format (String fmt, ArgList args) {
	StringBuilder out = new StringBuilder ();
	int n = fmt.length ();
	int i = 0;
	while (i < n) {
	    char ch = fmt.charAt (i++);
	    // A '%' that is the last character has no conversion after it and is copied literally.
	    if (ch != '%' || i >= n) { out.append (ch); continue; }
	    int start = i - 1;
	    boolean left = false, plus = false, space = false, zero = false, alt = false;
	    // Flags may come in any order and repeat; the first character that is not a flag ends the
	    // loop.
	    for (; i < n; i++) {
		char f = fmt.charAt (i);
		if (f == '-') left = true;
		else if (f == '+') plus = true;
		else if (f == ' ') space = true;
		else if (f == '0') zero = true;
		else if (f == '#') alt = true;
		else break;
	    }
	    // Width and precision are read only as digits. In "%*d" the '*' reaches the default case,
	    // so "%*" is copied and 'd' follows as plain text.
	    int width = 0;
	    while (i < n && Character.isDigit (fmt.charAt (i)))
		width = width * 10 + (fmt.charAt (i++) - '0');
	    // -1 means no precision given; "%.f" sets it to 0.
	    int prec = -1;
	    if (i < n && fmt.charAt (i) == '.') {
		prec = 0;
		i++;
		while (i < n && Character.isDigit (fmt.charAt (i)))
		    prec = prec * 10 + (fmt.charAt (i++) - '0');
	    }
	    // Length modifiers are skipped because every integer is already a long and every floating
	    // value a double.
	    while (i < n && "hlLqjzt".indexOf (fmt.charAt (i)) >= 0)
		i++;
	    // A format that ends inside a spec is copied from its '%' to the end.
	    if (i >= n) { out.append (fmt, start, n); break; }
	    char conv = fmt.charAt (i++);
	    String sign = "", prefix = "", body;
	    boolean numeric = true;
	    switch (conv) {
	    case '%':
		out.append ('%');
		continue;
	    case 'd': case 'i': {
		long v = args.nextLong (conv);
		// The minus is removed so zero padding can go between sign and digits; for -42 the body is
		// "42" and the sign "-".
		body = v < 0 ? Long.toString (v).substring (1) : Long.toString (v);
		sign = v < 0 ? "-" : plus ? "+" : space ? " " : "";
		body = intPrecision (body, prec, v);
		break; }
	    case 'u': case 'o': case 'x': case 'X': {
		long v = args.nextLong (conv);
		// These conversions treat the long as unsigned 64 bits, so -1 with %x prints
		// ffffffffffffffff.
		if (conv == 'u') body = Long.toUnsignedString (v);
		else if (conv == 'o') body = Long.toOctalString (v);
		else body = Long.toHexString (v);
		if (conv == 'X') body = body.toUpperCase ();
		body = intPrecision (body, prec, v);
		// This runs after intPrecision, so with '#' even an empty body from "%#.0o" of 0 becomes
		// "0".
		if (alt && conv == 'o' && !body.startsWith ("0")) body = "0" + body;
		if (alt && v != 0 && conv == 'x') prefix = "0x";
		if (alt && v != 0 && conv == 'X') prefix = "0X";
		break; }
	    case 'c':
		body = String.valueOf ((char) args.nextLong (conv));
		numeric = false;
		break;
	    case 's': {
		body = args.nextString (conv);
		if (prec >= 0 && prec < body.length ()) body = body.substring (0, prec);
		numeric = false;
		break; }
	    case 'f': case 'F': case 'e': case 'E': case 'g': case 'G': {
		double v = args.nextDouble (conv);
		// 1/-0.0 is negative infinity, which lets -0.0 print as "-0.000000".
		boolean neg = v < 0 || (v == 0 && 1 / v < 0);
		sign = neg ? "-" : plus ? "+" : space ? " " : "";
		body = floatBody (Math.abs (v), Character.toLowerCase (conv), prec < 0 ? 6 : prec, alt);
		if (Character.isUpperCase (conv)) body = body.toUpperCase ();
		// NaN and infinity are padded with spaces, never zeros.
		if (Double.isNaN (v) || Double.isInfinite (v)) zero = false;
		break; }
	    default:
		// not a conversion: copy it as it stands
		out.append (fmt, start, i);
		continue;
	    }
	    // For "%08.3f" of -3.14159: sign "-", body "3.142", pad 8-1-0-5 = 2, giving "-003.142".
	    int pad = width - sign.length () - prefix.length () - body.length ();
	    // As in C, the '0' flag is ignored when '-' is set, for %c and %s, and for integers that
	    // have a precision.
	    if (pad <= 0)
		out.append (sign).append (prefix).append (body);
	    else if (left)
		out.append (sign).append (prefix).append (body).append (" ".repeat (pad));
	    else if (zero && numeric && (prec < 0 || "fFeEgG".indexOf (conv) >= 0))
		out.append (sign).append (prefix).append ("0".repeat (pad)).append (body);
	    else
		out.append (" ".repeat (pad)).append (sign).append (prefix).append (body);
	}
	return out.toString ();
    }

    // at least 'prec' digits; precision 0 with value 0 gives no digits
    private static String intPrecision (String digits, int prec, long v) {
	// "%.0d" of 0 prints no digits at all.
	if (prec == 0 && v == 0) return "";
	if (prec > digits.length ()) return "0".repeat (prec - digits.length ()) + digits;
	return digits;
    }

    // the digits of a non-negative double for %f, %e or %g
    private static String floatBody (double v, char conv, int prec, boolean alt) {
	// The caller passes Math.abs of the value, so only magnitude is formatted here.
	if (Double.isNaN (v)) return "nan";
	if (Double.isInfinite (v)) return "inf";
	if (conv == 'f') return fixed (v, prec, alt);
	if (conv == 'e') return exponent (v, prec, alt);
	// %g: precision = significant digits; style by the exponent of the rounded value
	int p = prec == 0 ? 1 : prec;
	// The exponent is taken after rounding to p significant digits, so 9.9999 with p=3 rounds to
	// 1.00e+01 and gets x=1.
	String e = exponent (v, p - 1, false);
	int x = Integer.parseInt (e.substring (e.indexOf ('e') + 1));
	// For 0.0001234 with p=6, x=-4 is not below -4, so fixed runs with 6-1+4 = 9 decimals:
	// "0.000123400", which trims to "0.0001234".
	String s = (x < -4 || x >= p) ? exponent (v, p - 1, alt) : fixed (v, p - 1 - x, alt);
	// With '#', %g keeps its trailing zeros and point.
	if (alt) return s;
	int ePos = s.indexOf ('e');
	String mant = ePos < 0 ? s : s.substring (0, ePos);
	String exp = ePos < 0 ? "" : s.substring (ePos);
	if (mant.indexOf ('.') >= 0) {
	    mant = mant.replaceAll ("0+$", "");
	    if (mant.endsWith (".")) mant = mant.substring (0, mant.length () - 1);
	}
	return mant + exp;
    }

    private static String fixed (double v, int prec, boolean alt) {
	// BigDecimal(double) holds the exact binary value, and HALF_EVEN breaks exact ties toward the
	// even digit, so 0.125 with precision 2 gives "0.12".
	String s = new java.math.BigDecimal (v).setScale (prec, java.math.RoundingMode.HALF_EVEN).toPlainString ();
	// "%#.0f" of 3 gives "3.".
	return (alt && prec == 0) ? s + "." : s;
    }

    private static String exponent (double v, int prec, boolean alt) {
	int x = 0;
	// Zero keeps these all-zero digits and exponent 0, giving "0.000000e+00".
	String digits = "0".repeat (prec + 1);
	if (v != 0) {
	    java.math.BigDecimal b = new java.math.BigDecimal (v).round (new java.math.MathContext (prec + 1, java.math.RoundingMode.HALF_EVEN));
	    digits = b.unscaledValue ().toString ();
	    // 1234.5 rounded to 3 digits has unscaled value 123 and scale -1, so x = 3+1-1 = 3 and the
	    // result is "1.23e+03".
	    x = digits.length () - b.scale () - 1;
	    // Rounding never adds digits, so exact short values are padded. For 0.5 the digits "5"
	    // become "500", giving "5.00e-01".
	    digits = (digits + "0".repeat (prec + 1)).substring (0, prec + 1);
	}
	String mant = digits.substring (0, 1) + (prec > 0 || alt ? "." : "") + digits.substring (1);
	// The exponent always has at least two digits.
	return mant + (x < 0 ? "e-" : "e+") + (Math.abs (x) < 10 ? "0" : "") + Math.abs (x);
    }
}
