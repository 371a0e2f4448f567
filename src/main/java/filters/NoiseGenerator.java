package filters;

import app.imaging.Grid;
import app.imaging.ImageSource;

import VelvaNix.NativeGridFactory;

import numeric.RandomGenerator2;

/*
  Special image generator that fills all cells of all channels
  with random values between 0 and 4095.
 */
public
class NoiseGenerator {

public static void fillAll(Grid[] images) {
	for (Grid img : images) {
		fillRandom(img);
	}
}

public static void fillRandom(Grid img) {
	int width = img.getWidth();
	int height = img.getHeight();
	short[] line = img.newRow();
	for (int j = 0; j < height; j++) {
		for (int i = 0; i < width; i++) {
			int value = (int)(4095.0f * RandomGenerator2.nextFloat());
			line[i] = (short)value;
		}
		img.writeRegion(0, j, width - 1, j, line);
	}
}

// main routine

public static void main(String[] args) {
	ImageSource server = new NativeGridFactory();
	server.open();
	Grid[] images = server.loadImages(args[0]);
	fillAll(images);
	server.close();
	System.exit(0);
}

} // end class
