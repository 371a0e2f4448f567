package numeric.solver;

/** 
 * An interpolant can be evaluated given 2 coordinates.
 */
public interface Interpolant
{
    public float evaluate(float x, float y);
}
