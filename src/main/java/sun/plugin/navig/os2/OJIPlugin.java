package sun.plugin.navig.os2;

import java.util.Hashtable;

/**
 * Hands the browser the Java object that a plug-in instance shows.
 */
public class OJIPlugin {
    /**
     * Maps each reference number handed out to its object, which keeps the object referenced.
     */
    private static Hashtable refs = new Hashtable();
    private static int lastRef = 0;

    /**
     * A reference number for the object that the instance's viewer shows, the bean or the
     * applet; 0 when there is no such instance or nothing is shown yet.
     */
    static synchronized int globalRefToJavaObjectForInstance(int instance) {
	// Synchronized so the numbers and the entries stay in step across threads.
	Os2AppletViewer viewer = Plugin.getViewer(instance);
	Object object = (viewer == null) ? null : viewer.getViewedObject();
	if (object == null)
	    return 0;
	// Numbers start at 1 and are never reused, so 0 stays free to mean none. Asking twice for one
	// object gives two numbers, both kept.
	refs.put(new Integer(++lastRef), object);
	Plugin.trace("Java object of instance " + instance + " is reference " + lastRef);
	return lastRef;
    }
}
