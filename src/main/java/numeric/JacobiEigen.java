package numeric;

import app.Assert;

/**
 * Method for finding the eigenvalues and eigenvectors of a real symmetric matrix
 * by Jacobi rotations.
  */
public final class JacobiEigen {
  /**
	* Computes eigenvalues and eigenvectors of a symmetric, real matrix, 
	* using Jacobi's method.
	* @param a the matrix whose eigenvalue/eigenvectors are to be found
	* @param d the output array to hold the eigenvalues
	* @param v output array to store the vectors which are the solutions to
	*            <em>Av = d v</em>. <code>v</code> is a matrix with the same dimensions as
	*            <code>a</code>.
	* @return int number of Jacobi rotations performed
	*/ 
public static final int jacobiEigen (float [][] a,float [] d,float [][] v)
{int n = a.length;
	Assert.check(a[0].length == n);
	Assert.check(v.length == n);
	float [] b = new float[n];
	float [] z = new float[n];
	float [][] tmp = new float[n][n];
	float [] tmp2 = new float[2];
	// initialize
	for (int j = 0; j < n; ++j)  {
		// v = identity matrix
		for (int i = 0;i < n;++i)  {
			v[j][i] = 0;
		}
		for (int i = 0;i < n;++i)  {
			tmp[j][i] = a[j][i];
		}
		v[j][j] = 1;
	}
	// initialize b and d to diag(a)
	for (int i = 0;i < n;++i)  {
		d[i] = b[i] = tmp[i][i];
		z[i] = 0;
	}
	//
	// beginning of iterative search
	//
  int 		j = 0;
	int n_rot_est = 0;
	for (j = 0;j < 100;++j)  {
		float resid;
		float sum = 0;
		// sum of the magnitudes of the off-diagonal elements
		for (int ip = 0;ip < n - 1;++ip)  {
			for (int iq = ip + 1;iq < n;++iq)
				sum += Math.abs(tmp[ip][iq]);
		}
		if (sum == 0)  {
			return n_rot_est;
		}
		if (j < 3)
			// first three sweeps: rotate only elements above a threshold
			resid = 0.2f * sum / (n * n);
		else
			resid = 0;
		for (int ip = 0;ip < n - 1;++ip)  {
			for (int iq = ip + 1;iq < n;++iq)  {
        float absaiaj = Math.abs(tmp[ip][iq]);
        float g = 100.0f * absaiaj;
				// after four sweeps, drop an off-diagonal element that is negligible against both diagonal values
				if (j > 3 && (Math.abs(d[ip]) + g) == Math.abs(d[ip]) 
												&& (Math.abs(d[iq]) + g) == Math.abs(d[iq]) )
					tmp[ip][iq] = 0;
				else if (Math.abs(tmp[ip][iq]) > resid)  {
					float f = d[iq] - d[ip];
					float t;
					if (Math.abs(f) + g == Math.abs(f))
						t = tmp[ip][iq] / f;
					else  {
						float h_t = 0.5f * f / tmp[ip][iq];
						t = (float) ( 1.0 / (Math.abs(h_t) + Math.sqrt(1.0 + h_t * h_t)) );
						if (h_t < 0) t = -t;    // sign of tanphi
					}
					// cosine and sine of the rotation angle
					float c = 1.0f / (float) Math.sqrt(1.0 + t * t);
					float s = t * c;
					float tau = s / (1 + c);
					float h = t * tmp[ip][iq];
					// update z and d
					z[ip] -= h;
					z[iq] += h;
					d[ip] -= h;
					d[iq] += h;
					tmp[ip][iq] = 0;
					// ip already less than iq
					tmp2[0] = h;  // so we can efficiently return two variables
					tmp2[1] = g;  // to rotate
					for (int i = 0;i < ip;i++)   // case of  0 <= i < p
						rotate(tmp, i, ip, i, iq, tmp2, s, tau);
					for (int i = ip + 1;i < iq;++i)  // case of p <= i < q
            rotate(tmp, ip, i, i, iq, tmp2, s, tau);
					for (int i = iq + 1;i < n;++i)   // case of  q <= i < n
            rotate(tmp, ip, i, iq, i, tmp2, s, tau);
					for (int i = 0;i < n;++i)  // accumulate transformation matrix
						rotate(v, i, ip, i, iq , tmp2, s, tau);
					h = tmp2[0];
					g = tmp2[1];
					++n_rot_est;
				}
			}
		}
		
		// adjust values b, d and z 
		for (int ip = 0;ip < n;++ip)  {
			b[ip] += z[ip];
			d[ip] = b[ip];
			z[ip] = 0.0f;
			}
		}
	return n_rot_est;
}

//  helper routine for jacobiEigen()
static final void rotate (float [][] a, int i, int j, int k,int l,float [] tmp,float s,float tau)
{tmp[1] = a[i][j]; tmp[0] = a[k][l];
	a[i][j] = tmp[1] - s * (tmp[0] + tmp[1] * tau);
	a[k][l] = tmp[0] + s * (tmp[1] - tmp[0] * tau);
}

