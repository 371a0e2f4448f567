package app.image;

import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Vector;

/**
* Provides reference to a range of raw image data pages.  The range is
* represented as a root image filename, a zero-padded frame number or
* range, and filename suffix.
*/
public class PageRange implements Cloneable {
	// Pre-allocate a zero-padding formatter.
	private static NumberFormat formatter = NumberFormat.getNumberInstance();

	static {
		formatter.setMinimumIntegerDigits(4);	// At least 4 digits.
		formatter.setParseIntegerOnly(true);
		formatter.setGroupingUsed(false);
	}

	// Separator for first and last value in a page range.
	private static char separator = ':';
	private String source;
	private String path;
	private String suffix;
	private int first;
	private int last;

	// Setup the internal page range with a newly specified full path name.
	public void setPath(String newPath) { path = newPath; }

	// Set the base name of the file, without changing the path.
	public void setBaseName(String newBaseName) { path = path.substring(0, path.lastIndexOf('/') + 1) + newBaseName; }
	public String getParentPath() {
		int lastSlash = path.lastIndexOf('/');
		if (lastSlash != -1) return path.substring(0, lastSlash); else return "";
	}

	public String getBaseName() {
		int lastSlash = path.lastIndexOf('/');
		if (lastSlash != -1) return path.substring(lastSlash + 1); else return path;
	}

	// Set the path of the file, without changing the base name.
	public void setParentPath(String newParentPath) {
		if (newParentPath.charAt(newParentPath.length() - 1) == '/')
			newParentPath = newParentPath.substring(0, newParentPath.length() - 1);
		path = newParentPath + "/" + getBaseName();
	}

	// Returns root page filename and range.
	public String toRangeString() {
		return first == last
			? (path + "." + formatter.format(first) + "." + suffix)
			: (path + "." + formatter.format(first) + "-" + formatter.format(last) + "." + suffix);
	}

	// Returns just the root image file name.
	public String getPath() { return path; }

	public String getSuffix() { return suffix; }

	public void setSuffix(String newSuffix) { suffix = newSuffix; }

	public int getFirst() { return first; }

	public int getLast() { return last;  }

	public int getCount() { return last - first + 1; }

	// Returns Vector of Integer frame numbers in the range.
	public Vector getValues() {
		Vector v = new Vector();
		for (int i = first; i <= last; i++) v.addElement(new Integer(i));
		return v;
	}

	// Set separator for endpoints of a page number range.
	public static void setSeparator(char newSeparator) { PageRange.separator = newSeparator; }

	/**
	* Converts a sequence of numbers into a human-readable string of
	* single values and ranges.
	*/
	public static String toRangeList(Vector v) {
		String s = "";
		Integer i, previous;

		for (int j = 0; j < v.size(); j++) {
			i = (Integer) v.elementAt(j);
			RangeSpan span = new RangeSpan();
			span.first = i.intValue();

			if (j != v.size() - 1) {
				previous = i;
				while (++j < v.size()) {
					i = (Integer) v.elementAt(j);
					if (i.intValue() != previous.intValue() + 1) break;
					if (j == v.size() - 1) break;
					previous = i;
				}

				if (j != v.size() - 1) {
					span.last = previous.intValue();
					if (s.length() > 0) s += "";
					s += span;
					j--;	// The element that broke the run starts the next span.
				}
				else {
					if (i.intValue() != previous.intValue() + 1) {
						span.last = previous.intValue();
						if (s.length() > 0) s += "";
						s += span;
						j--;	// The last element starts a span of its own.
					}
					else {
						span.last = i.intValue();
						if (s.length() > 0) s += "";
						s += span;
						j++;	// Done with last element.
					}
				}

			} else {
				span.last = i.intValue();
				if (s.length() > 0) s += "";
				s += span;
				break;
			}
		}

		return s;
	}

	public void setFirst(int first) { this.first = first; }

	public void setLast(int last) { this.last = last; }

	// Returns complete path name for specified page.
	public String pathAt(int pageNumber) { return path + "." + formatter.format(pageNumber) + "." + suffix; }

	// Returns Enumeration of complete path names for all pages in range.
	public Enumeration getPaths() {
		Vector v = new Vector();
		for (int i = first; i <= last; i++) v.addElement(pathAt(i));
		return v.elements();
	}

	private static final int parseIndex(String num) throws Exception {
		try {
			return new Integer(num).intValue();
		} catch (Exception e) {
			throw new Exception(unscramble("") + num);
		}
	}

	/**
	* Returns a copy of this object.
	* Provides snapshot of this object's primitive fields.
	*/
	public Object clone() {
		try { return new PageRange(toRangeString()); }
		catch (Exception e) { return null; }
	}

	// Test framework.
	static void printRanges(String[] argv) {
		Vector numbers = new Vector();
		for (int i = 0; i < argv.length; i++) {
			Integer intValue = new Integer(Integer.parseInt(argv[i]));
			numbers.addElement(intValue);
		}
		System.out.println(toRangeList(numbers));
	}

	// Test entry point.
	public static void main(String[] argv) { printRanges(argv); }

	// Returns separator currently being used for range designation.
	static char getSeparator() { return separator; }

	/**
	* Parses a filename made of a root image file pathname,
	* first and last frame numbers, and suffix.
	* For example:  XXX/foo.1-7.img
	* Will also parse the single page format, e.g. XXX/foo.1.img
	*/
	public PageRange(String name) throws Exception {
		source = name;

		// Locate the suffix.
		int dotIndex = source.lastIndexOf('.');
		if (dotIndex == -1) throw new Exception(unscramble(""));

		// Extract file path root name.
		int dotIndex2 = source.substring(0, dotIndex).lastIndexOf('.');
		if (dotIndex2 == -1) throw new Exception(unscramble(""));
		path = source.substring(0, dotIndex2);
		suffix = source.substring(dotIndex + 1);
		String range = source.substring(dotIndex2 + 1, dotIndex);
		int rangeIndex = range.indexOf(separator);
		// Fall back to ':' and '-'.
		if (rangeIndex == -1) rangeIndex = range.indexOf(':');
		if (rangeIndex == -1) rangeIndex = range.indexOf('-');
		if (rangeIndex != -1) {
			first = parseIndex(range.substring(0, rangeIndex));
			last = parseIndex(range.substring(rangeIndex + 1));
			if (last < first) throw new Exception(unscramble(""));
		} else first = last = parseIndex(range);
	}

	// Decodes an XOR-masked string.
	private static String unscramble(String s) {
		char array[] = s.toCharArray();
		int arrayLength = array.length;
		for (int i = 0; i < arrayLength; i++) {
			int mask;
			switch (i % 5) {
				case 0: mask = 66; break;
				case 1: mask = 24; break;
				case 2: mask = 115; break;
				case 3: mask = 125; break;
				default: mask = 18; break;
			}
			array[i] ^= mask;
		}
		return new String(array);
	}
}
