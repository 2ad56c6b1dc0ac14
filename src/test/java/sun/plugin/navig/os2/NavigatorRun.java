package sun.plugin.navig.os2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * Runs the browser stand-in, stubs/navigator.py, in a folder of its own, types commands to it
 * and collects the lines it prints.
 */
class NavigatorRun {
    final File dir;
    private final Process process;
    /**
     * Guarded by its own monitor: the reader thread adds and notifies, and await waits on it.
     */
    private final Vector lines = new Vector();
    private final Thread reader;

    NavigatorRun(String... args) throws IOException {
	dir = Files.createTempDirectory("navigator").toFile();
	Vector command = new Vector();
	command.addElement("python3");
	command.addElement(new File("stubs/navigator.py").getAbsolutePath());
	for (int i = 0; i < args.length; i++)
	    command.addElement(args[i]);
	// Error output is merged, so its lines are collected and counted like the rest.
	process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
	reader = new Thread() {
	    public void run() {
		try {
		    BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
		    String line;
		    // Ends at end of stream; a read error ends the thread quietly, keeping the lines so
		    // far.
		    while ((line = in.readLine()) != null) {
			synchronized (lines) {
			    lines.addElement(line);
			    lines.notifyAll();
			}
		    }
		} catch (IOException e) {
		}
	    }
	};
	reader.start();
    }

    static String page() {
	return new File("examples/page.html").getAbsolutePath();
    }

    /** Waits at most 30 s for the n-th line that holds the text; false if it does not come. */
    boolean await(String text, int n) throws InterruptedException {
	// The deadline is fixed once, so wakeups for unrelated lines do not lengthen the wait.
	long end = System.currentTimeMillis() + 30000;
	synchronized (lines) {
	    // Counts matching lines, so n = 2 waits for the second line holding the text.
	    while (count(text) < n) {
		long left = end - System.currentTimeMillis();
		if (left <= 0)
		    return false;
		lines.wait(left);
	    }
	}
	return true;
    }

    boolean await(String text) throws InterruptedException {
	return await(text, 1);
    }

    int count(String text) {
	int n = 0;
	synchronized (lines) {
	    for (int i = 0; i < lines.size(); i++)
		if (((String) lines.elementAt(i)).contains(text))
		    n++;
	}
	return n;
    }

    void type(String command) throws IOException {
	OutputStream in = process.getOutputStream();
	in.write((command + "\n").getBytes());
	in.flush();
    }

    /** Ends the input, waits for the stand-in to end, and returns all it printed. */
    String finish() throws Exception {
	process.getOutputStream().close();
	if (!process.waitFor(90, TimeUnit.SECONDS))
	    process.destroyForcibly();
	// Bounded join, so a stuck reader cannot hang the test; output returns what was collected.
	reader.join(5000);
	return output();
    }

    String output() {
	StringBuffer all = new StringBuffer();
	synchronized (lines) {
	    for (int i = 0; i < lines.size(); i++)
		all.append(lines.elementAt(i)).append('\n');
	}
	return all.toString();
    }
}
