/*
 * Weight over z = u*u + v*v: 1 below 0.4, 0 from 1 on, and a cosine taper between. angularScale
 * pi/0.6 spans half a period, so z = 0.7 gives 0.5.
 */
package numeric;

final class TaperedWindow implements WindowFunction {

    float innerRadiusSq;
    float angularScale;
    
    public final float weight(float u, float v) {
        float z = u * u + v * v;
        if (z < innerRadiusSq) return 1.0f;
        else if (z < 1.0f) return 0.5f + 0.5f * (float) Math.cos((z - innerRadiusSq) * angularScale);
        else return 0.0f;
    }

    TaperedWindow() {
        innerRadiusSq = 0.4f;
        angularScale = (float) (Math.PI / (1.0f - innerRadiusSq));
        initialize();
    }

    private final void initialize() {
    }
    
}
