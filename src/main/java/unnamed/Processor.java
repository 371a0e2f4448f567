package unnamed;

import java.io.IOException;

import app.imaging.FloatImage;

public interface Processor {
    /**
     * Process the input images together with their minima and maxima
     * @throws IOException
     */
    public void process( 
        int resize,
        int outHeight,
        FloatImage[] inputImages,
        FloatImage[] minima,
        FloatImage[] maxima,
        float maxScale[][],
        float minScale[][],
        float zeroLev[][],
        float[][] lum_adjust,
        FlowPipeline2 bg
        ) throws IOException;
}
