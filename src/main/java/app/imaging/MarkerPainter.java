/*
 * Paints the demo's corner markers on each repaint: a black cross at every source corner and a red
 * X at every target corner. It reads Homography's shared static corner arrays, so it keeps no
 * state of its own.
 */
package app.imaging;

import app.canvas.PaintListener;

import java.awt.Graphics;

/**
 * Renders the cross and X homography markers over the preview canvas.
 */
final class MarkerPainter implements PaintListener
{
    public final void onPaint(Graphics graphics)
    {
        System.out.println(MarkerPainter.decodeString(""));
        // Homography.main fills both corner arrays before registering this painter; until then the
        // getters would return null.
        for (int i = 0; i < 4; ++i)
        {
            // The int casts truncate fractional corner coordinates toward zero.
            Homography.drawCross(graphics, (int)Homography.getSourceCorners()[i][0], (int)Homography.getSourceCorners()[i][1]);
            Homography.drawX(graphics, (int)Homography.getTargetCorners()[i][0], (int)Homography.getTargetCorners()[i][1]);
        }
    }

    private final void init()
    {
    }

    MarkerPainter()
    {
        this.init();
    }

    private static String decodeString(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; ++i) {
            chars[i] ^= switch (i % 5) {
                case 0 -> '\026';
                case 1 -> '\035';
                case 2 -> '\001';
                case 3 -> 'i';
                default -> 'D';
            };
        }
        return new String(chars);
    }

}
