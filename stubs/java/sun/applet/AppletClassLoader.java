/*
 * Stand-in for the JDK internal class sun.applet.AppletClassLoader, which today's JDK no longer
 * has: the class loader of one applet, over its code base and the jars of its archive list.
 */
package sun.applet;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;

public class AppletClassLoader extends URLClassLoader {

    /**
     * The code base comes first, then each jar of the comma separated archive list, taken
     * relative to the code base. The plug-in's own classes come from the parent.
     */
    public AppletClassLoader(URL codebase, String archive) throws MalformedURLException {
	super(new URL[] { codebase }, AppletClassLoader.class.getClassLoader());
	if (archive != null) {
	    StringTokenizer st = new StringTokenizer(archive, ",");
	    while (st.hasMoreTokens()) {
		addURL(new URL(codebase, st.nextToken().trim()));
	    }
	}
    }
}
