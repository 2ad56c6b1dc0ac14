/*
 * Checks that the Java console frame, once shown, holds text printed to System.out before it was
 * shown and to System.err after it, and that showJavaConsole hides and then shows the same frame
 * again.
 */
package sun.plugin.navig.os2;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.TextArea;

import org.junit.jupiter.api.Test;

import sun.plugin.JavaRunTime;

class ConsoleTest {

    @Test
    void consoleShowsAllThatWasPrinted() throws Exception {
	JavaRunTime.initEnvironment(null, "", "target");
	System.out.println("before the console");
	JavaRunTime.showJavaConsole(true);
	System.err.println("after the console");
	Frame console = null;
	Frame[] frames = Frame.getFrames();
	for (int i = 0; i < frames.length; i++)
	    if ("Java Console".equals(frames[i].getTitle()))
		console = frames[i];
	assertTrue(console.isVisible());
	// Expects the console's first component to be the TextArea that collects what was printed.
	String text = ((TextArea) console.getComponent(0)).getText();
	assertTrue(text.contains("before the console\n"), text);
	assertTrue(text.contains("after the console\n"), text);
	JavaRunTime.showJavaConsole(false);
	assertFalse(console.isVisible());
	JavaRunTime.showJavaConsole(true);
	assertTrue(console.isVisible());
	console.dispose();
    }
}
