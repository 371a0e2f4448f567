/*
 * Wraps one grid held by the native library velvanix behind the Grid interface, forwarding every
 * pixel, block and synchronization operation to a native method keyed by an integer handle. The
 * static initializer loads the library and creates the single shared NativeGridFactory. Any first
 * use of the class, including a static native call made from the factory, therefore loads the
 * library first. Each instance is built from a handle the factory got from _openc or _nopenc. The
 * constructor reads the grid's size once and allocates a native row buffer that the block read and
 * write calls then reuse.
 */
package VelvaNix;

import app.imaging.Grid;

public class NativeGrid implements Grid
{
    /**
     * Size of the handle arrays the factory passes to _openc and _nopenc as their maxNum argument.
     */
    static final int MAX_OPEN = 20;
    /**
     * When true, the constructor prints the handle and the grid's name and size.
     */
    static final boolean VERBOSE = true;

    static NativeGridFactory factory;

    static
    {
	System.out.println(decode(""));
	// Must run before any native method is called; the factory created below reaches the library
	// through NativeGrid's static natives.
	System.loadLibrary("velvanix");
	System.out.println(decode(""));

	factory = new NativeGridFactory();
    }

    ////////////////////////////////////////////////////////////////
    // properties
    ////////////////////////////////////////////////////////////////
    
    public NativeGridFactory getFactory(){ return factory; }
    
    /**
     * Read from _xres_ once in the constructor and never refreshed, so isInside and newRow use the
     * size the grid had when it was wrapped.
     */
    int width;			// x dimension
    int height;			// y dimension
    private int handle = 0;	// native handle for this grid
    /**
     * Handle from _allocrow, passed to every _rdblk and _wrblk call on this grid, so block reads
     * and writes share one row buffer.
     */
    private int rowBuffer;	// native row buffer handle

    // pixel scale factors (gainB = 1 / gainA)
    private static final float gainA = 16.058823F;
    /**
     * fillRegion multiplies its value by this before handing it to native code; for example 1000
     * becomes (int) 62.27 = 62.
     */
    private static final float gainB = 0.062271062F;

    ////////////////////////////////////////////////////////////////
    // construction
    ////////////////////////////////////////////////////////////////
    
    // create a new NativeGrid
    public NativeGrid (int handle)
    {
	if (VERBOSE)
	    System.out.println(decode("")+handle);

	// The handle must be stored before the three native queries below, which all read it.
	this.handle     = handle;
	this.width      = _xres_ (this.handle);
	this.height     = _yres_ (this.handle);
	this.rowBuffer  = _allocrow (this.handle);

	if (VERBOSE)
	    System.out.println(decode("")+
		       getName()+""+
		       width+""+
		       height+"");

	System.out.flush();
    }

    
    ////////////////////////////////////////////////////////////////
    // basic Grid functionality
    ////////////////////////////////////////////////////////////////

    public String getName()
    {
	// The name is fetched from native code on every call rather than cached.
	return _name_ (this.handle);
    }
    
    public int getWidth ()
    {
	return width;
    }

    public int getHeight ()
    {
	return height;
    }

    public String toString()
    {
	return decode("")+getName()+" "+width+""+height+"";
    }
    
    // bounds check
    public final boolean isInside (int x, int y)
    {
	// Half-open ranges: x runs from 0 to width-1 and y from 0 to height-1, so (width, 0) is
	// outside.
	return ( (x >= 0) && (x < width) && (y >= 0) && (y < height) );
    }

    // get a new row
    public short[] newRow()
    {
	// One zero-filled short per column, sized to the width cached at construction.
	short row[] = new short [width];
	return row;
    }

    public void printInfo ()
    {
	System.out.println(decode("")+
			   getName()+""+
			   getWidth ()+""+
			   getHeight ()+"");
    }

    ////////////////////////////////////////////////////////////////
    // grid reading/writing functions
    ////////////////////////////////////////////////////////////////
    
    // read a grid value
    public int getValue (int x, int y)
    {
	return _rd (handle,x,y);
    }
    
    // set a grid value
    public void setValue (int x, int y, int value)
    {
	_wr(handle,x,y,value);
    }

    // grab a rectangular block of pixels
    public void readRegion (int x, int y, int w, int h, short[] buf)
    {
	_rdblk (handle, x, y, w, h, buf,rowBuffer);
    }

    // write a rectangular block of pixels
    public void writeRegion (int x, int y, int w, int h, short[] buf)
    {
	_wrblk (handle, x, y, w, h, buf, rowBuffer);
    }

    // fill a rectangular block of pixels with the given value
    public void fillRegion (int x, int y, int w, int h, short value)
    {
	// Only this fill scales by gainB; setValue and writeRegion pass their values through
	// unchanged.
	_setblk (handle, x, y, w, h, (int) (gainB * value));
    }

    ////////////////////////////////////////////////////////////////
    // special functions
    ////////////////////////////////////////////////////////////////

    // not supported by native grids
    public Grid[] createLayers (String name, int startLayer, int nCreate, int nDelete)
    {
	// Always throws, so layers can never be created on a native grid.
	throw new Error(decode(""));
    }

    // implementation-dependent stub
    public Grid[] openStub (String name, int width, int height)
    {
	return null;
    }

    ////////////////////////////////////////////////////////////////
    // synchronization functions
    ////////////////////////////////////////////////////////////////

    public boolean isCurrent ()
    {
	// The native flag comes back as an int, and any nonzero value counts as current.
	return (_sync_current (handle) != 0);
    }

    public void clearCurrent ()
    {
	_sync_nocurrent (handle);
    }

    public void setCurrent ()
    {
	_sync_setcurrent (handle);
    }

    ////////////////////////////////////////////////////////////////
    // native code
    ////////////////////////////////////////////////////////////////

    native static void _init ();
    /**
     * The static natives act on the library as a whole and are called from NativeGridFactory; the
     * instance natives below each take the handle of one grid.
     */
    native static void   _finit ();
    /**
     * The factory passes an array of maxNum slots and then wraps as many handles as the returned
     * count.
     */
    native static int  _openc (int[] handles, int maxNum);
    native static int  _nopenc (String name, int[] handles, int maxNum);
    native String _name_ (int handle);
    native int    _xres_ (int handle);
    native int    _yres_ (int handle);
    native int    _rd (int handle, int x, int y);
    native void    _wr (int handle, int x, int y, int value);
    native void    _rdblk (int handle, int x, int y, int w, int h, short[] buf, int rowBuffer);
    native void    _wrblk (int handle, int x, int y, int w, int h, short[] buf, int rowBuffer);
    native void    _setblk (int handle, int x, int y, int w, int h, int value);
    native int    _allocrow (int handle);    

    native int    _sync_current   (int handle);
    native void   _sync_nocurrent (int handle);
    native void   _sync_setcurrent(int handle);
    native int    _sync_quit      (int handle);
    native void   _sync_setquit   (int handle);
    native void   _sync_noquit    (int handle);


    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////

    private static String decode(String a){char b[] = a.toCharArray();int c=b.length;for (int j=(0);j<c;j++){b[j]=(char)(b[j] ^ keys[j % 5]);}return new String(b);} private static final int keys[] = {3,33,15,44,83};
}
