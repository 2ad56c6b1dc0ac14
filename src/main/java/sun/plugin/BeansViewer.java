package sun.plugin;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.Beans;
import java.io.IOException;

import sun.applet.AppletClassLoader;

/**
 * Shows a JavaBean where an applet would be.
 */
public class BeansViewer {

    /**
     * Instantiates the bean named by the viewer's code parameter and returns an Applet that
     * holds it; the bean's parent is that Applet, and the viewer keeps the bean as its viewed
     * object.
     */
    public static Applet createJavaBeanComponent(AppletViewer viewer, AppletClassLoader loader) throws ClassNotFoundException, IOException {
	String code = viewer.getParameter("code");
	// ".class" is 6 characters: "pkg/Bean.class" becomes "pkg/Bean", then "pkg.Bean".
	if (code.endsWith(".class")) {
	    code = code.substring(0, code.length() - 6);
	}
	// Beans.instantiate first looks for a serialized form under that name, then for the class.
	Object bean = Beans.instantiate(loader, code.replace('/', '.'));
	Applet holder = new Applet();
	holder.setLayout(new BorderLayout());
	// A bean that is not a Component fails here, before the viewer keeps it.
	holder.add((Component) bean, BorderLayout.CENTER);
	viewer.bean = bean;
	return holder;
    }
}
