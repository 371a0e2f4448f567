package noise;

import app.Assert;

import numeric.RandomGenerator2;

/*==============================================================
   3d Perlin noise generator based on scaled integer values.
   
   Usage Example:
   
     // create the noise generator
     
     NoiseSource noise = new PerlinNoise() ;
     
     // walking along some path in (x, y, z) space,
     // sample the output of the noise generator at
     // each pixel (or whatever):
     
     float val = noise.sample(x,y,z) ;
 ===============================================================*/

public final class PerlinNoise implements NoiseSource {
	
	// shared scratch buffer (not thread safe)
	static final int[] scaled = new int[3] ;

	// class variables
	final static boolean DEBUG = false ;
	final static int AXIS_X = 0, AXIS_Y = 1, AXIS_Z = 2 ;
	
	// number of bits in the fractional value
	final static int SHIFT = 12 ;
	final static int ONE = 1 << SHIFT ;
	
	final static int GRID_SIZE = 64 ;
	
	// constants for extracting grid values from ints
	final static int BYTE_BITS = 8 ;
	final static int TABLE_SIZE = (1 << BYTE_BITS) ;
	
	// precomputed table of fade values
	final static int[] fadeTable = new int[ ONE ] ;
	
	// temps for holding intermediate computations
   final static int[] cell = new int[3] ;
   final static int[] nextCell = new int[3] ;
   final static int[] frac = new int[3] ;
   final static int[] fracMinus = new int[3] ;
   final static int[] fadeWeights = new int[3] ;
	
   final int[] perm = new int[2 * TABLE_SIZE + 2] ;
	final int[][] gradients = new int[2 * TABLE_SIZE + 2][3] ;
   
   
  /*--------------------------------------------------------------
     Returns noise value at point[0],[1],[2]
    --------------------------------------------------------------*/
  
  public final float sample(float[] point) { return sample(point[0], point[1], point[2]) ; }
	
  public final float sample(float x, float y, float z) {
	  
	   // convert to scaled '12bit' integer
	   
	   scaled[0] = (int) (ONE * x) ;
	   scaled[1] = (int) (ONE * y) ;
	   scaled[2] = (int) (ONE * z) ;
	   
	   return (2.0f * noise(scaled)) / ONE;
	}

	/*--------------------------------------------------------------
	   Returns noise output value for point at XYZ (expects an
	   array of 12bit fractional values). Algorithm:
	   
	     1. divide input value up into cell and fractional part.
	     2. in eight corners of cell look up pseudo-random gradient.
	     3. compute dot product with vector to input position
	     4. tri-linear interpolation of dot products using fade curve
	 --------------------------------------------------------------*/
	
	final int noise(int[] position) {
	   int i ;
	   int xLerp1, xLerp2, result ;
	   
	   // do math for each axis in turn
	   
	   for (i = 0; i < 3; i++) {
	
	      final int shifted = position[i] + 0x100000 ; // ensure > 0
	      
	      cell[i] = (shifted >> SHIFT) & 0xff ;
	      nextCell[i] = (cell[i] + 1) & 0xff ;
	      frac[i] = shifted & (ONE - 1) ;
	      fracMinus[i] = frac[i] - ONE ;
	      fadeWeights[i] = fadeTable[frac[i]] ;
	    }
	    
	   // lookup the four upper corners via permutation table 
	   
	   int p = perm[perm[cell[AXIS_X]] + cell[AXIS_Y]] ;
	   int q = perm[perm[nextCell[AXIS_X]] + cell[AXIS_Y]] ;
	   int r = perm[perm[cell[AXIS_X]] + nextCell[AXIS_Y]] ;
	   int s = perm[perm[nextCell[AXIS_X]] + nextCell[AXIS_Y]] ;
	
	   // compute dot product between each corner and vector to interior position
	   
	   final int n1 = gradientDot(p + cell[AXIS_Z], frac[AXIS_X], frac[AXIS_Y], frac[AXIS_Z]) ;
	   final int n2 = gradientDot(q + cell[AXIS_Z], fracMinus[AXIS_X], frac[AXIS_Y], frac[AXIS_Z]) ;
	   final int n3 = gradientDot(r + cell[AXIS_Z], frac[AXIS_X], fracMinus[AXIS_Y], frac[AXIS_Z]) ;
	   final int n4 = gradientDot(s + cell[AXIS_Z], fracMinus[AXIS_X], fracMinus[AXIS_Y], frac[AXIS_Z]) ;
	   final int n5 = gradientDot(p + nextCell[AXIS_Z], frac[AXIS_X], frac[AXIS_Y], fracMinus[AXIS_Z]) ;
	   final int n6 = gradientDot(q + nextCell[AXIS_Z], fracMinus[AXIS_X], frac[AXIS_Y], fracMinus[AXIS_Z]) ;
	   final int n7 = gradientDot(r + nextCell[AXIS_Z], frac[AXIS_X], fracMinus[AXIS_Y], fracMinus[AXIS_Z]) ;
	   final int n8 = gradientDot(s + nextCell[AXIS_Z], fracMinus[AXIS_X], fracMinus[AXIS_Y], fracMinus[AXIS_Z]) ;
	   
	   // smoothly interpolate dot products using fade values
	
	   // interpolate across x-axis
	   
	   xLerp1 = lerp(fadeWeights[AXIS_X], n1, n2) ;
	   xLerp2 = lerp(fadeWeights[AXIS_X], n3, n4) ;
	   final int xLerp3 = lerp(fadeWeights[AXIS_X], n5, n6) ;
	   final int xLerp4 = lerp(fadeWeights[AXIS_X], n7, n8) ;
	   
	   // interpolate along y-axis
	   
	   final int yLerp1 = lerp(fadeWeights[AXIS_Y], xLerp1, xLerp2) ;
	   final int yLerp2 = lerp(fadeWeights[AXIS_Y], xLerp3, xLerp4) ;
	     
	   // interpolate along z-axis
	   
	   result = lerp(fadeWeights[AXIS_Z], yLerp1, yLerp2) ;
	   return result ;
	}
  
