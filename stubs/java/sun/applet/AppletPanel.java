/*
 * Stand-in for the JDK internal class sun.applet.AppletPanel, which today's JDK no longer has:
 * the panel that holds one applet, serves as its stub and runs its life cycle, step by step, on
 * a handler thread of its own.
 */
package sun.applet;

import java.applet.Applet;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Panel;
import java.io.IOException;
import java.util.Vector;

public abstract class AppletPanel extends Panel implements AppletStub, Runnable {

    /**
     * The steps of the life cycle, in the order they run. The applet's status is the last step
     * that was done; APPLET_DISPOSE also means that nothing is loaded yet.
     */
    public static final int APPLET_DISPOSE = 0;
    public static final int APPLET_LOAD = 1;
    public static final int APPLET_INIT = 2;
    public static final int APPLET_START = 3;
    public static final int APPLET_STOP = 4;
    public static final int APPLET_DESTROY = 5;
    public static final int APPLET_QUIT = 6;

    protected Applet applet;
    protected Thread handler;
    protected int status = APPLET_DISPOSE;
    private Vector queue = new Vector();

    public AppletPanel() {
	setLayout(new BorderLayout());
    }

    /**
     * Starts the handler thread and queues the loading and the init of the applet.
     */
    public void init() {
	handler = new Thread(this, "applet-" + getParameter("code"));
	handler.start();
	sendEvent(APPLET_LOAD);
	sendEvent(APPLET_INIT);
    }

    /**
     * Queues a step for the handler thread; steps run in the order they are sent.
     */
    public void sendEvent(int id) {
	synchronized (queue) {
	    queue.addElement(new Integer(id));
	    queue.notifyAll();
	}
    }

    /**
     * The handler loop: runs the queued steps until APPLET_QUIT. A step that makes no sense in
     * the current status is dropped, e.g. a stop before any start.
     */
    public void run() {
	try {
	    int id;
	    while ((id = nextEvent()) != APPLET_QUIT) {
		try {
		    runStep(id);
		} catch (Throwable t) {
		    System.err.println("Applet step " + id + " failed: " + t);
		    t.printStackTrace();
		}
	    }
	} catch (InterruptedException e) {
	}
    }

    private int nextEvent() throws InterruptedException {
	synchronized (queue) {
	    while (queue.isEmpty()) {
		queue.wait();
	    }
	    Integer id = (Integer) queue.elementAt(0);
	    queue.removeElementAt(0);
	    return id.intValue();
	}
    }

    private void runStep(int id) throws Exception {
	switch (id) {
	case APPLET_LOAD:
	    if (status != APPLET_DISPOSE)
		return;
	    applet = createApplet(new AppletClassLoader(getCodeBase(), getParameter("archive")));
	    applet.setStub(this);
	    add(applet, BorderLayout.CENTER);
	    break;
	case APPLET_INIT:
	    if (status != APPLET_LOAD)
		return;
	    validate();
	    applet.init();
	    break;
	case APPLET_START:
	    if (status != APPLET_INIT && status != APPLET_STOP)
		return;
	    applet.start();
	    validate();
	    break;
	case APPLET_STOP:
	    if (status != APPLET_START)
		return;
	    applet.stop();
	    break;
	case APPLET_DESTROY:
	    if (status != APPLET_INIT && status != APPLET_STOP)
		return;
	    applet.destroy();
	    break;
	case APPLET_DISPOSE:
	    if (status != APPLET_LOAD && status != APPLET_DESTROY)
		return;
	    remove(applet);
	    applet = null;
	    break;
	default:
	    return;
	}
	status = id;
    }

    /**
     * Makes the applet named by the code parameter, a class name with or without ".class".
     */
    protected Applet createApplet(AppletClassLoader loader) throws ClassNotFoundException, IllegalAccessException, IOException, InstantiationException, InterruptedException {
	String code = getParameter("code");
	if (code.endsWith(".class")) {
	    code = code.substring(0, code.length() - 6);
	}
	return (Applet) loader.loadClass(code.replace('/', '.')).newInstance();
    }

    public Applet getApplet() {
	return applet;
    }

    public boolean isActive() {
	return status == APPLET_START;
    }

    public void appletResize(int width, int height) {
	setSize(width, height);
	validate();
    }
}
