/*
 * Shows three labeled image panels side by side to inspect pyramid levels during a run. render
 * always saves one level of v0 to a file, and only when enabled waits for Enter and refreshes the
 * panels with u0, v0 and u1 at that level.
 */
package unnamed;

import app.Utils;

import java.awt.Insets;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;

class PreviewWindow
{
  int panelCount  = 3;

  JFrame frame = null;
  LabeledImagePanel[] panels;
  boolean enabled;
  int cellWidth;
  int cellHeight;

  void render(ScaledPyramid u0, ScaledPyramid v0, 
        ScaledPyramid u1, double factor, int level, int frame) throws IOException 
  {
    v0.saveLevel(level, decode("") + level + decode("") + frame 
              + decode(""));
    // When disabled the constructor never builds panels, so this return must stay before any panel
    // access.
    if( !enabled ) return;
    Utils.waitForEnter();
    // For example, factor 2 at level 3 gives 1/8 = 0.125, which shrinks the font factor along with
    // the level.
    double total_factor = 1.0/Math.pow(factor, level);
    System.out.println(decode("") + level 
                        + decode("") + total_factor);
    float font_factor = (float)cellWidth/u0.getLevelCountValue()*(float)total_factor;
    panels[0].update(u0.getLevelImages(level), decode(""), font_factor);
    panels[1].update(v0.getLevelImages(level), decode(""), font_factor);
    panels[2].update(u1.getLevelImages(level), decode(""), font_factor);
  }

  PreviewWindow(int cellWidth, int cellHeight, boolean enabled)
  {
    this.cellWidth = cellWidth; this.cellHeight = cellHeight;
    this.enabled = enabled;

    if(! this.enabled ) return;
    if( frame != null ) return;;

    this.frame = new JFrame(decode(""));
    Box toplevel = new Box(BoxLayout.X_AXIS);
    panels = new LabeledImagePanel[panelCount];
    for( int i = 0; i < panelCount; i++ ) {
      LabeledImagePanel panel = new LabeledImagePanel
                                (cellWidth, cellHeight, i+"");
      panels[i] = panel;
      toplevel.add(panel);
    }
    frame.getContentPane().add(toplevel);
    // Showing the frame once off-screen makes it displayable so getInsets reports real border
    // sizes; it is then hidden, resized to three cells plus borders and 20 pixels of padding, and
    // shown again.
    frame.setBounds(-100, -100, 99, 99);
    frame.setVisible(true);
    frame.setVisible(false);
    Insets insets = frame.getInsets();
    frame.setSize(3*cellWidth + insets.left 
                  + insets.right+20, cellHeight + 
                  insets.top + insets.bottom+20);
    frame.setVisible(true);
  }

  /**
   * XOR with a five-entry repeating key, so applying it twice gives back the input.
   */
  private static String decode (String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 82; break;
        case 1: key = 53; break;
        case 2: key = 42; break;
        case 3: key = 95; break;
        default: key = 86; break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }
}
