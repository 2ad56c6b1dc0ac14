/*
 * Bridges Java code to a plugin process over a pair of data streams: each message is an int code,
 * a short id and length-prefixed fields, announced through the native sendRequest. Status,
 * document, script, cookie-setting and top-window messages are sent without waiting. Proxy, cache,
 * cookie and HTTPS requests share one slot: enterRequest claims it, waitForResponse blocks on the
 * Worker class monitor until a callback stores the answer and calls responseIsReady, and
 * clearRequest frees it. HTTPS replies are kept per key in table and read back in pieces like a
 * socket stream.
 */
package sun.plugin.navig.os2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public class Worker {
    /**
     * Answer fields filled by the callbacks (setCookieString, setCacheFile, setHttpsReply,
     * setHttpsPostReply) and read by the waiting request after responseIsReady has run.
     */
    private static String cookieString = null;
    private static String cacheFile = null;
    private static byte httpsReply[] = null;
    /**
     * Maps a caller's key to a hashnode holding one HTTPS reply and its read position; created by
     * the constructor, so a Worker must exist before getHttps is used.
     */
    private static Hashtable table = null;
    private static byte httpsPostReply[] = null;
    /**
     * Set by the constructor; every method that writes a message needs them in place.
     */
    private static DataOutputStream data_out;
    private static DataInputStream data_in;
    /**
     * Proxy answers keyed protocol:host:port; null until proxmapReady runs (or getProxySettings
     * creates it when getNavigVersion is 5), and getProxySettings waits while it is null.
     */
    private static Hashtable proxmap;
    /**
     * Incremented for each pushed message; its value is the last argument of every sendRequest
     * call.
     */
    private static int count;
    /**
     * Message codes written as the first int of each message.
     */
    public static final int JAVA_PLUGIN_SHOW_STATUS = 0xf60001;
    public static final int JAVA_PLUGIN_SHOW_DOCUMENT = 0xf60002;
    public static final int JAVA_PLUGIN_FIND_PROXY = 0xf60003;
    public static final int JAVA_PLUGIN_FIND_COOKIE = 0xf60004;
    public static final int JAVA_PLUGIN_CACHE_URL = 0xf60005;
    public static final int JAVA_PLUGIN_JAVASCRIPT_REQUEST = 0xf60006;
    public static final int JAVA_PLUGIN_GET_HTTPS = 0xf60007;
    public static final int JAVA_PLUGIN_POST_HTTPS = 0xf60008;
    public static final int JAVA_PLUGIN_SET_COOKIE = 0xf60009;
    public static final int JAVA_PLUGIN_TOPWINDOW = 0xf6000a;
    public static final int JAVA_PLUGIN_WORKER_TERMINATE = 1;

    private static String requestName;
    /**
     * Slot states: IDLE, then IN_PROGRESS (enterRequest), then RESPONSE_IS_READY (responseIsReady)
     * or REQUEST_ABRUPTLY_TERMINATED (terminateAbruptly), then IDLE again (clearRequest).
     */
    private static final int REQUEST_IDLE = 1;
    private static final int REQUEST_IN_PROGRESS = 2;
    private static final int RESPONSE_IS_READY = 3;
    private static final int REQUEST_ABRUPTLY_TERMINATED = 4;
    private static int requestStatus = REQUEST_IDLE;


    /**
     * The streams go into static fields, so the last Worker built decides where every later
     * message goes; table is replaced, dropping any open HTTPS streams.
     */
    Worker(DataInputStream d_in, DataOutputStream d_out) {
        Plugin.trace("Worker constructor");

        data_out = d_out;
        data_in = d_in;
        table = new Hashtable();
    }

    /**
     * Wakes a request blocked in waitForResponse with the termination flag; see terminateAbruptly.
     */
    synchronized static void terminateRequestAbruptly() {
        Plugin.trace("Worker - terminateRequestAbruptly");

        terminateAbruptly();
    }

    /**
     * Flushes the bytes already written, then signals the plugin window with the new count, so the
     * whole message has left the buffer before the plugin is told. If sendRequest returns false
     * the slot is cleared and an IOException thrown, which each caller handles in its catch block.
     */
    private synchronized  static void pushRequest(String reqName) throws IOException{
        data_out.flush();

        count++;

        Plugin.trace("Worker pushRequest:" + reqName);

        if (!sendRequest(Plugin.getEventWindowID(), "java_plugin_work", "" +(count))) {
            Plugin.trace("Worker pushRequest: - no plugin window " + reqName);
            clearRequest();
            throw new IOException("Plugin Request Terminated");
        }
    }

    /**
     * Writes the length as an int, then one byte per char keeping only its low eight bits; a
     * 3-char string gives 4 length bytes then 3 bytes, 7 in all. A null string throws
     * NullPointerException.
     */
    private synchronized static void writeString(String s) throws IOException {

        Plugin.trace("Worker Writestring - "+ s);
        data_out.writeInt(s.length());
        for (int i=0; i < s.length(); i++){
            char c = s.charAt(i);
            data_out.writeByte(c);
        }
    }

    /**
     * Same layout as writeString: int length, then each byte unchanged.
     */
    private synchronized static void writeByteArr(byte b[]) throws IOException {
        Plugin.trace("Writebytearr");

        data_out.writeInt(b.length);
        for (int i=0; i < b.length; i++) {
            data_out.writeByte(b[i]);
        }
    }

    /**
     * Fire-and-forget: takes no slot and awaits no reply; a failed write or signal is only
     * reported through Plugin.error.
     */
    synchronized static void showDocument(int id, URL url, String target){
        try{
            Plugin.trace("In showDocument--" + " url = " + url.toString() + 
					 " target = " + target);

            data_out.writeInt(JAVA_PLUGIN_SHOW_DOCUMENT);
            data_out.writeShort(id);                             
            writeString("" + url);
            writeString(target);
                             			
            pushRequest("showDocument");
        } catch (IOException e) {
            Plugin.error("java process showDocument: write to parent failed" + 
                       "\nException: " + e.toString());
        }
    }

    synchronized static void showStatus(int id, String msg){
        Plugin.trace("Worker: showStatus - message = " + msg);
        try {
            if (!Plugin.isPluginAlive())
                return;
            
            // A null message goes out as an empty string, since writeString needs a non-null
            // value.
            if (msg == null)
                msg = "";
            
            data_out.writeInt(JAVA_PLUGIN_SHOW_STATUS);
            data_out.writeShort(id);
            writeString(msg);
            pushRequest("showstatus:" + msg);

        }
        catch (IOException e){
            Plugin.error("java process show status: write to parent failed"+
                          "\nException: " + e.toString());
        }
    }

    /**
     * Answers from proxmap when the key is cached, otherwise asks the plugin and reads the entry
     * addProxyMapping stores. Returns null on a bad URL, an I/O failure or an interrupt.
     */
    synchronized static String getProxySettings(String url)
    {
        try {
            URL realUrl = new URL(url);

            // With getNavigVersion 5 the map is made here instead of waiting for proxmapReady.
            if ((proxmap == null) && (Plugin.getNavigVersion() == 5)) {
                proxmap = new Hashtable();
            }

            Plugin.trace("getProxySettings rawURL =" + url);

            //Is it ready yet???
            while (proxmap == null) {
                Plugin.trace("getProxySettings. Looking for proxmap.");

		        // wait releases the Worker class lock, which lets proxmapReady run and notify.
		        Worker.class.wait();
            } 

            String proxy;
            String key = (realUrl.getProtocol() + ":" + 
                         realUrl.getHost() + ":" + realUrl.getPort());
		    
            Plugin.trace("getProxySettings. Using key:" + key);
            
            if ((proxy = (String)(proxmap.get(key))) != null) {
                Plugin.trace("Retrieving cached proxy:" + proxy);

                return proxy;
            }

            // The slot is claimed only on a cache miss.
            enterRequest("Proxy");
            data_out.writeInt(JAVA_PLUGIN_FIND_PROXY);
            data_out.writeShort(-1);    /* no id */
            writeString(url);
            writeString(realUrl.getHost());
            pushRequest("FindProxy");

            // Blocks until addProxyMapping stores the entry and marks the response ready;
            // terminateAbruptly turns this into an IOException.
            waitForResponse("Proxy");

            proxy = (String)(proxmap.get(key));

            clearRequest();

            return proxy;
        }
        catch (MalformedURLException e) {
            System.err.println("Bad URL in getProxySettings: " + url);
        }
        catch (IOException e) {
            System.err.println("getProxySettings: IO error on plugin");
            // Only this request's own slot is cleared: a bad URL or an interrupt comes before
            // enterRequest, while another request may hold the slot.
            clearRequest();
        }
        catch (InterruptedException e) {
            System.err.println("getProxySettings interrupted");
        }

        return null;
    }

    /**
     * Creates a new empty map, so a repeated call drops all cached proxies, and wakes
     * getProxySettings callers waiting for it.
     */
    synchronized static void proxmapReady()
    {
        Plugin.trace("proxymapReady");

        proxmap = new Hashtable();
        Worker.class.notifyAll(); 
    }

    /**
     * Callback for a proxy answer: stores proxy under the key getProxySettings computes and
     * releases the waiter. proxmap must already exist. On a bad URL nothing is stored or
     * signalled.
     */
    synchronized static void addProxyMapping(String url, String proxy)
    {
        try {
            Plugin.trace("addProxyMapping for URL =" + url + " proxy = " +
						 proxy);
            URL realUrl = new URL(url);

            String key = (realUrl.getProtocol() + ":" + 
						  realUrl.getHost() + ":" + realUrl.getPort());

            proxmap.put(key, proxy);

        	responseIsReady("Proxy");
        }
		catch (MalformedURLException e) {
			System.err.println("Bad URL in getting proxy: " + url);
		}
    }

    /**
     * Fire-and-forget like showDocument; only the expression text follows the code and id.
     */
    synchronized static void sendJSRequest(int id, String expr)
    {
        try {
            Plugin.trace("sendJSRequest expr = " + expr);

            data_out.writeInt(JAVA_PLUGIN_JAVASCRIPT_REQUEST);
            data_out.writeShort(id);
            writeString(expr);
            pushRequest("JS Request");
        }
		catch (IOException e){
			System.err.println("sendJSRequest: io error in Plugin " + e);
		}
    }

    /**
     * Only when isOldNavigator is true is a request made; otherwise null comes back at once. The
     * answer comes from setCacheFile and may itself be null.
     */
    synchronized static String getCacheFileForURL(String url) throws IOException 
    {
        Plugin.trace("Worker.getCacheFileForURL:" + url);
        
        if (!Plugin.isOldNavigator()) {
            return null;
        }

        enterRequest("Cache");

        String ret;
        try {
            /* We may get a spurious notifyAll */
            cacheFile = null;

            data_out.writeInt(JAVA_PLUGIN_CACHE_URL);
            data_out.writeShort(-1);    /* no id */
            writeString(url);
            pushRequest("getCache");


            waitForResponse("Cache");

            ret = cacheFile;
        }
        finally {
            // Also when a write fails, or every later request would wait for good.
            clearRequest();
        }

        if (ret == null)
            Plugin.trace(" Worker: No cache file");
        else
            Plugin.trace(" Worker: Got cache file:" + cacheFile);

        return ret;
    }

    /**
     * Callback answering getCacheFileForURL.
     */
    synchronized static void setCacheFile(String cacheFile)
    {
        Plugin.trace("setCacheFile = " + cacheFile);

        Worker.cacheFile = cacheFile;

        responseIsReady("Cache");
    }

    /**
     * Same round trip as getCacheFileForURL, answered by setCookieString. An IOException,
     * including termination, falls through to clear the slot and return null.
     */
    synchronized static String findCookieForURL(String url)
    {
        Plugin.trace("Worker.findCookieForURL: " + url);

        try {
            enterRequest("Cookie");

            /* We may get a spurious notifyAll */
            cookieString = null;

            data_out.writeInt(JAVA_PLUGIN_FIND_COOKIE);
            data_out.writeShort(-1);    /* no id */
            writeString(url);
            pushRequest("FindCookie");

            waitForResponse("Cookie");

            String ret = cookieString;

            clearRequest();

            Plugin.trace(" Got cookie string:" + ret);

            return ret;
        }
        catch (IOException e) {
            System.err.println("IOException in findCookieURL");
        }
        System.err.println("Bad termination of cookie request!");
        
        clearRequest();
        
        return null;
    }

    /**
     * Fire-and-forget; returns null in every case.
     */
    public synchronized static String setCookieForURL(String url, String cookie){
        Plugin.trace("Worker.setCookieForURL: " + url + "=" + cookie);

        try{
            data_out.writeInt(JAVA_PLUGIN_SET_COOKIE);
            data_out.writeShort(-1);
            writeString(""+url);
            writeString(""+cookie);
            pushRequest("setCookie");
            
        }catch (IOException e){
            Plugin.error("java process setCookie: write to parent failed"+
                          "\nException: " + e.toString());
        }
        return null;
    }

    /**
     * Callback answering findCookieForURL.
     */
    synchronized static void setCookieString(String cookieString)
    {
        Plugin.trace("setCoolieString = " + cookieString);
        
        Worker.cookieString = cookieString;
        
        responseIsReady("Cookie");
    }

    /**
     * The message holds the code, the short id, then topWindowID as a full int.
     */
    synchronized static void sendTopWindow(int id, int topWindowID)
    {
        try {
            data_out.writeInt(JAVA_PLUGIN_TOPWINDOW);
            data_out.writeShort(id);
            data_out.writeInt(topWindowID);
            pushRequest("sendTopWindow");
        }
		catch(IOException e){
			Plugin.error("IOException in sendTopWindow" + e.toString());
		}
    }

    /**
     * Sends a POST request through the plugin and returns a byte[] containing 
     * the reply from the HTTPS server
     *
     * @param key Key to use to create this URL Connection in the table
     * @param urlStr URL to retrieve
     * @param out contents of the post
     * @return The reply from HTTPS server as a byte array
     */
    synchronized static byte[] postHttps(Object key, String urlStr, 
                                          byte[] out, int curren) {
        Plugin.trace("Worker.postHttps: " + urlStr);
        byte[] ret = null;

        // Returns before the try, whose finally would clear another request's slot.
        if (!Plugin.isPluginAlive()) {
            return null;
        }

        try {
            enterRequest("postHttps");
            data_out.writeInt(JAVA_PLUGIN_POST_HTTPS);
            data_out.writeShort(-1);    /* no id */
            writeString(urlStr);

            writeByteArr(out);
            // curren travels after the body as a plain int.
            data_out.writeInt(curren);
            
            pushRequest("postHttps");
            
            waitForResponse("postHttps");

            ret = httpsPostReply;
            // Reset so a later call cannot return this reply again; the return still runs the
            // finally, freeing the slot.
            httpsPostReply = null;

            return ret;
        } catch (IOException e) {
            // ret is still null here, so null is returned.
            Plugin.error("IOException in postHttpsURL"+ e.toString());
        } finally {
            clearRequest();
        }


        return ret;
    }
    
    /**
     * Requests the plugin to retrieve a specified https url. 
     *
     * @param key to the hashtable for the https stream.
     */
    synchronized static void getHttps(Object key, String urlStr) {
        Plugin.trace("Worker.getHttps: " + urlStr);

        // Returns before the try, whose finally would clear another request's slot.
        if (!Plugin.isPluginAlive()) {
            return;
        }

        try {
            /* Retrieve Url from the plugin 
             * reply byte[] filled in by setHttpsReply
             */
            
            Plugin.trace("getHttps - url = " + urlStr);

            enterRequest("getHttps");
            
            data_out.writeInt(JAVA_PLUGIN_GET_HTTPS);
            data_out.writeShort(-1);    /* no id */
            writeString(urlStr);

            pushRequest("getHttps:" + urlStr);
            
            // Once setHttpsReply has run, the reply is copied into a new hashnode at position 0,
            // replacing any stream already stored under key.
            waitForResponse("getHttps");

            /* Put the hashnode into the hashtable */
            table.put(key, new hashnode(httpsReply, 0));
 	       
        } catch (IOException e) {
            System.err.println("getHttps: IO Error on plugin");
            e.printStackTrace();
        }
        finally {
            clearRequest();
        }
 
    }
    
    /**
     * readHTTPSURL -- reads https data from plugin as if its
     * coming from a socket
     *
     * @param key to the hashtable for the https stream.
     * @param b byte array in client's stream
     * @param off offset to store bytes at
     * @param len length requested
     * @return number of bytes read
     */
    
    synchronized static int readHttpsURL(Object key, byte[] b, int off, int len) {        
        Plugin.trace("Worker.readHttpsURL: offset=" + off + " len=" + len);

        /* Get Reply byte array and seek position from hashtable */
        hashnode node = (hashnode)table.get(key);
        // Requires a node stored by getHttps under key and not yet removed by closeStream.
        byte[] httpsReply = node.get_httpsReply();
        int seek_pos = node.get_seek_pos();

        // -1 marks the end of the reply, as InputStream.read does.
        if (httpsReply.length == seek_pos)
            return -1;
        
	/* Copy either the number of bytes that are requested or number
	of bytes remaining in httpsReply */
	int length = 0;
	// Copies the smaller of len and the bytes left: with a 10-byte reply, seek_pos 8 and len 5,
	// two bytes go to b[off] and b[off+1], seek_pos becomes 10 and the next call returns -1.
	if (len > (httpsReply.length - seek_pos)) {
	    length = httpsReply.length - seek_pos;
	}
	else {
	    length = len;
	}
        /* Copy bytes from httpsReply into client's buffer */
	for (int i=0; i < length; i++) {
	    b[off + i] = httpsReply[seek_pos + i];
	}
        
        /* Increment the seek_pos */
        node.increment_seek_pos(length);
        
        Plugin.trace("Worker.readHttpsURL: returned length=" + length);
        
        return length;
    }

    /**
     * Bytes still unread for key, never below zero; same precondition on key as readHttpsURL.
     */
    synchronized static int bytesAvailable(Object key)
    {
        Plugin.trace("Worker.bytesAvailable");

	    int length = 0;
        /* Get Reply byte array and seek position from hashtable */
        hashnode node = (hashnode)table.get(key);
        byte[] httpsReply = node.get_httpsReply();
        int seek_pos = node.get_seek_pos();
       length = httpsReply.length - seek_pos; 
	    if (length < 0)
	        length = 0;
        Plugin.trace("Worker.bytesAvailable: return " + length);
	    return length;
    }

    /**
     * After removal, reading the key again needs a new getHttps.
     */
    synchronized static void closeStream(Object key)
    {
        Plugin.trace("Worker.closeStream");
        table.remove(key);
    }

    /* Worker function to set the httpsReply byte arr. */
    public synchronized static void setHttpsReply(byte[] b){
        Plugin.trace("Worker.setHttpsReply");

        // Kept as given; getHttps copies it into a hashnode once woken.
        httpsReply = b;
	    responseIsReady("getHttps");
    }

    /**
     * Callback answering postHttps, which clears the field after reading it.
     */
    public synchronized static void setHttpsPostReply(byte[] b){
        Plugin.trace("Worker.setHttpsPostReply");

        httpsPostReply = b;
	    responseIsReady("postHttps");
    }

    /**
     * Implemented natively; pushRequest treats a false result as a failed request.
     */
    private native static boolean sendRequest(int eventWindow, 
                                      String evt, String filename);

    synchronized static void enterRequest(String reqName)
    {
        try {
            Plugin.trace("Worker: enterRequest - reqName = " + reqName);

            // Waits until another request, answered or not, has been cleared, so that it takes
            // its own answer. clearRequest's notifyAll wakes these waiters.
            while (requestStatus != REQUEST_IDLE) {
		Plugin.trace("Worker: - REQUEST_IDLE");
                Worker.class.wait();
            }

            // The Worker class lock is held from the loop to here, so no other thread can claim
            // the slot in between.
            requestName = reqName;
            requestStatus = REQUEST_IN_PROGRESS;

            Plugin.trace("Worker: Entering request for:" + reqName);
        }
        catch (InterruptedException ie) {
            Plugin.trace("Worker: Request was interrupted when entering");
            // An interrupt does not end the wait: the request goes on only once it holds the slot.
            enterRequest(reqName);
        }
    }

    // Don't allow termination until the plugin has responded.
    // do so by waiting on a notifyAll on the Worker class.
    //
    synchronized static boolean waitForResponse(String reqName) throws IOException 
    {
        Plugin.trace("Worker: waitForResponse");
        
        try{
            while (true){
                // The loop keeps waiting through wakeups from clearRequest, proxmapReady or other
                // notifyAll calls that leave the state unchanged.
                if (requestStatus == RESPONSE_IS_READY){
                    Plugin.trace("Worker: Got response for request:" + reqName);

                    return true;
                }
                Plugin.trace("Worker: - waiting!!");

                // wait releases the class lock, which is what lets the callback thread run
                // responseIsReady.
                Worker.class.wait();
                Plugin.trace("Worker:Woke up in request for:" + reqName);
                    
                // Termination is noticed only after a wakeup; the slot is freed before the
                // IOException reaches the caller, whose own clearRequest then finds it already
                // idle.
                if (requestStatus == REQUEST_ABRUPTLY_TERMINATED){
                    clearRequest();

                    throw new IOException("Plugin Request Terminated");
                }
            }
        }
        catch (InterruptedException ie) {
            Plugin.trace("Worker: Request was interrupted before response");
            clearRequest();

            throw new IOException("Plugin Request Terminated");
        }
    }

    /**
     * reqName is not compared with requestName; whichever request holds the slot is woken.
     */
    synchronized static  void responseIsReady(String reqName)
    {
        Plugin.trace("Worker: Response is ready:" + reqName);

        requestStatus = RESPONSE_IS_READY;
        Plugin.trace("Worker: doing notifyAll()");
        Worker.class.notifyAll();
    }

    /**
     * An idle slot stays idle so the next enterRequest is unaffected; otherwise the in-flight
     * request is flagged, and its waitForResponse clears the slot and throws.
     */
    synchronized static void terminateAbruptly()
    {
        Plugin.trace("Worker: Request was abruptly terminated");

        if (requestStatus != REQUEST_IDLE){
            requestStatus = REQUEST_ABRUPTLY_TERMINATED;
        }

        Plugin.trace("Worker: doing notifyAll()");
        Worker.class.notifyAll();
    }

    /**
     * notifyAll wakes threads blocked in enterRequest as well as any other waiters on the class.
     */
    synchronized static void clearRequest()
    {
        Plugin.trace("Worker: clearRequest");

        requestStatus = REQUEST_IDLE;
        Worker.class.notifyAll();
    }

}
