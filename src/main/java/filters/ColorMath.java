package filters;

/**
 * Helper methods for color conversions: RGB into a two-dimensional
 * chromatic plane, RGB into polar (brightness, hue, saturation) form,
 * and a gamut map from that form back into the RGB cube.
 */
public final
class ColorMath {

/**
 * Maximum channel value.
 */
public static int maxValue = 4095;
public static float maxValueF = (float)maxValue;

// Module-level static final math constants:

static final double TWO_PI = 6.28318530717958;

static final double SQRT3_OVER_2 = 0.86602540378444;
static final double INV_SQRT3 = 0.57735026918962;
static final double ONE_THIRD = 0.33333333333333;
static final double TWO_THIRDS = 0.66666666666667;

// boundary level (0 or 1) of each of the 7 sectors used by gamutMap()

static final float[] sectorValues = {0f,0f,0f, 1f, 1f, 1f, 1f};

// channel whose direction component limits each sector in gamutMap()

static int[] sectorIndex = {1, 0, 2, 0, 2, 1, 0};

/**
 * Map an RGB triple to a point in the chromatic plane orthogonal to
 * (1,1,1), after adding a small offset and normalizing by the total.
 */
public static final void toChroma(float r, float g, float b, float[] xy) {
	float half = 0.5f;
	float CoS = 0.8660254f;
	float energy = (r + g + b) / 3.0f;
	float carryOver = 0.039215688f;
	r += carryOver;
	g += carryOver;
	b += carryOver;
	float sum = (r + g + b);
	r = r / sum;
	g = g / sum;
	b = b / sum;
	float e1 = r - g * half - b * half;
	float e2 = (CoS * g) - (CoS * b);
	xy[0] = e1;
	xy[1] = e2;
}

/**
 * Map a point given as ambient level, hue and saturation into the
 * RGB cube; [abc] receives the channel values.
 * If the point lies outside the cube, the saturation is cut back to
 * the boundary of the sector the hue lies in, and the values are clipped.
 * Returns the saturation used.
 */
public static final float gamutMap(float ambient, float hue, float sat, int[] abc) {

	float[] abcF = new float[3];

	// First we map negative saturation back to positive:
	if (sat < 0) {
		sat = -sat;
		hue = (hue < 0.5f) ? (0.5f + hue) : (hue - 0.5f);
	}
	// Direction of the hue in the chromatic plane, per channel.
	float angle = (float)TWO_PI * hue;
	float c0 = (float)Math.cos(angle);
	float s0 = (float)Math.sin(angle);
	float c1 = (float)(TWO_THIRDS * c0);
	float s1 = -(float)(ONE_THIRD * c0 + INV_SQRT3 * s0);
	float s2 = -(float)(ONE_THIRD * c0 - INV_SQRT3 * s0);
	abcF[0] = c1;
	abcF[1] = s1;
	abcF[2] = s2;
	abc[0] = (int)((ambient + sat * c1) * maxValueF + 0.5f);
	abc[1] = (int)((ambient + sat * s1) * maxValueF + 0.5f);
	abc[2] = (int)((ambient + sat * s2) * maxValueF + 0.5f);
	// Test whether the point lies inside the cube.
	if ((abc[0] < 0)
		|| (abc[1] < 0)
		|| (abc[2] < 0)
		|| (abc[0] > maxValue)
		|| (abc[1] > maxValue)
		|| (abc[2] > maxValue)) {
		; // do it the hard way...
	} else {
		return sat;
	}

	// Pick the sector from the ambient level and the hue.
	int idx;

	if (ambient < ONE_THIRD) {
		idx = (int)(3.0f * hue);
	} else if (ambient > TWO_THIRDS) {
		idx = (int)(3.0f * hue + 3.5f);
	} else {
		int lo = (int)(3.0f * hue + 1.5f * ambient - 0.5f);
		int hi = (int)(3.0f * hue - 1.5f * ambient + 1.5f);
		if (lo == hi)
			idx = lo + 3;
		else
			idx = lo;
	}
	float k;
	// distance along the hue direction to the sector's boundary
	k = (sectorValues[idx] - ambient) / abcF[sectorIndex[idx]];

	abc[0] = (int)((ambient + k * c1) * maxValueF + 0.5f);
	abc[1] = (int)((ambient + k * s1) * maxValueF + 0.5f);
	abc[2] = (int)((ambient + k * s2) * maxValueF + 0.5f);

	// Clip again just in case
	if (abc[0] < 0) {
		abc[0] = 0;
	} else if (abc[0] > maxValue) {
		abc[0] = maxValue;
	}
	if (abc[1] < 0) {
		abc[1] = 0;
	} else if (abc[1] > maxValue) {
		abc[1] = maxValue;
	}
	if (abc[2] < 0) {
		abc[2] = 0;
	} else if (abc[2] > maxValue) {
		abc[2] = maxValue;
	}

	return k;
}

/**
 * Convert an RGB color to polar form.
 * [abc] receives the brightness, the hue as a fraction in [0..1)
 * and the saturation.
 */
public static final void toPolar(int r, int g, int b, float[] abc) {

	float r1 = (float)r / maxValueF;
	float g1 = (float)g / maxValueF;
	float b1 = (float)b / maxValueF;

	float bright = (r1 + g1 + b1) / 3.0f;
	abc[0] = bright;
	float e1 = (r1 - bright) * 1.5f;
	float e2 = (float)((g1 - b1) * SQRT3_OVER_2);
	abc[2] = (float)Math.sqrt(e1*e1 + e2*e2);
	if ((e1 == 0.0f) && (e2 == 0.0f)) {
		abc[1] = 0.0f;
	} else {
		abc[1] = (float)(Math.atan2(e2, e1) / TWO_PI);
		if (abc[1] < 0) {
			abc[1] += 1.0f;
		}
	}
}

/**
 * Convert an RGB color to polar form, using only the red and blue
 * deviations from the brightness.
 */
public static final void toPolarAlt(int r, int g, int b, float[] abc) {
	float r1 = (float)r / maxValueF;
	float g1 = (float)g / maxValueF;
	float b1 = (float)b / maxValueF;

	float bright = (r1 + g1 + b1) / 3.0f;
	abc[0] = bright;
	float e1 = r1 - bright;
	float e2 = b1 - bright;
	abc[2] = (float)Math.sqrt(e1*e1 + e2*e2);
	if (abc[2] != 0.0f) {
		e1 = e1 / abc[2];
		e2 = e2 / abc[2];
	}
	if ((e1 == 0.0f) && (e2 == 0.0f)) {
		abc[1] = 0.0f;
	} else {
		abc[1] = (float)(Math.atan2(e2, e1) / TWO_PI);
		if (abc[1] < 0) {
			abc[1] += 1.0f;
		}
	}
}

}
