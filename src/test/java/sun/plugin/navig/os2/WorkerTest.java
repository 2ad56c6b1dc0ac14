package sun.plugin.navig.os2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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
	new Worker(new DataInputStream(new ByteArrayInputStream(new byte[0])), new DataOutputStream(sent));
    }

    @Test
    void aRequestWaitsUntilTheAnswerBeforeItIsTaken() throws Exception {
	Worker.enterRequest("Cookie");
	Worker.responseIsReady("Cookie");
	int size = sent.size();
	Thread cache = ask(false);
	assertEquals(size, sent.size());
	Worker.clearRequest();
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
}
