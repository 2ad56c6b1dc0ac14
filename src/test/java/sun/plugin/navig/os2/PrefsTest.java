/*
 * Checks how Plugin reads proxy settings from each Navigator version's prefs file, and how
 * AppletViewer turns a manual proxy list into the default ProxySelector. read writes
 * target/prefs/prefs.js, or leaves it deleted when prefs is null, and sets Plugin's static fields
 * by reflection. It then calls readProxyInfo and joins type, info, overrides and messages into one
 * string separated by spaces.
 */
package sun.plugin.navig.os2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

import org.junit.jupiter.api.Test;

import sun.plugin.AppletViewer;

/** NETSCAPE_USER_HOME is target/prefs, as the build sets it for the tests. */
class PrefsTest {

    private static Object read(int navigVersion, String prefs) throws Exception {
	File file = new File("target/prefs/prefs.js");
	file.getParentFile().mkdirs();
	// Deleting first means a null prefs gives a missing file, as the Navigator 4 case without a
	// file needs.
	file.delete();
	if (prefs != null) {
	    FileWriter w = new FileWriter(file);
	    w.write(prefs);
	    w.close();
	}
	set("navig_version", new Integer(navigVersion));
	set("messages", "");
	new Plugin().readProxyInfo();
	return get("proxyType") + " " + get("proxyInfo") + " " + get("proxyOverrides") + " " + get("messages");
    }

    private static Field field(String name) throws Exception {
	Field f = Plugin.class.getDeclaredField(name);
	f.setAccessible(true);
	return f;
    }

    private static void set(String name, Object value) throws Exception { field(name).set(null, value); }

    private static Object get(String name) throws Exception { return field(name).get(null); }

    @Test
    void proxySettingsAreReadFromEachNavigatorsPrefs() throws Exception {
	// For Navigator 3, empty entries are dropped: GOPHER_PROXY and the blank NO_PROXY item add
	// nothing, and each override gets a leading *.
	assertEquals("1 http=h:8080;ftp=f:21;s *a.com,*b.org ",
		     read(3, "PROXY_MODE: 1\nHTTP_PROXY: h:8080\nFTP_PROXY: f:21\nGOPHER_PROXY:\nSOCKS_HOST: s\nNO_PROXY: a.com, ,b.org\n"));
	assertEquals("0   " + Plugin.getMessage("no_autoconfig_on_ns3") + "\n", read(3, "PROXY_MODE: 2\n"));
	assertEquals("1 http=h:8080;socks=s:1080 *a.com ",
		     read(4, "user_pref(\"network.proxy.type\", 1);\nuser_pref(\"network.proxy.http\", \"h\");\n"
			  + "user_pref(\"network.proxy.http_port\", 8080);\nuser_pref(\"network.hosts.socks_server\", \"s\");\n"
			  + "user_pref(\"network.hosts.socks_serverport\", 1080);\nuser_pref(\"network.proxy.no_proxies_on\", \"a.com\");\n"));
	assertEquals("2   ", read(4, "user_pref(\"network.proxy.type\", 2);\n"));
	// Navigator 5 without a prefs file reports type 3, while Navigator 4 without one reports 0 and
	// the read error.
	assertEquals("3   ", read(5, null));
	String missing = (String) read(4, null);
	assertTrue(missing.startsWith("0   " + Plugin.getMessage("bad_read_ns_props") + "java.io.FileNotFoundException"), missing);
    }

    @Test
    void tracingGoesOnWithoutATraceFile() throws Exception {
	// As main leaves it when plugin_java.trace cannot be created.
	set("tracing", Boolean.TRUE);
	try {
	    Plugin.error("Could not create plugin_java.trace");
	    Plugin.trace("still tracing");
	} finally {
	    set("tracing", Boolean.FALSE);
	}
    }

    @Test
    void manualProxiesApplyToAllButTheOverrides() throws Exception {
	AppletViewer.initEnvironment(1, "http=127.0.0.1:3128;ftp=f:21", "*a.com,*b.org");
	ProxySelector selector = ProxySelector.getDefault();
	assertEquals(Proxy.NO_PROXY, selector.select(new URI("http://www.b.org/x")).get(0));
	Proxy proxy = (Proxy) selector.select(new URI("http://c.org/x")).get(0);
	assertEquals(Proxy.Type.HTTP, proxy.type());
	assertEquals("127.0.0.1:3128", proxy.address().toString().replace("/<unresolved>", ""));
    }
}
