package filters;

import app.Assert;
import app.Utils;
import app.imaging.FloatGrid;
import app.imaging.FloatGridIO;
import app.imaging.FloatGrids;
import app.imaging.FloatImage;
import app.imaging.FloatMatrix;
import app.imaging.GridOps;
import app.imaging.Grid;
import app.imaging.ImageConverter;
import app.imaging.ImageKernels;
import app.imaging.ImageSource;
import app.imaging.RankFilter;
import app.imaging.ShortImage;

public final class ImageFilters
{    
    private static int debugLevel=0;
	
    /**
     * Take the average of two frames (when input is deinterlaced, averaging the two results in an image
     * without the "combing" artifacts of interlaced frames.
     */
    public static final void averageFrames(Grid[] g) {
		int h	=g[0].getHeight();
		int w	=g[0].getWidth();
		short[] p	=g[0].newRow();
		short[] q	=g[0].newRow();
		for(int y=0;y<h;y++) {
	    	g[0].readRegion(0, y,w-1,y,p);
	    	g[1].readRegion(0, y,w-1,y,q);
			for(int x=0;x<w;x++)
		    	p[x]=(short)(0.5f*(p[x]+q[x])+0.5f);
	    	g[0].writeRegion(0, y,w-1,y,p);
		}
    }
    
    /** 
     * Sharpen effect: subtract a blurred version from the original.
     */
    public static final void sharpenAll(Grid[] g,int gaussianRadius,int bias) {
    	for(int i=0;i<g.length;i++)
    		sharpen(g[i],gaussianRadius,bias);
    }

    /** 
     * Sharpen effect: subtract a blurred version from the original.
     */
    public static final void sharpen(Grid g,int gaussianRadius,int bias) {
		Grid	q=ImageConverter.copyChannel(decodeString(""),g);
		ImageKernels.applySeparable(q,ImageKernels.createGaussianWeights(gaussianRadius));
		int h		=g.getHeight();
		int w		=g.getWidth();
		short[] p		=g.newRow();
		short[] r		=q.newRow();
		for(int y=0;y<h;y++) {
	    	g.readRegion(0, y,w-1,y,p);
	    	q.readRegion(0, y,w-1,y,r);
			for(int x=0;x<w;x++)
		    	p[x]=(short)(p[x]-r[x]+bias);
	    	g.writeRegion(0, y,w-1,y,p);
		}
    }
    

	/** Emphasize edges over an entire image sequence. */
	public static final void emphasizeEdgesAll(Grid[] g,int captureRange) {
		for(int i=0;i<g.length;i++)
			emphasizeEdges(g[i],captureRange);
	}

	/** Emphasize edges. */
	static final void emphasizeEdges(Grid g,int captureRange) {
	
		/* work in floating point for value level edge detection */
		FloatImage f=computeEdgeImage(g,captureRange);

		if(debugLevel>1)
			FloatGridIO.computeRange(decodeString(""),f,null);

		FloatGridIO.normalize(f);
		FloatGridIO.copyToShort(f,g);
	}

	static final FloatImage computeEdgeImage(Grid g,int captureRange) {
	
		Assert.check((captureRange&1)==1);
		FloatMatrix	m	=new FloatMatrix(g);
		float[][]	d	=m.getData2();

		/* scale 0..4095 to 0..1 */
		FloatGrids.scaleGrid(d,0.00024420023f);
		if(debugLevel>1)
			FloatGrids.getRange(decodeString("") ,d,null);

		int h	=m.getHeight();
		int w	=m.getWidth();
		int xMax	=w-1;
		int yMax	=h-1;
		float[][] r	=new float[h][w];

		int xw	=captureRange/2;
		Assert.check(2*xw+1==captureRange);

		float scale	=4095.0f*xw;

		/* evaluate sum of squares of all points within kernel,
		 * and use this value to normalize output.
		 */
		for(int y=0;y<h;y++) {
			for(int x=0;x<w;x++) {
		
				// get sum of squares
				double ss=0.0;
				for(int i=-xw;i<=xw;i++) {
					int yii	=i+y;
					if(yii<0)			yii	=0;
					if(yii>=h) 	yii	=yMax;
					for(int j=-xw;j<=xw;j++) {
						int xjj	=j+x;
						if(xjj<0)			xjj	=0;
						if(xjj>=w) 	xjj	=xMax;
						double v	=(double)d[yii][xjj];
						ss+=v*v;
					}
				}

				if(ss>0.0)
					r[y][x]	=d[y][x]*scale/(float)Math.sqrt(ss);
				else 
					r[y][x]	=0.0f;
			}
		}
		return FloatMatrix.fromData(decodeString(""),r);
	}
	
