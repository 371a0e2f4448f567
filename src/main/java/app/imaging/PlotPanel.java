/*
 * Draws grids, images and float matrices into fixed-size cells on a Swing panel, one cell per
 * call, each labelled underneath with its name in a small font. The cursor position and cell size
 * are static, so every PlotPanel shares one layout, set by the most recent constructor. Each draw
 * method advances the cursor, clears the cell and its label line, draws, disposes its Graphics,
 * then blocks in Utils.waitForEnter, so plots step forward one key press at a time. Two static
 * helpers print the minimum and maximum of an array.
 */
package app.imaging;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.JPanel;

import app.Utils;

public class PlotPanel extends JPanel
{
	/**
	 * The area, in pixels, within which the cursor wraps.
	 */
	static int maxWidth=430, maxHeight=430;
	
	static int cursorX = 0, offsetX = 0, offsetY = 0, cellWidth, cellHeight;
	static String fontName = decodeString("");
	static int fontSize = 8;
	static Font font = new Font(PlotPanel.fontName, 0, PlotPanel.fontSize);
	/**
	 * Measured once when the class loads; its height places each label's baseline just below a
	 * cell.
	 */
	static FontMetrics fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
	
	public void drawScaledPicture(Grid grid, float scale, String name)
	{
		// Draws at the panel origin without moving the cursor, with the Graphics scaled by scale.
		// The factor 255/4095 takes a grid value of 4095 to 255.
		Graphics2D graphics = (Graphics2D)getGraphics();
		int width = grid.getWidth();
		int height = grid.getHeight();
		graphics.scale(scale, scale);
		graphics.setFont(font);
		graphics.drawString(name, 0, (int)(scale*height)+fontMetrics.getHeight()/1);
		FloatGridIO.drawGray(new FloatGrid(grid), 255f/4095f, 0f, graphics, name, this);
		graphics.dispose();
		
		Utils.waitForEnter();
	}
	
	// Moves to the next cell down the column, wrapping to the next column and back to the start
	private final void advanceCursor()
	{
		// The step happens before drawing, so the first cell sits at y=cellHeight+20, not 0. With
		// cellHeight 100, y goes 120, then 240; the next step gives 360, and 360+120 exceeds 430,
		// so the cursor moves one cellWidth right to y=0. Once a column would reach maxWidth, x
		// returns to 0 and older cells get overwritten.
		int padding = 20;
		offsetY += cellHeight + padding;
		int paddedHeight = cellHeight + padding;
		if (offsetY + paddedHeight > maxHeight)
		{
			offsetX += cellWidth;
			offsetY = 0;
			if (offsetX + cellWidth >= maxWidth)
				offsetX = 0;
		}
	}
	
	public void drawImageLabel(Image image, String name)
	{
		Graphics graphics = getGraphics();
		advanceCursor();
		graphics.translate(offsetX, offsetY);
		graphics.setFont(font);
		// Clears the label line as well as the cell, so a reused cell shows nothing of what it
		// held before.
		graphics.clearRect(0, 0, cellWidth, cellHeight+fontMetrics.getHeight()/1);
		graphics.drawString(name, 0, cellHeight+fontMetrics.getHeight()/1);
		// The red background colour fills any transparent pixels of the image.
		graphics.drawImage(image, 0, 0, Color.red, this);
		graphics.dispose();
		System.out.println(name);
		Utils.waitForEnter();
	}
	
	
	public void drawPicture(Grid grid, String name)
	{
		Graphics graphics = getGraphics();
		
		advanceCursor();
		
		graphics.translate(offsetX, offsetY);
		graphics.setFont(font);
		graphics.clearRect(0, 0, cellWidth, cellHeight+fontMetrics.getHeight()/1);
		graphics.drawString(name, 0, cellHeight+fontMetrics.getHeight()/1);
		FloatGridIO.drawGray(new FloatGrid(grid), 255f/4095f, 0f, graphics, name, this);
		graphics.dispose();
		
		Utils.waitForEnter();
	}
	
