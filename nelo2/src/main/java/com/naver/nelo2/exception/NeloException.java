package com.naver.nelo2.exception;

/**
 * The Class NeloException.
 *
 * 
 * 
 */
public class NeloException extends Exception
{
    
    /**
     * Instantiates a new nelo exception.
     *
     * @param msg the msg
     */
    public NeloException(String msg)
    {
        // Only a message is carried; no cause is chained to this exception.
        super(msg);
    }
    
}