	/** Emphasize edges over an entire image sequence.
	 */
	public static final void normalizeContrastAll(Grid[] g,int captureRange) {
		for(int i=0;i<g.length;i++) {
			normalizeContrast(g[i],captureRange);
			if(debugLevel>1)
				ImageConverter.computeRange(decodeString(""),g[i],null);
		}
	}

	/** Emphasize edges. 
	 */
	static final void normalizeContrast(Grid g,int captureRange) {

		/* work in floating point for value level edge detection */
		FloatImage f=computeLocalContrast(g,captureRange);

		if(debugLevel>1)
			FloatGridIO.computeRange(decodeString(""),f,null);

		FloatGridIO.normalize(f);
		FloatGridIO.copyToShort(f,g);
	}
	
	/** Emphasize edges.
	 */
	public static final FloatImage computeLocalContrast(Grid g,int captureRange) {
	
		Assert.check((captureRange&1)==1);
		FloatMatrix	m	=new FloatMatrix(g);
		float[][]	d	=m.getData2();
		
		/* convert 0..4095 to 0..1 */
		FloatGrids.scaleGrid(d,0.00024420023f);
		if(debugLevel>1)
			FloatGrids.getRange(decodeString("") ,d,null);

		float[] weights	=ImageKernels.createGaussianWeights(captureRange);
		
		int h	=m.getHeight();
		int w	=m.getWidth();
		int xMax	=w-1;
		int yMax	=h-1;
		float[][] r	=new float[h][w];

		int xw	=captureRange/2;
		Assert.check(2*xw+1 == captureRange);

		/* evaluate sum of squares of all points within kernel,
		 * and use this value to normalize output.
		 */
		for(int y=0;y<h;y++) {
			for(int x=0;x<w;x++) {

				// get weighted mean of local area.
				double m1=0.0;
				int n=0;
				for(int i=-xw;i<=xw;i++) {
					int yii	=i+y;
					if(yii>=0&&yii<h) {
						for(int j=-xw;j<=xw;j++) {
							int xjj	=j+x;
							if(xjj>=0&&xjj<w) {
								double p=(double)(weights[i+xw]*weights[j+xw])*d[yii][xjj];
								m1+=p;
								n++;
							}
						}
					}
				}
				m1/=n;
				
				// use weighted standard deviation to normalize results
				// end effects are a problem that has not been solved.
				double ss=0.0;
				for(int i=-xw;i<=xw;i++) {
					int yii	=i+y;
					if(yii>=0&&yii<h) {
						for(int j=-xw;j<=xw;j++) {
							int xjj	=j+x;
							if(xjj>=0&&xjj<w) {
								double v	=(double)(weights[i+xw]*weights[j+xw])*d[yii][xjj]-m1;
								ss+=v*v;
							}
						}
					}
				}

				// scale
				if(ss>0.0)
					r[y][x]	=d[y][x]/(float)Math.sqrt(ss+captureRange*captureRange*0.001221001221001221);
				else 
					r[y][x]	=0.0f;
			}
		}
		
		/* report the output range when debugging */
		if(debugLevel>1)
			FloatGrids.getRange(decodeString("") ,r,null);

		return FloatMatrix.fromData(decodeString(""),r);
	}