	/*--------------------------------------------------------------
	   Returns the dot product between input XYZ and the normalized 
	   gradient at the given table index. Normalized components 
	   range -1 .. 1 (in 12bit fractional format)
	 --------------------------------------------------------------*/
	  
	final int gradientDot(int index, int deltaX, int deltaY, int deltaZ) {
	    final int[] g = gradients[index] ;
	    return (deltaX * g[AXIS_X] + deltaY * g[AXIS_Y] + deltaZ * g[AXIS_Z]) >> SHIFT ;
	 }
	
	/*--------------------------------------------------------------
	   Helper for linear interpolation between two points, given
	   interpolation factor amount .. 0 means first value, ONE means
	   second value.
	 --------------------------------------------------------------*/
	 
	 final static int lerp(int amount, int first, int second) {
	    return (first + ((amount * (second - first)) >> SHIFT)) ;
	 }
	 
	/*--------------------------------------------------------------
	   Makes input vector a unit vector. Input values are scaled.
	 --------------------------------------------------------------*/
	
	static final void normalize(int[] input) {
	    final float sqrt = (float) Math.sqrt((float)(input[AXIS_X] * input[AXIS_X] + 
	       input[AXIS_Y] * input[AXIS_Y] + input[AXIS_Z] * input[AXIS_Z])) ;
	    
	    input[AXIS_X] = (int)(input[AXIS_X] * ONE / sqrt) ;    
	    input[AXIS_Y] = (int)(input[AXIS_Y] * ONE / sqrt) ;
	    input[AXIS_Z] = (int)(input[AXIS_Z] * ONE / sqrt) ;
	}
	
	 /*--------------------------------------------------------------
	    Constructs a new noise generator, which creates a table of
	    unit vectors and a random permutation table.
	  --------------------------------------------------------------*/
	 
	   public PerlinNoise() {
	    int i, index ;
	    int s = 9876543;
	    
	    // initialize the fade table
	    
	    for (i = 0; i < ONE; ++i) {
	    	double val = i / (double)ONE ; // in range 0..1
	    	if (i > (ONE >> 1)) 
	    		val = 1 - val ;				// forward then reverse
	   		double val1 = 4 * val * val * val ;
	   		if (i > (ONE >> 1)) 
	    		val1 = 1 - val1 ;				// forward then reverse
	   		fadeTable[i] = (int)(ONE * val1) ;	
	   	}
	   	
	    // create a random permutation table of TABLE_SIZE entries
	    
		for (i = 0; i < TABLE_SIZE; i++) {
	      perm[i] = i ;
	      for (int j = 0; j < 3; j++) {
	        index = RandomGenerator2.randomInt(0, s);
	        if (index < 0) { index = -index;}
	        gradients[i][j] = (index % (2 * TABLE_SIZE)) - TABLE_SIZE ;
	      }
	      normalize(gradients[i]) ;
	    }
	    
	    // shuffle the permutation table
	    
	    for (i = 0; i < TABLE_SIZE; i++) {
	      int k = perm[i] ;
	      index = RandomGenerator2.randomInt(0, s);
	      if (index < 0) { index = -index;}
	      index = (index % TABLE_SIZE) ;
	      Assert.check(index >= 0 && index < TABLE_SIZE) ;
	      perm[i] = perm[index] ;
	      perm[index] = k ;
	    }
	      
	    // duplicate the tables so lookups past TABLE_SIZE need no wrapping
	    
	    for (i = 0; i < TABLE_SIZE + 2; i++) {
	      perm[TABLE_SIZE + i] = perm[i] ;
	      for (int j = 0; j < 3; j++) 
	        gradients[TABLE_SIZE + i][j] = gradients[i][j] ;
	    }
	}
}
