package app.image;

// A run of consecutive values, printed as one value or as first and last joined by the separator.

class RangeSpan {
	int first = Integer.MAX_VALUE, last = Integer.MIN_VALUE;

	public String toString() {
		return first == last ? new Integer(first).toString()
			: first + new String(new char[] { PageRange.getSeparator() }) + last;
	}
}
