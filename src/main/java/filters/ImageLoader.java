package filters;

import app.Assert;

import app.imaging.FloatGridIO;
import app.imaging.FloatImage;
import app.imaging.Grid;
import app.imaging.ImageConverter;

import java.io.IOException;

/**
 * A really big hack function to simply return a FloatImage array
 * by loading the file given by "path".
 */ 
public
class ImageLoader extends BaseFilter implements Filter {

/**
 * Do a trivial conversion on the input.
 */
public FloatImage[] process(String path) throws IOException {
	Grid[] images = ImageConverter.readAuto(path);
	return FloatGridIO.toFloatImages(images);
}

/**
 * Load the image at true resolution.
 */ 
public Grid[] processScaled(String path, float scale) throws IOException {
	Assert.check(scale == 1.0f);
	return ImageConverter.readAuto(path);
}

} // end of ImageLoader
