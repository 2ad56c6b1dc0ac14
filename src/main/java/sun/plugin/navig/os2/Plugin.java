/*
 * Runs as the Java child process of a browser plugin: main reads flags and environment settings,
 * doit reads the browser's proxy preferences, opens pipes on descriptors handed over by the
 * parent, and then serves commands in one loop until told to exit or the parent goes away. Each
 * command arrives on the command pipe as an int code followed by arguments in the order its branch
 * reads them, and some are answered with the code echoed plus JAVA_PLUGIN_OK. Each applet or bean
 * stays in the static panels table, keyed by its panel id, from creation until destruction. All
 * fields are static, so loadLibrary, navig_version and the pipes must be set up before commands or
 * native calls are handled.
 */
package sun.plugin.navig.os2;

import java.awt.Toolkit;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import sun.plugin.AppletViewer;
import sun.plugin.JavaRunTime;

public class Plugin extends JavaRunTime {
        /**
         * Plugin version code set from the -Navig4 or -Navig5 argument; it is kept apart from
         * navig_version, which comes from the user agent string.
         */
        static int version;
        
        public static int getVersion() {
        	return version;
        }
        
        /**
         * Besides storing the code, this hands it to the native library through setPluginVersion,
         * so it may only be called after loadLibrary has run, as main does.
         */
        public static void setVersion(int v) {
        	version = v;
        	setPluginVersion(v);
        }

	public static void trace(String s) {
		// Echoes to stderr and the trace file, flushing each line so the file is complete if the
		// process dies. Without a trace file (it could not be created) only stderr gets it.
		if (tracing) {
			try {
				System.err.println("Child: "+s);
				if (tracefile != null) {
					tracefile.write(s+"\n");
					tracefile.flush();
				}
			} catch(java.io.IOException e) {
				System.err.println("Could not write to trace file");
			}
		}
	}

	public static boolean getTracingFlag() {
	    return tracing;
	}
	
	
   /**
    * Returns 3, 4 or 5 as chosen in main from the JAVA_PLUGIN_AGENT string; it is 0 until main has
    * set it.
    */
   public static int getNavigVersion() {
       return navig_version;
   }
		
	/**
	 * Prints a framed message to stderr and then passes it to trace, so it also reaches the trace
	 * file when tracing is on.
	 */
	public static void error(String s) {
		System.err.println("                      PLUGIN ERROR ");
		System.err.println("                      ************ ");
		System.err.println(s);
		System.err.println("\n");
		trace(s);
	}


	/**
	 * True for navig_version 3 and 4, and also for 0 before main has set the version.
	 */
	public static boolean isOldNavigator() {
	    return (navig_version < 5);
	}

	public static void main(String args[]) {
		tracing = false;
		// The native library must be loaded first, because setVersion and getenv below are native
		// calls.
		loadLibrary();

		// Arguments are matched exactly and case-sensitively; unknown ones are ignored, and if
		// both -Navig4 and -Navig5 appear the later one wins.
		for (int i=0; i < args.length; i++) {
			if (args[i].equals("-Trace")) {
				tracing = true;
			} else if (args[i].equals("-Navig4")) {
			    setVersion(plugin_version_navig_4);
			} else if (args[i].equals("-Navig5")) {
			    setVersion(plugin_version_navig_5);
			}
		}

		// Setting JAVA_VM_WAIT delays start-up by 30 seconds, before tracing or pipes are set up;
		// an interrupt just ends the wait early.
		if (getenv("JAVA_VM_WAIT") != null) {
		    try {
			Thread.currentThread().sleep(30000);
		    } 
		    catch (InterruptedException ex) {}
		}
		// Tracing can also be switched on through the environment

		if (getenv("JAVA_PLUGIN_TRACE") != null) {
			tracing = true;
		}

		// The trace file is opened only after both the -Trace flag and JAVA_PLUGIN_TRACE have been
		// checked; it is created in the current directory, and when creation fails tracefile stays
		// null and trace writes to stderr alone.
		if (tracing) {
			try {
				tracefile= new java.io.FileWriter("plugin_java.trace");
			}
			catch (java.io.IOException e) {
				error("Could not create plugin_java.trace");
			}
		}
		
		trace("Getting agent");
		
		String agent = getenv("JAVA_PLUGIN_AGENT");

		trace(agent);

		// The first matching tag decides, and any agent without Mozilla/3 or Mozilla/4 counts as
		// version 5; for example an agent holding Mozilla/4.61 sets 4. readProxyInfo in doit
		// branches on this value, so it has to be set before doit runs.
		if (agent.indexOf("Mozilla/3") >= 0) {
			trace("Setting Mozilla version to 3");
			navig_version = 3;
		} else {
			if (agent.indexOf("Mozilla/4") >=0) {
				trace("Setting Mozilla version to 4");
				navig_version = 4;
			} else {
				trace("Setting Mozilla version to 5");
				navig_version = 5;
			}
		}

		Plugin j = new Plugin();
		j.doit();
	}

	/**
	 * Counts viewers registered by JAVA_PLUGIN_NEW and not yet removed by JAVA_PLUGIN_DESTROY.
	 */
	public static int getNPlugins() {
		return panels.size();
	}
	
