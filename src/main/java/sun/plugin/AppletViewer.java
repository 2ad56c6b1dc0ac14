package sun.plugin;

import java.applet.AppletContext;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import sun.applet.AppletPanel;

/**
 * The viewer of one applet or bean on a page: its parameters, its document and code base and
 * its context, over the life cycle that AppletPanel runs.
 */
public class AppletViewer extends AppletPanel {

    /**
     * When false, viewers are made but no applet is ever loaded.
     */
    public static boolean javaEnabled = true;

    /**
     * The viewers from construction to close, for the contexts' getApplet and getApplets.
     */
    static Vector viewers = new Vector();

    /**
     * The bean a beans viewer shows; null for an applet.
     */
    Object bean;

    private ActivatorAppletContext context;
    private Hashtable params = new Hashtable();
    private URL documentBase;
    private URL codeBase;

    /**
     * The context is bound to this viewer, and the viewer stays in viewers until onClose.
     */
    public AppletViewer(ActivatorAppletContext context) {
	this.context = context;
	context.viewer = this;
	viewers.addElement(this);
    }

    /**
     * Names are case-blind; a value is kept as given and read back as text.
     */
    public void setParameter(String name, Object value) {
	// Locale.ENGLISH keeps the lower-casing the same under every default locale.
	params.put(name.toLowerCase(Locale.ENGLISH), value);
    }

    public String getParameter(String name) {
	Object value = params.get(name.toLowerCase(Locale.ENGLISH));
	return (value == null) ? null : value.toString();
    }

    public void setDocumentBase(URL url) {
	documentBase = url;
    }

    public URL getDocumentBase() {
	return documentBase;
    }

    /**
     * The code base is the codebase parameter taken against the document base, else the
     * document's own folder.
     */
    public void initProperties() {
	String base = getParameter("codebase");
	if (base == null) {
	    base = ".";
	} else if (!base.endsWith("/")) {
	    base += "/";
	}
	try {
	    codeBase = new URL(documentBase, base);
	} catch (MalformedURLException e) {
	    // On failure codeBase keeps its earlier value, which is null at first.
	    System.err.println("Bad code base " + base + ": " + e);
	}
    }

    public URL getCodeBase() {
	return codeBase;
    }

    public AppletContext getAppletContext() {
	return context;
    }

    /**
     * The bean for a beans viewer, else the applet.
     */
    public Object getViewedObject() {
	return (bean != null) ? bean : getApplet();
    }

    /**
     * Stops, destroys and disposes the applet, waiting at most timeout milliseconds for it.
     */
    public void onClose(int timeout) {
	// The events go in life-cycle order to the applet's thread. join waits for that thread, and a
	// timeout of 0 waits without limit.
	sendEvent(APPLET_STOP);
	sendEvent(APPLET_DESTROY);
	sendEvent(APPLET_DISPOSE);
	sendEvent(APPLET_QUIT);
	try {
	    if (handler != null)
		handler.join(timeout);
	} catch (InterruptedException e) {
	}
	// The viewer is removed even when the thread is still running after the timeout.
	viewers.removeElement(this);
    }

    /**
     * Applies the browser's proxy settings to applets' connections. Only manual proxies (type 1)
     * are set here, as the JDK's own proxy properties: proxyInfo is "http=host:port;...", with
     * "socks=host:port" or a bare socks host, and proxyOverrides "*a.com,*b.org" lists the hosts
     * that are reached directly.
     */
    public static void initEnvironment(int proxyType, String proxyInfo, String proxyOverrides) {
	if (proxyType != 1)
	    return;
	// E.g. "http=p:8080;socks=s:1080" sets http.proxyHost p, http.proxyPort 8080, socksProxyHost s
	// and socksProxyPort 1080.
	StringTokenizer st = new StringTokenizer(proxyInfo, ";");
	while (st.hasMoreTokens()) {
	    String entry = st.nextToken().trim();
	    int eq = entry.indexOf('=');
	    String protocol = (eq < 0) ? "socks" : entry.substring(0, eq);
	    String address = entry.substring(eq + 1);
	    String prefix = protocol.equals("socks") ? "socksProxy" : protocol + ".proxy";
	    int colon = address.lastIndexOf(':');
	    // Without a colon only the host is set, and the port stays the JDK default.
	    if (colon < 0) {
		System.setProperty(prefix + "Host", address);
	    } else {
		System.setProperty(prefix + "Host", address.substring(0, colon));
		System.setProperty(prefix + "Port", address.substring(colon + 1));
	    }
	}
	// The JDK separates these hosts with "|": "*a.com,*b.org" becomes "*a.com|*b.org".
	String direct = proxyOverrides.replace(',', '|');
	System.setProperty("http.nonProxyHosts", direct);
	System.setProperty("ftp.nonProxyHosts", direct);
	System.setProperty("socksNonProxyHosts", direct);
    }
}
