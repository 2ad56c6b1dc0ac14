/*
 * Holds one instance field and one static field for each primitive type, each matching wrapper
 * type and String, all with fixed starting values. Callers overwrite these values in groups
 * through the i_call and s_call methods, read the primitive and String values back through the
 * getters, and can compare the printed dumps. Each setter group prints the full state right after
 * it assigns, so the output shows what was stored. Instance and static state are separate:
 * instance methods touch only their own object, while the static methods change values shared by
 * every instance.
 */
package sun.plugin.navig.os2;

import sun.misc.MessageUtils;

/**
 * Class to help test Secure JNI calls between JavaPlugin and Java.
 */

public class SecureJNITester  {

    /**
     * Starting values for each object; every numeric starting value here is positive, so it is
     * easy to tell apart from the static values printed beside it.
     */
    public boolean  m_i_boolean = true;
    public Boolean  m_i_Boolean = new Boolean(true);
    public byte     m_i_byte = 10;
    public Byte     m_i_Byte = new Byte((byte)20);
    public char     m_i_char = 'f';
    public Character m_i_Character = new Character('w');
    public short    m_i_short = 68;
    public Short	    m_i_Short = new Short((short)101);
    public int      m_i_int = 999;
    public Integer  m_i_Integer = new Integer(1056);
    public Integer   m_i_Integer2 = new Integer(1057);
    public long     m_i_long = 1000001;
    public Long     m_i_Long = new Long(4000005);
    public float    m_i_float = (float)8.23423;
    public Float    m_i_Float = new Float((float)56.29873);
    public double   m_i_double = 3452.234234232;
    public Double   m_i_Double = new Double(6432.34507897);
    public String   m_i_String = "Hello";

    /**
     * Static counterparts hold the negated numbers, and the String is "Hello" reversed. Being
     * static, they are shared by all instances, so a change made through s_call_1 or s_call_2
     * shows up in every later i_print.
     */
    public static boolean   m_s_boolean = false;
    public static Boolean   m_s_Boolean = new Boolean(true);
    public static byte      m_s_byte = -10;
    public static Byte      m_s_Byte = new Byte((byte)-20);
    public static char      m_s_char = 't';
    public static Character  m_s_Character = new Character('q');
    public static short     m_s_short = -68;
    public static Short     m_s_Short = new Short((short)-101);
    public static int       m_s_int = -999;
    public static Integer  	m_s_Integer = new Integer(-1056);
    public static long      m_s_long = -1000001;
    public static Long      m_s_Long = new Long(-4000005);
    public static float     m_s_float = -(float)8.23423;
    public static Float  	m_s_Float = new Float(-(float)56.29873);
    public static double    m_s_double = -3452.234234232;
    public static Double  	m_s_Double = new Double(-6432.34507897);
    public static String    m_s_String = "olleH";


    /**
     * The creation banner goes to System.err, while i_print writes the values to System.out, so
     * the two streams may interleave in any order on a console.
     */
    public SecureJNITester() {
	System.err.println(" Creating a new SecureJNITester. \n");
	i_print();
    }

    /**
     * Prints the caller's label first, then the full dump, so each setter's output can be told
     * apart by its label.
     */
    public void i_print(String message) {
	System.out.println("i_print message " + message);
	i_print();
    }

    /**
     * Dumps the instance fields, then a dashed separator, then the static fields as well, so the
     * static state is shown for each instance print.
     */
    public void i_print() {
	System.out.println("Result: ");
	System.out.println( "===============================================");
	System.out.println( "m_i_boolean = "+m_i_boolean);
	System.out.println( "m_i_Boolean = "+m_i_Boolean);
	System.out.println( "m_i_byte = "+m_i_byte);
	System.out.println( "m_i_Byte = "+m_i_Byte);
	System.out.println( "m_i_char = "+m_i_char);
	System.out.println( "m_i_Character = "+m_i_Character);
	System.out.println( "m_i_short = "+m_i_short);
	System.out.println( "m_i_Short = "+m_i_Short);
	System.out.println( "m_i_int = "+m_i_int);
	System.out.println( "m_i_Integer = "+m_i_Integer);
	System.out.println( "m_i_long = "+m_i_long);
	System.out.println( "m_i_Long = "+m_i_Long);
	System.out.println( "m_i_float = "+m_i_float);
	System.out.println( "m_i_Float = "+m_i_Float);
	System.out.println( "m_i_double = "+m_i_double);
	System.out.println( "m_i_Double = "+m_i_Double);
	System.out.println( "m_i_String = "+m_i_String);
	System.out.println( "-----------------------------------------------");
	System.out.println( "m_s_boolean = "+m_s_boolean);
	System.out.println( "m_s_Boolean = "+m_s_Boolean);
	System.out.println( "m_s_byte = "+m_s_byte);
	System.out.println( "m_s_Byte = "+m_s_Byte);
	System.out.println( "m_s_char = "+m_s_char);
	System.out.println( "m_s_Character = "+m_s_Character);
	System.out.println( "m_s_short = "+m_s_short);
	System.out.println( "m_s_Short = "+m_s_Short);
	System.out.println( "m_s_int = "+m_s_int);
	System.out.println( "m_s_Integer = "+m_s_Integer);
	System.out.println( "m_s_long = "+m_s_long);
	System.out.println( "m_s_Long = "+m_s_Long);
	System.out.println( "m_s_float = "+m_s_float);
	System.out.println( "m_s_Float = "+m_s_Float);
	System.out.println( "m_s_double = "+m_s_double);
	System.out.println( "m_s_Double = "+m_s_Double);
	System.out.println( "m_s_String = "+m_s_String);
	System.out.println( "===============================================");
    }

