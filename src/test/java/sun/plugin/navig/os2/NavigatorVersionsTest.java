/*
 * Runs the example page in the navigator.py process as Navigators 5, 3 and 4, and checks how each
 * takes its proxy settings, cache and cookies from the browser. TestProxy is a local HTTP proxy
 * whose request log shows which paths passed through it. prefs writes a prefs.js into a fresh
 * folder for the --prefs option. Each test starts a NavigatorRun, waits for the applet's last
 * line, ends the run with finish and then checks the collected output.
 */
package sun.plugin.navig.os2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** The example page in Navigators 3, 4 and 5, with the browser's proxies, cookies and cache. */
class NavigatorVersionsTest {

    /** A small HTTP proxy on this machine: it notes each request and passes it on. */
    static class TestProxy extends Thread {
	ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	/**
	 * Each entry is the method and path, such as GET /hello.txt; a Vector, because the pass
	 * threads append to it at the same time.
	 */
	Vector requests = new Vector();

	TestProxy() throws IOException {
	    // As a daemon, the endless accept loop does not keep the JVM running after the tests.
	    setDaemon(true);
	    start();
	}

	public void run() {
	    try {
		// Each connection gets its own thread, so one slow transfer does not hold up the next
		// accept; the loop ends only when accept throws.
		while (true) {
		    final Socket client = server.accept();
		    new Thread() {
			public void run() { pass(client); }
		    }.start();
		}
	    } catch (IOException e) {
	    }
	}

	/**
	 * Reads up to a newline byte and drops carriage returns; at end of stream it returns what it
	 * has, which may be empty and so also ends the header loop.
	 */
	private static String line(InputStream in) throws IOException {
	    ByteArrayOutputStream line = new ByteArrayOutputStream();
	    int c;
	    while ((c = in.read()) >= 0 && c != '\n')
		if (c != '\r')
		    line.write(c);
	    return line.toString();
	}

	private void pass(Socket client) {
	    try {
		InputStream in = client.getInputStream();
		// A request sent to a proxy starts with the method, the absolute URL and the version; only
		// the first two parts are used.
		String[] request = line(in).split(" ");
		URL url = new URL(request[1]);
		requests.addElement(request[0] + " " + url.getFile());
		Socket server = new Socket(url.getHost(), url.getPort());
		OutputStream out = server.getOutputStream();
		StringBuffer head = new StringBuffer(request[0] + " " + url.getFile() + " HTTP/1.0\r\n");
		// Headers are copied up to the blank line, except any that mention connection, so the
		// single Connection: close added below asks the server to end its reply by closing.
		for (String h = line(in); h.length() > 0; h = line(in))
		    if (!h.toLowerCase().contains("connection"))
			head.append(h).append("\r\n");
		out.write((head + "Connection: close\r\n\r\n").getBytes());
		in = server.getInputStream();
		out = client.getOutputStream();
		// The reply is copied byte by byte until the server closes its side.
		for (int c = in.read(); c >= 0; c = in.read())
		    out.write(c);
		server.close();
		client.close();
	    } catch (IOException e) {
	    }
	}
    }

    private static File prefs(String text) throws IOException {
	File dir = Files.createTempDirectory("prefs").toFile();
	FileWriter w = new FileWriter(new File(dir, "prefs.js"));
	w.write(text);
	w.close();
	return dir;
    }

    @Test
    void navigator5AsksForProxiesAndKeepsCookies() throws Exception {
	TestProxy proxy = new TestProxy();
	NavigatorRun run = new NavigatorRun("--navig", "5", "--proxy", "PROXY 127.0.0.1:" + proxy.server.getLocalPort(),
					    NavigatorRun.page());
	run.await("ExampleApplet: https post");
	run.type("terminate");
	String output = run.finish();
	assertTrue(output.contains("ExampleApplet: title Example page\n"), output);
	// Asked for the page's host and port while the classes load, then taken from the plug-in's
	// own table.
	assertTrue(run.count("proxy http://127.0.0.1:") > 0, output);
	assertEquals(0, run.count("/hello.txt -> PROXY"), output);
	assertTrue(proxy.requests.contains("GET /classes/ExampleApplet.class"), proxy.requests.toString());
	assertEquals(0, run.count("cache "), output);
	// The cookie that the server set on the first read comes back on the second.
	assertTrue(output.contains("http GET /hello.txt cookie: served=hello.txt\n"), output);
	assertTrue(output.contains("eof on fd 11\n"), output);
	assertTrue(output.contains("vm exit"), output);
    }

    @Test
    void navigator3UsesTheCacheAndWarnsOfAutomaticProxies() throws Exception {
	NavigatorRun run = new NavigatorRun("--navig", "3", "--prefs", prefs("PROXY_MODE: 2\n").getPath(),
					    NavigatorRun.page());
	run.await("ExampleApplet: https post");
	String output = run.finish();
	// Proxy mode 2 in a Navigator 3 prefs file is expected to print the no_autoconfig_on_ns3
	// message.
	assertTrue(output.contains(Plugin.getMessage("no_autoconfig_on_ns3")), output);
	assertTrue(output.contains("/classes/ExampleApplet.class -> /"), output);
	assertTrue(output.contains("ExampleApplet: title Example page\n"), output);
    }

    @Test
    void navigator4PrefsProxyCarriesTheAppletsHttp() throws Exception {
	TestProxy proxy = new TestProxy();
	// Proxy type 1 with an http host and port should send the applet's own HTTP reads through
	// TestProxy and not ask the browser for proxies.
	File dir = prefs("user_pref(\"network.proxy.type\", 1);\nuser_pref(\"network.proxy.http\", \"127.0.0.1\");\n"
			 + "user_pref(\"network.proxy.http_port\", " + proxy.server.getLocalPort() + ");\n");
	NavigatorRun run = new NavigatorRun("--prefs", dir.getPath(), NavigatorRun.page());
	run.await("ExampleApplet: https post");
	String output = run.finish();
	assertTrue(output.contains("ExampleApplet: http again Hello, this is hello.txt.\n"), output);
	assertTrue(proxy.requests.contains("GET /hello.txt"), proxy.requests + output);
	assertEquals(0, run.count("proxy http"), output);
    }
}
