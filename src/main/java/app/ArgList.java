/*
 * Holds a sequence of long, double and String values that are appended with chained add calls and
 * then read back in the same order through a single cursor. Each next method checks that a value
 * remains and that it has the expected type, and throws Error otherwise; the type argument is used
 * only in the message.
 */
package app;

import java.util.Vector;

///////////////////////////////////////////////////////
// arguments to a generic function
class ArgList {
    Vector values = new Vector();
    int readIndex = 0;

    // add a long argument
    ArgList addLong (long x) {
	values.addElement (new Long (x));
	return this; }

    // add a double-precision argument
    ArgList addDouble (double x) {
	values.addElement (new Double (x));
	return this; }

    // add a String argument
    ArgList addString (String x) {
	values.addElement (x);
	return this; }

    // fetch the next argument, and verify
    long nextLong (int type) {
	if (readIndex >= values.size ())
	    throw new Error (decode("")+type+decode(""));
	if (!(values.elementAt (readIndex) instanceof Long))
	    throw new Error (decode("")+type+decode(""));
	// The cursor advances only after both checks pass, so a failed read leaves it in place. For
	// example, after addLong(3).addString("a"), nextLong gives 3, nextString gives "a", and a
	// third read throws.
	return ((Long) values.elementAt (readIndex++)).longValue (); }

    double nextDouble (int type) {
	if (readIndex >= values.size ())
	    throw new Error (decode("")+type+decode(""));
	if (!(values.elementAt (readIndex) instanceof Double))
	    throw new Error (decode("")+type+decode(""));
	return ((Double) values.elementAt (readIndex++)).doubleValue (); }

    String nextString (int type) {
	if (readIndex >= values.size ())
	    throw new Error (decode("")+type+decode(""));
	if (!(values.elementAt (readIndex) instanceof String))
	    throw new Error (decode("")+type+decode(""));
	return (String) values.elementAt (readIndex++); }

    private static String decode(String a){char b[] = a.toCharArray();int c=b.length;for (int j=(0);j<c;j++){b[j]=(char)(b[j] ^ keys[j % 5]);}return new String(b);} private static final int keys[] = {82,117,17,38,50};
}
