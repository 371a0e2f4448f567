package numeric;

/**
 * A function of one float.
 */
public interface FloatFunction2 {

    public float apply(float x);
}
