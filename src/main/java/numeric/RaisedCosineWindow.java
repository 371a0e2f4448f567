/*
 * Weight over z = u*u + v*v: 1 below 0.5, 0 from 1 on, and a cosine fall between; z = 0.75 gives
 * 0.5.
 */
package numeric;

final class RaisedCosineWindow implements WindowFunction {

    final float innerRadiusSq;
    float angularScale;
    
    public final float weight(float u, float v) {
        float z = u * u + v * v;
        if (z < 0.5f) return 1.0f;
        else if (z < 1.0f) return 0.5f + 0.5f * (float) Math.cos((z - 0.5f) * angularScale);
        else return 0.0f;
    }

    // default parameters
    public RaisedCosineWindow() {
        innerRadiusSq = 0.5f;
        angularScale = 2.0f * (float)Math.PI;
    }

}
