package sun.plugin.navig.os2;

import java.applet.Applet;
import java.util.Enumeration;

/**
 * Applet context for the beans viewer.
 */

class Os2BeansContext extends Os2AppletContext {
    
    Os2BeansContext(int pluginIndex) {
	super(pluginIndex); 
    }
    

    /* 
     * Bean Viewer should have its own context.  The default implementation
     * of getApplet and getApplets will cause problems for the beans containers.
     */
    public Applet getApplet(String name) {
	return null;
    }

    public Enumeration getApplets() {
	return null;
    }

}
