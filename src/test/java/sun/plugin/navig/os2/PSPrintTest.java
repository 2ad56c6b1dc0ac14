/*
 * Tests the PostScript printing path. Os2AppletViewer.doPrint writes an applet as EPS, and
 * PluginPSGraphics turns AWT drawing calls into PostScript through a PluginPSPrintStream. Both
 * tests compare exact text, so each expected string fixes the coordinates after y is flipped,
 * because PostScript's y axis grows upward.
 */
package sun.plugin.navig.os2;

import static org.junit.jupiter.api.Assertions.*;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class PSPrintTest {

    /** Draws a red box and a word. */
    public static class PrintApplet extends Applet {
	public void paint(Graphics g) {
	    g.setColor(Color.red);
	    g.fillRect(10, 20, 30, 40);
	    g.drawString("Hello (PS)", 5, 15);
	}
    }

    private static void has(String out, String part) {
	assertTrue(out.indexOf(part) >= 0, "no \"" + part + "\" in:\n" + out);
    }

    @Test
    void doPrintWritesTheAppletOnEveryThirdCall() throws Exception {
	Os2AppletViewer viewer = new Os2AppletViewer(9);
	viewer.setParameter("code", PrintApplet.class.getName() + ".class");
	viewer.sendStartEvent();
	viewer.setDocumentBase(new File("target/test-classes/").toURI().toURL());
	// The applet area is 100 x 60, and the print region below is scaled from that size.
	viewer.setWindow(11, 100, 60, 0, 0);
	// Waits at most 5 s, 100 times 50 ms, for the applet to become active.
	for (int i = 0; i < 100 && !viewer.isActive(); i++)
	    Thread.sleep(50);
	assertTrue(viewer.isActive());
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	PrintStream ps = new PrintStream(bytes);
	viewer.doPrint(72, 100, 100, 60, ps);
	viewer.doPrint(72, 100, 100, 60, ps);
	// The first two doPrint calls write nothing; only the third writes the document.
	assertEquals(0, bytes.size());
	// into a region twice the viewer's size
	viewer.doPrint(72, 100, 200, 120, ps);
	viewer.destroy();
	String out = bytes.toString();
	assertTrue(out.startsWith("%!PS-Adobe-3.0 EPSF-3.0\n"), out);
	// the top left corner at y 720 - 100, the region's 200 x 120 below it
	has(out, "\n%%BoundingBox: 72 500 272 620\n");
	has(out, "\n%%Title: class " + PrintApplet.class.getName() + "\n");
	has(out, "\n%%Page: 1 1\n");
	// Scale 2 maps the 100 x 60 applet onto the 200 x 120 region, and the 0 -60 translate moves
	// the origin by the applet's height so applet y values can be flipped.
	has(out, "72 620 translate 2 2 scale 0 -60 translate\n");
	// fillRect(10, 20, 30, 40) becomes y 60 - 20 - 40 = 0.
	has(out, "1 0 0 setrgbcolor\n10 0 30 40 rectfill\n");
	// The baseline y of 15 becomes 60 - 15 = 45, and the parentheses are escaped with backslashes
	// as PostScript strings require.
	has(out, " SF 5 45 moveto (Hello \\(PS\\)) show\n");
	has(out, "showpage\n%%Trailer\n%%Pages: 1\n");
	assertTrue(out.endsWith("\n%%EOF\n"), out);
    }

    @Test
    void drawingIsFlippedClippedAndImagesAreRGB() throws Exception {
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	// The page is 200 x 100, so a box's y flips to 100 - y - height.
	PluginPSPrintStream stream = new PluginPSPrintStream(null, new PrintStream(bytes),
							     "t", new Dimension(200, 100), false);
	Graphics g = new PluginPSGraphics(stream, 0);
	g.translate(10, 20);
	g.setColor(Color.red);
	// y grows downwards in AWT, upwards in PostScript: 100 - 20 - (5 + 10)
	g.fillRect(5, 5, 30, 10);
	g.clipRect(0, 0, 50, 30);
	g.setColor(Color.blue);
	g.drawLine(0, 0, 10, 0);
	// an opaque red pixel, and a clear one showing the green background
	int[] ints = { 0xffff0000, 0 };
	Toolkit tk = Toolkit.getDefaultToolkit();
	g.drawImage(tk.createImage(new MemoryImageSource(2, 1, ints, 0, 2)), 0, 0, Color.green, null);
	// indexed 2 x 2, drawn twice as large
	byte[] r = { 0, 0x12 }, gr = { (byte) 0xff, 0x34 }, b = { 0, 0x56 };
	IndexColorModel icm = new IndexColorModel(8, 2, r, gr, b);
	byte[] index = { 0, 1, 1, 0 };
	g.drawImage(tk.createImage(new MemoryImageSource(2, 2, icm, index, 0, 2)),
		    20, 0, 24, 4, 0, 0, 2, 2, null);
	stream.flush();
	String out = bytes.toString();
	// 15 65 comes from x 10 + 5 and y 100 - (20 + 5) - 10.
	has(out, "gsave 1 0 0 setrgbcolor\n15 65 30 10 rectfill\ngrestore\n");
	// the clip kept with the origin in it: 100 - 20 - 30
	String clip = "gsave 10 50 50 30 rectclip ";
	// The line from (0,0) to (10,0) becomes 10 80 to 20 80 after the 10, 20 translation, offset by
	// half a pixel.
	has(out, clip + "0 0 1 setrgbcolor .5 -.5 translate\n10 80 20 80 L\n");
	// The green background is filled under the 2 x 1 image first, at y 100 - 20 - 1 = 79.
	has(out, clip + "0 1 0 setrgbcolor\n10 79 2 1 rectfill\n");
	// Pixels follow as hex RGB: ff0000 for the red pixel and 00ff00 where the clear pixel shows
	// the background.
	has(out, clip + "0 0 0 setrgbcolor\n2 1 10 80 2 -1 IM\nff000000ff00\ngrestore\n");
	// Indices 0, 1, 1, 0 map to 00ff00 and 123456, and the 2 x 2 image fills the 4 x 4 box at x 20
	// + 10 = 30.
	has(out, clip + "0 0 0 setrgbcolor\n2 2 30 80 4 -4 IM\n00ff0012345612345600ff00\n");
	// a copy of a constrained context cannot grow past its limit
	Graphics copy = ((PluginPSGraphics) g).createConstrained(0, 0, 20, 10).create();
	copy.setClip(0, 0, 100, 100);
	// The 100 x 100 clip request is cut back to the 20 x 10 limit.
	assertEquals(new Rectangle(0, 0, 20, 10), copy.getClipBounds());
    }
}
