package sun.plugin.javascript;

import netscape.javascript.JSObject;

/**
 * An applet context that hands out the page's JavaScript window.
 */
public interface JSContext {

    /**
     * The window of the applet's page, or null when the applet may not script it.
     */
    JSObject getJSObject();
}