	/** Replace each pixel by the count of brighter neighbours, over an entire image sequence. */
	public static final void localRankAll(Grid[] g,int captureRange,int bias) {
		for(int i=0;i<g.length;i++)
			localRank(g[i],captureRange,bias);
	}

	/** Replace each pixel by the count of brighter neighbours within the capture range. */
	public static final void localRank(Grid g,int captureRange,final int bias) {
	
		Assert.check((captureRange&1)==1);
		
		int h	=g.getHeight();
		int w	=g.getWidth();
		int xMax	=w-1;
		int yMax	=h-1;
		final int maxLocalError=0;
	
		// kludge
		while(captureRange>h)
			captureRange--;
		while(captureRange>w)
			captureRange--;
		if((captureRange&1)==0)
			captureRange--;
		// if the capture range is 1, then capture region is just the point itself
		// and the result is a uniform image with the desired bias
		if(captureRange==1) {
			g.fillRegion(0,0,xMax,yMax,(short)(Grid.MAX_SAMPLE/2));
			return;
		}

		int xw	=captureRange/2;
		Assert.check(2*xw+1==captureRange);

		/* allocate space for 2D sliding window  */
		short[][] w1	=new short[captureRange][];
		for(int i=0;i<captureRange;i++)
			w1[i]=g.newRow();
		short[] buf	=g.newRow();

		/* create a 2D sliding window to work only in an small band */
		int yFirst	=captureRange-1;

		/* read all but the last line */
		for(int i=0;i<yFirst;i++) {
			int yy	=i-xw;
			if(yy<0)
				yy=0;
			g.readRegion(0,yy,xMax,yy,w1[i]);
		}

		/* sliding window */
		for(int y=0;y<h;y++) {

			if(debugLevel>0)
				System.out.println(decodeString("")+y) ;

			/* read next line into bottom of buffer */
			int yy	=y+xw;
			if(yy>=h) yy	=yMax;
			g.readRegion(0,yy,xMax,yy,w1[yFirst]);

			/* count brighter neighbours for each pixel of this row */
			for(int x=0;x<w;x++) {

				int localError	=g.getValue(x,y);
				int capture	=0;

				/* for all columns in kernel */
				for(int i=0;i<captureRange;i++) {
					final short[] w2	=w1[i];
					for(int j=0;j<captureRange;j++) {
						int xx	=x+(j-xw);
						if(xx<=0) xx	=0;
						else if(xx>xMax) xx=xMax;
						if(w2[xx]-localError>maxLocalError)
							capture++;
					}
				}
				buf[x]=(short)(capture/captureRange);
			}
			g.writeRegion(0,y,xMax,y,buf);

			/* shift the sliding window, cycling through the data */
			final short[] w2=w1[0];
			for(int i=0;i<yFirst;i++)
				w1[i]=w1[i+1];
			w1[yFirst]=w2;
		}

		/* the divide in the above loop helps prevent overflow, and 
		 * is compensated by boosting the contrast here.
		 */
		ImageConverter.applyLinear(g,4095.0f/(captureRange-1),0);

		ImageConverter.computeRange(decodeString(""),g,null);
	}

    /**
     * Normalize a sequence of float images starting from the red, green and blue channels.
     */
    private static final void normalizeChromaticity(FloatImage[] p)
    {
    	int h	=p[0].getHeight();
    	int w	=p[0].getWidth();
    	
    	Assert.check(p.length==3);
		float[] r	=p[0].getData();
		float[] g	=p[0].getData();
		float[] b	=p[0].getData();
		for(int y=0;y<h;y++) {
			p[0].readRegion(0, y,w-1,y,r);
			p[1].readRegion(0, y,w-1,y,g);
			p[2].readRegion(0, y,w-1,y,b);
			for(int x=0;x<w;x++) {
				float s	=r[x]+g[x]+b[x];
				if(s!=0.0f) {
					r[x]/=s;
					g[x]/=s;
					b[x]/=s;
				}
			}
			p[0].writeRegion(0, y,w-1,y,r);
			p[1].writeRegion(0, y,w-1,y,g);
			p[2].writeRegion(0, y,w-1,y,b);
		}
    }

