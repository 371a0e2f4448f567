package filters;

import app.Assert;

import app.imaging.Grid;
import app.imaging.ImageConverter;

import java.io.IOException;

/**
 * A loader that returns the image array of the file given by "path",
 * after passing it through ImageFilters.enhanceAll().
 */ 
public
class ScaledImageLoader extends BaseFilter implements Filter {

/**
 * Load the image at true resolution and filter it.
 */ 
public Grid[] processScaled(String path, float scale) throws IOException {
	Assert.check(scale == 1.0f);
	Grid[] images = ImageConverter.readAuto(path);
	ImageFilters.emphasizeEdgesAll(images, 19);
	return images;
}

} // end of ScaledImageLoader
