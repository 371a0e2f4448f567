/*
 * Declares a single callback that receives two Grid objects to process together.
 */
package unnamed;

import app.imaging.Grid;

interface PairProcessor {
    public void process (Grid a, Grid b);
}