    /**
     * Scale each channel so that its sum is a third of the pixel count.
     */
    private static final void balanceChannels(FloatImage[] p)
    {
    	int h	=p[0].getHeight();
    	int w	=p[0].getWidth();
		float[] r	=p[0].getData();
		float[] g	=p[0].getData();
		float[] b =p[0].getData();
		double gsum=0; 
		double rsum=0; 
		double bsum=0;
		for(int y=0;y<h;y++) {
			p[0].readRegion(0, y,w-1,y,r);
			p[1].readRegion(0, y,w-1,y,g);
			p[2].readRegion(0, y,w-1,y,b);
			for(int x=0;x<w;x++) {
				gsum+= g[x];
				rsum+=(double)(r[x]);
				bsum+= b[x];
			}
		}
		float scale=w*h/3.0f;
		if(debugLevel>0) {
		    System.out.println(decodeString("")+rsum);
		    System.out.println(decodeString("")+(scale/rsum));
		}
		for(int y=0;y<h;y++) {
			p[0].readRegion(0, y,w-1,y,r);
			p[1].readRegion(0, y,w-1,y,g);
			p[2].readRegion(0, y,w-1,y,b);
			for(int x=0;x<w;x++) {
				r[x] =(float)(r[x]*scale/rsum);
				g[x] =(float)(g[x]*scale/gsum);
				b[x] =(float)(b[x]*scale/bsum);
			}
			p[0].writeRegion(0, y,w-1,y,r);
			p[1].writeRegion(0, y,w-1,y,g);
			p[2].writeRegion(0, y,w-1,y,b);
		}
    }

    public static final void balanceColors(FloatImage[] p)
    { for(int i=0;i<20;i++) {
	    normalizeChromaticity(p);
	    balanceChannels(p);
	}}

    /**
     * Convert a frame sequence to a difference format: two half differences of
     * neighbouring planes around a mid value, and the mean of the three planes.
     */
    public static final void toDifferenceFormat(Grid[] g)
    {
    	Assert.checkWithMessage(g.length>=3,decodeString(""));
		int w	=g[0].getWidth();
		int h	=g[0].getHeight();
    	final int a = 2047;
		short[] r	=g[0].newRow();
		short[] gg	=g[0].newRow();
		short[] bb	=g[0].newRow();
    	for(int y=0;y<h;y++) {
			g[0].readRegion(0, y,w-1,y,r);
			g[1].readRegion(0, y,w-1,y,gg);
			g[2].readRegion(0, y,w-1,y,bb);
			for(int x=0;x<w;x++) {

				// extract red,green and blue
				short r0 = r[x];
				short r1 =gg[x];
				short r2 =bb[x];
			
				r[x] =(short)(a+(r2-r1)/2);
				gg[x]=(short)(a+(r1-r0)/2);
				bb[x]=(short)((r0+r1+r2)/3);
	    	}
			g[0].writeRegion(0, y,w-1,y,r);
			g[1].writeRegion(0, y,w-1,y,gg);
			g[2].writeRegion(0, y,w-1,y,bb);
	    }
    }

