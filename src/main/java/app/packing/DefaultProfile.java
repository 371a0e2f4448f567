/*
 * Builds a Profile whose mode, flags, key bytes, counter and limit are preset and whose first
 * three sample slots get new Samples carrying the given offsets. The implicit Profile() call runs
 * first and fills every field with defaults, so these constructors only overwrite parts of that
 * record, and slots 3 to 7 keep the plain Sample defaults.
 */
package app.packing;

/**
 * DefaultProfile: a Profile initialized with three "default" Samples
 */
public class DefaultProfile extends Profile
{
	/**
	 * Held only in this object and never written into the byte record; the inherited getOffsetX
	 * reads a float from the record instead.
	 */
	private int offsetX;

    /**
	 * @return the offsetX
	 */
	public int getOffsetX2() {
		return offsetX;
	}

	/**
	 * @return the offsetY
	 */
	public int getOffsetY2() {
		return offsetY;
	}

	private int offsetY;

	/**
	 * Construct a default profile.
	 */
	public DefaultProfile( int vpos , int hpos )
	{
		// vpos becomes offsetX and hpos becomes offsetY, with counter and limit both 0.
		this(0, 0, vpos, hpos);
	}

	public DefaultProfile( int counter, int limit, int offsetX, int offsetY ) {

	    this.offsetX = offsetX;
	    this.offsetY = offsetY;

	    this.setMode( MODE_A );

	    this.setFlags( (byte) 3 );

		this.setKeyA( (byte) 0 );
		this.setKeyB( (byte) 5 );

		this.setCounter( counter );
		this.setLimit( limit );

		// i carries the flags value, so slots 0, 1 and 2 get flags 1, 2 and 3.
		for(byte i=0,idx=0; idx<3; idx++)
		{
            final app.packing.Sample data=new Sample();
            data.setTypeId((byte)0);
            switch(idx){
                case 0:{ i=(byte)1; break; }
                case 1:{ i=(byte)2; break; }
                case 2:{ i=(byte)3; break; }
            }
            data.setFlags(i);
            data.setLevel((byte)10);
            data.setCount(offsetX);
            data.setIndex(offsetY);
            data.setOriginX(0.0f);
            data.setOriginY(0.0f);
            data.setRangeMin(1023.0f);
            data.setRangeMax(2.0f);

            this.setSample(idx,data);
        }
	}
}
