package sun.plugin.navig.os2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class WorkerTest {

    private String[] answer = new String[1];

    private Thread askCookie() throws Exception {
	Thread t = new Thread() {
	    public void run() { answer[0] = Worker.findCookieForURL("http://host/a"); }
	};
	t.start();
	while (t.getState() != Thread.State.WAITING)
	    Thread.sleep(10);
	return t;
    }

    @Test
    void anAbruptlyTerminatedRequestFailsAndTheNextOneWorks() throws Exception {
	System.loadLibrary("libjp");
	Field window = Plugin.class.getDeclaredField("eventWindowId");
	window.setAccessible(true);
	window.setInt(null, 7);
	ByteArrayOutputStream sent = new ByteArrayOutputStream();
	new Worker(new DataInputStream(new ByteArrayInputStream(new byte[0])), new DataOutputStream(sent));

	Thread t = askCookie();
	Worker.terminateRequestAbruptly();
	t.join(5000);
	assertFalse(t.isAlive());
	assertNull(answer[0]);

	t = askCookie();
	Worker.setCookieString("served=hello.txt");
	t.join(5000);
	assertEquals("served=hello.txt", answer[0]);
	DataInputStream request = new DataInputStream(new ByteArrayInputStream(sent.toByteArray()));
	assertEquals(Worker.JAVA_PLUGIN_FIND_COOKIE, request.readInt());
	assertEquals(-1, request.readShort());
    }
}
