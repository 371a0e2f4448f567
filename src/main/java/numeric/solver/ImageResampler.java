/*
 * Builds multigrid levels from images and turns level solutions back into images. The loader
 * methods take a data source and a mask source of equal size and build a float grid of 2^k+1 by
 * 2^k+1 nodes; the checked variants require the input to already have that size. Each loader
 * scales or copies values into the grid, thresholds the mask at 100 into a 0/1 byte array, and
 * then passes the results to MultigridLevel.initialize. The two writers read
 * MultigridLevel.solution and copy it into a short pixel provider or bilinearly resample it into a
 * FloatImage. The private bilinear samplers and log2Ceil are shared helpers.
 */
package numeric.solver;

import app.Assert;
import app.imaging.FloatGrid;
import app.imaging.FloatImage;

import com.dqimages.BasicPixelProviderShort;

public class ImageResampler
{
    
    
    private static final int BASE_STEP = 1;
    
    /**
     * Initialize grid from downsampled float image and downsampled mask image
     * i == data image
     * m == mask image,  values set to 1 to mask valid data
     * (e.g., values > 100), set to 0 to mask invalid data (other values)
     */
    static public void resampleAndThreshold( 
            final MultigridLevel grid, 
            final FloatImage _i, 
            final FloatImage _m)
    {
        System.out.println( xorDecode(""));
        int _imageW = _i.getWidth();
        int _imageH = _i.getHeight();
        
        
        // Both casts require the images to be FloatGrid instances; their pixels are flat row-major
        // arrays indexed as y*width+x, which is the layout bilinearSample expects.
        final float[] _pi = ((FloatGrid)_i).getPixels();
        final float[] _pm = ((FloatGrid)_m).getPixels();
        
        // The mask is sampled with the data image's width and height, so both must match.
        Assert.check( _m.getWidth() == _i.getWidth() );
        Assert.check( _m.getHeight() == _i.getHeight() );
        
    
        System.out.println(xorDecode("")
             + _imageW 
             + " "
             + _imageH );
        
        
        
        // The padded size is computed once with floating-point logarithms and once with log2Ceil;
        // the assertions at the end check that the two agree.
        int _wPow = 
            (int)Math.pow(2.0, 
                    Math.ceil(Math.log(_i.getWidth()-1)/Math.log(2)) );
        _wPow++; // 2^k + 1
        
        int _hPow = 
            (int)Math.pow(2.0, 
                    Math.ceil(Math.log(_i.getHeight()-1)/Math.log(2)) );
        _hPow++; // 2^k + 1

        int _w = 
            (1<<log2Ceil(_i.getWidth()-1) );
        _w++; // 2^k + 1
        
        int _h = 
            (1<<log2Ceil(_i.getHeight()-1) );
        _h++; // 2^k + 1
        
        System.out.println(xorDecode("")+_w+" "+_wPow);
        
        System.out.println(xorDecode("")+_h+" "+_hPow);
        
        
        Assert.check( _w == _wPow );
        Assert.check(_h == _hPow );
       
        float[][] u = new float[_h][_w];  // Output image
        // These factors map each grid node to a source coordinate so that node 0 lands on pixel 0
        // and the last node lands on the last pixel. For example, a width of 600 gives
        // log2Ceil(599)=10 and _w=1025, so sx=599/1024≈0.585 and node 1024 samples x=599.
        float sy = (float)(_imageH-1)/(float)(_h-1);
        float sx = (float)(_imageW-1)/(float)(_w-1);
        
        final float baseScale = 0.24981685F;
        for(int y = 0; y < _h; y++)
        {
            final float yy = sy * y;
            for(int x = 0; x < _w; x++)
            {
                float dataVal =
                    bilinearSample( _pi, _imageW, _imageW, _imageH, x * sx, yy);
                
                final float d = 
                    baseScale*dataVal;
                u[y][x] = d;
            }
        }
        
        
        float[][] m = new float[_h][_w];  // Output mask
        byte[][] mask = new byte[_h][_w];
        for(int y = 0; y < _h; y++)
        {
            final float yy = sy * y;
            for(int x = 0; x < _w; x++)
            {
                // The mask is interpolated like the data, so mask nodes between valid and invalid
                // pixels take blended values. The threshold is applied after scaling: a sampled
                // 400 becomes about 99.93 and gives 0, while 401 becomes about 100.18 and gives 1.
                float dataVal = 
                    bilinearSample( _pm, _imageW, _imageW, _imageH, x * sx, yy);
                dataVal *= baseScale;
                if(dataVal > 100)
                {
                    
                    mask[y][x] = 1;
                    
                }
                else
                {
                    mask[y][x] = 0;
                }
            }
        }
        
        // initialize the level
        grid.initialize(u, m, mask);
    }

