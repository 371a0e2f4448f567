/*
 * Writes float grids as PGM images using one scale and offset fixed from a reference grid at
 * construction, so later grids share its brightness mapping.
 */
package unnamed;

import app.imaging.FloatGrids;

import java.io.IOException;

class ScaledImageWriter
    {
    float scale;
    float offset;

    public void write (float[][] values, String path) throws IOException
	{
	FloatGrids.writePgm(values,path,scale,offset);

	// Each grid is also exported unscaled under the same path.
	FloatGrids.exportPgm(values,path+"");
	}

    public ScaledImageWriter (float[][] standard, String path) throws IOException
	{
	// Establish scale from standard range
	float[] range = new float[2];
	// Example: range -2 to 3 gives scale 170/5 = 34 and offset -2 + 20/(-34), about -2.59.
	FloatGrids.getRange(null,standard,range);
	scale = 1;
	// A flat range keeps scale 1, so there is no division by zero.
	if (range[1] > range[0])
	    scale = 170/(range[1] - range[0]);

	offset = range[0] + 20/(-scale);

	FloatGrids.writePgm(standard,path,scale,offset);

	FloatGrids.exportPgm(standard,path+"");
	}
    }
