/*
 * Hosts an applet or bean in an embedded frame built from a native window ID. Initialization
 * starts on an Initer thread only once both the frame (from setWindow) and the document base (from
 * setDocumentBase) are set, in either order. Start and stop requests that arrive before init
 * finishes are recorded in a PreEventCounter, and Initer replays them afterwards. evalString,
 * setJSReply and finishJSReply share the viewer's monitor, so only one JavaScript request is
 * outstanding at a time and its reply can arrive in pieces. Printing either writes EPS to a stream
 * or hands a grabbed pixel array to the native savePixels.
 */
package sun.plugin.navig.os2;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.PixelGrabber;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;

import javax.swing.UIManager;

import sun.applet.AppletPanel;
import sun.plugin.ActivatorAppletContext;
import sun.plugin.AppletViewer;

public class Os2AppletViewer extends AppletViewer implements WindowListener {

    /**
     * Every WindowListener callback is empty, so window events cause no action here.
     */
    public void windowActivated(WindowEvent e) {}
    public void windowClosed(WindowEvent e) {}
    public void windowClosing(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowOpened(WindowEvent e) {}

    int getCurWinID() {
	return winid;
    }

    Os2AppletViewer(int pluginIndex){
 	super(new Os2AppletContext(pluginIndex));
	tracing = Plugin.getTracing();
    }
    
   /**
    * Lets subclasses supply their own context, as Os2BeansViewer does with Os2BeansContext.
    */
   protected Os2AppletViewer(ActivatorAppletContext new_context){
	super( new_context);   
    }
    
    public void run() {
	runPanel();
    }
    
    public void runPanel() {
	super.run();
    }

    public void doPrint(int x, int y, int w, int h, PrintStream ps) {
	Applet applet = getApplet();
	Dimension size = getSize();
	// Output is produced only on every third call
	if (printCounter == 2) {
	    PluginPSPrintStream psStream = new PluginPSPrintStream(null, ps,
			applet.getClass().toString(), size, false);
	    psStream.sendBeginEPSF();
	    // The scale is w divided by the applet width, rounded to one decimal; for example, w=150
	    // and width 100 give rint(15.0)/10 = 1.5. The vertical position is 720 - y % 648, so y=700
	    // gives 720 - 52 = 668.
	    float xScale = (float) (Math.rint(w * 10.0 / size.width) / 10.0);
	    float yScale = (float) (Math.rint(h * 10.0 / size.height) / 10.0);
	    psStream.sendPosition(x, 720 - y % 648, w, h, xScale, yScale);
	    psStream.sendBeginDoc();
	    psStream.sendProlog();
	    psStream.startPage(0);
	    Graphics g = new PluginPSGraphics(psStream, 0);
	    g.clipRect(0, 0, size.width, size.height);
	    // Exceptions from painting are only traced, so the page, document and EPSF closing calls
	    // below still run in the same order their openings ran.
	    try {
		getApplet().printAll(g);
	    } catch (Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		Plugin.trace("Printing exception!");
		Plugin.trace(sw.toString());
	    }
	    g.dispose();
	    psStream.endPage();
	    psStream.close(0);
	    psStream.sendEndDoc();
	    psStream.sendEndEPSF();
	    ps.flush();
	}
	printCounter++;
	if (printCounter == 3) {
	    printCounter = 0;
	}
    }
    
    /* Thread subclass to initialize the applet */
    private static class Initer extends Thread {
	Os2AppletViewer that;
	private final Os2AppletViewer outerViewer;
	
	/**
	 * maybeInit passes the same viewer for both arguments; outerViewer is used for tracing and
	 * that for init and events.
	 */
	Initer(Os2AppletViewer outer, Os2AppletViewer that) {
	    super(Thread.currentThread().getThreadGroup(), "IniterThread");
	    this.outerViewer = outer;
	    this.that = that;
	}

	public void run() {
	    init_run_wrapper();
	}
	
	
        /**
         * init() runs before eventTrigger and before the counter is read, so every start or stop
         * recorded during init is reflected. A count of -1 means no start was asked for, 0 means
         * start then stop, and 1 means a single start. Any larger count still sends only one
         * start.
         */
        private void init_run_wrapper() {
	    outerViewer.trace("Bounds before init:" + that.frame.getBounds());
	    that.init();
			
	    that.preInitStartCounter.eventTrigger();
	    int startsToSend = that.preInitStartCounter.getCounter();
	    outerViewer.trace("Start counter is :" + startsToSend);
	    
	    if (startsToSend == -1) {
		//That's ok, we haven't been asked to start yet
		outerViewer.trace ("Not starting after init");
	    } else if (startsToSend == 0) {
		outerViewer.trace("Do a start/stop");
		// Started and stopped again before init finished
		that.sendEvent(AppletPanel.APPLET_START);
		that.sendEvent(AppletPanel.APPLET_STOP);
	    } else if (startsToSend == 1) {
		// This is most likely case.  Send a single start
		outerViewer.trace("Do only a start");
		that.sendEvent(AppletPanel.APPLET_START);
	    } else {
		outerViewer.trace("Some problem? Start should not be > 1");
		that.sendEvent(AppletPanel.APPLET_START);
	    }
	}
    }
    
    /**
     * Check init conditions have completed, then initialize the applet
     */
    private void maybeInit() {
	trace("Init ?");
	if (frame != null)
	    trace("frame  = " + frame.toString());
	if (getDocumentBase() != null)
	    trace("DocumentBase =" + getDocumentBase().toString());
	
	// inited is set before the thread starts, so the second of the setWindow/setDocumentBase calls
	// cannot launch a second Initer. If Java is disabled, inited still becomes true but no Initer
	// exists.
	if (  inited == false && 
	      frame != null && 
	      getDocumentBase() != null) {
	    inited = true;
	    trace("Yes, init");
	    if (AppletViewer.javaEnabled) {
		initer = new Initer(this, this);
		initer.start();
	    }
	}
    }
    
    
    
    /* Method called by the plugin to tell us what our document base is. */
    public void setDocumentBase(URL docbase) {
	super.setDocumentBase(docbase);
	trace("docbaseURL before initProperties = " + getDocumentBase());
	trace("docbaseURL before initProperties = " + getDocumentBase());
	// initProperties runs after the base is stored and before maybeInit, so init sees properties
	// derived from this document base.
	initProperties();
	if (tracing) {
	    trace(" setting doc base " + docbase.toString());
	    trace("docbaseURL after initProperties = " + getDocumentBase());
	    trace("codebaseURL after initProperties = " + getCodeBase());
	}
	maybeInit();
    }
    
    private Frame createFrame(int x, int y, int width, int height, int mapped){
	return new OPluginEmbeddedFrame(x, y, width, height, mapped);
    }
    
    private Frame createFrame(int windowID){
	
	return new OPluginEmbeddedFrame(windowID);
    }
    
    /**
     * Before init, the counter starts at -1, so the first start adds 2 and moves it to 1, and a
     * later stop brings it to 0; Initer maps these to a single start or to a start/stop pair. Only
     * when changeCounter returns false is the event sent straight to the applet.
     */
    public void sendStartEvent() {
	
	int startsToSend = preInitStartCounter.getCounter();
	trace(" IN sendStartEvent - Initial Count is " + startsToSend);
	int change = 1;
	if (startsToSend < 0) {
	    change = 2;
	}
	if (!preInitStartCounter.changeCounter(change)) {
	    trace("Sending direct start");
	    sendEvent(AppletPanel.APPLET_START);
	}
	else {
	    trace("Incremented counter by " + change);
	}
    }
    
    public void sendStopEvent() {
	// As with a start, the stop goes straight to the applet only once the counter no longer
	// records it; before init it is replayed from the counter.
	if (!preInitStartCounter.changeCounter(-1)) {
	    trace("Sendin APPLET_STOP");
	    sendEvent(AppletPanel.APPLET_STOP);
	}
    }
    
    /**
     * A windowID of 0 detaches the viewer: removeNotify runs and winid resets, but only if a
     * window was attached. The same ID twice is a no-op. A new ID builds a new frame, moves this
     * viewer into it, and empties and disposes the old frame only after the new one is visible and
     * maybeInit has run.
     */
    public void setWindow(int windowID, int width, int height, int x, int y) {
    	int oldWindowID = winid;
     
	if (windowID == 0){
	    if (winid != 0) {
		removeNotify();
		winid = 0;
	    }
	    return;
	}
	if (windowID == winid) {
	    trace("setWindow: Same winid."); //nothing more to do.
	    return;
	}
	winid = windowID;
	Applet newApplet = null;

	Frame old_frame = frame;
	frame = createFrame(winid);
	if ( frame == null ) {
	    System.err.println("Creation of frame failed");
	    return;
	}
	frame.setBounds( x, y, width, height );
	frame.setLayout( new BorderLayout() );

	Object viewedObject = getViewedObject();
 	// Until the applet exists, the size comes from the width and height parameters.
 	// Integer.parseInt throws NumberFormatException on a missing or non-numeric value, and then
 	// the window's size is used and stored back as the parameters.
 	if (viewedObject == null) {
	    trace("setWindow: call before applet exists:" + winid);
	    // The size may come from the HTML parameters, so recheck
	    try {
		String wstring = getParameter("width");
		String hstring = getParameter("height");
	        
		this.width = Integer.parseInt(wstring);
		this.height = Integer.parseInt(hstring);
	    }

	    catch (NumberFormatException e) {
		trace("viewed object = NULL");
	        Integer wInt = new Integer(width);
		setParameter("width", wInt);
		Integer hInt = new Integer(height);
		setParameter("height", hInt);
		this.width = width;
		this.height = height;
	    }
	} else {
	    trace("viewed object NOT = NULL");
	    Integer wInt = new Integer(width);
	    setParameter("width", wInt);
	    Integer hInt = new Integer(height);
	    setParameter("height", hInt);
	    this.width = width;
	    this.height = height;
	    setSize(width, height);
	    // For a bean, the viewed object is a component whose parent is cast to Applet, so that
	    // container is the one that gets resized and shown.
	    if (viewedObject instanceof Applet) {
		 newApplet = (Applet)viewedObject;
	    }
	    else {
		trace("setWindow: Viewing a bean component");
		// The bean component's parent is the applet container
		Component comp = (Component)viewedObject;
		comp.setSize(width, height);
		newApplet = (Applet)(comp.getParent());
	
	    }
	    newApplet.resize(width, height);
	    newApplet.setVisible(true);
	}
        if (old_frame != null)
	    old_frame.removeAll();

	setBounds( 0, 0, width, height);
	frame.add(this);
	frame.setVisible(true);
	frame.setBounds( 0, 0, width, height);

	maybeInit();

	if (old_frame != null)
	    old_frame.dispose();

	// A WINDOW_ACTIVATED event for the new frame is posted to the system event queue, so it is
	// delivered later on the event dispatch thread rather than inside this call.
	WindowEvent evt;
	evt = new WindowEvent(frame, WindowEvent.WINDOW_ACTIVATED);
	frame.getToolkit().getSystemEventQueue().postEvent(evt);
    }
   
    /**
     * The frame is hidden first. If init never began, the method returns and the frame is kept.
     * Otherwise it waits up to 2000 ms for Initer, so init and destroy do not overlap unless init
     * is slow. It then runs onClose on a DestroyerThread and waits at most 4000 ms before removing
     * and disposing the frame, so a stuck onClose cannot block this method indefinitely.
     */
    public void destroy() {
	if (frame != null)
	    frame.setVisible(false);
	
    	trace("Os2 AppletViewer: destroy");
	/**
	* If the applet viewer is not initialized, there is
	* no need to destroy it.
	*/
	if (inited == false) {
	    trace("Not initialized. Not destroying...");
	    return;
	}
	try {
	    trace("Calling initer.join()");
	    if (initer != null)
		initer.join(2000);
	} catch (InterruptedException e) {
	    System.err.println("Interrupted destroy's join");
	}
   		
	trace("Starting destroy thread");
	Thread destroyer = new DestroyerThread(this);
	destroyer.start();
	try {
	    trace("Calling destroy thread join()");
	    destroyer.join(4000);
	    trace("After destroy thread join()");
	    } catch (Exception e) {
	    System.err.println("Destruction failed");
	    e.printStackTrace();
	}
	
	// Destroy the frame after destroying the applet.
	if (frame != null) {
	    trace("Calling frame.removeAll()");
	    frame.removeAll();
	    trace("Calling frame.dispose()");
	    frame.dispose();
	    trace("Done with destroy");
	    frame = null;
	}
    }
    
    /**
     * Always returns null; no parameter is ever read from HTML here.
     */
    public String getParameterFromHTML(String s) {    
	trace("Trying (and failing) to get a parameter from the html:" + s);
	// This is a no-op.
	return null;
    }

    private boolean evaluatingExp = false;
    private boolean returnedExp = false;
    private String returnJS = null;
    
    /**
     * Native window ID currently hosting the frame; 0 means none is attached.
     */
    private int winid;
    
    /**
     * Waits while another evaluation is in progress, then marks one in progress and sends the
     * script. wait() releases the monitor, so setJSReply and finishJSReply, which are also
     * synchronized, can run on another thread. The reply is taken and cleared, and all waiters are
     * woken. On any exception the in-progress flag and reply are cleared, waiters are woken, and
     * null is returned.
     */
    synchronized String evalString(int windowID, String script) {
	String retString;
	try {
	    while(evaluatingExp) {
		this.wait();
	    }
	    evaluatingExp = true;
	    returnedExp = false;
	    
	    
	    Worker.sendJSRequest(windowID, script);
	    
	    // Wait for return
	    while (!returnedExp) {
		this.wait();
	    }
	    evaluatingExp = false;
	    retString = returnJS;
	    returnJS = null;
		
	    this.notifyAll();
	  
	} catch (Exception e) {
	    evaluatingExp = false;
	    returnJS = null;
    
	    this.notifyAll();    

	    return null;
	}
	return retString;
    }

    synchronized void setJSReply(String reply) {
	// concatenate with whatever we have.
	trace("In setJSReply - reply = " + reply);
	// Pieces are appended in arrival order; "ab" followed by "cd" yields "abcd" for the waiting
	// evalString.
	if (returnJS == null)
	    returnJS = reply;
	else
	    returnJS = returnJS + reply;
    }

    synchronized void finishJSReply() {
	trace("In finishJSReply");
	// Setting the flag before notifyAll makes the waiting loop in evalString exit after it wakes.
	returnedExp = true;
	this.notifyAll();
    }

    private void trace(String trace) {
        // Each message is prefixed with the current window ID; for example, winid 5 gives "Os2V(5)
        // ".
        Plugin.trace("Os2V(" + winid + ") " + trace);
    }

    private native void savePixels(int[] pixels, int type, int width, int height, int index);
   
    private Frame frame = null;
    private Thread initer;
    private boolean inited = false;
    private int width, height;
    private int printCounter = 0;
    /**
     * A starting value of -1 means no start has been requested before init.
     */
    private PreEventCounter preInitStartCounter = new PreEventCounter (-1);
    /**
     * Set only by the plugin-index constructor, and checked in setDocumentBase to emit extra
     * traces.
     */
    private static boolean tracing;
    /**
     * Filled by captureImage and read by printApplet, together with the two pixel sizes below.
     */
    private int[] pixels = null;
    private int widthInPixel = 0;
    private int heightInPixel = 0;

    static {
	String lib = "libjp";
        try {
	    // A load failure is only printed, so the class still loads; a later call to the native
	    // savePixels would then throw UnsatisfiedLinkError.
	    System.loadLibrary(lib);
        } catch (UnsatisfiedLinkError e) {
            System.err.println("Plugin could not load:" + lib);
	    System.err.println("Path is:"
			       + System.getProperty("java.library.path"));
            System.err.println(e.toString());
        }
    }

    /**
     * Renders the applet into an off-screen image at its current size, grabs the pixels, and
     * passes them natively with the type and winid. AWT's createImage returns null when the
     * component is not displayable, and that case ends the method early.
     */
    public void printApplet(String path, int type) {
   	Component applet = getApplet();

	widthInPixel = applet.getSize().width;
	heightInPixel = applet.getSize().height;

	Image img = applet.createImage(widthInPixel, heightInPixel);
	if (img == null) {
 	    System.err.println("Could not create image.");
	    return; 
	}
	Graphics g = img.getGraphics();
	if (g == null) {
 	    System.err.println("Could not obtain graphics for image.");
	    return;
	}

	try {
    	    // Value needs to be retrieved before printAll
   	    UIManager.getLookAndFeel();
 	    applet.printAll(g);
	}
        catch (Exception e) { 
	    System.err.println("Exception occurred while printing applet.");
	}

     	captureImage(img);

    	if (pixels != null) {
    	    savePixels(pixels, type, widthInPixel, heightInPixel, winid);
            g.dispose();
        }
        else System.err.println("Could not save image.");

    }

    private void captureImage(Image img) {

        // The array is row-major with one int per pixel and scansize equal to the width; a 100x50
        // image gives 5000 ints, with pixel (x, y) at y*100 + x. If grabbing is interrupted, the
        // exception is printed and the array may be only partly filled.
        pixels = new int[widthInPixel * heightInPixel];
        int xStart = 0;
        int yStart = 0;
	int scansize = widthInPixel;

	if (img == null) {
	    System.err.println("image is null.  Cannot print.");
	    return;
	}

	PixelGrabber grabber = new PixelGrabber(img, xStart, yStart,
                                                widthInPixel, heightInPixel, 
                                               pixels, 0, scansize);
	
	try { grabber.grabPixels(); } 
	catch (InterruptedException e) { System.out.println(e); }
        
    }  
 
}
