package sun.plugin;

import java.awt.Frame;
import java.awt.TextArea;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The Java run-time of the plug-in: the environment that applets run in, and the Java Console,
 * a window with what was printed to System.out and System.err since the start.
 */
public class JavaRunTime {
    private static StringBuffer consoleText = new StringBuffer();
    private static TextArea consoleArea;
    private static Frame console;

    /**
     * Makes the run-time ready for applets: the user's home is the one the browser gives, and
     * System.out and System.err keep printing where they did and into the console too. java.home
     * stays the one of the VM that runs, and the second argument, which the plug-in passes
     * empty, has nothing to set.
     */
    public static void initEnvironment(String javaHome, String unused, String userHome) {
	// Without a home from the browser, user.home stays as the VM set it.
	if (userHome != null)
	    System.setProperty("user.home", userHome);
	// To run once only: a second call wraps the wrapped streams, and each print then reaches the
	// console twice.
	System.setOut(new PrintStream(new ConsoleStream(System.out), true));
	System.setErr(new PrintStream(new ConsoleStream(System.err), true));
    }

    /**
     * Shows the console with all that was printed, or hides it.
     */
    public static synchronized void showJavaConsole(boolean visible) {
	// Hiding before any show makes no frame.
	if (console == null) {
	    if (!visible)
		return;
	    console = new Frame("Java Console");
	    // consoleArea is set under the lock that print takes. Each piece of text is therefore
	    // either in this copy or appended to the area later, never lost or doubled.
	    synchronized (consoleText) {
		consoleArea = new TextArea(consoleText.toString(), 24, 80);
	    }
	    consoleArea.setEditable(false);
	    console.add(consoleArea);
	    console.pack();
	}
	console.setVisible(visible);
    }

    private static void print(String s) {
	TextArea area;
	synchronized (consoleText) {
	    consoleText.append(s);
	    area = consoleArea;
	}
	// The area is appended outside the lock.
	if (area != null)
	    area.append(s);
    }

    private static class ConsoleStream extends OutputStream {
	private OutputStream out;

	ConsoleStream(OutputStream out) {
	    this.out = out;
	}

	public void write(int b) throws IOException {
	    // A single byte goes the array way, so both destinations get it.
	    write(new byte[] { (byte) b }, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
	    out.write(b, off, len);
	    print(new String(b, off, len));
	}

	public void flush() throws IOException {
	    out.flush();
	}
    }
}