	public void plotSurface(FloatImage surface, String name, boolean normalize)
	{
		float range[] = new float[2];
		FloatGridIO.computeRange(name, surface, range);
		float scale, offset=0;
		// Normalizing picks offset and scale so that (v + offset) * scale runs 0..255 over the
		// range; a range of [10, 60] gives offset -10 and scale 5.1. A flat surface would divide
		// by zero, so scale falls back to 1.
		if (normalize)
		{
			offset = -range[0]; 
			scale = 255/(range[1] - range[0]);
			if (range[1] == range[0])
				scale = 1;
		}
		else
			scale = 0.062271062f;

		System.out.println(PlotPanel.decodeString("") + scale);

		Graphics graphics = getGraphics();
		
		advanceCursor();
		
		graphics.translate(offsetX, offsetY);
		graphics.setFont(font);
		graphics.clearRect(0, 0, cellWidth, cellHeight+fontMetrics.getHeight()/1);
		graphics.drawString(name, 0, cellHeight+fontMetrics.getHeight()/1);
		
		FloatGridIO.drawGray(surface, scale, offset, graphics, name, this);
		graphics.dispose();
		
		Utils.waitForEnter();
	}
	
	public void plotMatrix(float matrix[][], String name, boolean normalize)
	{
		float range[] = new float[2];
		// Follows the same scaling rules as plotSurface, with the range supplied by
		// printMatrixRange.
		printMatrixRange(name, matrix, range);
		float scale, offset = 0;
		if (normalize)
		{
			offset = -range[0];
			scale = 255/(range[1] - range[0]);
			if (range[1] == range[0])
				scale = 1;
		}
		else
			scale = 0.062271062f;

		Graphics graphics = getGraphics();

		advanceCursor();

		graphics.translate(offsetX, offsetY);
		graphics.setFont(font);
		graphics.clearRect(0, 0, cellWidth, cellHeight+fontMetrics.getHeight()/1);
		graphics.drawString(name, 0, cellHeight+fontMetrics.getHeight()/1);
		
		FloatGrids.drawGrid(matrix, scale, offset, graphics, name, this);
		graphics.dispose();
		
		Utils.waitForEnter();
	}

	public static void printMatrixRange(String label, float matrix[][], float range[])
	{
		// Indexes as matrix[x][y] and reads every column to the length of matrix[0], so the matrix
		// must be non-empty and rectangular. range, when given, receives min then max, and the
		// line is printed either way.
		float maxval = Float.NEGATIVE_INFINITY;
		float minval = Float.POSITIVE_INFINITY;
		int widthX = matrix.length;
		int widthY = matrix[0].length;
		
		for (int by=0; by<widthY; by++)
			for (int bx=0; bx<widthX; bx++)
			{
				if (matrix[bx][by] > maxval)
					maxval = matrix[bx][by];
				if (matrix[bx][by] < minval)
					minval = matrix[bx][by];
			}
		if (range != null)
		{
			range[0] = minval;
			range[1] = maxval;
		}
		System.out.println(PlotPanel.decodeString("") + label + " " + minval +PlotPanel.decodeString("") + maxval);
	}
	
	public static void printShortRange(String label, short array[])
	{
		// Widens each short to int. An empty array prints Integer.MAX_VALUE as the minimum and
		// Integer.MIN_VALUE as the maximum.
		int maxval = Integer.MIN_VALUE;
		int minval = Integer.MAX_VALUE;
		int size = array.length;
		
		for (int i=0; i<size; i++)
		{
			if (array[i] > maxval)
				maxval = array[i];
			if (array[i] < minval)
				minval = array[i];
		}
		System.out.println(PlotPanel.decodeString("") + label + " " + minval +PlotPanel.decodeString("") + maxval);
	}
	
	public PlotPanel(int width, int height, int cellWidth, int cellHeight)
	{
		setSize(width, height);
		// The cell size goes into static fields, so it applies to every PlotPanel, not just this
		// one.
		PlotPanel.cellWidth = cellWidth;
		PlotPanel.cellHeight = cellHeight;
	}
	
	private static String decodeString(String c)
	{
		// Returns a copy of c of the same length, with each char XORed by one of five keys chosen
		// by its index modulo 5.
		char[] d = c.toCharArray();
		int l = d.length;
		for (int i = 0; i < l; i++)
		{
			int x = i;
			char y = d[x];
			switch (i % 5)
			{
			case 0:
				y ^= '-';
				break;
			case 1:
				y ^= 'h';
				break;
			case 2:
				y ^= 3;
				break;
			case 3:
				y ^= ':';
				break;
			default:
				y ^= 'M';
			}
			d[x] = y;
		}

		return new String(d);
	}

};
