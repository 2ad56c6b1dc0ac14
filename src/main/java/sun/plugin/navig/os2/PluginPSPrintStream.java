package sun.plugin.navig.os2;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.PrintStream;

/**
  * This class turns the drawing calls that a PluginPSGraphics
  * diverts into it into PostScript, an EPSF document written
  * to the print stream it wraps.
  */

class PluginPSPrintStream extends PrintStream {
    /**
      * the print job, if any
      */
    PrintJob job;

    /**
      * paper size: the applet's own size, so its page maps
      * onto the bounding box given to sendPosition
      */
    Dimension paperDim;

    /**
      * paper color, used to clear
      */
    Color paperColor = Color.white;

    private String title;

    /**
      * the page's placement, from sendPosition
      */
    private String placing = "";

    /**
      * the prolog's procedures
      */
    private static final String[] prolog = {
        "/PluginDict 40 dict def",
        "PluginDict begin",
        "/bd {bind def} bind def",
        "/M {moveto} bd",
        "/N {lineto} bd",
        "/L {newpath 4 2 roll moveto lineto stroke} bd",
        "% x y w h rx ry RP, cx cy rx ry a1 a2 pie EP: paths",
        "/RP {/ry exch def /rx exch def /h exch def /w exch def",
        " matrix currentmatrix newpath 3 1 roll translate rx ry scale",
        " /w w rx div def /h h ry div def",
        " w 1 sub 1 1 270 360 arc w 1 sub h 1 sub 1 0 90 arc",
        " 1 h 1 sub 1 90 180 arc 1 1 1 180 270 arc closepath setmatrix} bd",
        "/EP {/pie exch def /a2 exch def /a1 exch def /ry exch def /rx exch def",
        " matrix currentmatrix newpath 3 1 roll translate rx ry scale",
        " pie {0 0 moveto} if 0 0 1 a1 a2 arc pie {closepath} if setmatrix} bd",
        "% /name size SF: a font in ISO Latin-1",
        "/SF {exch findfont dup length 1 add dict begin",
        " {1 index /FID ne {def} {pop pop} ifelse} forall",
        " /Encoding ISOLatin1Encoding def currentdict end",
        " /PluginFont exch definefont exch scalefont setfont} bd",
        "% iw ih dx dy dw dh IM: an RGB image, hex data follows",
        "/IM {4 2 roll translate scale /ih exch def /iw exch def",
        " /row iw 3 mul string def iw ih 8 [iw 0 0 ih 0 0]",
        " {currentfile row readhexstring pop} false 3 colorimage} bd",
        "end"
    };

    /**
      * Constructs a PS stream writing to ps.
      */
    PluginPSPrintStream(PrintJob job, PrintStream ps, String title,
                        Dimension size, boolean autoFlush) {
        // Everything printed goes through to ps.
        super(ps, autoFlush);
        this.job = job;
        this.title = title;
        // PluginPSGraphics reads paperDim when constructed
        paperDim = new Dimension(size);
        Plugin.trace("PS stream: " + title + " " + size.width + "x" + size.height);
    }

    /**
      * Starts the EPSF header.
      */
    void sendBeginEPSF() {
        // The header comes first. sendPosition's BoundingBox must come before sendBeginDoc's
        // %%EndComments, and sendProlog before any page. A page started before sendPosition gets
        // no placing.
        println("%!PS-Adobe-3.0 EPSF-3.0");
        println("%%Title: " + title);
        println("%%LanguageLevel: 2");
        // The page count is deferred to the trailer that close writes.
        println("%%Pages: (atend)");
    }

    /**
      * Places the document: top left corner at x,y (PostScript
      * points, y upwards), size width x height, at the given scale.
      */
    void sendPosition(int x, int y, int width, int height,
                      float xScale, float yScale) {
        // E.g. x 72, y 720, 200 x 120 gives "%%BoundingBox: 72 600 272 720". With paperDim 120
        // high and scale 1, the placing is "72 600 200 120 rectclip", then "72 720 translate 1 1
        // scale 0 -120 translate", putting the page's origin at its bottom left.
        println("%%BoundingBox: " + x + " " + (y - height) + " "
                + (x + width) + " " + y);
        // the applet's page, paperDim high, goes with its top left
        // corner on x,y, scaled, clipped to the bounding box
        placing = x + " " + (y - height) + " " + width + " " + height + " rectclip\n"
            + x + " " + y + " translate " + fmt(xScale) + " " + fmt(yScale)
            + " scale 0 " + (-paperDim.height) + " translate\n";
    }

