package filters;

import app.imaging.FloatImage;
import app.imaging.Grid;

import java.io.IOException;

/**
 * Common interface for image filter
 */
public interface Filter
{

    /**
     * returns if filter applies to multiple planes
     */
    public boolean isMulti();

    /**
     * processing function
     *
     * @param imagePath path to input image
     *
     * @return filter output
     */
    public FloatImage[] process(String imagePath) throws IOException;

    /**
     * process
     *
     * @param imagePath path to input image
     * @param scale target scale
     *
     * @return filter output
     */
    public Grid[] processScaled(String imagePath, float scale)
        throws IOException;
}
