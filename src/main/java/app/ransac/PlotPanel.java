/*
 * Swing panel type declaring paint and refresh, both with empty bodies.
 */
package app.ransac;

import java.awt.Graphics;

import javax.swing.JPanel;

class
PlotPanel
extends JPanel
{
    public void
    paint(Graphics g) {}
    
    public void
    refresh() {}
}
