package app.image;

import java.io.PrintWriter;

import app.imaging.FloatRect;

public final class PlotWriter {
    
    // Offsets, uniform scale and top edge of the output rectangle.
    float  m_oX, m_oY, m_s, m_maxY;
    FloatRect m_iR;
    FloatRect m_oR;
    boolean   m_fY;
    boolean   m_wBb;
    // Bounds of all written points; only tracked when m_wBb is set.
    FloatRect m_pR;
    
    // Maps the input rectangle onto the output rectangle using one scale for
    // both axes, so the aspect ratio is preserved.
    
    final void setTransform(FloatRect iR, FloatRect oR) {
        m_s = Math.min((oR.maxX - oR.minX) / (iR.maxX - iR.minX),
                       (oR.maxY - oR.minY) / (iR.maxY - iR.minY));
        m_oX = oR.minX - m_s * iR.minX;
        m_oY = oR.minY - m_s * iR.minY;
        m_oR = oR;
        m_iR = iR;
        m_maxY = oR.maxY;
        if (m_wBb)
            m_pR = new FloatRect();
    }


    // Writes the header lines.
    
    public static final void writeHeader(PrintWriter out) {
        
        out.println(decodeText(""));
        out.println(decodeText(""));
    }

    // Writes the prologue lines.

    public static final void writePrologue(PrintWriter out) {
        out.println(decodeText(""));
        out.println(decodeText(""));
        out.println(decodeText(""));
        out.println(decodeText(""));
        out.println(decodeText(""));
        out.println(decodeText(""));
        out.println(decodeText(""));
        out.println(decodeText(""));
        out.println(decodeText(""));
        out.println(decodeText(""));
        out.println(decodeText(""));
        out.println(decodeText(""));
        out.println(decodeText(""));
        out.println(decodeText(""));
        out.println(decodeText(""));
        out.println(decodeText(""));
        out.println(decodeText(""));
        out.println(decodeText(""));
        out.println(decodeText(""));
        out.println(decodeText(""));
        out.println(decodeText(""));
        out.println(decodeText(""));
    }

    // Writes the tracked bounds, if any, followed by the closing lines.
    //
    public final void writeBoundingBox(PrintWriter out) {
        if (m_pR != null)
            out.println("" + decodeText("")
                         + Math.floor(m_pR.minX) + " "
                         + Math.floor(m_pR.minY) + " "
                         + Math.ceil(m_pR.maxX) + " "
                         + Math.ceil(m_pR.maxY));
        
        out.println(decodeText(""));
        out.println(decodeText(""));
        out.println(decodeText(""));
    }

    // Writes a labelled value on one line.
    public static final void writeLabelValue(PrintWriter out,
                                             String label, float value) {
        out.println("" + label + decodeText("") + value + decodeText(""));
    }
        
    // Convenience function for common operation. 
    public static final void writeNumber(PrintWriter out, float value) {
        out.print(value); out.print(" ");out.println("");
    }

    // Writes the trailer line.
    
    public static final void writeTrailer(PrintWriter out) {
        out.println(decodeText(""));
    }

    // Writes a point mapped into output coordinates, flipping Y when
    // requested, and extends the tracked bounds.
    
    public final void writeMoveTo(PrintWriter out, float x, float y) {
        float oX = m_oX + m_s * x;
        float oY = m_fY ? (m_maxY + m_s * m_iR.minY - m_s * y)
                        : m_oY + m_s * y;
        out.print(oX); out.print(" "); out.print(oY); out.print(" ");
        out.println("");

        if (m_pR != null) m_pR.include(oX, oY);
    }

    // Writes a point as given, without transforming it.
    public final void writeRawPoint(PrintWriter out, float _x, float _y) {
        out.print(_x); out.print(" "); out.print(_y); out.print(" ");
        out.println("");

        if (m_pR != null) m_pR.include(_x, _y);
    }

    // Same mapping as writeMoveTo.
    
    public final void writeLineTo(PrintWriter out, float x, float y) {
        float oX = m_oX + m_s * x;
        float oY = m_fY ? (m_maxY + m_s * m_iR.minY - m_s * y)
                        : m_oY + m_s * y;
        out.print(oX); out.print(" "); out.print(oY); out.print(" ");
        out.println("");

        if (m_pR != null) m_pR.include(oX, oY);
    }

    public final void writeRawLine(PrintWriter out, float _x, float _y) {
        out.print(_x); out.print(" "); out.print(_y); out.print(" ");
        out.println("");

        if (m_pR != null) m_pR.include(_x, _y);
    }

    // Each of these writes an empty line.
    public final static void writeNewline(PrintWriter out) {
        out.println("");
    }

    public final static void writeEndPath(PrintWriter out) {
        out.println("");
    }

    public final static void writeBeginPath(PrintWriter out) {
        out.println("");
    }

    // Writes the given text followed by a fixed suffix.
    public final static void writeComment(PrintWriter out, String comment) {
        out.println("" + comment + decodeText(""));
    }

    public PlotWriter(FloatRect iR, FloatRect oR,
                         boolean fY, boolean wBb) {
        m_fY = fY;
        m_wBb = wBb;
        setTransform(iR, oR);
    }

    // Maps a width x height pixel grid onto an area of xP by yP units of 72,
    // starting 72 from the origin.
    public PlotWriter(int width, int height,
                         float xP, float yP,
                         boolean fY, boolean wBb) {
        m_fY = fY;
        m_wBb = wBb;
        setTransform(new FloatRect(0, width -1, 0, height -1),
                     new FloatRect(72, 72 + 72 * xP,
                                   72, 72 + 72 * yP));
    }


    // Decodes the encoded text constants.

    private static String decodeText(String s) {
        char [] cs = s.toCharArray();
        int length = cs.length;
        for (int i = 0; i < length; i++) {
            cs[i] = (char) (cs[i] ^ (i % 5 == 0 ? 16
                                                 : i % 5 == 1 ? 'T'
                                                 : i % 5 == 2 ? '3'
                                                 : i % 5 == 3 ? '5'
                                                 : 'i'));
        }
        return new String(cs);
    }
}