    /**
     * Static variant of the labelled print; it can run without an instance.
     */
    public static void s_print(String message) {
	System.out.println("Static Result:"+message);
	s_print();
    }

    /**
     * Covers only the static fields and has no "Result:" header line, unlike i_print.
     */
    public static void s_print() {
	System.out.println( "===============================================");
	System.out.println( "m_s_boolean = "+m_s_boolean);
	System.out.println( "m_s_Boolean = "+m_s_Boolean);
	System.out.println( "m_s_byte = "+m_s_byte);
	System.out.println( "m_s_Byte = "+m_s_Byte);
	System.out.println( "m_s_char = "+m_s_char);
	System.out.println( "m_s_Character = "+m_s_Character);
	System.out.println( "m_s_short = "+m_s_short);
	System.out.println( "m_s_Short = "+m_s_Short);
	System.out.println( "m_s_int = "+m_s_int);
	System.out.println( "m_s_Integer = "+m_s_Integer);
	System.out.println( "m_s_long = "+m_s_long);
	System.out.println( "m_s_Long = "+m_s_Long);
	System.out.println( "m_s_float = "+m_s_float);
	System.out.println( "m_s_Float = "+m_s_Float);
	System.out.println( "m_s_double = "+m_s_double);
	System.out.println( "m_s_Double = "+m_s_Double);
	System.out.println( "m_s_String = "+m_s_String);
	System.out.println( "===============================================");
    }

    /**
     * Assigns only the primitive fields; the wrapper fields and the String keep their current
     * values. The label "i_call_1" is printed before the dump.
     */
    public void i_call_1(boolean booleanValue,byte byteValue, char charValue, short shortValue,
						 int intValue, long longValue, float floatValue, double doubleValue)  {
	m_i_boolean = booleanValue;
	m_i_byte=byteValue;
	m_i_char=charValue;
	m_i_short=shortValue;
	m_i_int=intValue;
	m_i_long=longValue;
	m_i_float=floatValue;
	m_i_double=doubleValue;
	i_print("i_call_1");
    }

    /**
     * Arguments are stored as given, so null is accepted. String concatenation then prints such a
     * field as "null" instead of failing.
     */
    public void i_call_2(Boolean booleanObject,Byte byteObject, Character characterObject,
						 Short shortObject, Integer integerObject, Long longObject,
						 Float floatObject, Double doubleObject, String string)  {
	m_i_Boolean = booleanObject;
	m_i_Byte=byteObject;
	m_i_Character=characterObject;
	m_i_Short=shortObject;
	m_i_Integer=integerObject;
	m_i_Long=longObject;
	m_i_Float=floatObject;
	m_i_Double=doubleObject;
	m_i_String=string;
	i_print("i_call_2");
    }


    /**
     * Getters exist only for the primitive fields and the String. The wrapper fields can be read
     * only through the public fields or the printed output.
     */
    public boolean i_get_boolean() {
	return m_i_boolean;
    }
    public byte i_get_byte() {
	return m_i_byte;
    }
    public char i_get_char() {
	return m_i_char;
    }
    public short i_get_short() {
	return m_i_short;
    }
    public int i_get_int() {
	return m_i_int;
    }
    public long i_get_long() {
	return m_i_long;
    }
    public float i_get_float() {
	return m_i_float;
    }
    public double i_get_double() {
	return m_i_double;
    }
    public String i_get_String() {
    	return m_i_String;
    }


   /**
    * Static version of i_call_1. It changes state shared by all instances and then prints only the
    * static fields.
    */
   public static void s_call_1(boolean booleanValue,
				byte byteValue,
				char charValue,
				short shortValue,
				int intValue,
				long longValue,
				float floatValue,
				double doubleValue)  {
       m_s_boolean = booleanValue;
       m_s_byte=byteValue;
       m_s_char=charValue;
       m_s_short=shortValue;
       m_s_int=intValue;
       m_s_long=longValue;
       m_s_float=floatValue;
       m_s_double=doubleValue;
       s_print("s_call_1");
   }

   /**
    * Static version of i_call_2. Nulls are stored as given and print as "null".
    */
   public static void s_call_2(Boolean booleanObject,
				Byte byteObject,
				Character characterObject,
				Short shortObject,
				Integer integerObject,
				Long longObject,
				Float floatObject,
				Double doubleObject,
			        String string)  {
       m_s_Boolean = booleanObject;
       m_s_Byte=byteObject;
       m_s_Character=characterObject;
       m_s_Short=shortObject;
       m_s_Integer=integerObject;
       m_s_Long=longObject;
       m_s_Float=floatObject;
       m_s_Double=doubleObject;
       m_s_String=string;
       s_print("s_call_2");
   }

   /**
    * Each static getter returns the current shared value, including any change made by s_call_1 or
    * s_call_2.
    */
   public static boolean s_get_boolean() {
       return m_s_boolean;
   }
   public static byte s_get_byte() {
       return m_s_byte;
   }
   public static char s_get_char() {
       return m_s_char;
   }
   public static short s_get_short() {
       return m_s_short;
   }
   public static int s_get_int() {
       return m_s_int;
   }
   public static long s_get_long() {
       return m_s_long;
   }
   public static float s_get_float() {
       return m_s_float;
   }
   public static double s_get_double() {
       return m_s_double;
   }
   public static String s_get_String() {
        return m_s_String;
    }

	/**
	 * Writes to standard error twice, once through System.err and once through
	 * MessageUtils.toStderr. The second message carries its own trailing newline.
	 */
	public static void dummy() {
		
		System.err.println("Dummy output");
		MessageUtils.toStderr("DummyOutput\n");
	}

}
