/*
 * Checks Os2AppletViewer's code base, its size parameters and the order in which it drives an
 * applet's life cycle. StepApplet logs each life-cycle call, with the name of the thread running
 * it, into a static list that the last test compares in full.
 */
package sun.plugin.navig.os2;

import static org.junit.jupiter.api.Assertions.*;

import java.applet.Applet;
import java.io.File;
import java.net.URL;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class ViewerTest {

    /** Records each step of its life cycle with the thread that ran it. */
    public static class StepApplet extends Applet {
	/**
	 * Static, so it collects steps from every StepApplet in this JVM; only the last test creates
	 * one.
	 */
	static Vector steps = new Vector();
	public void init() { steps.addElement("init " + Thread.currentThread().getName()); }
	public void start() { steps.addElement("start " + Thread.currentThread().getName()); }
	public void stop() { steps.addElement("stop " + Thread.currentThread().getName()); }
	public void destroy() { steps.addElement("destroy " + Thread.currentThread().getName()); }
    }

    @Test
    void codeBaseIsTakenAgainstTheDocumentBase() throws Exception {
	Os2AppletViewer viewer = new Os2AppletViewer(1);
	viewer.setDocumentBase(new URL("http://host/dir/page.html"));
	assertEquals("http://host/dir/", viewer.getCodeBase().toString());
	// The document base is set again after this parameter, and the relative lib/classes is
	// resolved against it with a trailing slash added.
	viewer.setParameter("CodeBase", "lib/classes");
	viewer.setDocumentBase(new URL("http://host/dir/page.html"));
	assertEquals("http://host/dir/lib/classes/", viewer.getCodeBase().toString());
    }

    @Test
    void setWindowKeepsTheSizeAsTextParameters() {
	Os2AppletViewer viewer = new Os2AppletViewer(2);
	viewer.setWindow(5, 120, 80, 0, 0);
	assertEquals("120", viewer.getParameter("Width"));
	assertEquals("80", viewer.getParameter("HEIGHT"));
	viewer.destroy();
    }

    @Test
    void initerRunsTheStepsInOrderOnTheHandlerThread() throws Exception {
	Os2AppletViewer viewer = new Os2AppletViewer(3);
	viewer.setParameter("code", StepApplet.class.getName() + ".class");
	// A start before init and a stop that only reaches the applet once it runs.
	viewer.sendStartEvent();
	viewer.setDocumentBase(new File("target/test-classes/").toURI().toURL());
	viewer.setWindow(6, 100, 60, 0, 0);
	// Waits at most 5 s for init and start, so the stop is sent while the applet runs.
	for (int i = 0; i < 100 && StepApplet.steps.size() < 2; i++)
	    Thread.sleep(50);
	viewer.sendStopEvent();
	viewer.destroy();
	String thread = " applet-" + StepApplet.class.getName() + ".class";
	Vector expected = new Vector();
	expected.addElement("init" + thread);
	expected.addElement("start" + thread);
	expected.addElement("stop" + thread);
	expected.addElement("destroy" + thread);
	assertEquals(expected, StepApplet.steps);
	// After destroy the viewer no longer holds the applet.
	assertNull(viewer.getApplet());
    }
}
