/*
 * Returns the square root of its input, computed in double and narrowed to float.
 */
package numeric;

final class SqrtMapperCopy implements FloatFunction
{
  public final float apply(float step)
  {
    return (float) (Math.sqrt(step));
  }
  SqrtMapperCopy()
  {
    super();
    this.init();
  }
  private final void init()
  {
  }
}
