/*
 * Debug viewer for pyramid levels. showLevel always writes a scaled image of one level, and when
 * the viewer is visible it waits for Enter and then draws that level of three pyramids side by
 * side. The constructor builds the window and its three panels only when visible is set; otherwise
 * panels stays null and showLevel never touches it.
 */
package unnamed;

import app.Utils;

import java.awt.Container;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;

class ImageViewer
{
    int panelCount = 3;
    int panelWidth, panelHeight;
    LabeledImagePanel[] panels;
    JFrame frame = null;
    boolean visible;

    void showLevel (ImagePyramid[] r0, ImagePyramid[] r1, ImagePyramid[] r2, int l, int i)
        throws IOException
    {
        FlowPipeline2.writeScaled (l, ImagePyramid.extractLevels (r1,l), new StringBuffer ().append (decryptString("")).append (l).append (decryptString("")).append (i).append (decryptString("")).toString());

        if (visible)
        {
            Utils.waitForEnter();
            // Size factor of level l against level 0; e.g. level 3 gives 8.
            float scale = (float) (1 << l);
            System.out.println (new StringBuffer ().append (decryptString("")).append (l).append (decryptString("")).append (scale).toString());
            // Panel width over level-0 width, times the level factor, so coarser levels fill the
            // same panel; e.g. panel 320, width 640, level 2 gives 0.5 × 4 = 2.
            float zoom = (float) panelWidth / r0[0].getLevel(0).getWidth() * scale;
            panels[0].update (ImagePyramid.extractLevels (r0,l), decryptString(""), zoom);
            panels[1].update (ImagePyramid.extractLevels (r1,l), decryptString(""), zoom);
            panels[2].update (ImagePyramid.extractLevels (r2,l), decryptString(""), zoom);
        }
    }

    ImageViewer (int w, int h, boolean visible)
    {
        panelWidth = w;
        panelHeight = h;
        this.visible = visible;
        if (!this.visible) return;

        if (frame != null) return;

        // Setup display.

        frame = new JFrame (decryptString(""));
        Box btnBox = new Box (BoxLayout.X_AXIS);
        panels = new LabeledImagePanel [panelCount];
        int i;

        for (i = 0; i < panelCount; ++ i)
        {
            LabeledImagePanel p = new LabeledImagePanel (panelWidth, panelHeight, new StringBuffer ().append (i).append ("").toString());
            panels [i] = p;
            btnBox.add (p);
        }

        frame.getContentPane().add (btnBox);

        // Reset dimensions.

        frame.setBounds (-100, -100, 99, 99);
        frame.setVisible (true);
        frame.setVisible (false);
        Insets insets = frame.getInsets();

        // Width is three panels plus side borders and 20 pixels; height is one panel plus top and
        // bottom borders and 20.
        frame.setSize
            (panelCount * panelWidth + insets.left + insets.right +
             10 + 10, panelHeight + insets.top +
             insets.bottom + 10 + 10);

        frame.setVisible (true);
    }
    /**
     * Returns a same-length string in which each character is XORed with one of five constants
     * picked by its index modulo 5.
     */
    private static String decryptString(String str) {
    String result = str;
    char[] chars = result.toCharArray();
    for (int i=0;i<chars.length;i++) {
        switch (i%5) {
            case 0:
                chars[i] = (char)(chars[i] ^ 19);
                break;
            case 1:
                chars[i] = (char)(chars[i] ^ 31);
                break;
            case 2:
                chars[i] = (char)(chars[i] ^ 55);
                break;
            case 3:
                chars[i] = (char)(chars[i] ^ 110);
                break;
            default:
                chars[i] = (char)(chars[i] ^ 49);
        }
    }
    result = new String(chars);
    return result;
}
}