    /**
     * Initialize grid from downsampled float image and downsampled mask image
     * i == data image
     * m == mask image,  values set to 1 to mask valid data
     * (e.g., values > 100), set to 0 to mask invalid data (other values)
     */
    static public void resampleProviders( 
            final MultigridLevel grid, 
            final BasicPixelProviderShort _i, 
            final BasicPixelProviderShort _m)
    {
        
        // This is the same 2^k+1 padding as resampleAndThreshold, taken from the provider's width
        // and height.
        int _w = 
            (1<<log2Ceil(_i.getW()-1) );
        _w++; // 2^k + 1
        
        int _h = 
            (1<<log2Ceil(_i.getH()-1) );
        _h++; // 2^k + 1
        
        
        
        float[][] u = new float[_h][_w];  // Output image
        float sy = (float)(_i.getH()-1)/(float)(_h-1);
        float sx = (float)(_i.getW()-1)/(float)(_w-1);
        
        final float baseScale = 0.24981685F;
        
        for(int y = 0; y < _h; y++)
        {
            final float yy = sy * y;
            for(int x = 0; x < _w; x++)
            {
                // The scaled coordinates are truncated rather than interpolated, so each node
                // takes the nearest pixel at or below it. The provider's column and row origin are
                // added to place the read inside its span.
                float dataVal =
                    _i.getPixelNoCheck( 
                            (int)(x*sx)  + _i.getCol(),
                            (int)yy + _i.getRow()
                            );
                final float d = 
                    baseScale*dataVal;
                u[y][x] = d;
            }
        }
        
        
        float[][] m = new float[_h][_w];  // Output mask
        byte[][] mask = new byte[_h][_w];
        for(int y = 0; y < _h; y++)
        {
            final float yy = sy * y;
            for(int x = 0; x < _w; x++)
            {
                float dataVal = 
                    _m.getPixelNoCheck(
                            (int)(x*sx) + _m.getCol(), 
                            (int)yy + _m.getRow()
                            );
                // The mask value is scaled by the same constant as the data before the threshold
                // of 100 is applied.
                dataVal *= baseScale;
                if(dataVal > 100)
                {
                    
                    mask[y][x] = 1;
                    
                }
                else
                {
                    mask[y][x] = 0;
                }
            }
        }
        
        // initialize the level
        grid.initialize(u, m, mask);
    }
    
    

