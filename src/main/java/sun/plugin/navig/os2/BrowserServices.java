package sun.plugin.navig.os2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheResponse;
import java.net.CookieHandler;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ResponseCache;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The browser's services to applets' connections, joined through the JDK's own hooks: its
 * cookies, its proxy for each URL, the old navigators' cache, and https, which the browser reads
 * itself. Each request goes through Worker.
 */
class BrowserServices {

    /**
     * Set up once at start. The browser is asked for proxies only when it chooses them itself
     * (types 2 and 3); manual proxies are set by AppletViewer.initEnvironment. Worker asks for
     * cache files only of the old navigators.
     */
    static void install(int proxyType) {
	// To be called once: URL.setURLStreamHandlerFactory throws an Error the second time in a VM.
	CookieHandler.setDefault(new Cookies());
	// For other types the JDK's selector stays, and it reads the proxy properties.
	if (proxyType == 2 || proxyType == 3)
	    ProxySelector.setDefault(new Proxies());
	ResponseCache.setDefault(new Cache());
	// The factory answers only for https, so every other protocol keeps the JDK's handler.
	URL.setURLStreamHandlerFactory(new Https());
    }

    /**
     * The Cookie header comes from the browser, and every Set-Cookie goes to it.
     */
    private static class Cookies extends CookieHandler {
	public Map get(URI uri, Map requestHeaders) {
	    Map headers = new HashMap();
	    String cookie = Worker.findCookieForURL(uri.toString());
	    // There is no Cookie header when the browser has none or gives an empty one.
	    if (cookie != null && cookie.length() > 0)
		headers.put("Cookie", Collections.singletonList(cookie));
	    return headers;
	}

	public void put(URI uri, Map responseHeaders) {
	    Iterator names = responseHeaders.keySet().iterator();
	    while (names.hasNext()) {
		String name = (String) names.next();
		// Names are case-blind. The status line's key is null and is passed over.
		if (name == null || !name.equalsIgnoreCase("Set-Cookie"))
		    continue;
		Iterator values = ((List) responseHeaders.get(name)).iterator();
		while (values.hasNext())
		    Worker.setCookieForURL(uri.toString(), (String) values.next());
	    }
	}
    }

    /**
     * The browser's answer for a URL is "DIRECT", "PROXY host:port" or "SOCKS host:port", or
     * several of them separated by ";", to be tried in turn.
     */
    private static class Proxies extends ProxySelector {
	public List select(URI uri) {
	    Vector proxies = new Vector();
	    String answer = Worker.getProxySettings(uri.toString());
	    // No answer from the browser means a direct connection.
	    StringTokenizer st = new StringTokenizer((answer == null) ? "DIRECT" : answer, ";");
	    while (st.hasMoreTokens()) {
		String entry = st.nextToken().trim();
		Proxy.Type type = Proxy.Type.DIRECT;
		// Any entry but PROXY or SOCKS, unknown words included, counts as direct.
		if (entry.startsWith("PROXY "))
		    type = Proxy.Type.HTTP;
		else if (entry.startsWith("SOCKS "))
		    type = Proxy.Type.SOCKS;
		if (type == Proxy.Type.DIRECT) {
		    proxies.addElement(Proxy.NO_PROXY);
		    continue;
		}
		// "PROXY " and "SOCKS " are both 6 characters. "PROXY p:8080" gives an HTTP proxy p on
		// port 8080, resolved only when connecting.
		String address = entry.substring(6).trim();
		int colon = address.lastIndexOf(':');
		proxies.addElement(new Proxy(type, InetSocketAddress.createUnresolved(
		    address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)))));
	    }
	    // ProxySelector must answer with at least one entry, so an empty answer means direct.
	    if (proxies.isEmpty())
		proxies.addElement(Proxy.NO_PROXY);
	    return proxies;
	}

	public void connectFailed(URI uri, SocketAddress address, IOException e) {
	    // Only traced; the list that select gave stays as it was.
	    Plugin.trace("Connection to " + uri + " through " + address + " failed: " + e);
	}
    }

    /**
     * A file of the browser's cache stands for the response; without one the network is used.
     */
    private static class Cache extends ResponseCache {
	public CacheResponse get(URI uri, String method, Map requestHeaders) throws IOException {
	    final String path = Worker.getCacheFileForURL(uri.toString());
	    // Only a non-empty path counts; otherwise the JDK goes to the network.
	    if (path == null || path.length() == 0)
		return null;
	    return new CacheResponse() {
		public Map getHeaders() {
		    Map headers = new HashMap();
		    // The null key holds the status line, so a cached file always answers 200 with no
		    // other headers.
		    headers.put(null, Collections.singletonList("HTTP/1.0 200 OK"));
		    return headers;
		}

		public InputStream getBody() throws IOException {
		    // The file is opened again at every call.
		    return new FileInputStream(path);
		}
	    };
	}

	public java.net.CacheRequest put(URI uri, URLConnection connection) {
	    // Responses are never stored through here.
	    return null;
	}
    }

    /**
     * https URLs are read by the browser. What is written to a connection is posted, and the
     * browser's reply is what is read; else the URL is fetched and read piece by piece, with the
     * connection as the key of its stream.
     */
    private static class Https extends URLStreamHandler implements URLStreamHandlerFactory {
	public URLStreamHandler createURLStreamHandler(String protocol) {
	    return protocol.equals("https") ? this : null;
	}

	protected URLConnection openConnection(URL url) {
	    return new URLConnection(url) {
		private ByteArrayOutputStream body;
		private InputStream in;

		public void connect() {
		    // Nothing goes to the network here; the request is made in getInputStream.
		    connected = true;
		}

		public OutputStream getOutputStream() {
		    // Once a body exists the connection posts. Every call hands out the same in-memory
		    // buffer, so bytes written after the read are not sent.
		    if (body == null)
			body = new ByteArrayOutputStream();
		    return body;
		}

		public synchronized InputStream getInputStream() throws IOException {
		    // The request is made once, and later calls return the same stream.
		    if (in != null)
			return in;
		    connect();
		    if (body != null) {
			byte[] out = body.toByteArray();
			// The connection itself is the key the browser ties the request to.
			byte[] reply = Worker.postHttps(this, url.toString(), out, out.length);
			if (reply == null)
			    throw new IOException("No reply to the https post of " + url);
			in = new ByteArrayInputStream(reply);
		    } else {
			// The stream reads what the browser fetched under the same key.
			Worker.getHttps(this, url.toString());
			in = new HttpsStream(this);
		    }
		    return in;
		}
	    };
	}
    }

    private static class HttpsStream extends InputStream {
	private Object key;

	HttpsStream(Object key) {
	    this.key = key;
	}

	public int read() throws IOException {
	    byte[] b = new byte[1];
	    // The mask makes byte 0xff read as 255, leaving -1 for the end.
	    return (read(b, 0, 1) < 0) ? -1 : (b[0] & 0xff);
	}

	public int read(byte[] b, int off, int len) throws IOException {
	    try {
		return Worker.readHttpsURL(key, b, off, len);
	    } catch (NullPointerException e) {
		// getHttps keeps no stream when its request failed.
		throw new IOException("No https reply");
	    }
	}

	public int available() {
	    return Worker.bytesAvailable(key);
	}

	public void close() {
	    Worker.closeStream(key);
	}
    }
}
