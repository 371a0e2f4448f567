/*
 * Background loop that checks once a second whether any input channel reports new data. If one
 * does, it copies channels into the three planes of a ChannelImage, clears their flags, and pushes
 * the rebuilt image into ViewerApp's shared frame and canvas. Every channel must be a NativeGrid,
 * because each one is cast to that type.
 */
package filters;

import app.Utils;

import app.imaging.ChannelImage;
import app.imaging.Grid;
import app.imaging.ImageConverter;

import VelvaNix.NativeGrid;

/**
 * A task to transfer data and signal the image canvas to repaint
 * itself whenever any of the input channels reports new data.
 */
final class RefreshTask implements Runnable {

// members

private final int channelCount;
private final ChannelImage renderer;
private final Grid[] channels;
boolean dirty;

public final void run() {
	while (true) {
		Utils.sleepMillis(1000);
		System.out.print("");
		for (int k = 0; k < channelCount; k++) {
			if (((NativeGrid)channels[k]).isCurrent()) {
				dirty = true;
				break;
			}
		}
		if (dirty) {
			// The channel index is clamped to the last channel: with one channel, all three planes
			// show channel 0; with two, plane 2 repeats channel 1.
			for (int i = 0; i < 3; i++) {
				int index = i;
				if (index >= channelCount) {
					index = channelCount - 1;
				}
				ImageConverter.copyPlane(channels[index],
					renderer.getChannel(i));
				System.out.println(decode("") + index
						+ decode("") + i);
				((NativeGrid)channels[index]).clearCurrent();
			}
			System.out.print("");
			renderer.reloadImage();
			ViewerApp.image = renderer.getImage();
			ViewerApp.frame.setImage(ViewerApp.image);
			ViewerApp.canvas.repaint();
			dirty = false;
		}
	}
}

// constructor

RefreshTask(int cc, Grid[] ch,
		ChannelImage img) {
	channelCount = cc;
	channels = ch;
	renderer = img;
	// Starting dirty makes the first pass copy and repaint even before any channel has reported
	// data.
	dirty = true;
	init();
}

// initializer method

private final void init() {
}

private static String decode(String s) {
	char[] a = s.toCharArray();
	int imax = a.length;
	for (int i = 0; i < imax; i++) {
		int c;
		switch (i % 5) {
			case 0: c = 0x41; break;
			case 1: c = 0x35; break;
			case 2: c = 0x71; break;
			case 3: c = 0x44; break;
			default: c = 0x43;
		}
		a[i] ^= c;
	}
	return new String(a);
}

}
