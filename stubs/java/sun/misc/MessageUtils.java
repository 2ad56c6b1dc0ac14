/*
 * Stand-in for the JDK internal class sun.misc.MessageUtils, which today's JDK no longer has.
 * Only the member that the plug-in calls is here.
 */
package sun.misc;

public class MessageUtils {

    /**
     * Writes the text to the standard error stream as it is, without a line end of its own.
     */
    public static void toStderr(String msg) {
	System.err.print(msg);
	System.err.flush();
    }
}
