/*
 * Calls SecureJNITester's instance and static setters with primitives, wrapper objects and nulls,
 * reads some values back through its getters, and checks the text the calls print. During the
 * calls System.out and System.err both go to one buffer. The finally block restores them even when
 * an assertion fails.
 */
package sun.plugin.navig.os2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class SecureJNITesterTest {

    @Test
    void callsSetTheValuesThatArePrintedAndReadBack() {
	PrintStream out = System.out, err = System.err;
	ByteArrayOutputStream printed = new ByteArrayOutputStream();
	System.setOut(new PrintStream(printed, true));
	System.setErr(new PrintStream(printed, true));
	try {
	    SecureJNITester t = new SecureJNITester();
	    t.i_call_1(false, (byte) 1, 'a', (short) 2, 3, 4L, 5.5f, 6.25);
	    t.i_call_2(Boolean.FALSE, new Byte((byte) 7), new Character('b'), new Short((short) 8),
		       new Integer(9), new Long(10), new Float(11.5f), new Double(12.25), "text");
	    SecureJNITester.s_call_1(true, (byte) -1, 'c', (short) -2, -3, -4L, -5.5f, -6.25);
	    // Every wrapper argument is null here, and the output is expected to print each one as
	    // null.
	    SecureJNITester.s_call_2(null, null, null, null, null, null, null, null, "static");
	    SecureJNITester.dummy();
	    assertEquals(3, t.i_get_int());
	    assertEquals(6.25, t.i_get_double());
	    assertEquals("text", t.i_get_String());
	    assertEquals('c', SecureJNITester.s_get_char());
	    assertEquals(-4L, SecureJNITester.s_get_long());
	    assertEquals("static", SecureJNITester.s_get_String());
	} finally {
	    System.setOut(out);
	    System.setErr(err);
	}
	String text = printed.toString();
	assertTrue(text.contains("i_print message i_call_1\n"));
	assertTrue(text.contains("m_i_float = 5.5\n"));
	assertTrue(text.contains("m_i_Character = b\n"));
	assertTrue(text.contains("Static Result:s_call_2\n"));
	assertTrue(text.contains("m_s_Integer = null\n"));
	// dummy is called last, so its two lines must end the captured text.
	assertTrue(text.endsWith("Dummy output\nDummyOutput\n"));
    }
}
