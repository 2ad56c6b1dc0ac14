/*
 * Tests how Worker lets one lookup at a time take its request slot, write to the output stream and
 * wait for the answer. ask runs a cookie or cache-file lookup on its own thread and returns once
 * that thread is parked. Answers land in answer (cookies at 0, cache files at 1), and each request
 * written grows sent. Each test binds Worker to sent through the setup method, then hands over
 * answers through Worker's setters.
 */
package sun.plugin.navig.os2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WorkerTest {

    private String[] answer = new String[2];
    private ByteArrayOutputStream sent = new ByteArrayOutputStream();

    private Thread ask(final boolean cookie) throws Exception {
	Thread t = new Thread() {
	    public void run() {
		if (cookie)
		    answer[0] = Worker.findCookieForURL("http://host/a");
		else
		    try { answer[1] = Worker.getCacheFileForURL("http://host/b"); } catch (Exception e) {}
	    }
	};
	t.start();
	// WAITING covers a lookup blocked on the slot as well as one blocked on its answer, so callers
	// also check sent to tell the two apart.
	while (t.getState() != Thread.State.WAITING)
	    Thread.sleep(10);
	return t;
    }

    @BeforeEach
    void worker() throws Exception {
	System.loadLibrary("libjp");
	Field window = Plugin.class.getDeclaredField("eventWindowId");
	window.setAccessible(true);
	window.setInt(null, 7);
	// The instance is not kept; the static calls that follow write to sent, as the size checks
	// show.
	new Worker(new DataInputStream(new ByteArrayInputStream(new byte[0])), new DataOutputStream(sent));
    }

    @Test
    void aRequestWaitsUntilTheAnswerBeforeItIsTaken() throws Exception {
	Worker.enterRequest("Cookie");
	Worker.responseIsReady("Cookie");
	int size = sent.size();
	Thread cache = ask(false);
	// An unchanged size shows that the cache request was not written while the cookie request held
	// the slot.
	assertEquals(size, sent.size());
	Worker.clearRequest();
	// Waits for the written request and the parked thread, so the answer cannot arrive before the
	// request.
	while (sent.size() == size || cache.getState() != Thread.State.WAITING)
	    Thread.sleep(10);
	Worker.setCacheFile("/f");
	cache.join(2000);
	assertEquals("/f", answer[1]);
    }

    @Test
    void anAbruptlyTerminatedRequestFailsAndTheNextOneWorks() throws Exception {
	Thread t = ask(true);
	Worker.terminateRequestAbruptly();
	t.join(5000);
	assertFalse(t.isAlive());
	assertNull(answer[0]);

	t = ask(true);
	Worker.setCookieString("served=hello.txt");
	t.join(5000);
	assertEquals("served=hello.txt", answer[0]);
	DataInputStream request = new DataInputStream(new ByteArrayInputStream(sent.toByteArray()));
	assertEquals(Worker.JAVA_PLUGIN_FIND_COOKIE, request.readInt());
	assertEquals(-1, request.readShort());
    }

    @Test
    void aRequestThatFailsLeavesTheSlotAsItWas() throws Exception {
	// A bad URL while another request waits for its answer leaves that one the slot.
	Thread cache = ask(false);
	assertNull(Worker.getProxySettings("nonsense"));
	int size = sent.size();
	Thread cookie = ask(true);
	assertEquals(size, sent.size());
	Worker.setCacheFile("/f");
	cache.join(2000);
	while (sent.size() == size || cookie.getState() != Thread.State.WAITING)
	    Thread.sleep(10);
	Worker.setCookieString("c");
	cookie.join(2000);
	assertEquals("/f", answer[1]);
	assertEquals("c", answer[0]);

	// A request whose write fails frees the slot for the next one.
	new Worker(null, new DataOutputStream(new OutputStream() {
	    // Every write throws, so the next request must fail with IOException.
	    public void write(int b) throws IOException { throw new IOException("pipe closed"); }
	}));
	try {
	    Worker.getCacheFileForURL("http://host/b");
	    fail();
	} catch (IOException e) {
	}
	// Rebinds Worker to sent; the cookie lookup succeeding shows that the failed request released
	// the slot.
	worker();
	cookie = ask(true);
	Worker.setCookieString("d");
	cookie.join(2000);
	assertEquals("d", answer[0]);
    }
}
