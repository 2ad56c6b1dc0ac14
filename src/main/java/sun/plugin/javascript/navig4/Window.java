package sun.plugin.javascript.navig4;

/**
 * The window of the applet's page for Navigator 4, which scripts it as Navigator 3 does.
 */
public class Window extends sun.plugin.javascript.navig.Window {

    /**
     * Adds nothing: the instance number reaches the same evaluator.
     */
    public Window(int instance) {
	super(instance);
    }
}
