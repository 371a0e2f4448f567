/*
 * Hard circular window: weight 1 when u*u + v*v is at most 1, else 0.
 */
package numeric;

final class CircleWindow implements WindowFunction {

    public final float weight(float u, float v) {
        if (u*u + v*v > 1.0f) return 0.0f;
        else return 1.0f;
    }
    
    CircleWindow() {
        initialize();
    }
    
    private final void initialize() {
    }

}
