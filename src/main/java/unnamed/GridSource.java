package unnamed;

/**
    The GridSource interface represents the concept of a vector
    of variable size two-dimensional numerical arrays.  In an
    implementation, the number of elements in the vector is 
    fixed, but the size of the arrays may be different.
 */
public interface GridSource {
   public int getLevelCount ();
   public int getWidthAt (int i);
   public int getHeightAt (int i);
}
