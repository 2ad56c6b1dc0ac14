/*
 * Viewer variant for a JavaBean. It uses Os2BeansContext and builds its component through
 * BeansViewer.createJavaBeanComponent instead of instantiating an applet class.
 */
package sun.plugin.navig.os2;

import java.applet.Applet;
import java.io.IOException;

import sun.applet.AppletClassLoader;
import sun.plugin.BeansViewer;

public class Os2BeansViewer extends Os2AppletViewer {
    
    Os2BeansViewer(int pluginIndex) {
	super(new Os2BeansContext(pluginIndex));
    }
    protected Applet createApplet(AppletClassLoader cl) throws ClassNotFoundException, IllegalAccessException, IOException, InstantiationException, InterruptedException {
	return BeansViewer.createJavaBeanComponent(this,cl);
    }
    
}
