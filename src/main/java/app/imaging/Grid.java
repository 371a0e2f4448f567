/*
 * Interface for a named width-by-height plane of integer samples with bounds testing,
 * single-sample and rectangular access, fills and layer creation. ShortGrid below implements it
 * with inclusive region corners.
 */
package app.imaging;

public interface Grid
{
	public static final int MAX_SAMPLE = 4095;
		
	public String getName();
	
	public int getWidth();
	public int getHeight();
	public boolean isInside( int x, int y ); 
	public short[] newRow();

	public void printInfo();

	public int getValue( int x, int y );
	public void setValue( int x, int y, int v );
	
	public void readRegion( int lx, int ty, int rx, int by, short[] buf );
	public void writeRegion( int lx, int ty, int rx, int by, short[] buf );
	public void fillRegion( int lx, int ty, int rx, int by, short val );
	
	public Grid[] createLayers( String name, int width, int height, int layers );
}
