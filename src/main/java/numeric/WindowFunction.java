package numeric;

/**
 * Supplies the weight applyWindow multiplies both layers by at (u, v).
 */
public interface WindowFunction {

    public float weight(float u, float v);
}