    /**
     * Copy float[] grid to BasicPixelProviderShort span.  
     * The size of the span is _imageW x _imageH.
     * Fails the assertion check before copying.
     * @param grid the outgoing grid
     * @return the pixel provider
     */
    static public BasicPixelProviderShort gridToProvider(
            final MultigridLevel grid,
            final int _imageW, 
            final int _imageH
            )
    {
        // The destination provider starts at column 0, row 0 with the requested size, so the
        // origin offsets added below are those of this new span.
        BasicPixelProviderShort _dst = new BasicPixelProviderShort(
                0, 0, _imageW, _imageH);
        
        float[][] u = grid.solution;
        
        System.out.println( xorDecode(""));
        
        Assert.check(false);
        
        // The loops run over the solution's own dimensions, column by column. The cast to short
        // truncates toward zero, so 3.9 is stored as 3 and -3.9 as -3.
        for(int x = 0; x < u[0].length; x++)
        {
            for(int y = 0; y < u.length; y++)
            {
                _dst.setPixel(x+_dst.getCol(), y + _dst.getRow(),
                        (short)u[y][x]
                        );
            }
        }
        
        return _dst;
        
    }

    
    /**
     * Resamples the level's solution to a _w by _h FloatImage. Each output pixel is mapped back
     * into solution coordinates, interpolated bilinearly, and multiplied by a constant before it
     * is stored.
     */
    static public FloatImage gridToImage(
            final MultigridLevel grid,
            final int _w, 
            final int _h
            )
    {
        final FloatGrid _dst = new FloatGrid(xorDecode(""),
                _w, _h, -1);
        
        float[][] u = grid.solution;
        
        final int _uW = u[0].length;
        final int _uH = u.length;
        
        
        // As in the loaders, these factors map output pixel 0 to node 0 and the last output pixel
        // to the last node in each direction.
        float sy = (float) (_uH - 1) / (float) (_h - 1);
        float sx = (float)(_uW-1)/(float)(_w-1);
        
        float[] _pOut = _dst.getPixels();
        

        final float baseScale = 4.0029325F;
        for(int y = 0; y < _h; y++)
        {
            
            final float yy = sy*y;
            for(int x = 0; x < _w; x++)
            {
                float d = 
                    bilinearSampleGrid(u, _uW, _uH, sx*x, yy);
                
                d *= baseScale;
                
                // The output is written row-major into the FloatGrid's flat pixel array.
                _pOut[y*_w+x] = 
                    d;
            }
        }
        
        return _dst;
        
    }
    
    
    /**
     * Initialize grid from downsampled float image and downsampled mask image
     * i == data image
     * m == mask image,  values set to 1 to mask valid data
     * (e.g., values > 100), set to 0 to mask invalid data (other values)
     */
    static public void resampleImagesChecked( 
            final MultigridLevel grid, 
            final FloatImage _i, 
            final FloatImage _m,
            final BasicPixelProviderShort _msk
            
            ) 
    throws Exception
    {
        

        // Unlike resampleAndThreshold, this method does not pad the input. It throws unless the
        // input is already 2^k+1 in each direction: a width of 513 gives log(512)/log(2)=9 and
        // passes, while 600 gives 1025 and throws.
        int _w = 
            (int)Math.pow(2.0, 
                    Math.ceil(Math.log(_i.getWidth()-1)/Math.log(2)) );
        _w++; // 2^k + 1
        
        int _h = 
            (int)Math.pow(2.0, 
                    Math.ceil(Math.log(_i.getHeight()-1)/Math.log(2)) );
        _h++; // 2^k + 1
        
        
        if(_w != _i.getWidth())
            throw new Exception (xorDecode(""));
        if (_h != _i.getHeight())
            throw new Exception (xorDecode(""));
            
        
        int _imageW = _i.getWidth();
        int _imageH = _i.getHeight();
        
        final float[] _pi = ((FloatGrid)_i).getPixels();
        final float[] _pm = ((FloatGrid)_m).getPixels();
        
        
        float[][] u = new float[_h][_w];  // Output image
        
        final float baseScale = 0.24981685F;
        for(int y = 0; y < _h; y++)
        {
            
            for(int x = 0; x < _w; x++)
            {
                // Because the coordinates are whole numbers, fx and fy are 0 and the bilinear
                // sample reduces to reading pixel (x, y) directly. The value is still scaled.
                final float dataVal =
                    bilinearSample( _pi, _imageW, _imageW, _imageH, x, y);
                
                final float d = 
                    baseScale*dataVal;
                u[y][x] = d;
            }
        }
        
        
        float[][] m = new float[_h][_w];  // Output mask
        byte[][] mask = new byte[_h][_w];
        for(int y = 0; y < _h; y++)
        {
            for(int x = 0; x < _w; x++)
            {
                float dataVal = 
                    bilinearSample( _pm, _imageW, _imageW, _imageH, x, y);
                dataVal *= baseScale;
                if(dataVal > 100)
                {
                    
                    mask[y][x] = 1;
                    
                }
                else
                {
                    mask[y][x] = 0;
                }
            }
        }
        
        // initialize the level
        grid.initialize(u, m, mask);
    }
    
  
    /**
     * Initialize grid from downsampled float image and downsampled mask image
     * i == data image
     * m == mask image,  values set to 1 to mask valid data
     * (e.g., values > 100), set to 0 to mask invalid data (other values)
     */
    static public void resampleProvidersChecked( 
            final MultigridLevel grid, 
            final BasicPixelProviderShort _i, 
            final BasicPixelProviderShort _m)
    throws Exception
    {
        
        // This applies the same exact-size requirement as resampleImagesChecked, on the provider's
        // width and height.
        int _w = (int)Math.pow(2.0, 
                    Math.ceil(Math.log(_i.getW()-1)/Math.log(2)) );
        _w++; // 2^k + 1
        
        int _h = 
            (int)Math.pow(2.0, 
                    Math.ceil(Math.log(_i.getH()-1)/Math.log(2)) );
        _h++; // 2^k + 1
        
        if(_w != _i.getW())
            throw new Exception (xorDecode(""));
        if (_h != _i.getH())
            throw new Exception (xorDecode(""));

        
        
        float[][] u = new float[_h][_w];  // Output image
        
        for(int y = 0; y < _h; y++)
        {
            for(int x = 0; x < _w; x++)
            {
                // The pixel values are copied unscaled, with the provider's column and row origin
                // added to each coordinate.
                float dataVal =
                    _i.getPixelNoCheck( 
                            x + _i.getCol(),
                            y + _i.getRow()
                            );
                u[y][x] = dataVal;
            }
        }
        
        
        float[][] m = new float[_h][_w];  // Output mask
        byte[][] mask = new byte[_h][_w];
        for(int y = 0; y < _h; y++)
        {
            
            for(int x = 0; x < _w; x++)
            {
                // The mask is read through getPixel rather than getPixelNoCheck, and the threshold
                // of 100 applies to the raw, unscaled value.
                float dataVal = 
                    _m.getPixel(
                            x + _m.getCol(), 
                            y + _m.getRow()
                            );
                if(dataVal > 100)
                {
                    
                    mask[y][x] = 1;
                    
                }
                else
                {
                    mask[y][x] = 0;
                }
            }
        }
        
        // initialize the level
        grid.initialize(u, m, mask);
    }
    
    
    