    /**
      * Ends the header.
      */
    void sendBeginDoc() {
        println("%%EndComments");
    }

    /**
      * Sends the prolog, and the setup that makes it current.
      */
    void sendProlog() {
        println("%%BeginProlog");
        for (int i = 0; i < prolog.length; i++) {
            println(prolog[i]);
        }
        println("%%EndProlog");
        println("%%BeginSetup");
        println("PluginDict begin");
        println("%%EndSetup");
    }

    /**
      * Starts a page, placed as sendPosition said.
      */
    void startPage(int page) {
        // page counts from 0 and DSC pages from 1: page 0 gives "%%Page: 1 1".
        println("%%Page: " + (page + 1) + " " + (page + 1));
        // save and restore keep the placing and clip of one page out of the next.
        println("/PageSave save def");
        print(placing);
        // square caps: a stroke covers the same pixels as in AWT
        println("2 setlinecap 1 setlinewidth");
    }

    /**
      * Ends a page.
      */
    void endPage() {
        println("PageSave restore showpage");
    }

    /**
      * Ends the pages, the last being lastPage, with the trailer.
      * The wrapped stream stays open.
      */
    void close(int lastPage) {
        println("%%Trailer");
        // E.g. lastPage 2 gives "%%Pages: 3".
        println("%%Pages: " + (lastPage + 1));
        flush();
    }

    /**
      * Ends the document: takes off the prolog's dictionary.
      */
    void sendEndDoc() {
        // Matches the "PluginDict begin" of the setup.
        println("end");
    }

    /**
      * Ends the EPSF.
      */
    void sendEndEPSF() {
        println("%%EOF");
        flush();
    }

    /**
      * Draws a line.
      */
    synchronized void sendLine(PluginPSGraphics g, int x1, int y1, int x2, int y2) {
        // Strokes are shifted by half a point in begin; fills are not.
        begin(g, g.getColor(), true);
        println(xy(g, x1, y1) + " " + xy(g, x2, y2) + " L");
        end();
    }

    /**
      * Draws or fills a rectangle.
      */
    synchronized void sendRect(PluginPSGraphics g, int x, int y, int w, int h, boolean fill) {
        rect(g, x, y, w, h, g.getColor(), fill);
    }

    /**
      * Fills a rectangle with the color c (none if null).
      */
    synchronized void fillRect(PluginPSGraphics g, int x, int y, int w, int h, Color c) {
        if (c != null) {
            rect(g, x, y, w, h, c, true);
        }
    }

    private void rect(PluginPSGraphics g, int x, int y, int w, int h, Color c, boolean fill) {
        // A negative size draws nothing, but a zero size still does.
        if (w < 0 || h < 0) {
            return;
        }
        begin(g, c, !fill);
        // A PostScript rectangle starts at its bottom left, AWT's y+h. E.g. 10,20 at 30x40 starts
        // at xy(10,60).
        println(xy(g, x, y + h) + " " + w + " " + h + (fill ? " rectfill" : " rectstroke"));
        end();
    }

    /**
      * Draws or fills a round rectangle; rx,ry are the corners' radii.
      */
    synchronized void sendRoundRect(PluginPSGraphics g, int x, int y, int w, int h,
                                    float rx, float ry, boolean fill) {
        // The radii are capped at half the side: w 10 with rx 8 gives 5.
        rx = Math.min(rx, w / 2f);
        ry = Math.min(ry, h / 2f);
        // RP divides by the radii, so a zero radius would be a PostScript error. A plain rectangle
        // is drawn instead.
        if (rx <= 0 || ry <= 0) {
            rect(g, x, y, w, h, g.getColor(), fill);
            return;
        }
        begin(g, g.getColor(), !fill);
        println(xy(g, x, y + h) + " " + w + " " + h + " " + fmt(rx) + " " + fmt(ry)
                + " RP" + (fill ? " fill" : " stroke"));
        end();
    }

