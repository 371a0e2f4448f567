/*
 * Declares one operation that maps an array of Grid objects to another array of Grid objects.
 */
package unnamed;

import app.imaging.Grid;

public interface ArrayTransform {
   public Grid [] transform (Grid [] src);
}
