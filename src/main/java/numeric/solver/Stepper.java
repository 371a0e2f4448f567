package numeric.solver;

import app.imaging.FloatImage;

/**
 * The stepper applies one iteration of a
 * smoothing step, reading <tt>iData</tt> and
 * writing <tt>oData</tt>.
 * 
 */
public interface Stepper
{
    public void step(FloatImage iData, FloatImage oData,
                     float temp);
}
