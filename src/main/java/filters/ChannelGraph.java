/*
 * Command-line tool that reads an image file, picks one channel by index and plots one of its rows
 * as a graph. The x axis is the column scaled into [0, 1) and the y axis is the raw sample value.
 */
package filters;

import Misc.Graph.Graph;

import app.Assert;

import app.imaging.Grid;
import app.imaging.ImageConverter;

/**
 * This is the standalone main that plots one row of a channel.
 */
public
class ChannelGraph {

public static void plotRow(Grid in, int row) {
	int width = in.getWidth();
	short[] line = in.newRow();
	in.readRegion(0, row, width - 1, row, line);
	Graph graph = new Graph(decode("") + row,
		decode(""), decode(""));
	for (int i = 0; i < width; i++) {
		// Dividing by width maps the columns onto [0, 1): for width 4, x runs 0, 0.25, 0.5, 0.75.
		float x = (float)i / width;
		float y = (float)line[i];
		graph.add(x, y);
	}
	graph.showGraph();
}

public static void plotFile(String fileName, int index, int row) {
	try {
		Grid[] images = ImageConverter.readAuto(fileName);
		plotRow(images[index], row);
	} catch (Exception e) {
		Assert.fatal(e);
	}
}

// main test routine

public static void main(String args[]) {
	if (args.length != 3) {
		System.err.println(decode(""));
		System.exit(1);
	}
	int index = Integer.parseInt(args[1]);
	int row = Integer.parseInt(args[2]);
	plotFile(args[0], index, row);
}

// decodes the scrambled strings

private static String decode(String s) {
	// Each character is XORed with one of five key values, chosen by its position modulo 5.
	char[] a = s.toCharArray();
	int imax = a.length;
	for (int i = 0; i < imax; i++) {
		int c;
		switch (i % 5) {
			case 0: c = 0x4a; break;
			case 1: c = 0x24; break;
			case 2: c = 0x73; break;
			case 3: c = 0x36; break;
			default: c = 0x78;
		}
		a[i] ^= c;
	}
	return new String(a);
}

}
