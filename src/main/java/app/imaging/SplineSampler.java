/*
 * Evaluates a periodic uniform cubic B-spline over a grid of three-channel control points.
 * sampleBSpline turns a position into a base cell and a local fraction, accumulateBSpline blends
 * the surrounding 4x4 points, and bSplineWeight supplies the basis weights.
 */
package app.imaging;

import app.Assert;

class SplineSampler
{
	static final void sampleBSpline(float spline[][][], boolean wrapX, boolean wrapY, float xPos, float yPos, float retval[])
	{
		// Only the fractional part of each coordinate is used, so the surface repeats every 1.0.
		// It spans gridX-3 cells because each sample needs three further points: with gridX 7 and
		// u 0.6, 4*0.6=2.4, giving baseX 2 and cu 0.4.
		float u = (float)(xPos - Math.floor(xPos));
		float v = (float)(yPos - Math.floor(yPos));
		float cu, cv;
		int gridX = spline.length, gridY = spline[0].length;
		int baseX = (int)((gridX-3)*u), baseY = (int)((gridY-3)*v);
		Assert.check(u >= 0 && v >= 0);
		cu = (gridX-3)*u - baseX;
		cv = (gridY-3)*v - baseY;
		Assert.check(cu >= 0 && cv >= 0);
		accumulateBSpline(spline, baseX, baseY, cu, cv, retval);
	}

	
	static final void accumulateBSpline(float spline[][][], int baseX, int baseY, float cu, float cv, float retval[])
	{
		int gridX = spline.length, gridY = spline[0].length;
		
		// Overwrites retval[0..2] and reads points baseX..baseX+3, wrapping modulo the grid size.
		for (int ch=0; ch<3; ch++) 
			retval[ch] = 0;
		for (int ax=-3; ax<=0; ax++)
		{
			int gx = ((baseX + ax+3) % gridX);
			for (int ay=-3; ay<=0; ay++)
			{
				float wXY = bSplineWeight(ax, cu) * bSplineWeight(ay, cv);
				int gy = ((baseY + ay+3) % gridY);
				Assert.check(gx >= 0 && gy >= 0);
				for (int ch=0; ch<3; ch++)
					retval[ch] += spline[gx][gy][ch] * wXY;
			}
		}
	}

	// Uniform cubic B-spline basis weights
	static final float bSplineWeight(int i, float u)
	{
		// Offset -3 is the first of the four points and gets (1-u)^3/6. The four weights always
		// sum to 1; at u=0 they are 1/6, 4/6, 1/6 and 0. Any other offset throws an Error.
		if (i == 0)       return 0.16666667f * u*u*u;
		else if (i == -1) return 0.16666667f * (1 + 3*u + 3*u*u - 3*u*u*u);
		else if (i == -2) return 0.16666667f * (4 - 6*u*u + 3*u*u*u);
		else if (i == -3) return 0.16666667f * (1 - 3*u + 3*u*u - u*u*u);
		else throw new Error(SplineSampler.decodeString(""));
	}

	private static String decodeString(String c) {
		char[] d = c.toCharArray();
		int l = d.length;
		for (int i = 0; i < l; i++) {
			int x=i;
			char y=d[x];
			switch (i % 5) {
			case 0:
				y^='l' ;
				break;
			case 1:
				y^='@' ;
				break;
			case 2:
				y^='=' ;
				break;
			case 3:
				y^='W' ;
				break;
			default:
				y^='!' ;
				break;
			}
			d[x]=y;
		}
		return new String(d);
	}
};
