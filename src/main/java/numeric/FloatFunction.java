/*
 * Maps one float to another; mapInPlace applies it to each array element.
 */
package numeric;

public interface FloatFunction {
  float apply(float input);
}