    /**
      * Draws an arc, or fills a pie, of the ellipse centred on
      * cx,cy with radii rx,ry, from angle begin to angle end
      * (degrees, counter-clockwise from 3 o'clock).
      */
    synchronized void sendArc(PluginPSGraphics g, int cx, int cy, int rx, int ry,
                              int begin, int end, boolean fill) {
        // Nothing is drawn for a zero or negative radius, since EP scales by it.
        if (rx <= 0 || ry <= 0) {
            return;
        }
        // Swapped so begin is at most end, and the sweep is capped at a full turn. E.g. 90,0
        // becomes 0,90, and 0,720 becomes 0,360.
        if (end < begin) {
            int t = begin;  begin = end;  end = t;
        }
        if (end - begin > 360) {
            end = begin + 360;
        }
        begin(g, g.getColor(), !fill);
        println(xy(g, cx, cy) + " " + rx + " " + ry + " " + begin + " " + end
                + (fill ? " true EP fill" : " false EP stroke"));
        end();
    }

    /**
      * Draws a polygon or a polyline, or fills a polygon.
      */
    synchronized void sendPolygon(PluginPSGraphics g, int[] xPoints, int[] yPoints, int nPoints,
                                  boolean close, boolean fill) {
        if (nPoints <= 0) {
            return;
        }
        begin(g, g.getColor(), !fill);
        print("newpath");
        for (int i = 0; i < nPoints; i++) {
            print(" " + xy(g, xPoints[i], yPoints[i]) + (i == 0 ? " M" : " N"));
            // A line break after every 8 points keeps the lines short.
            if (i % 8 == 7) {
                println();
            }
        }
        // AWT fills polygons by the even-odd rule
        println((close ? " closepath" : "") + (fill ? " eofill" : " stroke"));
        end();
    }

    /**
      * Draws a string at x,y (the baseline) in g's font.
      */
    synchronized void sendString(PluginPSGraphics g, String s, int x, int y) {
        Font f = g.getFont();
        begin(g, g.getColor(), false);
        // The font is set at each string, and AWT's point size is used as it is.
        println("/" + fontName(f) + " " + f.getSize() + " SF " + xy(g, x, y)
                + " moveto (" + escape(s) + ") show");
        end();
    }

    /**
      * Draws pixels of an indexed image, or of a direct color one.
      */
    void sendPixels(PluginPSGraphics g, byte[] pixels, IndexColorModel cm,
                    int x1, int y1, int x2, int y2,
                    int srcx, int srcy, int srcx2, int srcy2, Color bgcolor) {
        // srcx and srcy only give the size. pixels must hold the iw x ih region row by row from
        // index 0.
        sendImage(g, null, pixels, cm, x1, y1, x2, y2, srcx2 - srcx, srcy2 - srcy, bgcolor);
    }

    void sendPixels(PluginPSGraphics g, int[] pixels, ColorModel cm,
                    int x1, int y1, int x2, int y2,
                    int srcx, int srcy, int srcx2, int srcy2, Color bgcolor) {
        sendImage(g, pixels, null, cm, x1, y1, x2, y2, srcx2 - srcx, srcy2 - srcy, bgcolor);
    }

