/*
 * Exercises an applet's services in turn. paint draws the text parameter and a few shapes. start
 * sets the status line, opens other.html in a new window and starts a thread. That thread scripts
 * the page's JavaScript window, then reads hello.txt over http twice and over https by GET and by
 * POST. Each result or exception is printed through say, and a failure in one block skips only the
 * rest of that block.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * The example page's applet: paints, uses the status line, shows a document, scripts its page
 * and reads through the browser over http and https.
 */
@SuppressWarnings("removal")
public class ExampleApplet extends Applet implements Runnable {

    public void paint(Graphics g) {
	String text = getParameter("text");
	g.setColor(Color.white);
	g.fillRect(0, 0, getSize().width, getSize().height);
	g.setColor(Color.blue);
	g.setFont(new Font("SansSerif", Font.BOLD, 16));
	// Without a text parameter the class name is drawn.
	g.drawString(text == null ? "ExampleApplet" : text, 10, 25);
	g.setColor(Color.red);
	g.fillOval(20, 50, 80, 80);
	g.setColor(Color.green);
	g.drawRect(120, 50, 100, 80);
	g.setColor(Color.black);
	g.drawLine(10, 150, 280, 190);
    }

    public void start() {
	showStatus("ExampleApplet running");
	System.out.println("ExampleApplet started");
	try {
	    getAppletContext().showDocument(new URL(getDocumentBase(), "other.html"), "_blank");
	} catch (Exception e) {
	    say("showDocument: " + e);
	}
	// Scripting and network reads run on their own thread, so start returns without waiting on
	// them.
	new Thread(this, "ExampleApplet").start();
    }

    public void run() {
	try {
	    netscape.javascript.JSObject win =
		((sun.plugin.javascript.JSContext) getAppletContext()).getJSObject();
	    if (win == null) {
		say("no JavaScript window (no MAYSCRIPT)");
	    } else {
		say("title " + win.eval("document.title"));
		win.setMember("answer", "42");
		say("answer " + win.getMember("answer"));
		say("bad " + win.eval("no_such_name"));
	    }
	} catch (Throwable t) {
	    // Also catches the ClassCastException thrown when the context is not a JSContext.
	    say("JavaScript: " + t);
	}
	try {
	    URL hello = new URL(getDocumentBase(), "hello.txt");
	    say("http " + read(hello.openConnection()));
	    // Past any cache, from the server itself.
	    URLConnection again = hello.openConnection();
	    again.setUseCaches(false);
	    say("http again " + read(again));
	    // Same host, port and path as hello.txt; a port of -1 means the https default.
	    URL secure = new URL("https", hello.getHost(), hello.getPort(), hello.getFile());
	    say("https " + read(secure.openConnection()));
	    URLConnection post = secure.openConnection();
	    // Writing a body before reading turns the read into a POST.
	    post.setDoOutput(true);
	    OutputStream out = post.getOutputStream();
	    out.write("posted line\n".getBytes());
	    out.close();
	    say("https post " + read(post));
	} catch (Exception e) {
	    say("reading: " + e);
	}
    }

    public void stop() {
	showStatus("ExampleApplet stopped");
	System.out.println("ExampleApplet stopped");
    }

    public void destroy() {
	System.out.println("ExampleApplet destroyed");
    }

    private static String read(URLConnection c) throws Exception {
	InputStream in = c.getInputStream();
	StringBuffer s = new StringBuffer();
	int b;
	// Each byte becomes one char, so only single-byte text reads back unchanged.
	while ((b = in.read()) >= 0)
	    s.append((char) b);
	in.close();
	return s.toString().trim();
    }

    private static void say(String s) {
	System.out.println("ExampleApplet: " + s);
    }
}
