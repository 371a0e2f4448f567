/*
 * A pixel position paired with a color; samePosition compares x and y only and ignores color.
 */
package app.viewer.ui;

import java.awt.Color;

public class ColorPoint  
{
  public int x,y;
  public Color color;

  public boolean samePosition(ColorPoint other) {
    return x == other.x && y == other.y;
  }

  public ColorPoint(int xPos, int yPos, Color col) {
    this.x = xPos;
    this.y = yPos;
    this.color = col;
  }
}
