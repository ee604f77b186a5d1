package com.naver.nelo2.utils;

/**
 * The Class DebugPrinter.
 *
 * 
 * 
 */
public class DebugPrinter
{
    
    /** The debug. */
    private static boolean debug = false;
    
    /**
     * Sets the debug. Once enabled, debugging stays enabled.
     *
     * @param debug the new debug
     */
    public static void setDebug(boolean debug)
    {
        DebugPrinter.debug = DebugPrinter.debug || debug;
    }
    
    /**
     * Prints the message when debugging is enabled.
     *
     * @param msg the msg
     */
    public static void print(String msg)
    {
        if (debug)
        {
            // Output appears only after setDebug(true) has been called at least once.
            System.out.println(msg);
        }
    }
    
    /**
     * Prints the stack trace.
     *
     * @param t the t
     */
    public static void printStackTrace(Throwable t)
    {
        if (debug)
        {
            // Stack traces go to standard error, apart from print's standard output.
            t.printStackTrace();
        }
    }
}
