// Stand-in for Misc.Zgraf.ZgrafSwing (an outside plotting package no registry serves): a Swing window that plots a float array as a line.
package Misc.Zgraf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ZgrafSwing extends JFrame
{
    private float[] values = new float[0];

    private final JPanel plot = new JPanel() {
        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            float[] y = values;
            if (y.length < 2)
                return;
            float min = y[0], max = y[0];
            for (int i = 1; i < y.length; i++) {
                if (y[i] < min) min = y[i];
                if (y[i] > max) max = y[i];
            }
            float range = (max > min) ? max - min : 1f;
            int w = getWidth() - 20, h = getHeight() - 20;
            g.setColor(Color.lightGray);
            g.drawRect(10, 10, w, h);
            g.setColor(Color.blue);
            int px = 0, py = 0;
            for (int i = 0; i < y.length; i++) {
                int x = 10 + Math.round(i * (float) w / (y.length - 1));
                int yy = 10 + h - Math.round((y[i] - min) * h / range);
                if (i > 0)
                    g.drawLine(px, py, x, yy);
                px = x;
                py = yy;
            }
        }
    };

    public ZgrafSwing(String title)
    {
        super(title);
        plot.setBackground(Color.white);
        plot.setPreferredSize(new Dimension(600, 400));
        getContentPane().add(plot, BorderLayout.CENTER);
        pack();
        setVisible(true);
    }

    /** Plots the values (index along x, value along y, scaled to the window). */
    public void grafarr(float[] values)
    {
        final float[] copy = values.clone();
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                ZgrafSwing.this.values = copy;
                plot.repaint();
            }
        });
    }
}