    /**
      * Draws the iw x ih pixels into x1,y1 - x2,y2 (mirrored if
      * x2<x1 or y2<y1), blended with bgcolor, else the paper.
      */
    private synchronized void sendImage(PluginPSGraphics g, int[] ints, byte[] bytes,
                                        ColorModel cm, int x1, int y1, int x2, int y2,
                                        int iw, int ih, Color bgcolor) {
        if (iw <= 0 || ih <= 0) {
            return;
        }
        // The background goes under the image only where bgcolor is given.
        fillRect(g, Math.min(x1, x2), Math.min(y1, y2),
                 Math.abs(x2 - x1), Math.abs(y2 - y1), bgcolor);
        Color under = (bgcolor != null) ? bgcolor : paperColor;
        int[] back = { under.getRed(), under.getGreen(), under.getBlue() };
        begin(g, null, false);
        // dh is y1-y2, negative in the usual case where y2 is greater than y1, so the image runs
        // down from its top left corner at x1,y1.
        println(iw + " " + ih + " " + xy(g, x1, y1) + " "
                + (x2 - x1) + " " + (y1 - y2) + " IM");
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < iw * ih; i++) {
            int rgb = cm.getRGB((ints != null) ? ints[i] : (bytes[i] & 0xff));
            // Each channel is blended over back as v = (c*a + back*(255-a))/255. E.g. black at
            // alpha 128 over white gives 127.
            int a = rgb >>> 24;
            for (int k = 0; k < 3; k++) {
                int v = (((rgb >> (16 - 8 * k)) & 0xff) * a + back[k] * (255 - a)) / 255;
                // Each pixel takes six hex digits. Lines break at 72 characters, i.e. every 12
                // pixels, and readhexstring skips the breaks.
                line.append(HEX.charAt(v >> 4)).append(HEX.charAt(v & 15));
            }
            if (line.length() >= 72) {
                println(line);
                line.setLength(0);
            }
        }
        if (line.length() > 0) {
            println(line);
        }
        end();
    }

    private static final String HEX = "0123456789abcdef";

    /**
      * Starts a drawing: clip and color (black if null); a stroke
      * is moved by half a point, onto the middle of AWT's pixels.
      */
    private void begin(PluginPSGraphics g, Color c, boolean stroke) {
        print("gsave");
        // E.g. on paper 120 high, a clip at y 20 that is 30 high goes to y 70.
        Rectangle r = g.clipRect;
        if (r != null) {
            // clipRect is absolute: only flipped against the paper
            print(" " + r.x + " " + (paperDim.height - r.y - r.height) + " "
                  + r.width + " " + r.height + " rectclip");
        }
        if (c == null) {
            c = Color.black;
        }
        print(" " + fmt(c.getRed() / 255f) + " " + fmt(c.getGreen() / 255f) + " "
              + fmt(c.getBlue() / 255f) + " setrgbcolor");
        // Every begin opens a gsave that end closes.
        println(stroke ? " .5 -.5 translate" : "");
    }

    private void end() {
        println("grestore");
    }

    /**
      * g's x and y to PostScript
      */
    private String xy(PluginPSGraphics g, int x, int y) {
        // adjustY minus y turns AWT's downward y upward.
        return (g.adjustX + x) + " " + (g.adjustY - y);
    }

    /**
      * Formats a number with at most 3 decimals, whatever the locale.
      */
    private static String fmt(float v) {
        // E.g. 0.5 gives "0.5", -1.25 gives "-1.25", 2.0 gives "2", and -0.0004 gives "0".
        int m = Math.round(v * 1000);
        String s = ((m < 0) ? "-" : "") + Math.abs(m) / 1000;
        String f = String.valueOf(Math.abs(m) % 1000 + 1000).substring(1);
        while (f.endsWith("0")) {
            f = f.substring(0, f.length() - 1);
        }
        return (f.length() > 0) ? s + "." + f : s;
    }

    /**
      * Picks the standard PostScript font nearest to f.
      */
    private static String fontName(Font f) {
        // E.g. "SansSerif" gives Helvetica, "Serif" Times and "Monospaced" Courier. Bold italic
        // SansSerif gives Helvetica-BoldOblique, and plain Serif gives Times-Roman.
        String n = (f.getName() + " " + f.getFamily()).toLowerCase();
        String base = "Helvetica";
        String italic = "Oblique";
        if (n.indexOf("courier") >= 0 || n.indexOf("mono") >= 0) {
            base = "Courier";
        } else if (n.indexOf("times") >= 0
                   || (n.indexOf("serif") >= 0 && n.indexOf("sans") < 0)) {
            base = "Times";
            italic = "Italic";
        }
        String style = (f.isBold() ? "Bold" : "") + (f.isItalic() ? italic : "");
        if (style.length() == 0) {
            return base.equals("Times") ? "Times-Roman" : base;
        }
        return base + "-" + style;
    }

    /**
      * Escapes ( ) \ and non-ASCII; breaks long strings.
      */
    private static String escape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // PostScript drops a backslash before a newline, so a break every 48 characters leaves
            // the string as it was.
            if (i > 0 && i % 48 == 0) {
                sb.append("\\\n");
            }
            if (c == '(' || c == ')' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c >= 32 && c < 127) {
                sb.append(c);
            } else if (c < 256) {
                // Other characters below 256, control characters included, go as three octal
                // digits: é, 233, gives \351, shown through SF's Latin-1 encoding. The rest become
                // ?.
                sb.append('\\').append(Integer.toOctalString(c + 512).substring(1));
            } else {
                sb.append('?');
            }
        }
        return sb.toString();
    }
}
