package sun.plugin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * The part of an applet's context that does not depend on the browser: the other applets of the
 * same page, images, audio clips and streams. The browser's own part, documents and status, is
 * left to the subclass.
 */
public abstract class ActivatorAppletContext implements AppletContext {

    /**
     * The viewer this context serves, set by the viewer itself.
     */
    AppletViewer viewer;

    private Hashtable streams = new Hashtable();

    /**
     * The applet of the same page whose name parameter is the given name, case-blind.
     */
    public Applet getApplet(String name) {
	// viewers holds every open viewer of every page; only those on this viewer's page count.
	Enumeration e = AppletViewer.viewers.elements();
	while (e.hasMoreElements()) {
	    AppletViewer v = (AppletViewer) e.nextElement();
	    // A viewer with no name parameter never matches.
	    if (onSamePage(v) && name.equalsIgnoreCase(v.getParameter("name")))
		return v.getApplet();
	}
	return null;
    }

    /**
     * The applets of the same page that are loaded.
     */
    public Enumeration getApplets() {
	Vector applets = new Vector();
	Enumeration e = AppletViewer.viewers.elements();
	while (e.hasMoreElements()) {
	    AppletViewer v = (AppletViewer) e.nextElement();
	    // Viewers whose applet is not loaded yet are left out.
	    if (onSamePage(v) && v.getApplet() != null)
		applets.addElement(v.getApplet());
	}
	return applets.elements();
    }

    /**
     * Pages are compared as URL text. When this viewer has no document base, no viewer is on the
     * same page, not even this one.
     */
    private boolean onSamePage(AppletViewer v) {
	URL page = viewer.getDocumentBase();
	return page != null && page.toString().equals(String.valueOf(v.getDocumentBase()));
    }

    public Image getImage(URL url) {
	return Toolkit.getDefaultToolkit().getImage(url);
    }

    public AudioClip getAudioClip(URL url) {
	return Applet.newAudioClip(url);
    }

    public void setStream(String key, InputStream stream) {
	// Hashtable takes no null value, so a null stream removes the key.
	if (stream == null)
	    streams.remove(key);
	else
	    streams.put(key, stream);
    }

    public InputStream getStream(String key) {
	return (InputStream) streams.get(key);
    }

    public Iterator getStreamKeys() {
	return streams.keySet().iterator();
    }
}