    /**
     * Convert rgb frame sequence to "hue differencing" format: the squared
     * differences between the planes, normalized by their sum.
     */
    public static final void toHueDifference(Grid[] g)
    {
    	Assert.checkWithMessage(g.length>=3,decodeString(""));
    	
    	int w=g[0].getWidth();
    	int h=g[0].getHeight();
    	final float scale=0.00024420023f;
		short[] r1	=g[0].newRow();
		short[] r3	=g[0].newRow();
		short[] r =g[0].newRow();
		for(int y=0;y<h;y++) {
		    g[0].readRegion(0, y,w-1,y,r1);
		    g[1].readRegion(0, y,w-1,y,r3);
		    g[2].readRegion(0, y,w-1,y,r);
		    for(int x=0;x<w;x++) {
			// extract red,green and blue
			float r0	=scale*r1[x];
			float r2	=scale*r3[x];
			float r4	=scale*r[x];
		
			// pull out the deltas
			float delta1=r0-r2;
			float delta2=r0-r4;
			float delta3=r2-r4;
		
			// normalize for contrast
			delta1*=delta1;
			delta2*=delta2;
			delta3*=delta3;
			
			float s = delta1+delta2+delta3;
		
			r1[x] = (short)(4095.0f*delta1/s);
			r3[x] = (short)(4095.0f*delta2/s);
			r[x] = (short)(4095.0f*delta3/s);
		    }
		    g[0].writeRegion(0, y,w-1,y,r1);
		    g[1].writeRegion(0, y,w-1,y,r3);
		    g[2].writeRegion(0, y,w-1,y,r);
		}
    }

    /**
     * Enhance contrast between colors in an rgb frame sequence.
     */
    public static final void enhanceColorContrast(Grid[] g)
    {
    	Assert.checkWithMessage(g.length>=3,decodeString(""));
    	
			int w=g[0].getWidth();
			int h=g[0].getHeight();
			final float scale=4095.0f;
			short[] r1=g[0].newRow();
			short[] r3=g[0].newRow();
			short[] r2=g[0].newRow();
			for(int y=0;y<h;y++) {
			    g[0].readRegion(0, y,w-1,y,r1);
			    g[1].readRegion(0, y,w-1,y,r3);
			    g[2].readRegion(0, y,w-1,y,r2);
			    for(int x=0;x<w;x++) {
				// extract red,green and blue
				float s = r1[x]+r3[x]+r2[x]+300;
				float k=s/scale;
				k=(scale);
				r1[x]=(short)(k*r1[x]/s);
				r3[x]=(short)(k*r3[x]/s);
				r2[x]=(short)(k*r2[x]/s);
		    }
		    g[0].writeRegion(0, y,w-1,y,r1);
		    g[1].writeRegion(0, y,w-1,y,r3);
		    g[2].writeRegion(0, y,w-1,y,r2);
		}
    }

    /** Scale rgb intensities by a filtered luminance image.
     */
    public static final void scaleByLuminance(Grid[] g)
    {
		// scale rgb frames by difference in luminance
    	
			int w=g[0].getWidth();
			int h=g[0].getHeight();
			
			// make a filtered copy of luminance
			Grid y =new ShortImage(decodeString(""),w,h);
			ColorPlaneTool.adjustLuminance(g,y);
			RankFilter.medianFilter(y,5);
			EdgeDetector.detectEdges(y);
			EdgeDetector.detectEdgesAll(g);
			
			short[] s	=g[0].newRow();
			short[] l	=y.newRow();
			for(int p=0;p<3;p++)
			    for(int j=0;j<h;j++) {
				g[p].readRegion(0,j,w-1,j,s);
				y.readRegion(0,j,w-1,j,l);
				for(int i=0;i<w;i++) {
				    float z=l[i]/4095.0f;
				    s[i]=((short)(4095.0f*(float)Math.pow(s[i]/4095.0f*z,.5)));
				}
				g[p].writeRegion(0,j,w-1,j,s);
			    }	
			ImageConverter.normalizeAll(g);
    }

    /**
     * Write the normalized difference between the first two planes into out.
     * @param g The set of frames
     * @param out the destination plane
     */
    private final static void planeDifference(Grid[] g,Grid out)
    {
    	Assert.check(g.length>=3);
		ImageConverter.checkSize(g[0],out);

		int h	=g[0].getHeight();
		int w	=g[0].getWidth();

		short[] r	=g[0].newRow();
		short[] gree	=g[0].newRow();
		short[] o	=g[0].newRow();
		int half=2047;
		for(int j=0;j<h;j++) {
			g[0].readRegion(0, j, w-1,j,r);
	    	g[1].readRegion(0, j, w-1,j,gree);
   	    	for(int x=0;x<w;x++) {
	       			short a	=r[x];
	       			o[x]=(short)(half+half*(a-gree[x])/(a+(float)half));
	       		}
       			out.writeRegion(0, j, w-1,j,o);
	    }
    }

