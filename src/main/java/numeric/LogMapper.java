/*
 * Maps each value to one plus its natural logarithm through SignalOps, narrowed to float.
 */
package numeric;

final class LogMapper implements FloatFunction
{
  public final float apply(float step)
  {
    return (float) (SignalOps.onePlusLogAccess(step));
  }
  LogMapper()
  {
    super();
    this.init();
  }
  private final void init()
  {
  }

}
