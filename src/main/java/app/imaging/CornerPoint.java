/*
 * Holds one detected corner's pixel position and response strength; compareTo orders points
 * strongest first, so sorting a list yields descending strength.
 */
package app.imaging;

public final class CornerPoint implements Comparable {
    public int x, y;
    public float strength;

    public final int compareTo(Object o) {
        CornerPoint in = (CornerPoint) o;
        if (in.strength < this.strength)
            return -1;
        if (in.strength > this.strength)
            return 1;
        else
            return 0;
    }

    public CornerPoint(int x, int y, float probability) {
        this.x = x;
        this.y = y;
        this.strength = probability;
    }

}