    /**
     * 3x3 smoothing. See planeDifference() for the plane combination step.
     */
    public static final void smooth(Grid[] g)
    {
    	GridOps.gammaAll(g,0.5);
    	ImageKernels.applyKernelSequence(g,ImageKernels.createUniform(3,3),false);
    	planeDifference(g,g[0]);
    	RankFilter.minFilterAll(g,3);
    	
    	/* undo the initial gamma */
    	GridOps.gammaAll(g,2.0);
    }

    /**
     * Outline an image by highlighting the strongest local difference between
     * the first two planes.
     * @param grids the image sequence provided.
     */
    public static final void outlineContrast(Grid[] grids, Grid out)
    {
    	Assert.check(grids.length >= 2);
    	int h, w;
    	int ae;
    	float ag;
    
    	ImageConverter.checkSize(grids[0], out);
    	h = grids[0].getHeight();
    	w = grids[0].getWidth();
    	ae = 2047;
    	ag = 1023.0f;
    	/* rows above, at and below the current row, for planes 0 and 1 */
    	short[] current  = grids[0].newRow();
    	short[] ek = grids[0].newRow();
    	short[] previous = grids[0].newRow();
    	short[] previousEk = grids[0].newRow();
    	short[] next     = grids[0].newRow();
    	short[] nextEk = grids[0].newRow();
    	short[] o = grids[0].newRow();
    
    	grids[0].readRegion(0, 0, w - 1, 0, previous);
    	grids[1].readRegion(0, 0, w - 1, 0, previousEk);
    	grids[0].readRegion(0, 0, w - 1, 0, current);
    	grids[1].readRegion(0, 0, w - 1, 0, ek);
    	int j;
    
    	for (int y=0; y<h; y++)
    	{
    		j = y + 1;
    		if(j == h)
    			j = (h - 1);
    		grids[0].readRegion(0, j, w - 1, j, next);
    		grids[1].readRegion(0, j, w - 1, j, nextEk);
    
    		for (int x=0; x<w; x++)
    		{
    			int ax, bx, dfm, h2;
    			int k, l, m, n, o_;
    			int dv;
    
    			ax = (x - 1);
    			if(ax < 0)
    				ax = 0;
    			bx = x+1;
    			if(bx == w)
    				bx = w - 1;
    			dfm = 0;
    			h2 = 0;
    
    			k = current[x];
    			o_ = k - ek[x];
    			if(Math.abs(o_) > h2)
    			{
    				h2 = Math.abs(o_);
    				dfm = o_;
    			}
    			l = k - ek[ax];
    			if(Math.abs(l) > h2)
    			{
    				h2 = Math.abs(l);
    				dfm = l;
    			}
    			m = k - ek[bx];
    			if(Math.abs(m) > h2)
    			{
    				h2 = Math.abs(m);
    				dfm = m;
    			}
    			n = k - previousEk[x];
    			if(Math.abs(n) > h2)
    			{
    				h2 = Math.abs(n);
    				dfm = n;
    			}
    			dv = k - nextEk[x];
    			if(Math.abs(dv) > h2)
    			{
    				h2 = Math.abs(dv);
    				dfm = dv;
    			}
    			k = ek[x];
    			l = current[ax] - k;
    			if(Math.abs(l) > h2)
    			{
    				h2 = Math.abs(l);
    				dfm = l;
    			}
    			m = current[bx] - k;
    			if(Math.abs(m) > h2)
    			{
    				h2 = Math.abs(m);
    				dfm = m;
    			}
    			n = previous[x] - k;
    			if(Math.abs(n) > h2)
    			{
    				h2 = Math.abs(n);
    				dfm = n;
    			}
    			dv = next[x] - k;
    			if(Math.abs(dv) > h2)
    			{
    				h2 = Math.abs(dv);
    				dfm = dv;
    			}
    			o[x] = (short)(ae + ag * dfm / (ek[x] + 819));
    		}
    			out.writeRegion(0, y, w - 1, y, o);
    
    			/* shift the rows, reusing the oldest buffers for the next read */
    			short[] temp = previous;
    			short[] temp2 = previousEk;
    			previous = current;
    			previousEk = ek;
    			current = next;
    			ek = nextEk;
    			next = temp;
    			nextEk = temp2;
    		}
    }

    
    /**
     * Interactively balance the colors of the frames of a frame source.
     */
    public static final void runInteractive(String[] args) {
	try {
	    	ImageSource g=new VelvaNix.NativeGridFactory();
	    	g.open();
	    	Grid[] frames=g.getImages();
	    	Assert.check(frames.length>=3);
	    	System.out.println(decodeString(""));
		for(int i=0;i<frames.length;i++)
		    	System.out.println(decodeString("")+frames[i]);
	    	FloatImage[] copy=new FloatImage[3];
	    	for(int i=0;i<3;i++)
		    	copy[i]=new FloatGrid(frames[i],i);
	    	float[] minmax=new float[2];
	    	for(int j=0;j<5;j++) {
		// prep
		normalizeChromaticity(copy);
		FloatGridIO.computeRange(decodeString(""),copy[0],minmax);

		/* copy back to get new and old image stores equivalent */
		FloatGridIO.copyToShortsRange(copy,frames,4095.0f,(float)(0));

		FloatGridIO.computeRange(decodeString(""),copy[0],minmax);

		Utils.waitForEnter();

		balanceChannels(copy);
		FloatGridIO.copyToShortsRange(copy,frames,4095.0f,(float)(0));
		FloatGridIO.computeRange(decodeString(""),copy[0],minmax);
		Utils.waitForEnter();
	    }
	    g.close();
	} catch(Exception ouch) {
	    System.err.println(ouch);
	}
    }

