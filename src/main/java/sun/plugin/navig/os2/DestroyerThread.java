/*
 * Runs the target viewer's onClose(1000) on its own thread so destroy() can join it with a time
 * limit.
 */
package sun.plugin.navig.os2;

class DestroyerThread extends Thread {
    private Os2AppletViewer target;
    
    DestroyerThread(Os2AppletViewer target) {
	super(Thread.currentThread().getThreadGroup(),
	      "AppletDestroyerThread");
	this.target = target;
    }

    public void run(){
	target.onClose(1000);}
}
