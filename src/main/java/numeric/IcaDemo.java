package numeric;

import app.Assert;

import java.io.PrintWriter;

/** Demonstrates Independent Component Analysis
 */
@SuppressWarnings({ "unused","resource" })
public class IcaDemo {
	static PrintWriter out = new PrintWriter(System.out);
	static double tolerance = 0.99f;
	
	/** Computes the independent components for a matrix of data
	 * 
	 * @param x the rows of the matrix are interpreted as data points
	 * @param iterations maximum number of iterations
	 * @return the estimated weight vectors, one per row
	 */
	public static double[][] fastIca(final double[][] x,final int iterations) {
		final int mx = x.length;
		final int nx = x[0].length;
		double[][] w = new double[nx][nx];
		int i,j,k,n;
		for(i=0;i<nx;i++) {
			for(j=0;j<nx;j++) {
				w[i][j] = RandomGenerator2.nextSignedFloat();
			}
		}
		for(n=0;n<iterations;n++) {
			double[][] wt = new double[nx][nx];
			for(i=0;i<mx;i++) {
				for(j=0;j<nx;j++) {
					double t = 0;
					for(k=0;k<nx;k++) {
						t = t + w[j][k] * x[i][k];
					}
					t = t * t * t;
					for(k=0;k<nx;k++) {
						wt[j][k] = wt[j][k] + t * x[i][k];
					}					
				}
			}
			for(i=0;i<nx;i++) {
				double d = mx;
				for(j=0;j<nx;j++) {
					wt[i][j] = wt[i][j] / d;
				}
			}
			for(i=0;i<nx;i++) {
				for(j=0;j<nx;j++) {
					double t = 3 * w[i][j];
					wt[i][j] = wt[i][j] - t;
				}
			}
			double[][] wprev = w;
			w = wt;
			for(k=0;k<nx;k++) {
				normalize(w[k]);
			}
			// stop once every weight vector has stopped changing direction
			boolean done = true;
			for(j=0;j<nx;j++) {
				double vj = dot(w[j],wprev[j]);
				double av = Math.abs(vj);
				System.out.println("" +	n + "" + av);
				if(av < tolerance ) {
					done = false;
					break;
				}
			}
			if(done) {
				break;
			}
		}
		return w;
	}
	
	/** Computes dot product of two vectors.
	 * @param a first vector
	 * @param b second vector, same length as a
	 * @return a.b
	 */
	private static final double dot(double[] a, double[] b) {
		final int n = a.length;
		Assert.check(b.length == n);
		double s = 0;
		int i;
		for(i=0;i<n;i++) {
			s += a[i] * b[i];
		}
		return s;
	}

	/** Converts vector to unit length vector */
	private static final void normalize(double[] v) {
		int n = v.length;
		double sumsq = 0;
		int i;
		for(i=0;i<n;i++) {
			double z = v[i];
			sumsq += z * z;
		}
		double d = 1.0f / Math.sqrt(sumsq);
		for(i=0;i<n;i++) {
			v[i] = v[i] * d;
		}
	}
	
	public static void main(String[] args) {
		double[] samples = {
			0.9003, -0.5377,
			0.2137, -0.0280,
			0.7826, 0.5242,
			-0.0871, -0.9630,
			0.6428, -0.1106,
			0.2309, 0.5839,
			0.8436, 0.4764,
			-0.6475, -0.1886,
			0.8709, 0.8338,
			-0.1795, 0.7873,
		};
		double[] process = {
			-0.4326, -1.6656,
			0.1253, 0.2877,
			-1.1465, 1.1909,
			1.1892, -0.0376,
			0.3273, 0.1746,
			-0.1867, 0.7258,
			-0.5883, 2.1832,
			-0.1364, 0.1139,
			1.0668, 0.0593,
			-0.0956, -0.8323,
		};
		
		int n = 1000;
		double[][] xdata = new double[n][2];
		double[][] x2 = new double[n][2];
		double a11 = 1,a12 = 0.3,a21=0.4,a22=0.6;
		RandomGenerator rg0 = new RandomGenerator();
		RandomGenerator rg1 = new RandomGenerator();
		int i;
		for(i=0;i<n;i++) {
			double r0 = rg0.nextSignedFloat();
			xdata[i][0] = 2*r0;
			xdata[i][1] = rg1.nextGaussian();
		}
		VarianceAnalysis.centerColumns(xdata);
		double[][] m2 = VarianceAnalysis.covariance(xdata,false,false);
		MatrixPrinter.print(out, "",m2);
		// mix the two sources with a fixed matrix
		for(i=0;i<n;i++) {
			x2[i][0] = a11 * xdata[i][0] + a12 * xdata[i][1];
			x2[i][1] = a21 * xdata[i][0] + a22 * xdata[i][1];
		}
		VarianceAnalysis.centerColumns(x2);
		m2 = VarianceAnalysis.covariance(x2,false,false);
		MatrixPrinter.print(out, "",m2);		
		double[][] projected = VarianceAnalysis.projectWithSvd(x2);
		double[][] w = fastIca(projected,10);
		System.out.println("" + a11 + "" + a12 + "" + a21 + "" + a22);
		System.out.println("" + w[0][0] + "" + w[0][1] + "" + w[1][0] + "" + w[1][1]);
		
		
		System.exit(0);
	}
}