    private static final void usage() {
	    System.err.println(decodeString(""));
	    System.err.println(decodeString(""));
	    System.err.println(decodeString(""));
	    System.exit(0);
    }

    /**
     * Command line image filter.
     */
    public static final void main(String[] args) {
    if (args.length != 3) { usage(); }
    try {
        Grid[] g = ImageConverter.readAuto(args[1]);

	if(args[0].equals("rank"))
                localRankAll(g,15,0);
        else if (args[0].equals("balance"))
            {  
                FloatImage[] e	=new FloatImage[3];
                Assert.check(g.length>=3);
                for(int i=0;i<3;i++)
                    e[i] =new FloatGrid(g[i]);
                balanceColors(e);
                FloatGridIO.copyToShortsRange(e,g,4095.0f,(float)(0));            
            }        
	else if(args[0].equals("luminance"))
	    {
		scaleByLuminance(g);
	    }
	else if(args[0].equals("difference"))
	    toDifferenceFormat(g);
	else if(args[0].equals("hue"))
	    toHueDifference(g);
	else if(args[0].equals("contrast"))
	    enhanceColorContrast(g);
	else if(args[0].equals("rotate"))
	    ColorPlaneTool.rotateHueChannels(g,false);
        else if(args[0].equals("outline"))
	    {
		outlineContrast(g,g[0]);
		ImageConverter.copyPlane(g[0],g[1]);
		ImageConverter.copyPlane(g[0],g[2]);
	    }
	else usage();

	ImageConverter.writeAuto(g,args[2]);

    } catch (Exception e) { Assert.fatal(e); }
    System.exit(0);

}

    private static String decodeString(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0, count = chars.length; i < count; i++)
        {
            switch (i % 5)
            {
                case 0: chars[i] ^= 0xd; break;
                case 1: chars[i] ^= 0x44; break;
                case 2: chars[i] ^= 0x7e; break;
                case 3: chars[i] ^= 0x14; break;
                default: chars[i] ^= 0x8; break; 
            }
        }
        return new String(chars);
    }
}
