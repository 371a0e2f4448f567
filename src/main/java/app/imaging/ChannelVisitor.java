/*
 * Callback handed one Grid channel per call to accept.
 */
package app.imaging;

public interface ChannelVisitor {
  
  public abstract void accept(Grid chan);
  
}
