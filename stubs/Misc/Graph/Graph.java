// Stand-in for Misc.Graph.Graph (an outside plotting package no registry serves): a Swing window that plots the added (x, y) points as a line with axis labels.
package Misc.Graph;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class Graph
{
    private final String title, xLabel, yLabel;
    private float[] xs = new float[16], ys = new float[16];
    private int count;

    public Graph(String title, String xLabel, String yLabel)
    {
        this.title = title;
        this.xLabel = xLabel;
        this.yLabel = yLabel;
    }

    /** Adds one point to the curve. */
    public void add(float x, float y)
    {
        if (count == xs.length) {
            xs = java.util.Arrays.copyOf(xs, 2 * count);
            ys = java.util.Arrays.copyOf(ys, 2 * count);
        }
        xs[count] = x;
        ys[count] = y;
        count++;
    }

    /** Opens a window showing the points added so far, scaled to fit. */
    public void showGraph()
    {
        final float[] x = java.util.Arrays.copyOf(xs, count), y = java.util.Arrays.copyOf(ys, count);
        JPanel plot = new JPanel() {
            protected void paintComponent(Graphics g)
            {
                super.paintComponent(g);
                int left = 60, top = 20, w = getWidth() - left - 20, h = getHeight() - top - 40;
                g.setColor(Color.lightGray);
                g.drawRect(left, top, w, h);
                g.setColor(Color.black);
                g.drawString(xLabel, left + w / 2, top + h + 32);
                g.drawString(yLabel, 4, top + h / 2);
                if (x.length == 0)
                    return;
                float x0 = x[0], x1 = x[0], y0 = y[0], y1 = y[0];
                for (int i = 1; i < x.length; i++) {
                    x0 = Math.min(x0, x[i]); x1 = Math.max(x1, x[i]);
                    y0 = Math.min(y0, y[i]); y1 = Math.max(y1, y[i]);
                }
                float xr = (x1 > x0) ? x1 - x0 : 1f, yr = (y1 > y0) ? y1 - y0 : 1f;
                g.drawString(String.valueOf(y1), 4, top + 10);
                g.drawString(String.valueOf(y0), 4, top + h);
                g.drawString(String.valueOf(x0), left, top + h + 16);
                g.drawString(String.valueOf(x1), left + w - 30, top + h + 16);
                g.setColor(Color.blue);
                int px = 0, py = 0;
                for (int i = 0; i < x.length; i++) {
                    int sx = left + Math.round((x[i] - x0) * w / xr);
                    int sy = top + h - Math.round((y[i] - y0) * h / yr);
                    if (i > 0)
                        g.drawLine(px, py, sx, sy);
                    px = sx;
                    py = sy;
                }
            }
        };
        plot.setBackground(Color.white);
        plot.setPreferredSize(new Dimension(600, 400));
        JFrame frame = new JFrame(title);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(plot, BorderLayout.CENTER);
        frame.pack();
        frame.setVisible(true);
    }
}