	private static String evalString(int id, String s) {
	    // Find the Os2AppletViewer corresponding to this instance
	    trace("evalString");
	    // Looks the viewer up under the same Integer key that JAVA_PLUGIN_NEW stored it with, then
	    // forwards the id and string to it.
	    Os2AppletViewer a = (Os2AppletViewer)panels.get(new Integer(id));
	    return a.evalString(id, s);
	}

	private void doit()  {
		try {
			trace("Plugin class started");
			// We will be set up by the starter program, from
			// where we should get some necessary environment variables
			// like JAVA_HOME and HOME.
			String java_home = getenv("JAVA_HOME");
			String home = getenv("HOME");

			// Read the proxy parameters.
			readProxyInfo();  

			// Do the initialization.
			initEnvironment(java_home, "", home);
			// The javaplugin.version system property is set only when JAVA_PLUGIN_VERSION is
			// present in the environment.
			String version = getenv("JAVA_PLUGIN_VERSION");
			if (version != null)
			    System.getProperties().put("javaplugin.version", version);

			// readProxyInfo must have filled proxyType, proxyInfo and proxyOverrides before they
			// are passed on here.
			AppletViewer.initEnvironment(proxyType, proxyInfo, proxyOverrides);
			BrowserServices.install(proxyType);
			trace("Initialized environment. Printing  messages.\n");
			// Prints the notices readProxyInfo gathered, such as a localized note that the
			// preferences could not be read; it is empty when nothing was added.
			System.out.print(messages);
		
			// The pipes must be open and the start-up handshake done before the loop reads its
			// first command from cmdIn.
			initializeCommunication();
			new Watcher(this).start();

			// The loop ends through JAVA_PLUGIN_EXIT, JAVA_PLUGIN_REQUEST_ABRUPTLY_TERMINATED, an
			// unknown code, a dead parent, or any Throwable caught below. parentAlive is checked
			// only between commands, because readInt blocks until the next code arrives.
			for (;;) {
    		    // If the parent (the browser) is gone, stop.
        		if (!parentAlive()) {
			        trace("Plugin Thread going away now --.");
			        break;
		        }

			    int cmd = -1;
				trace("Plugin: Reading next code...");
				try {
				    trace("Plugin: Trying to read next code...");
					// If this read fails, cmd stays -1, which matches no command code, so the loop
					// ends through the unexpected-request branch.
					cmd = cmdIn.readInt();
					trace("Plugin: next code "+" =  "+ Integer.toString(cmd));
				} catch (java.io.IOException e) {
					trace("Could not read next command code!");
				}

				if (tracing) trace("VM Received Command >>>" +protocol_to_str(cmd));
				// Standard preamble before dealing with commands:
				// The format of the commands expected is:
				//   Command ID - one of the listed below
				//   [Panel ID] - optional, included by most commands
				//   [Other arguments as needed]

				if (cmd == JAVA_PLUGIN_NEW) {
					trace("Command code = JAVA_PLUGIN_NEW");
					// Marks the plugin alive again; isPluginAlive reports this until a
					// JAVA_PLUGIN_SHUTDOWN clears it.
					alive = true;	
					
					int panel = cmdIn.readInt();

					int isBean = cmdIn.readInt();

					// Each new panel overwrites the shared eventWindowId first read in
					// initializeCommunication, so getEventWindowID returns the value sent with the
					// latest panel.
					eventWindowId = cmdIn.readInt();

					trace("Is Old Navigator - event window id:"+eventWindowId);

					Os2AppletViewer a; 
					// Because of JavaBeans, we may use this class to
					// launch either applets or other beans

					if (isBean == 0) { // Applet
						a = new Os2AppletViewer(panel);
						trace("Is Applet -- Panel = "+a.toString());
					} else { // a Java Bean
						// The bean viewer is held through the Os2AppletViewer type, so every later
						// command treats applets and beans alike.
						a = new Os2BeansViewer(panel);
					}

					// get Applet Parameters
					int nparams = cmdIn.readInt();
					// Parameters arrive as nparams name/value pairs, each string in readString's
					// format; with nparams zero or negative none are read.
					for (int i=0; i < nparams; i++) {

						String pname = readString();
						String value = readString();
			
	    					if (tracing) {
	    						trace("    >"+pname+"=>"+value);
	    					}

						a.setParameter(pname, value);
					}

					// Set mayscript for this applet from the
					// MAYSCRIPT applet parameter
					boolean mayScript = false;
					try {
					    // Boolean.valueOf gives true only for the text true in any letter case and
					    // false for null, so a missing MAYSCRIPT parameter leaves mayScript false.
					    mayScript  = Boolean.valueOf(a.getParameter("MAYSCRIPT")).booleanValue();
    					    trace("Setting mayscript to:" + mayScript);

					} catch(Throwable t) {
					    Plugin.error("Exception in setting mayscript");
					}

					// The applet context is told only when mayScript is true, so its own default
					// holds otherwise.
					if (mayScript) {
					    ((Os2AppletContext)a.getAppletContext()).setMayScript(mayScript);
					}
					
					// Store the new applet

					panels.put(new Integer(panel), a);
					// Hashtable.put above replaces any viewer already stored under the same panel
					// id, and the older viewer can then no longer be reached through panels.
					trace("Registering panel:"+panel);

					// Acknowledge that we got the new
					replyOK(cmd);
				} else if (cmd == JAVA_PLUGIN_START) {
					trace("Command code = JAVA_PLUGIN_START");
					int panel = cmdIn.readInt();
					// START and STOP send no reply, unlike NEW, DESTROY, WINDOW and PRINT; an
					// unknown panel id is skipped quietly.
					Os2AppletViewer a = (Os2AppletViewer)panels.get(new Integer(panel));
					trace("IN Start -- Panel = "+a);
					if (a != null) {
						trace("Sending Start Event.");
						a.sendStartEvent();
						trace("Returned Start Event.");
					}
				} else if (cmd == JAVA_PLUGIN_STOP) {
					trace("Command code = JAVA_PLUGIN_STOP");
					int panel = cmdIn.readInt();
					Os2AppletViewer a = (Os2AppletViewer)panels.get(new Integer(panel));
					if (a != null) {
						a.sendStopEvent();
					}
				} else if (cmd == JAVA_PLUGIN_DESTROY) {
					trace("Command code = JAVA_PLUGIN_DESTROY");
					int panel = cmdIn.readInt();
					Os2AppletViewer a = (Os2AppletViewer)panels.get(new Integer(panel));
					if (a != null) {
						trace("Removing panel:"+panel);
						// The entry is removed before destroy runs, so getViewer and the other
						// lookups no longer find the panel while it is torn down; an exception
						// from destroy is printed and the OK reply is still sent, also when the
						// panel id was unknown.
						panels.remove(new Integer(panel));
						try {
							a.destroy();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					replyOK(cmd);
					trace("Command code = JAVA_PLUGIN_DESTROY - Completed");
				} else if (cmd == JAVA_PLUGIN_WINDOW) {
					trace("Command code = JAVA_PLUGIN_WINDOW");
					// All six ints are read even when the panel is unknown, so the next command
					// code starts at the right place in the stream.
					int panel = cmdIn.readInt();
					int win = cmdIn.readInt();
					int width = cmdIn.readInt();
					int height = cmdIn.readInt();
					int x = cmdIn.readInt();
					int y = cmdIn.readInt();
					Os2AppletViewer a = (Os2AppletViewer)panels.get(new Integer(panel));
					trace("Panel = "+a);

					trace("Window "+Integer.toHexString(win)+" "+width+"x"+height+" "+x+"x"+y);
					if (a != null) {
						a.setWindow(win, width, height, x, y);
					}

					replyOK(cmd);
				} else if (cmd == JAVA_PLUGIN_EXIT) {
					trace("Command code = JAVA_PLUGIN_EXIT");
					// Closes the pipes and tells the native side the exit is complete before
					// leaving the loop; doit then returns to main.
					closeNativePipes();
					signalExitComplete();
					break;
				} else if (cmd == JAVA_PLUGIN_SHUTDOWN) {
					   trace("Command code = JAVA_PLUGIN_SHUTDOWN");
					   // Only clears the alive flag; the loop keeps reading commands until
					   // JAVA_PLUGIN_EXIT or another exit path.
					   alive = false;
				} else if (cmd == JAVA_PLUGIN_DOCBASE) {
					trace("Command code = JAVA_PLUGIN_DOCBASE");
					int panel = cmdIn.readInt();
					String url = readString();

					trace("DOCBASE := "+url);

					StringBuffer pdocbase =  new StringBuffer(url);
					int index = url.indexOf("|");
					if (index >= 0) {// | changed to colon
						pdocbase.setCharAt(index, ':');
						url = new String(pdocbase);
					}


					Os2AppletViewer a = (Os2AppletViewer)panels.get(new Integer(panel));
					trace("Setting docbase for "+panel+" to "+url);
					if (a != null) {
						a.setDocumentBase(new URL(url));
					}
				} else if (cmd == JAVA_PLUGIN_PROXMAP_READY) {
					trace("Command code = JAVA_PLUGIN_PROXMAP_READY");
					// PROXMAP_READY and PROXY_MAPPING pass their data to Worker's static methods
					// and send no reply.
					Worker.proxmapReady();
				} else if (cmd == JAVA_PLUGIN_PROXY_MAPPING)  {
					trace("Command code = JAVA_PLUGIN_PROXY_MAPING");
					String orig = readString();
		    			String replacement = readString();
					trace("Plugin.java: PROXY MAPPING: \"" +
						orig + "\" => \"" + replacement + "\"");
					Worker.addProxyMapping(orig, replacement);
				} else if (cmd == JAVA_PLUGIN_PRINT) {
					trace("Command code = JAVA_PLUGIN_PRINT");
					int panel = cmdIn.readInt();
					int win = cmdIn.readInt();
	            			Os2AppletViewer a = (Os2AppletViewer)panels.get(new Integer(panel));
		    			// The OK reply is sent even when no viewer is registered for the panel.
		    			if (a != null)
					    a.printApplet("Bogus title", win);
					replyOK(cmd);
				} else if (cmd == JAVA_PLUGIN_COOKIE) {
					trace("Command code = JAVA_PLUGIN_COOKIE");
					// The panel id is read to keep the stream in step, but the cookie string goes
					// to Worker without reference to any panel.
					int panel = cmdIn.readInt();
					String str = readString();
	            			Os2AppletViewer a = (Os2AppletViewer)panels.get(new Integer(panel));
					Worker.setCookieString(str);
				} else if (cmd == JAVA_PLUGIN_CACHED_FILE) {
					trace("Command code = JAVA_PLUGIN_CACHED_FILE");
					String cachedFile = readString();
					trace("Reading cached file:"+cachedFile);
					Worker.setCacheFile(cachedFile);
   		 		} else if (cmd == JAVA_PLUGIN_HTTPS_GET_REPLY) {
					    trace("Command code = JAVA_PLUGIN_HTTPS_GET_REPLY");
					    // The reply body is an int length followed by that many bytes, as
					    // readByteArray reads it.
					    byte [] b = readByteArray();
				            Worker.setHttpsReply(b);
				} else if (cmd == JAVA_PLUGIN_HTTPS_POST_REPLY) {
					    // The POST reply has the same layout as the GET reply and is not traced.
					    byte [] b = readByteArray();
				            Worker.setHttpsPostReply(b);
		   		} else if (cmd == JAVA_PLUGIN_JAVASCRIPT_REPLY) {
				    trace("Command code = JAVA_PLUGIN_JAVASCRIPT_REPLY");
				    int panel = cmdIn.readInt();

					String s = readString();
					Os2AppletViewer a = (Os2AppletViewer) panels.get(new Integer(panel));
					if (a != null) {
					    // The result string goes to the viewer through setJSReply, and
					    // finishJSReply follows on JAVA_PLUGIN_JAVASCRIPT_END; neither command is
					    // answered.
					    a.setJSReply(s);
					}

		   		} else if (cmd == JAVA_PLUGIN_JAVASCRIPT_END) {
				    trace("Command code = JAVA_PLUGIN_JAVASCRIPT_END");

					int panel = cmdIn.readInt();
					Os2AppletViewer a = (Os2AppletViewer) panels.get(new Integer(panel));
					if (a != null) {
					    a.finishJSReply();
					}
		   		} else if (cmd == JAVA_PLUGIN_REQUEST_ABRUPTLY_TERMINATED) {
					trace("Command code = JAVA_PLUGIN_REQUEST_ABRUPTLU_TERMINATED");
					// Worker is told first, then the pipes are closed and the exit signalled, the
					// same shutdown that JAVA_PLUGIN_EXIT performs.
					Worker.terminateRequestAbruptly();
					closeNativePipes();
					signalExitComplete();
					// The pipes are closed, so nothing more can be read.
					break;
		   		} else if (cmd == JAVA_PLUGIN_ATTACH_THREAD) {
					trace("Command code = JAVA_PLUGIN_ATTACH_THREAD");
					trace ("Attach Thread ");
					// No arguments are read and no reply is sent; the native attachThread does the
					// work.
					attachThread();
				} else if (cmd == JAVA_PLUGIN_GET_INSTANCE_JAVA_OBJECT) {
					trace("Command code = JAVA_PLUGIN_GET_INSTANCE_JAVA_OBJECT");
					trace("Getting java object");

					int instance = cmdIn.readInt();
					// Unlike replyOK, the answer is the command code followed by the object
					// reference from OJIPlugin, and flush is needed because cmdOut is buffered.
					int jobj = OJIPlugin.globalRefToJavaObjectForInstance(instance);
					cmdOut.writeInt(JAVA_PLUGIN_GET_INSTANCE_JAVA_OBJECT);
					cmdOut.writeInt(jobj);
					cmdOut.flush();		    
				} else if (cmd == JAVA_PLUGIN_CONSOLE_SHOW) { 
					trace("Showing Java Console");
					JavaRunTime.showJavaConsole(true);			    
				} else if (cmd == JAVA_PLUGIN_CONSOLE_HIDE) {
					trace("Hiding Java Console");
					JavaRunTime.showJavaConsole(false);			    
				} else if (cmd == JAVA_PLUGIN_CONSOLE_PRINT) {
					// CONSOLE_PRINT reads no arguments and does nothing besides tracing.
					trace("Printing Java Console <not implemented>");
				} else {
					// An unknown code returns from doit at once, without calling closeNativePipes
					// or signalExitComplete as the exit branches and the catch block do. The code
					// is logged in hex, so the -1 from a failed read shows as ffffffff.
					error("Java process: unexpected request "+ Integer.toHexString(cmd));
					return;
				}
				trace(" bottom of for loop");
    		} // for

		} catch (Throwable t) {
			// The error goes to stderr only while the browser is still there; the stack trace is
			// always written to plugin_stack.trace in the current directory, replacing any earlier
			// file.
			if (parentAlive()) {
				error("Java process caught exception: "+t);
				t.printStackTrace();
			}

            try {
                FileOutputStream stacktrace = new FileOutputStream("plugin_stack.trace");
                PrintWriter tr = new PrintWriter(stacktrace);
                trace("Java process caught exception: "+t.toString());
                t.printStackTrace(tr);
                tr.flush();
                tr.close();
            }
            catch(java.io.IOException e) {
                error("Could not print the stack trace\n");
            }

            trace("Exiting. Navigator may also be dead.");
            // Pipes are closed and the exit signalled on this path too, so the native side learns
            // the child is finished.
            closeNativePipes();
            signalExitComplete();
		}
	}

	/**
	 * Opens every pipe and the worker, then does the start-up handshake: the ack byte is written
	 * and flushed on the command pipe, and the next int read from it becomes eventWindowId. This
	 * must run before doit's loop, since that loop reads from cmdIn.
	 */
	void initializeCommunication() {

		trace("Opening pipes at this end\n");
	
		// In the first place, open any pipes that we will
    		// need. This uses file descriptors passed to
		// us by the parent, rather than opening a new connection

		cmdIn = newInput("Command Input",CmdFD);
		// Both command streams wrap the descriptor getPipe returns for CmdFD, so one pipe carries
		// commands in and replies out.
		cmdOut = newOutput("Command Output",CmdFD);

		DataInputStream workIn = newInput("Work Input",WorkFD);
		DataOutputStream workOut = newOutput("Work Output",WorkFD);

		// The print descriptor is wrapped in an unbuffered PrintStream, unlike the
		// DataOutputStreams built by newOutput.
		FileDescriptor printFileDescriptor = getPipe(PrintFD);
		FileOutputStream fos = new FileOutputStream(printFileDescriptor);
		printOut = new PrintStream(fos);

		// Create the worker
		Toolkit tk = Toolkit.getDefaultToolkit();

		// Fetching the default toolkit loads AWT's toolkit at this point; only its class name is
		// used, for the trace.
		trace("Toolkit = "+ tk.getClass().getName());

		// The worker gets its own pair of streams on WorkFD, separate from the command pipe.
		worker = new Worker(workIn, workOut);
		trace("Initialized worker");
		// Acknowledge init worked to parent

		try {

		    	cmdOut.write('\021');
		    	// Flush is required because cmdOut wraps a BufferedOutputStream; without it the
		    	// ack byte could sit in the buffer.
		    	cmdOut.flush();

		    	trace("Wrote initial ack on command pipe");

		} catch (java.io.IOException e) {
		    	trace("Initial ack exception = "+e.toString());
			error("Error in writing back to the parent");
		}

		trace("Wrote the initial ack\n");

		try {
		   	// If this read fails, eventWindowId keeps its earlier value, 0 at start.
		   	eventWindowId = cmdIn.readInt();
	        } catch (java.io.IOException e) {
			trace("Window ID read exception = "+e.toString());
	        	trace("Child could not read window id!");
	        }

		trace("Read the event window id:" + eventWindowId);		

	}

	/**
	 * Returns the viewer registered for panel id i, or null after logging an error when none is
	 * registered.
	 */
	public static Os2AppletViewer getViewer(int i) {
		Integer id = new Integer(i);
		Os2AppletViewer a = (Os2AppletViewer)panels.get(id);
		if (a == null) {
			error("Could not find a Viewer for "+i);
		} else {
			trace("Found a viewer for:"+i);
		}
		return a;
	}

	//
	// The next two methods wrap the pipe descriptors
	// passed by the parent in data streams.
	//
	static DataInputStream newInput(String s, int fd) {
		// Wraps the descriptor getPipe returns for fd in an unbuffered DataInputStream.
		trace("Creating input pipe:"+s+" fd = "+fd);
		FileDescriptor fdesc = getPipe(fd);
		trace("IN Filedescriptor - "+fdesc.toString());
		FileInputStream sis = new FileInputStream(fdesc);
		return new DataInputStream(sis);
	}

	static DataOutputStream newOutput(String s, int fd) {
		trace("Creating output pipe:"+s+ " fd = "+fd);

		FileDescriptor fdesc = getPipe(fd);
		trace("OUT Filedescriptor - "+fdesc.toString());      

		// Output is buffered, so every writer must call flush, as replyOK, the handshake and the
		// object reply do.
		FileOutputStream fos = new FileOutputStream(fdesc);
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		return new DataOutputStream(bos);
	}

	/**
	 * Background thread that polls parentAlive every 30 seconds and ends itself once the parent is
	 * gone; the command loop checks parentAlive on its own.
	 */
	private static class Watcher extends Thread {

		private final Plugin plugin;

		private Watcher(Plugin plugin) {
			this.plugin = plugin;
		}

		public void run() {

			trace(" Starting watcher\n");
			do {
				try {
					java.lang.Thread.sleep(30000);
				} catch (InterruptedException e) {}
			} while (parentAlive());

			trace(" exiting due to parent death");

			stop();
		}
	}

	///////////////////////
	// Pipe Read Routines

	private static String readString() throws java.io.IOException {

		// A string is a 16-bit big-endian length from readShort, then that many single bytes, each
		// widened to one char; a length of 3 followed by the bytes of abc gives abc, and a length
		// of 0 gives the empty string.
		int l = cmdIn.readShort();
		char c[] = new char[l];

		for (int i=0; i < l; i++) {
			c[i] = (char) cmdIn.readByte();
		}

		String v = new String(c);
		trace("readString:"+v);
		return v;
	}

	private static byte [] readByteArray() throws java.io.IOException {

		// Byte arrays carry an int length instead of a short, so they can exceed the 32767
		// characters readString allows.
		int l =  cmdIn.readInt();
		byte b[] = new byte[l];

		for (int i=0; i < l; i++) {
			b[i] =  cmdIn.readByte();
		}

		return b;
	}

	///////////////////////
	// Pipe Write Routines

	private static void replyOK(int n) throws java.io.IOException {
		trace("Sending OK reply\n");
		// The reply echoes the command code and then JAVA_PLUGIN_OK; flush pushes both ints
		// through the buffered stream together.
		cmdOut.writeInt(n);
		cmdOut.writeInt(JAVA_PLUGIN_OK);
		cmdOut.flush();
	}


	/////////////////////////////////////////////
	// Load the plugin dll

	private static void loadLibrary() {
		String lib = "libjp";
		try {
			Class.forName("java.lang.ThreadLocal");
			lib = "libjp";
			} catch (Exception e) {
			}
		try {
			// A failure to load is only reported on stderr and start-up goes on; the first native
			// call then throws UnsatisfiedLinkError.
			System.loadLibrary(lib);
		} catch (UnsatisfiedLinkError e) {
			System.err.println("Plugin could not load:"+lib);
			System.err.println("Path is:"+System.getProperty("java.library.path"));
			System.err.println(e.toString());
		}
	}
	
	
	/**
	 * Reports the flag that JAVA_PLUGIN_NEW sets and JAVA_PLUGIN_SHUTDOWN clears; it is false
	 * before the first panel.
	 */
	static boolean isPluginAlive() {
    	return(alive);
	}
		
	/**
	 * Fills proxyType, proxyInfo and proxyOverrides from prefs.js under NETSCAPE_USER_HOME,
	 * picking the file format by navig_version. proxyType stays 0 for no proxy, becomes 1 when a
	 * per-protocol list is built, 2 for network.proxy.type 2 and 3 for version 5. Read errors only
	 * add a localized note to messages.
	 */
	void readProxyInfo() {

		// set defaults
		proxyType = 0;
		// set the result strings
		
		proxyInfo = "";
		proxyOverrides = "";
		// The no_proxy string is read seperately, then later processed
		// into the overrides list
		String noProxy=null;

		// Get the User Agent String
		getenv("JAVA_PLUGIN_AGENT");

		try {
		    	if (navig_version == 3) {
				String home = getenv("NETSCAPE_USER_HOME");
				Hashtable props = new Hashtable();
				String fileName = home+File.separator+"prefs.js";
				FileInputStream fis = new FileInputStream(fileName);
				trace("prefs = "+fileName);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
				String line;
				while( (line = reader.readLine()) != null) {
				    	// Version 3 lines are split at the first colon and both halves trimmed, so
				    	// HTTP_PROXY: hostA stores hostA under HTTP_PROXY; lines with no colon or
				    	// an empty value are skipped.
				    	int colon = line.indexOf(':');
				    	if (colon < 0) {
						continue;
				    	}
				    	String key = line.substring(0, colon);
				    	String val = line.substring(colon+1);
				    	key = key.trim();
				    	val = val.trim();
				    	if (val.length() > 0) {
						props.put(key, val);
				    	}
				}
				reader.close();
				String proxy_mode = (String)props.get("PROXY_MODE");
				// A missing PROXY_MODE or mode 0 means no proxy and skips the no-proxy parsing;
				// mode 2 only adds the no_autoconfig_on_ns3 notice and also leaves proxyType at 0.
				if (proxy_mode == null || proxy_mode.equals("0")) {
				    	return;
				}
				if (proxy_mode.equals("2")) {
				    	String msg = getMessage("no_autoconfig_on_ns3");
				    	messages += msg + "\n";
				    	return;
				}
				proxyType = 1;
				String protocolList[] = { "HTTP", "FTP", "GOPHER", "HTTPS", "WAIS" };
				for (int i = 0; i < protocolList.length; i++) {
	    				String name = protocolList[i] +"_PROXY";
	    				String val = (String)props.get(name);
	    				if (val == null) {
						continue;
	    				}
	    				if (proxyInfo.length() > 0) {
						proxyInfo += ";";
	    				}
	    				// Each protocol found adds name=value, joined by semicolons: HTTP_PROXY
	    				// hostA and FTP_PROXY hostB give http=hostA;ftp=hostB.
	    				proxyInfo += protocolList[i].toLowerCase(Locale.ENGLISH) + "=" + val;
				}
				String socks = (String)props.get("SOCKS_HOST");
				if (socks != null)  {
	    				if (proxyInfo.length() > 0) {
						proxyInfo += ";";
					}
	    				// The SOCKS host is appended as it stands, with no socks= prefix, unlike
	    				// the version 4 branch.
	    				proxyInfo += socks;
				}
				noProxy = (String)props.get("NO_PROXY");
				
			} else if (navig_version == 4)  {
				String home = getenv("NETSCAPE_USER_HOME");
				Hashtable props = new Hashtable();
				String fileName = home+File.separator+"prefs.js";
				FileInputStream fis = new FileInputStream(fileName);
				trace("prefs = "+fileName);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
				String line;
				while( (line = reader.readLine()) != null) {
			        	// Version 4 lines look like user_pref("network.proxy.http", "hostA");
			        	// giving key network.proxy.http and value hostA; for
			        	// user_pref("network.proxy.http_port", 8080); the unquoted value is cut at
			        	// the closing parenthesis, giving 8080.
			        	if (line.indexOf("user_pref(\"") < 0) {
			            		continue;
			        	}
			        	int quote = line.indexOf('"');
			        	line = line.substring(quote+1);
			        	quote = line.indexOf('"');
			        	String key = line.substring(0, quote);
			         	String val = line.substring(quote+2).trim();
			        	if (val.charAt(0) == '"') {
						val = val.substring(1, val.indexOf('"', 1));
			        	} else {
						val = val.substring(0,  val.indexOf(')'));
			    		}
			        	props.put(key, val);
				}
				reader.close();
				String proxy_type = (String)props.get("network.proxy.type");
				if (proxy_type == null || proxy_type.equals("0")) {
				    	return;
				}
			
				// Type 2 sets proxyType 2 and returns without building a list or reading
				// no_proxies_on.
				if (proxy_type.equals("2")) {
				    	proxyType = 2;
				    	return;
				}
				proxyType = 1;
			
				String protocolList[] = { "http", "ftp", "gopher", "https", "wais" };
				for (int i = 0; i < protocolList.length; i++) {
	    				String name = "network.proxy." + protocolList[i];
					String val = (String) props.get(name);
	    				if (val == null) {
						continue;
	    				}
	    				if (proxyInfo.length() > 0) {
						proxyInfo += ";";
	    				}
	    				proxyInfo += protocolList[i].toLowerCase();
	        			proxyInfo += "=";
	        			proxyInfo += val;
	
	        			name += "_port";
	        			val = (String)props.get(name);
	        			// A matching _port preference is appended after a colon, so http with
	        			// hostA and port 8080 gives http=hostA:8080.
	        			if (val != null) {
						proxyInfo += ":" + val;
	    				}
				}
				String socks = (String)props.get("network.hosts.socks_server");
				if (socks != null) {
	    				if (proxyInfo.length() > 0) {
						proxyInfo += ";";
	    				}
	    				proxyInfo += "socks=";
	        			proxyInfo += socks;
	
	        			socks = (String)props.get("network.hosts.socks_serverport");
	        			if (socks != null) {
						proxyInfo += ":" + socks;
	    				}
				}
				noProxy = (String)props.get("network.proxy.no_proxies_on");
			
			} else if (navig_version == 5){
				// auto-detect mode
				proxyType = 3;
				// Returns before any prefs file is opened, so no overrides are parsed for version
				// 5.
				return;
			}
				
		} catch (Exception e) {
		    	// An exception such as a missing prefs.js keeps whatever was set so far and adds a
		    	// localized note plus the exception text to messages, which doit prints.
		    	messages += getMessage("bad_read_ns_props")+ e + "\n";
		}
		
		// The comma-separated list becomes proxyOverrides with a * before each trimmed entry,
		// skipping empty ones: lan, ,intranet becomes *lan,*intranet.
		while (noProxy != null) {
	    		// break the no_proxy string into the proxyOverrides list
		    	String sub;
		    	int cap = noProxy.indexOf(',');
		    	if (cap < 0) {
				sub = noProxy;
				noProxy = null;
		    	} else {
				sub = noProxy.substring(0, cap);
				noProxy = noProxy.substring(cap+1);
		    	}
		    	sub = sub.trim();
		    	if (sub.length() == 0) {
				continue;
		    	}
		    	if (proxyOverrides.length() > 0) {
				proxyOverrides = proxyOverrides + ",";
		    	}
		    	proxyOverrides += '*';
		    	proxyOverrides += sub;
		}
	}

	//
	// Return a localized message
	//
	static String getMessage(String key) {
		// Falls back to the key itself when the bundle has no such entry, so a missing translation
		// shows the key text.
		try {
			trace("in getMessage");
			return rb.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	static boolean getTracing() {
	    return tracing;
	}

	/**
	 * Returns the id read during the handshake or sent with the latest JAVA_PLUGIN_NEW.
	 */
	public static int getEventWindowID() {
	    return eventWindowId;
	}
	
	/**
	 * These native methods come from the library loadLibrary loads, so none of them can be used
	 * before it has run.
	 */
	static native FileDescriptor getPipe(int i);
 	static native void closeNativePipes();
	static native void signalExitComplete();	
	static native boolean parentAlive();
	private static native String getenv(String var);
        private static native void attachThread();
	private static native void setPluginVersion(int version);


	private static int eventWindowId = 0;
	/**
	 * Maps Integer panel ids to their viewers; JAVA_PLUGIN_NEW fills it and JAVA_PLUGIN_DESTROY
	 * removes entries.
	 */
	private static Hashtable panels = new Hashtable();
	private static int nextId = 0;
	private static boolean tracing;
	private static PrintStream printOut; // console printing stream
	private static DataOutputStream cmdOut = null;
	private static DataInputStream  cmdIn = null;

	private static Worker worker;
	private static boolean alive;

	/**
	 * Proxy settings filled by readProxyInfo and passed to AppletViewer.initEnvironment and
	 * BrowserServices.install in doit.
	 */
	private static String proxyInfo;
        private static int proxyType;
        private static String proxyOverrides;
	private static int navig_version;

	/**
	 * Loaded when the class is initialized, before main runs.
	 */
	private static ResourceBundle rb = ResourceBundle.getBundle("sun.plugin.resources.Os2");
	private static java.io.FileWriter tracefile;

	/**
	 * Start-up notices collected by readProxyInfo and printed once to System.out in doit.
	 */
	private static String messages = "";

	/**
	 * Descriptor numbers handed to getPipe for the command, work and print pipes.
	 */
	public static final int CmdFD = 11;
	public static final int WorkFD = 12;
        public static final int PrintFD = 13;
        /**
         * Codes passed to setVersion for the -Navig4 and -Navig5 arguments.
         */
        public static final int plugin_version_navig_4 = 1;
        public static final int plugin_version_navig_5 = 2;
        

    	public static OJIPlugin oji;

/**
 * Command codes read as one int from cmdIn; each branch of doit then reads its own arguments after
 * the code.
 */
public static final int JAVA_PLUGIN_NEW =		0x00FA0001;
public static final int JAVA_PLUGIN_DESTROY =		0x00FA0002;
public static final int JAVA_PLUGIN_WINDOW =		0x00FA0003;
public static final int JAVA_PLUGIN_SHUTDOWN =      	0x00FA0004;
public static final int JAVA_PLUGIN_DOCBASE =		0x00FA0005;
public static final int JAVA_PLUGIN_PROXMAP_READY =	0x00FA0006;
public static final int JAVA_PLUGIN_PROXY_MAPPING =  	0x00FA0007;
public static final int JAVA_PLUGIN_COOKIE =        	0x00FA0008;
public static final int JAVA_PLUGIN_CACHED_FILE =   	0x00FA0009;
public static final int JAVA_PLUGIN_JAVASCRIPT_REPLY =	0x00FA000A;
public static final int JAVA_PLUGIN_JAVASCRIPT_END = 	0x00FA000B;
public static final int JAVA_PLUGIN_START = 		0x00FA0011;
public static final int JAVA_PLUGIN_STOP = 		0x00FA0012;
public static final int JAVA_PLUGIN_ATTACH_THREAD =     0x00FA0013; 
public static final int JAVA_PLUGIN_REQUEST_ABRUPTLY_TERMINATED =	0x00FA0014;
public static final int JAVA_PLUGIN_GET_INSTANCE_JAVA_OBJECT =		 0x00FA0015;
public static final int JAVA_PLUGIN_PRINT =		0x00FA0016;
public static final int JAVA_PLUGIN_HTTPS_GET_REPLY =	0x00FA0017;
public static final int JAVA_PLUGIN_HTTPS_POST_REPLY =	0x00FA0018;
public static final int JAVA_PLUGIN_CONSOLE_SHOW =	0x00FA0019;
public static final int JAVA_PLUGIN_CONSOLE_HIDE =	0x00FA001A;
public static final int JAVA_PLUGIN_CONSOLE_PRINT =	0x00FA001B;
public static final int JAVA_PLUGIN_EXIT =		0x00FA001C;
/**
 * Sent by replyOK after the echoed command code, in a separate range from the command codes.
 */
public static final int JAVA_PLUGIN_OK =		0x00FB0001;


// Debugging

public static String protocol_to_str(int n) {
    // Maps a code to a name for trace output; any other value returns Unknown code: followed by
    // the decimal number, so -1 gives Unknown code:-1.
    switch (n) {
     case JAVA_PLUGIN_NEW:
     	return "JAVA_PLUGIN_NEW";
     case JAVA_PLUGIN_DESTROY:
     	return "JAVA_PLUGIN_DESTROY";
     case JAVA_PLUGIN_WINDOW:
     	return "JAVA_PLUGIN_WINDOW";
     case JAVA_PLUGIN_SHUTDOWN:
     	return "JAVA_PLUGIN_SHUTDOWN";
     case JAVA_PLUGIN_DOCBASE:
     	return "JAVA_PLUGIN_DOCBASE";
     case JAVA_PLUGIN_PROXMAP_READY:
     	return "JAVA_PLUGIN_PROXMAP_READY";
     case JAVA_PLUGIN_PROXY_MAPPING:
     	return "JAVA_PLUGIN_PROXY_MAPPING";
     case JAVA_PLUGIN_COOKIE:
     	return "JAVA_PLUGIN_COOKIE     ";
     case JAVA_PLUGIN_CACHED_FILE:
     	return "JAVA_PLUGIN_CACHED_FILE";
     case JAVA_PLUGIN_JAVASCRIPT_REPLY:
     	return "JAVA_PLUGIN_JAVASCRIPT_REPLY";
     case JAVA_PLUGIN_JAVASCRIPT_END:
     	return "JAVA_PLUGIN_JAVASCRIPT_END";
     case JAVA_PLUGIN_START:
     	return "JAVA_PLUGIN_START";
     case JAVA_PLUGIN_STOP:
     	return "JAVA_PLUGIN_STOP";
     case JAVA_PLUGIN_ATTACH_THREAD:
     	return "JAVA_PLUGIN_ATTACH_THRE";
     case JAVA_PLUGIN_REQUEST_ABRUPTLY_TERMINATED:
     	return "JAVA_PLUGIN_REQUEST_ABRUPTLY_TERMINATED";
     case JAVA_PLUGIN_PRINT:
     	return "JAVA_PLUGIN_PRINT";
     case JAVA_PLUGIN_HTTPS_GET_REPLY:
     	return "JAVA_PLUGIN_HTTPS_GET_REPLY";
     case JAVA_PLUGIN_HTTPS_POST_REPLY:
     	return "JAVA_PLUGIN_HTTPS_POST_REPLY";
     case JAVA_PLUGIN_CONSOLE_SHOW:
     	return "JAVA_PLUGIN_CONSOLE_SHOW";
     case JAVA_PLUGIN_CONSOLE_HIDE:
     	return "JAVA_PLUGIN_CONSOLE_HIDE";
     case JAVA_PLUGIN_CONSOLE_PRINT:
     	return "JAVA_PLUGIN_CONSOLE_PRINT";
     case JAVA_PLUGIN_EXIT:
     	return "JAVA_PLUGIN_EXIT";
     case JAVA_PLUGIN_OK:
     	return "JAVA_PLUGIN_OK";

     default:
	 return "Unknown code:" + n;

    }
}


}