  /**
	* Returns accuracy of a 2x2 eigenvalue/vector computation.  Checks that the
	* eigenvectors are perpendicular and that the residuals <em>Av - d v</em> are small.
	* @param a the matrix being diagonalized
	* @param d the computed eigenvalues
	* @param v the computed eigenvectors. v is a matrix with the same
	*               dimensions as <code>a</code>
	* @param n number of iterations required to converge
	* @param vec1 a vector of length <code>d.length</code>; used for intermediate result
	* @param vec2 a vector of length <code>d.length</code>; used for intermediate result
	* @param results stores the two residual norms and the angle in degrees
	*                   between the eigenvectors
	* @return true if solutions are accurate to within a fixed tolerance, false 
	*         otherwise
	*/ 
  // Test that values returned by jacobiEigen are correct
public static final boolean verifyEigen (float [][] a,float [] d,float [][] v,int n,float [] vec1,float [] vec2,float [] results)
{float rnorm1;
	float rnorm2;
	boolean good_results = true;
	// the 2-d eigenvectors are perpendicular check
	float big_dot = (v[0][0] * v[0][1] + v[1][0] * v[1][1]);
  double dprod1 = Math.sqrt(v[0][0] * v[0][0] + v[1][0] * v[1][0]);
  double dprod2 = Math.sqrt(v[0][1] * v[0][1] + v[1][1] * v[1][1]);
	float stheta = (float)(Math.acos(big_dot / (dprod1 * dprod2)) * 180.0 / 3.1415926535);
  if ((stheta < 89.5f) || (stheta > 90.5f))
		good_results = false;
	vec1[0] = a[0][0] * v[0][0] + a[0][1] * v[1][0];
	vec1[1] = a[1][0] * v[0][0] + a[1][1] * v[1][0];
	vec1[0] = vec1[0] - d[0] * v[0][0];
	vec1[1] = vec1[1] - d[0] * v[1][0];
	rnorm1 = (float) Math.sqrt(vec1[0] * vec1[0] + vec1[1] * vec1[1]);
	if (rnorm1 > 0.1f) good_results = false;   // test 1
	// residual of the second eigenpair
	vec2[0] = a[0][0] * v[0][1] + a[0][1] * v[1][1];
	vec2[1] = a[1][0] * v[0][1] + a[1][1] * v[1][1];
	vec2[0] = vec2[0] - d[1] * v[0][1];
	vec2[1] = vec2[1] - d[1] * v[1][1];
	rnorm2 = (float) Math.sqrt(vec2[0] * vec2[0] + vec2[1] * vec2[1]);
	if (rnorm2 > 0.1f) good_results = false;   // test 2
	if (n > 50) good_results = false;          // test 3
	results[0] = rnorm1;
	results[1] = rnorm2;
	results[2] = stheta;
	return good_results;
}

// Driver routine for checking the 2x2 symmetric eigensolver
public static final void main (String [] args)
{float [][] a = new float[2][2];
	float [][] as = new float[2][2];
	float [][] v = new float[2][2];
	float [] d_jacobi = new float[2];
	float [] d_closed = new float[2];
	for (int i = 0;i < 100;++i)  {
		
		// initialize matrix
		a[0][0] = RandomGenerator2.nextSignedFloat();
		a[0][1] = RandomGenerator2.nextSignedFloat();
		a[1][1] = RandomGenerator2.nextSignedFloat();
		a[1][0] = a[0][1];
		as[0][0] = a[0][0];
		as[0][1] = a[0][1];
		as[1][0] = a[1][0];
		as[1][1] = a[1][1];
		jacobiEigen(a, d_jacobi, v);
		if (d_jacobi[1] > d_jacobi[0])  {
			float ftmp = d_jacobi[0];
			d_jacobi[0] = d_jacobi[1];
			d_jacobi[1] = ftmp;
		}
		MathUtil.eigenvalues2x2(as[0][0], as[0][1], as[1][1], d_closed);
		double dmax = d_closed[0] - d_jacobi[0];
		double dmin = d_closed[1] - d_jacobi[1];
		if (Math.abs(dmax) > 0.02 || Math.abs(dmin) > 0.02)  {
			System.out.print(xorString(""));
		}
		System.out.println(d_jacobi[0] + xorString("") + d_closed[0] + xorString("")
                       + d_jacobi[1] + xorString("") + d_closed[1]);

	}
}

private static String xorString(String s) {
  char[] chars = s.toCharArray();
  int n = chars.length;
  for (int i=0; i<n; i++) {
    int key;
    switch (i % 5) {
      case 0: key = 74; break;
      case 1: key = 51; break;
      case 2: key = 77; break;
      case 3: key = 29; break;
      default: key = 58; break;
    }
    chars[i] = (char) (chars[i] ^ key);
  }
  return new String(chars);
}

} //  end class JacobiEigen
