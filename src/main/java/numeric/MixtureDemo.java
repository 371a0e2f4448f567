/*
 * Fits a mixture of Gaussians to 2-D points by expectation-maximization and draws the fit in an
 * AWT window. `fit` and `runDemo` both call `initParams` once, then alternate `eStep`, which fills
 * the responsibility matrix from the current means, matrices and weights, with `mStep`, which
 * rebuilds those three from the responsibilities. All arrays belong to the caller and are updated
 * in place. The drawing helpers share the static `graphics` set in `main`, so `main` must open the
 * frame before anything is drawn.
 */
package numeric;

import app.Assert;
import app.Utils;

import VisualNumerics.math.DoubleMatrix;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;

/**
 * Gaussian Mixture Model demo.
 */
public final class MixtureDemo {
static final int ONE = 1;
/**
 * `toPixel` scales by `HALF_SIZE` and shifts to the centre, so data coordinates -1 to 1 cover the
 * 400-pixel square: 0 maps to 200 and 0.5 to 300.
 */
static final int SIZE = 400;   // size of square in pixels
static final int HALF_SIZE = 200;
/**
 * The shape asserts run before any work and read `z[0]`, so `data` must hold at least one point;
 * with `numit` of 0 only the initial parameters are returned.
 */
public final static void fit (double [][] data,int  numit,double [][] mean,double [][][] cov,double [] weight,double [][] z)
throws Exception
{int n = data.length;
  int k = mean.length;
  Assert.checkWithMessage(cov.length == k,xorString(""));
  Assert.checkWithMessage(weight.length == k,xorString(""));
  Assert.checkWithMessage(z.length == n,xorString(""));
  Assert.checkWithMessage(z[0].length == k,xorString(""));

	initParams(data, mean, cov, weight);
  for (int i = 0; i < numit; i++)  {
    eStep(data,mean,cov,weight, z);
    mStep(data,mean,cov,weight, z);
	}
}

/**
 * Each mean is placed at a random spot inside the per-column bounds. For example, a column
 * spanning -0.55 to 0.55 gives -0.55 + u*1.1. Each matrix starts as the identity.
 */
public final static void initParams (double [][] data,double [][] mean,double [][][] cov,double [] weight)
{int n = data.length;
  int k = mean.length;
	int dim = mean[0].length;
	Assert.check(cov[0].length == dim);
	Assert.check(cov[0][0].length == dim);
	double [][] range = new double[dim][2];
  MatrixPrinter.columnRanges(data,range);
  double [] facs = new double[dim];
  for (int j = 0; j < dim; j++)  {
		System.out.println(xorString("") + range[j][0] + xorString("") + range[j][1]);
    facs[j] = range[j][1] - range[j][0];
  }
  for (int i = 0; i < k; ++i)  {
    for (int j = 0; j < dim; ++j)
      mean[i][j] = range[j][0] + RandomGenerator2.nextFloat() * facs[j];
    MatrixPrinter.setIdentity(cov[i]);
    weight[i] = 1.0/dim;
  }
}

/**
 * Each point takes two passes: the first sums the weighted densities, the second divides by that
 * sum so each row of `z` adds to 1. With weights 0.5, 0.5 and densities 2, 6, the sum is 4 and the
 * row is 0.25, 0.75. If every density is 0, the division yields NaN.
 */
public final static void eStep (double [][] x,double [][] mean,double [][][] cov,double [] weight,double [][] z)
throws Exception
{int n = x.length;
  int k = mean.length;
  Assert.checkWithMessage(z.length == n,xorString(""));
  Assert.checkWithMessage(z[0].length == k,xorString(""));
  for (int i = 0; i < n; i++)  {
		double sum = 0;
		for (int j = 0; j < k; j++)  {
	    double p = MathUtil.gaussianDensity(x[i], mean[j], cov[j]);
      sum += weight[j] * p;
		}
		for (int j = 0; j < k; j++)  {
	    double p = MathUtil.gaussianDensity(x[i], mean[j], cov[j]);
	    z[i][j] = weight[j] * p / sum;
		}
  }	
}

/**
 * Weights come first, then means, then matrices, because the matrices are centred on the means
 * just computed. A weight is the column sum of `r` over `n`: 30 over 100 points gives 0.3.
 */
public final static void mStep (double [][] data,double [][] mean,double [][][] cov,double [] weight,double [][] r)
throws Exception
{int n = data.length;
  int k = mean.length;
	int dim = mean[0].length;
  // update the weights
  for (int j = 0; j < k; j++)  {
    double sum = 0;
    for (int i = 0; i < n; i++)
      sum += r[i][j];
    weight[j] = (sum / n);
  }
  // update the centroids
  for (int j = 0;j < k;j++)  {
		for (int l = 0;l < dim;l++)
      mean[j][l] = 0.0;
    double sum = 0;
    for (int i = 0;i < n;i++)  {
      double rv = r[i][j];
      sum += rv;
  		for(int l = 0;l < dim;l++)
        mean[j][l] = mean[j][l] + rv * data[i][l];
    }
    double scale = 1.0/sum;
		for(int l = 0;l < dim;l++)
    mean[j][l] *= scale;
	}
  // update the covariance matrices
  for (int j = 0; j < k; j++)  {
    double [][] lcov = cov[j];
		double [] lmean = mean[j];
		for (int p = 0; p < dim; p++)
			for (int q = 0; q < dim; q++)
				lcov[p][q] = 0.0;
    double sum = 0.0;
    for (int i = 0; i < n; i++)  {
      double [] data_i = data[i];
	    double rv = r[i][j];
      sum += rv;
			for (int p = 0; p < dim; p++)
				for (int q = 0; q < dim; q++)
					lcov[p][q] += rv * (data_i[p] - lmean[p]) * (data_i[q] - lmean[q]);
		} 
    double scale = 1.0/sum;
		for (int p = 0; p < dim; p++)
			for (int q = 0; q < dim; q++)
				lcov[p][q] *= scale;
    // `cov[j]` ends up holding the inverse of the weighted covariance, and that inverse is what
    // the next `eStep` and `contourRadius` receive.
    cov[j] = DoubleMatrix.inverse(lcov);
	}
}

static Frame frame;
static Graphics graphics;
static final void drawModel(double [][] images,double [][] mean,double [][][] cov)
{int n = images.length;
  int k = mean.length;
	int dim = mean[0].length;
  graphics.clearRect(0,0,SIZE,SIZE);
	// plot the data points
	graphics.setColor(Color.blue);
	for (int i = 0; i < n; i++)
		drawCross(images[i][0], images[i][1]);
	// plot the centroids and contours
	graphics.setColor(Color.red);
  for (int i = 0; i < k; i++)  {
		// draw the centroids
		drawCross(mean[i][0], mean[i][1]);
		// draw the contours
		int nptsunit = 21; // points on the contour
		// `001` is an octal literal equal to 1.
		double contour_level = 001;  // normalized contour radius
		for (int j = 0; j < nptsunit; j++) {
			// unit-circle angular increment
			double phi = 2 * Math.PI * ((double) j / (nptsunit - 1));
			double cosphi = Math.cos(phi);
			double sinphi = Math.sin(phi);
			double rad = contourRadius(cov[i], cosphi,sinphi,contour_level);
			double cx = mean[i][0] + rad * cosphi;
			double cy = mean[i][1] + rad * sinphi;
			drawSegment(cx, cy, j == 0);
		}
	}
}

/**
 * With t = tan φ, `det` times cos²φ is the quadratic form of `c` along (cos φ, sin φ). So the
 * returned radius r gives r² times that form equal to `cl`. For the identity and φ = 0, `det` is 1
 * and r is sqrt(`cl`).
 */
static final double contourRadius (double[][] c,double cosphi,double sinphi,double cl)
{double t = sinphi / cosphi;
  double det = c[0][0] + c[0][1] * t + c[1][0] * t + c[1][1] * t * t; 
  if (det < 0) det = -det;
  return Math.sqrt(cl / det) / Math.abs(cosphi);
} 

// transform data coord into pixel coordinate
static final  int toPixel (double d) { return HALF_SIZE +(int) (d * (double)HALF_SIZE); }


static final void drawCross(double x,double y)
{int ix = toPixel(x);
  int iy = toPixel(y);
  graphics.drawLine(ix - 5, iy - 5, ix + 5, iy + 5);
  graphics.drawLine(ix + 5, iy - 5, ix - 5, iy + 5);
}

// state for drawSegment
static int lastX = 0;
static int lastY = 0;
/**
 * A first point is only recorded; each later call draws a line from the pixel stored in
 * `lastX`/`lastY`.
 */
static final void drawSegment (double x,double y,boolean firstpt)
{int ix = toPixel(x);
  int iy = toPixel(y);
  if ( ! firstpt)
    graphics.drawLine(lastX, lastY, ix, iy);
  lastX = ix;
  lastY = iy;
}

static final void drawCrossAtPixel (int ix,int iy)
{
  graphics.drawLine(ix - 5, iy - 5, ix + 5, iy + 5);
  graphics.drawLine(ix + 5, iy - 5, ix - 5, iy + 5);
}

/**
 * Generates 100 points on a circle of radius 0.5 with random offsets scaled by 0.05, then fits
 * four components. The model is redrawn on iterations 0, 3, 6 and so on, pausing for Enter each
 * time.
 */
static final void runDemo ()
throws Exception
{int numpts = 100;
  int dim = 2;
  int k = 4;
  
  double [][] data = new double[numpts][2]; // exemplar data
  for (int j = 0; j < numpts; ++j)  {
    double theta = 2 * Math.PI * ((double) j / numpts);
    data[j][0] = 0.5 * Math.cos(theta)+0.05 * RandomGenerator2.nextSignedFloat();
    data[j][1] = 0.5 * Math.sin(theta)+0.05 * RandomGenerator2.nextSignedFloat();
  }
	
	double [][] mean = new double[k][dim];
  double [][][] cov = new double[k][dim][dim];
  double [] weight = new double[k];
	double [][] membermat = new double[numpts][k];

  int maxit = 1000; // maximun number of iterations
	initParams(data, mean, cov, weight);

  for (int j = 0; j < maxit; j++)  {
    eStep(data,mean,cov,weight,membermat);
    mStep(data,mean,cov,weight,membermat);
		if (j%3 == 0)  {
      drawModel(data,mean,cov);
      Utils.waitForEnter();
    }
  }
}

public static final void main (String [] args)
{try  {
    // The frame must be made visible before `getGraphics`, since the drawing methods use the
    // `graphics` it returns.
    frame = new Frame();
    frame.setSize(SIZE,SIZE);
    frame.setVisible(true);
    graphics = frame.getGraphics();
    runDemo();
  }
  catch (Exception e)  {
    Assert.fatal(e);
  }
}

private static String xorString(String s) {
  char[] chars = s.toCharArray();
  int n = chars.length;
  for (int i=0; i<n; i++) {
    int key;
    switch (i % 5) {
      case 0: key = 42; break;
      case 1: key = 12; break;
      case 2: key = 110; break;
      case 3: key = 49; break;
      default: key = 6; break;
    }
    chars[i] = (char) (chars[i] ^ key);
  }
  return new String(chars);
}

} // end class MixtureDemo
