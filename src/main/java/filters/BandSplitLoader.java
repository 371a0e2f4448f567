package filters;

import app.imaging.FloatImage;
import app.imaging.Grid;
import app.imaging.ImageConverter;

import java.io.IOException;

/**
 * A loader that returns two filtered bands of the file
 * given by "path".
 */ 
public
class BandSplitLoader extends BaseFilter implements Filter {

/**
 * Return true to allow a two-image result.
 */
public boolean isMulti() {
	return true;
}

/**
 * Filter the input into two bands.
 */
public FloatImage[] process(String path) throws IOException {
	Grid[] in = ImageConverter.readAuto(path);
	// Do some filtering here.
	ColorPlaneTool.rotateHueChannels(in, false);
	EdgeDetector.detectEdgesAll(in);
	FloatImage high = ImageFilters.computeLocalContrast(in[0], band);
	FloatImage low = ImageFilters.computeLocalContrast(in[1], band);
	FloatImage[] fims = new FloatImage[2];
	fims[0] = high;
	fims[1] = low;
	return fims;
}

/**
 * Load the image through the base class.
 */ 
public Grid[] processScaled(String path, float scale) throws IOException {
	return super.processScaled(path, scale);
}

// constructor
public BandSplitLoader(int b) {
	band = b;
}

int band;

}
