package sun.plugin.navig.os2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Commands typed one by one, on a page whose applet may not script it. */
class PreInitTest {

    @Test
    void startAndStopBeforeAndAfterInit() throws Exception {
	File page = Files.createTempDirectory("page").toFile();
	// Links share the example files; the page written below has no MAYSCRIPT.
	String[] shared = { "classes", "hello.txt", "other.html" };
	for (int i = 0; i < shared.length; i++)
	    Files.createSymbolicLink(new File(page, shared[i]).toPath(), new File("examples", shared[i]).getAbsoluteFile().toPath());
	FileWriter w = new FileWriter(new File(page, "page.html"));
	w.write("<title>Plain</title><applet code=\"ExampleApplet.class\" codebase=\"classes\" width=\"300\" height=\"200\"></applet>\n");
	w.close();

	// --no-open, so each step of instance 1 comes from the commands typed below.
	NavigatorRun run = new NavigatorRun("--no-open", new File(page, "page.html").getPath());
	run.type("new 1");
	run.type("start 1");
	run.type("stop 1");
	run.type("docbase 1");
	run.type("window 1 5 300 200");
	// Started and stopped before init: both are done once init is over.
	assertTrue(run.await("ExampleApplet stopped"), run.output());
	run.type("start 1");
	// Two, counting the start done once init was over.
	assertTrue(run.await("ExampleApplet started", 2), run.output());
	run.type("stop 1");
	assertTrue(run.await("ExampleApplet stopped", 2), run.output());
	// The applet finishes its run before the bad document base ends the loop.
	run.await("ExampleApplet: https post");
	// A document base that is no URL ends the command loop.
	run.type("docbase 1 nonsense");
	String output = run.finish();
	assertEquals(2, run.count("ExampleApplet started"), output);
	assertTrue(output.contains("ExampleApplet: no JavaScript window (no MAYSCRIPT)\n"), output);
	// The exception's stack is written to plugin_stack.trace in the run's folder.
	String stack = new String(Files.readAllBytes(new File(run.dir, "plugin_stack.trace").toPath()));
	assertTrue(stack.startsWith("java.net.MalformedURLException: no protocol: nonsense"), stack);
    }
}
