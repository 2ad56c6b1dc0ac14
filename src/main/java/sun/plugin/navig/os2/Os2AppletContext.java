/*
 * Applet context tied to one plugin index. Document navigation and status text go to Worker with
 * that index. getJSObject returns a JavaScript bridge chosen by the Navigator version, but only
 * after setMayScript(true) has been called; otherwise it returns null.
 */
package sun.plugin.navig.os2;

import java.net.URL;

import netscape.javascript.JSObject;

import sun.plugin.ActivatorAppletContext;
import sun.plugin.javascript.JSContext;
import sun.plugin.javascript.navig.Window;

public class Os2AppletContext extends ActivatorAppletContext implements JSContext {
    private int pluginIndex;
    
    Os2AppletContext(int pluginIndex) {
	super();
	this.pluginIndex = pluginIndex;
    }
    
    public void showDocument(URL url) {
	// A one-argument showDocument always targets the "_top" window.
	showDocument(url, "_top");
    }

    public void showDocument(URL url, String targetWindow) {
	Worker.showDocument(pluginIndex, url, targetWindow);
    }

    public void showStatus(String status) {
	Worker.showStatus(pluginIndex, status);
    }

    void setMayScript(boolean mayScript) {
	this.mayScript = mayScript;
    }

    private boolean mayScript = false;

    public JSObject getJSObject() {
	int navigVersion = Plugin.getNavigVersion();
	if (mayScript) {
	    // Versions above 4 get the navig5 JSObject, versions below 4 the plain Window, and exactly
	    // 4 the navig4 Window; for example, version 3 yields Window(pluginIndex).
	    if (navigVersion > 4) {
		return new sun.plugin.javascript.navig5.JSObject(pluginIndex);
	    } else if (navigVersion < 4) {
	        return new Window(pluginIndex);
	    }
	    else
	        return new sun.plugin.javascript.navig4.Window(pluginIndex);
	}
	return null;
    }
}
