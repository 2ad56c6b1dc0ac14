/*
 * Opens the example page once with tracing on, types a fixed series of commands to the
 * navigator.py process, and keeps its output for the tests. Each test then checks one part of that
 * output or of the files left in the run's folder. openPage waits for particular lines before
 * typing the commands that depend on them, and waits for the second ok WINDOW 2 before shutdown,
 * so the later tests see a complete run.
 */
package sun.plugin.navig.os2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The example page opened by the browser stand-in as Navigator 4, with tracing on. */
class OpenPageTest {
    /**
     * Shared by all tests and set once by openPage, which JUnit runs before any of them.
     */
    static NavigatorRun run;
    static String output;

    @BeforeAll
    static void openPage() throws Exception {
	run = new NavigatorRun("--trace", NavigatorRun.page());
	run.await("ExampleApplet: https post");
	run.await("ok WINDOW 2");
	run.type("object 1");
	run.type("object 2");
	run.type("object 9");
	run.type("attach");
	run.type("print 1");
	run.type("print 7");
	// Waiting for this reply before the window commands keeps the print replies ahead of them.
	run.await("ok PRINT 7");
	run.type("window 1 77 400 300");
	run.type("window 2 0 0 0");
	// A count of 2 waits for the reply to window 2 0 0 0, because the first reply came before any
	// commands were typed.
	run.await("ok WINDOW 2", 2);
	run.type("shutdown");
	run.type("destroy 1");
	output = run.finish();
    }

    private static String trace() throws Exception {
	return new String(Files.readAllBytes(new File(run.dir, "plugin_java.trace").toPath()));
    }

    /**
     * Takes the number that the output reports for object n, for example 5 from "object 1 = 5",
     * and fails the test when there is no such line.
     */
    private static int object(int n) {
	Matcher m = Pattern.compile("object " + n + " = (\\d+)").matcher(output);
	assertTrue(m.find(), output);
	return Integer.parseInt(m.group(1));
    }

    @Test
    void startsWithTheHandshakeAndTraces() throws Exception {
	String trace = trace();
	assertTrue(trace.contains("Setting Mozilla version to 4"));
	assertTrue(trace.contains("Wrote initial ack on command pipe"));
	assertTrue(trace.contains("Read the event window id:99"));
	assertTrue(trace.contains("VM Received Command >>>JAVA_PLUGIN_NEW"));
    }

    @Test
    void appletLoadsFromTheCacheAndStarts() {
	assertTrue(output.contains("ok NEW 1\n"), output);
	assertTrue(Pattern.compile("cache http://127.0.0.1:\\d+/classes/ExampleApplet.class -> /.*/ExampleApplet.class\n").matcher(output).find(), output);
	assertFalse(output.contains("http GET /classes/ExampleApplet.class"));
	assertTrue(output.contains("ExampleApplet started\n"), output);
    }

    @Test
    void beanIsShownAsTheObjectOfItsInstance() {
	assertTrue(output.contains("ok NEW 2\n"), output);
	assertTrue(object(2) > 0);
    }

    @Test
    void objectsOfInstancesAndAttach() throws Exception {
	assertTrue(object(1) > 0);
	assertNotEquals(object(1), object(2));
	// Object 9 is expected to be 0, unlike the positive values for instances 1 and 2.
	assertEquals(0, object(9));
	assertTrue(trace().contains("Attach Thread"));
    }

    @Test
    void windowResizesAndDetaches() {
	// Two replies per instance are expected: window 2 replied once before the typed window
	// commands, as openPage waits for that, and once to them.
	assertEquals(2, run.count("ok WINDOW 1"), output);
	assertEquals(2, run.count("ok WINDOW 2"), output);
    }

    @Test
    void printWritesTheAppletsBitmap() throws Exception {
	byte[] ppm = Files.readAllBytes(new File(run.dir, "print-1.ppm").toPath());
	String header = "P6\n300 200\n255\n";
	assertEquals(header, new String(ppm, 0, header.length()));
	// The middle of the applet's red oval.
	int at = header.length() + (90 * 300 + 60) * 3;
	// P6 stores three bytes per pixel, row by row, after the text header, so row 90, column 60 of
	// a 300-wide image starts at header + (90 * 300 + 60) * 3; its red byte must be 255 and its
	// green byte 0.
	assertEquals(255, ppm[at] & 0xff);
	assertEquals(0, ppm[at + 1] & 0xff);
	assertTrue(output.contains("ok PRINT 7"));
	// print 7 is answered, but no print-7.ppm file is written for it.
	assertFalse(new File(run.dir, "print-7.ppm").exists());
    }

    @Test
    void statusAndDocumentReachTheBrowser() {
	assertTrue(output.contains("status 1: ExampleApplet running\n"), output);
	assertTrue(Pattern.compile("document 1: http://127.0.0.1:\\d+/other.html _blank\n").matcher(output).find(), output);
    }

    @Test
    void javaScriptRunsOnThePage() {
	assertTrue(output.contains("ExampleApplet: title Example page\n"), output);
	assertTrue(output.contains("ExampleApplet: answer 42\n"), output);
	assertTrue(output.contains("ExampleApplet: bad ReferenceError: no_such_name is not defined\n"), output);
    }

    @Test
    void httpsGoesThroughTheBrowser() {
	assertTrue(output.contains("ExampleApplet: https Hello, this is hello.txt.\n"), output);
	assertTrue(output.contains("ExampleApplet: https post posted line\n"), output);
    }

    @Test
    void destroyShutdownAndExit() {
	assertTrue(output.contains("ok DESTROY 1\n"), output);
	assertTrue(output.contains("ExampleApplet destroyed\n"), output);
	// After the shutdown the applet's status line no longer reaches the browser.
	assertTrue(output.contains("ExampleApplet stopped\n"), output);
	assertFalse(output.contains("status 1: ExampleApplet stopped"), output);
	assertTrue(output.contains("ok DESTROY 2\n"), output);
	assertTrue(output.contains("vm exit"), output);
    }
}
