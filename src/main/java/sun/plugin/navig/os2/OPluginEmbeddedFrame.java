package sun.plugin.navig.os2;

import java.awt.Frame;

/**
 * The frame an applet is shown in, in place of the browser's window with the given id. Here it
 * is a plain undecorated frame that keeps that id.
 */
class OPluginEmbeddedFrame extends Frame {
    private int windowID;

    OPluginEmbeddedFrame(int windowID) {
	this.windowID = windowID;
	// A frame can be made undecorated only before it becomes displayable.
	setUndecorated(true);
    }

    OPluginEmbeddedFrame(int x, int y, int width, int height, int mapped) {
	// With no browser window the id is 0. Bounds are set before the frame is shown, and only a
	// non-zero mapped shows it.
	this(0);
	setBounds(x, y, width, height);
	setVisible(mapped != 0);
    }
}
