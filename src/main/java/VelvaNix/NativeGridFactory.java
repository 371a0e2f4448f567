/*
 * Discovers native grids and wraps each returned handle in a NativeGrid, delegating open, close
 * and discovery to NativeGrid's static native methods. Calling any of these first initializes
 * NativeGrid, which loads the native library.
 */
package VelvaNix;

import app.imaging.Grid;
import app.imaging.ImageSource;

public class NativeGridFactory implements ImageSource
{
    //////////////////////////////////////////////////////////////
    // life cycle functions
    //////////////////////////////////////////////////////////////

    // open grid connection
    public void open ()
	{
	    NativeGrid._init ();
	}

    // close grid connection
    public void close ()
	{
	    NativeGrid._finit ();
	}

    //////////////////////////////////////////////////////////////
    // image discovery
    //////////////////////////////////////////////////////////////

    private static String decode(String c){char a[] = c.toCharArray();int d=a.length;for (int b=(0);b<d;b++){a[b]=(char)(a[b] ^ keys[b % 5]);}return new String(a);} private static final int keys[] = {15,58,84,20,104};

    // open all available grids
    public Grid[] getImages()
	{
	    int[] handles = new int [NativeGrid.MAX_OPEN];
	    // The native call fills handles and returns a count; the result array is sized to that
	    // count, so a count of zero yields an empty array.
	    int nGrids = NativeGrid._openc (handles, NativeGrid.MAX_OPEN);
	    Grid[] x = new Grid [nGrids];
	    for (int i = 0; i < nGrids; i++)
		x[i] = new NativeGrid (handles[i]);
	    return x;
	}

    // load a collection of images
    public Grid[] loadImages(String name)
	{
	    int[] handles = new int [NativeGrid.MAX_OPEN];
	    // Works like getImages, except the native opener is given a name, and each index and
	    // handle is logged before it is wrapped.
	    int nGrids = NativeGrid._nopenc(name, handles, NativeGrid.MAX_OPEN);
	    System.out.println(decode("")+
		    name+decode("")+nGrids+decode(""));
	    Grid[] x = new Grid [nGrids];
	    for (int i = 0; i < nGrids; i++) {
		System.out.println(decode("")+                             i+decode("")+handles[i]);
		System.out.flush();
		x[i] = new NativeGrid (handles[i]);
	    }
	    return x;
	}

}
