package sun.plugin.javascript.navig;

import netscape.javascript.JSObject;

/**
 * The window of the applet's page, as the browser scripts it for Navigator 3: every call becomes
 * JavaScript that the browser evaluates on that window for the applet's panel, and the result
 * comes back as text.
 */
public class Window extends JSObject {
    /**
     * Identifies the applet's panel to the native evaluator.
     */
    private int instance;

    public Window(int instance) {
	this.instance = instance;
    }

    /**
     * The answer is text or null, never a JSObject.
     */
    public Object eval(String script) {
	return evalString(instance, script);
    }

    public Object call(String name, Object[] args) {
	// E.g. call("f", {"a", 1}) evaluates this["f"]("a",1).
	StringBuffer script = new StringBuffer("this[" + toScript(name) + "](");
	for (int i = 0; args != null && i < args.length; i++) {
	    if (i > 0)
		script.append(',');
	    script.append(toScript(args[i]));
	}
	return eval(script.append(')').toString());
    }

    public Object getMember(String name) {
	return eval("this[" + toScript(name) + "]");
    }

    public void setMember(String name, Object value) {
	eval("this[" + toScript(name) + "] = " + toScript(value));
    }

    public void removeMember(String name) {
	eval("delete this[" + toScript(name) + "]");
    }

    public Object getSlot(int index) {
	return eval("this[" + index + "]");
    }

    public void setSlot(int index, Object value) {
	eval("this[" + index + "] = " + toScript(value));
    }

    /**
     * A Java value as JavaScript: a string quoted, anything else as its text.
     */
    private static String toScript(Object value) {
	// Non-strings go in as their toString text and null as null, so a number or boolean stays a
	// literal.
	if (!(value instanceof String))
	    return String.valueOf(value);
	String s = (String) value;
	StringBuffer quoted = new StringBuffer("\"");
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    // E.g. a"b becomes "a\"b", and a newline becomes \n.
	    if (c == '"' || c == '\\')
		quoted.append('\\');
	    if (c == '\n')
		quoted.append("\\n");
	    else
		quoted.append(c);
	}
	return quoted.append('"').toString();
    }

    /**
     * Reaches the plug-in's evaluator for the panel through the native library.
     */
    private static native String evalString(int instance, String script);
}
