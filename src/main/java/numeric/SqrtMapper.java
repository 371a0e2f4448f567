/*
 * Maps a value to its square root, computed in double and narrowed to float.
 */
package numeric;

final class SqrtMapper implements FloatFunction
{
  public final float apply(float step3)
  {
    return (float) (Math.sqrt(step3));
  }
  SqrtMapper()
  {
    super();
    this.init();
  }
  private final void init()
  {
  }
}
