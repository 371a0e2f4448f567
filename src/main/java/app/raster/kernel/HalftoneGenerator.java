package app.raster.kernel;

import app.Assert;

import app.imaging.FloatGrids;
import app.imaging.FloatGridIO;
import app.imaging.FloatImage;
import app.imaging.FloatMatrix;
import app.imaging.Grid;
import app.imaging.ImageConverter;

import cli.ArgParser;

import numeric.BeamPropagation;
import numeric.MathUtil;

import java.io.IOException;
import java.util.ArrayList;


/**
 * HalftoneGenerator generates a set of angular kernel bitmaps and
 * applies them as masks to reference images.
 *
 */
public class HalftoneGenerator {
	static int verbosity = 1;
	public static boolean keepIntermediate = true;
	public static boolean saveBitmaps = true;
	public static boolean preserveAlpha = true;

	/**
	 * the half width of the cosine edge transition used by applyTaper
	 */
	public static float edgeSoftness = 0.5f;


	static Grid[] cachedFrames = null;
	
private static  final void drawRing (int xvecLen, int yvecLen, int kerSiz, double angle, WindowFunction windowFunction, final FloatImage[] bitmaps)
{	int     	linsz  = kerSiz / 2;
	int		imageCount = bitmaps.length;
	double	ourCosBw = 3.1415926535897932384;
	double	leftArg  =              -ourCosBw;
	double	rightArg =               ourCosBw;

	for ( int imageIndex = 0; imageIndex < imageCount; imageIndex++ )
	{	// each bitmap covers its own angular sector
		double arg = (angle - imageIndex * ourCosBw / imageCount) * imageCount;
		double weight	= 0;

		if ( (arg > leftArg) && (arg < rightArg) ) {
			weight = windowFunction.evaluate( arg );
		}

    FloatImage tile = bitmaps[ imageIndex % imageCount ];

    if ( verbosity > 1 ) {
      System.out.println( unscramble( "" )
                          + xvecLen + "" + yvecLen + "" + linsz + unscramble( "" ) + ( linsz + xvecLen ) + "" + ( linsz + yvecLen ) + unscramble( "" ) + ( linsz - xvecLen ) + "" + ( linsz - yvecLen ) );
    }
    // update the coefficient at this coordinate
    tile.setValue( linsz + xvecLen, linsz + yvecLen, (float) weight );// origin shifted to the center
	}
}

private static  final void mirrorQuadrants (final FloatImage[] bitmap28s, int kerSiz)
{	int     	linsz  = kerSiz / 2;
	int		imageCount = bitmap28s.length;

// make each kernel point symmetric about its center by summing mirrored pixels
	for ( int hilbertPlane = 0; hilbertPlane < imageCount; hilbertPlane++ )
	{	// loop over the kernel rows
		for ( int yvecLen/*pixel row*/ = 0; yvecLen < kerSiz; yvecLen++ )
		{	int	dy   = yvecLen - linsz;
			int	yBot = linsz - dy;
			int	yTop = linsz + dy;

			// loop over the kernel columns
			for ( int xvecLen/*pixel column*/ = 0; xvecLen < kerSiz; xvecLen++ )
			{	int	dx   = xvecLen - linsz;
				int	xBot = linsz - dx;
				int	xTop = linsz + dx;

				if ((xBot >= kerSiz) || (yBot >= kerSiz)) { // for out of bounds
					continue;
				} else {
					float sum = ( bitmap28s[hilbertPlane].getValue( xBot, yBot )
                        + bitmap28s[hilbertPlane].getValue( xTop, yTop ) );
					bitmap28s[hilbertPlane].setValue(xTop, yTop,  sum );
					bitmap28s[hilbertPlane].setValue(xBot, yBot,  sum );
				}
			}
		}
	}
}

private static final void normalizeColumns (final FloatImage[] bitmaps, int kerSiz)
{	int imageCount = bitmaps.length;
	float[][] hilbLine = new float[imageCount][kerSiz];
	for ( int yvecLen/*pixel row*/ = 0; yvecLen < kerSiz; yvecLen++ )
	{
		// load the data for this row
		for ( int k = 0; k < imageCount; k++ ) {
			bitmaps[ k ].readRegion( 0, yvecLen,  kerSiz - 1, yvecLen, hilbLine[ k ] );
		}

		// normalize so that the bitmaps sum to one at each pixel
		for ( int xvecLen/*pixel column*/ = 0; xvecLen < kerSiz; xvecLen++ )
		{	// sum the bitmaps at this pixel
			float coeff = 0;
			for ( int k = 0; k < imageCount; k++ ) {
				coeff += hilbLine[k][xvecLen];
			}
			// divide by the sum
			if ( coeff > 0 ) {
				coeff = 1.0f / coeff;
				for ( int k = 0; k < imageCount; k++ ) {
					hilbLine[k][xvecLen] *= coeff;
				}
			}
		}

		// save the data for this row
		for ( int k = 0; k < imageCount; k++ ) {
			bitmaps[ k ].writeRegion( 0, yvecLen,  kerSiz - 1, yvecLen, hilbLine[ k ] );
		}
	}
}

private static final void applyTaper (final FloatImage[] bitmap28s, int kerSiz,  int halfTone )
{	int     	imageCount = bitmap28s.length;

	float[][] 	hilbLine = new float[ imageCount ][ kerSiz ];
	float 	taperFrac = ( float ) halfTone / kerSiz;
	int     	mid = kerSiz / 2;

	for ( int yvecLen/*pixel row*/ = 0; yvecLen < kerSiz; yvecLen++ )
	{
		// based on the fabs( y vector length ) convert to normalized range -1 to +1
		float yLenNorm = ( float ) ( yvecLen - mid ) / mid;
		float yLen = yLenNorm * yLenNorm;

		// load the data for this row
		for ( int k = 0; k < imageCount; k++ ) {
			bitmap28s[ k ].readRegion( 0, yvecLen, kerSiz - 1, yvecLen, hilbLine[ k ] );
		}

		for ( int xvecLen/*pixel column*/ = 0; xvecLen < kerSiz; xvecLen++ )
		{
			// based on the fabs( x vector length ) convert to normalized range -1 to +1
			float xLenNorm = ( float ) ( xvecLen - mid ) / mid;
			float vecLen = xLenNorm*xLenNorm+yLen;
			vecLen = ( float ) Math.sqrt( vecLen );

			// distance from the taper radius, relative to that radius
			float dotLen = vecLen - taperFrac;
			dotLen /= taperFrac;

			// based on linear function compute tone fraction
			double grayLevel = 1.0;
			if (dotLen < -edgeSoftness) {  // full level
			} else if (dotLen > edgeSoftness) { // zero level
			    grayLevel = 0.0;
			} else { // set it between 0 and 1
			    grayLevel = 0.5 + 0.50 * Math.cos((float) Math.PI * ((double) (dotLen + edgeSoftness) / (2.0f * edgeSoftness)));
			}

			// apply the level to every bitmap at this pixel
			for ( int k = 0; k < imageCount; k++ ) {
				hilbLine[ k ][ xvecLen ] *= grayLevel;
			}
		}

		// save the data for this row
		for ( int k = 0; k < imageCount;k++ ) {
			bitmap28s[ k ].writeRegion( 0, yvecLen, kerSiz - 1, yvecLen, hilbLine[ k ] );
		}
	}
}

/**
 * Merges each source bitmap into the matching target bitmap.
 *
 * @param targets the bitmaps that receive the result
 * @param sources the bitmaps merged into the targets
 * @param extras only checked for a matching length
 */
static void mergePlanes( FloatImage[] targets, FloatImage[] sources, FloatImage[] extras )
{
  int planeCount = targets.length;
  Assert.check(sources.length == planeCount);
  Assert.check(extras.length == planeCount);
  for (int k = 0; k < planeCount; k++) {
    FloatGrids.addGrids( ((FloatMatrix) targets[k]).getData2(),
                           ((FloatMatrix) sources[k]).getData2(),
                           ((FloatMatrix) targets[k]).getData2() );
  }
}

/**
 * Builds the angular kernel bitmaps: each bitmap receives the window function
 * weight of its angular sector, the kernels are made point symmetric, their
 * centers are set to one and they are normalized to sum to one at each pixel.
 *
 * @param halfTone the number of bitmaps to generate
 * @param dimension the kernel resolution
 * @param windowFunction the weighting function over the angular argument
 * @return the generated bitmaps
 */
public static FloatImage[]
generateBitmaps( int halfTone, int dimension, WindowFunction windowFunction)
    throws IOException
{
	int	         count = halfTone;
	FloatImage[] bitmaps = new FloatImage[count];

	for (int imageIndex = 0; imageIndex < bitmaps.length; imageIndex++) {
		bitmaps[imageIndex] = new FloatMatrix(unscramble("" ) + imageIndex, dimension, dimension);
	}

  int xDist = 0;
  int yDist = 0;
  int mid   = dimension / 2;


  for (int yLen = 0; yLen < dimension; yLen++) {
    yDist = yLen - mid;
    for (int xLen = 0; xLen < dimension; xLen++) {
      xDist = xLen - mid;

      drawRing( xDist, yDist, dimension, Math.atan2( yDist, xDist ), windowFunction, bitmaps );
    }
  }
  mirrorQuadrants( bitmaps, dimension );

  for (int k = 0; k < count; k++) {
    bitmaps[k].setValue(dimension / 2, dimension / 2, 1.0f);
  }

  normalizeColumns( bitmaps, dimension );

  if (verbosity > 0) {
    if (saveBitmaps) {
      for (int k = 0; k < count; k++) {
        FloatGridIO.saveGray( bitmaps[k], bitmaps[k].getName() + unscramble( "" ) );
      }
    }
  }
  return bitmaps;
}

/**
 * generate the kernel bitmaps and, given reference images, render them masked by each kernel
 *
 * @param reference the reference images to mask with each kernel, or null
 * @param halfTone the number of kernel bitmaps
 * @param dimension the kernel resolution
 * @param cosBw not used
 * @param windowFunction the weighting function used to build the kernels
 * @param tag the base name to associate with the bitmaps' filenames
 * @return the kernel bitmaps if reference is null, otherwise null
 */
public static ArrayList
generateSequence(Grid[] reference, int halfTone, int dimension, final int cosBw,
                 WindowFunction windowFunction, String tag )
		throws IOException
{	ArrayList half16Modulators = new ArrayList();

  FloatImage[] bitmaps =
		generateBitmaps( halfTone, dimension, windowFunction);

  // without reference images return the kernels themselves
  if (reference == null) {
    ArrayList bitmapCarpet = new ArrayList();
    for (int k = 0; k < bitmaps.length; k++) {
      bitmapCarpet.add(bitmaps[k]);
    }
    return bitmapCarpet;
  }
  int offset = 0;
  renderFrames(reference, bitmaps, offset, tag );

	return null;
}

/**
 * render the reference images masked by each of the kernel bitmaps
 * @param reference frames representing channel states to render independently
 * @param modulators the bitmaps containing masks to render the reference against
 * @param cycle the 0-based cycle number
 * @param tag the iteration tag
 * @throws IOException
 */
static void renderFrames( Grid[] reference, FloatImage[] modulators
		, int cycle, String tag ) throws IOException
{
  BeamPropagation.debug = true;
	int	modCount = modulators.length;
	for (int modInd = 0; modInd < modCount; modInd++)
	{
		Grid[] masked16Frame = ImageConverter.createBlanks( unscramble("" ), reference );
		ImageConverter.copyChannels( reference, masked16Frame );
		for (int plane = 0; plane < masked16Frame.length; plane++) {
      ImageConverter.computeRange( unscramble( "" ), masked16Frame[ plane ] , null);
      BeamPropagation.processImageWithMask( masked16Frame[ plane ],
						     ((FloatMatrix) modulators[ modInd ]).getData2(),
						     preserveAlpha );
      ImageConverter.computeRange( unscramble( "" ), masked16Frame[ plane ], null);
    }

    ImageConverter.writeAuto(masked16Frame, tag + "" + cycle + "" + modInd + ".ppm");

		modulators[ modInd ] = null; // release the kernel once it has been used

		if (keepIntermediate) {
			prepareCache(masked16Frame);
		}
	}
}

static void writeBitmaps(FloatImage[] bitmaps, int blockCount ) throws IOException
{	int imageLen = bitmaps.length;
  for (int k = 0; k < imageLen; k++) {
    FloatGridIO.saveGray( bitmaps[k]
                          , unscramble( "" ) + blockCount + "" + k + unscramble("" ) );
  }
}

static void prepareCache(Grid[] masked16Frame) throws IOException {
  if (cachedFrames == null) {
    cachedFrames = ImageConverter.createBlanks( unscramble( "" ), masked16Frame);
  }

  int channelCount = masked16Frame.length;

  for (int slotIndex = 0; slotIndex < channelCount; slotIndex++) {
		ImageConverter.addChannels(masked16Frame[slotIndex], cachedFrames[slotIndex], cachedFrames[slotIndex]);
	}

	Grid[] differences = ImageConverter.createCopies(unscramble("" ),
	                                               cachedFrames);

  for (int slotIndex = 0; slotIndex < channelCount; slotIndex++) {
    ImageConverter.offset(differences[slotIndex], -2047 );
  }
  ImageConverter.writeAuto(differences, "sum.ppm" );
}

/**
 * sums all kernel bitmaps of the list into one image and exports it
 */

static void combineFrames( ArrayList CompositeBitmaps, int kerSiz )
    throws IOException
{
  FloatMatrix career = new FloatMatrix( unscramble( "" ), kerSiz, kerSiz );

	for (int compositeIndex = 0; compositeIndex < CompositeBitmaps.size();
       compositeIndex++)
	{	FloatImage[] planeBitmaps = ( FloatImage[] )
        CompositeBitmaps.get( compositeIndex );
		for ( FloatImage planeBitmap : planeBitmaps ) {
			FloatGrids.addGrids( ((FloatMatrix) planeBitmap).getData2(),
				career.getData2(),
				career.getData2()
			);
		}
	}
	FloatGrids.exportPgm( career.getData2(),
			     unscramble( "" ) );
}

public static void main ( String[] argv )
{ try {
    ArgParser argp = new ArgParser ( argv );
    if (argp.parse ("- string image - string tag") == null) { System.exit ( 1 ); }

    String configpath = argp.getString ( 0 );
    String magicpath  = argp.getString ( 1 );

    Grid[] picts = ImageConverter.readAuto(configpath);
    int wid = picts[0].getWidth();
    int lis = picts[0].getHeight();

    if (wid > lis) lis=wid;
    int kerSiz = 1 << MathUtil.log2Ceil(lis);

    System.out.println( new StringBuffer( unscramble( "" ) ).append(kerSiz) );

    generateSequence( picts, 4, kerSiz, 16, new CosineKernel(), magicpath   );

    System.exit(0);
  } catch (Exception ex) {
    Assert.fatal(ex);
  }
}
  private static String unscramble ( String t )
  {
    char[] n = t.toCharArray();
    int no = n.length;
    for ( int i=0; i<no; i++)
    { switch ( i % 5 ) {
        case 0 : n[i] = (char) (n[i] ^ 'y'); break;
        case 1 : n[i] = (char) (n[i] ^ 'F'); break;
        case 2 : n[i] = (char) (n[i] ^ 'U'); break;
        case 3 : n[i] = (char) (n[i] ^ 'j'); break;
        default : n[i] = (char) (n[i] ^ 'z');
      }
    }
    return new String(n);
  }
}
