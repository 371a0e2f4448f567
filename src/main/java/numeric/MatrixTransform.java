package numeric;

/** Transforms a block of values into an output matrix.
 */
public interface MatrixTransform {
	public float[][] transform(float[][] input);
}
