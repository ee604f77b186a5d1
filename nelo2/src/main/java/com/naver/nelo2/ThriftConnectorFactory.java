/*
 * Lazily builds one ThriftConnector from fixed settings and hands the same instance to every
 * caller until dispose(). dispose() closes that connector and clears the cache, so the next
 * getConnector() builds a new one with the same host, port, timeout and keepAlive.
 */
package com.naver.nelo2;

import com.naver.nelo2.utils.DebugPrinter;

public class ThriftConnectorFactory {

    private final String host;
    private final int port;
    private final int timeout;
    private final int keepAlive;
    private ThriftConnector connector = null;
    private boolean debug = false;


    public ThriftConnectorFactory(final String host, final int port, final int timeout, final int keepAlive, boolean debug) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.keepAlive = keepAlive;
        this.debug = debug;
    }

    public synchronized ThriftConnector getConnector() {
        // Because this method is synchronized, concurrent first calls create only one connector.
        if(connector == null) {
            connector = new ThriftConnector(host, port, timeout, keepAlive, debug);
            DebugPrinter.print("[NELO2] getConnector NEW Connected  (" + System.currentTimeMillis() + ") ");
       }
       return connector;
    }

    public boolean getDebug() {
        return debug;
    }

    /**
     * The new value is passed only to connectors built after this call; an existing connector
     * keeps its own flag.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public synchronized void dispose() {
        // A connector that is not open is disposed too, which cancels its timer.
        if(connector != null) {
            connector.dispose();
            connector = null;
        }
    }
}