    /**
     * Bilinearly samples a flat row-major float array at a fractional coordinate. The stride is
     * the row length in elements; every caller passes the image width. The coordinate must be
     * non-negative and inside the image, because truncation is used as floor.
     */
    private static final float bilinearSample(
            final float[] pixels, 
            final int stride,
            final int pixelsW, 
            final int pixelsH,
            final float x, 
            final float y)
    {
        int x0 = (int)x;
        int y0 = (int)y;
        
        
        final float fx = x - (float)x0;
        final float fy = y - (float)y0;
        
        // ii is the flat index of the top-left neighbour. dx and dy are the offsets to the right
        // and lower neighbours and drop to 0 on the last column or row, so edge samples reuse the
        // edge pixel instead of reading past it.
        final int ii = (y0*stride+x0);
        final int dx = (x0 < pixelsW-1) ? 1 : 0;
        final int dy = (y0 < pixelsH-1) ? stride : 0;
        
        final float a = pixels[ii];
        final float b = pixels[ii+dx];
        final float c = pixels[ii+dy];
        final float e = pixels[ii+dx+dy];
        
        // The sample interpolates along x on both rows and then along y. For example, at x=2.25
        // and y=0.5 with a=10, b=14, c=20 and e=24: d0=11, d1=21 and d=16.
        final float d0 = (a + fx*(b - a));
        final float d1 = (c + (fx*(e - c)));
        final float d01 = (d1 - d0)*fy;
        float d = (d0 + d01);
        return d;
    }


    /**
     * This is the same interpolation as bilinearSample for a float[row][column] array. Here the
     * neighbour indices are clamped explicitly instead of through offsets.
     */
    private static final float bilinearSampleGrid(
            final float[][] grid, 
            final int pixelsW, 
            final int pixelsH,
            final float x, 
            final float y)
    {
        int x0 = (int)x;
        int y0 = (int)y;
        
        
        final float fx = x - (float)x0;
        final float fy = y - (float)y0;
        
        // clamp the neighbour indices to the last row/column
        int yy = y0+1;
        int xx = x0+1;
        // The clamp only fires when the neighbour index equals the size, which happens when the
        // coordinate's integer part is the last index, as it is for the final output pixel.
        if(yy == pixelsH)
            yy = pixelsH-1;
        if(xx == pixelsW)
            xx = pixelsW-1;
        
        
        final float a = grid[y0][x0 ];
        final float b = grid[y0][xx];
        final float c = grid[yy][x0 ];
        final float e = grid[yy][xx];
        
        final float d0 = (a + fx*(b - a));
        final float d1 = (c + (fx*(e - c)));
        final float d01 = (d1 - d0)*fy;
        float d = (d0 + d01);
        return d;
    }
    

    
    
    /**
     * Returns the exponent of the next power of two, i.e. the smallest k
     * with 2^k >= n (0 for n <= 1).
     * 
     * @param n the value to round up
     * @return the exponent k
     */
    public final static int log2Ceil(final int n)
    {
        // The loop doubles ii until it reaches n and counts the doublings. For n=4, ii goes 1, 2,
        // 4 and i=2; for n=5 one more doubling gives 3; for n of 1 or less the loop does not run
        // and the result is 0.
        int ii = 1, i = 0;
    
        while(n > ii)
        {
            ii *= 2;
            i++;
        }
        
        return i;
        
    }


    
    

    /**
     * XORs each character with one of five key values chosen by its index modulo 5. Because XOR
     * undoes itself, applying the function twice with the same key cycle restores the input.
     */
    private static String xorDecode(
            final String str)
    {
        char[] dest = str.toCharArray();
 
        int i = 0;
        for (final int len = dest.length; i < len; i++)
        {
            switch(i%5)
            {
                case 0:
                    dest[i] = (char)(dest[i] ^ 52);
                    break;
                case 1:
                    dest[i] = (char)(dest[i] ^ 35);
                    break;
                case 2:
                    dest[i] = (char)(dest[i] ^ 85);
                    break;  
                case 3:
                    dest[i] = (char)(dest[i] ^ 97);
                    break; 
                default: 
                    dest[i] = (char)(dest[i] ^ 124);
                    break;   
            }
        }
 
        return new String(dest);
    }

    
}
