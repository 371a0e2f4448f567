package app.imaging;

import numeric.WindowFunction;

final class PowerFalloff implements WindowFunction
{
	float scale, exponent, weight = 0;
	
	public final float weight(float x, float y)
	{
		double s = Math.pow(scale*Math.sqrt(x*x + y*y), exponent);
		double w = 1;
		if (s > 0)
			w = weight*(1/s);
		return (float)w;
	}
	
	public PowerFalloff(float radius, float exp, float minAmplitude)
	{
		System.out.println(PowerFalloff.decodeString("") + radius + " " + exp + " " + minAmplitude);
		exponent = exp;
		float inverseRadius = 1/radius;
		scale = inverseRadius;
		weight  = minAmplitude;
		System.out.println(PowerFalloff.decodeString("") + weight);
	}

	private static String decodeString(String c) {
		char[] d = c.toCharArray();
		int l = d.length;
		for (int i = 0; i < l; i++) {
			int x=i;
			char y=d[x];
			switch (i % 5) {
			case 0:
				y^='\u000b' ;
				break;
			case 1:
				y^='\f' ;
				break;
			case 2:
				y^='o' ;
				break;
			case 3:
				y^='.' ;
				break;
			default:
				y^='E' ;
				break;
			}
			d[x]=y;
		}
		return new String(d);
	}
};
