package sun.plugin.javascript.navig5;

import sun.plugin.javascript.navig.Window;

/**
 * The window of the applet's page for Navigator 5, which scripts it as Navigator 3 does.
 */
public class JSObject extends Window {

    /**
     * Adds nothing: the instance number reaches the same evaluator.
     */
    public JSObject(int instance) {
	super(instance);
    }
}
