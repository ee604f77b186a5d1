/*
 * Sends Nelo log events to a Thrift server, either one by one or as a list in a single call, and
 * returns true only when the server answers OK. The constructor builds the client in a closed
 * state, starts a daemon timer and caps keepAlive. A Thrift error during a send throws away the
 * socket, transport and client and rebuilds them closed, so the next send reconnects. A DENY or
 * error status only returns false and keeps the connection as it is.
 */
package com.naver.nelo2;

import com.naver.nelo2.thrift.EventStatus;
import com.naver.nelo2.thrift.ThriftNeloEvent;
import com.naver.nelo2.thrift.ThriftNeloEventServer;
import com.naver.nelo2.utils.DebugPrinter;
import com.naver.nelo2.utils.LogUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.layered.TFramedTransport;

/**
 * Wraps one framed, binary-protocol Thrift client to host:port. The transport opens lazily on
 * send, and close() only schedules dispose() after keepAlive ms, so sends in between reuse the
 * open socket. Sends, open, close and dispose hold the connector's lock, so a delayed dispose
 * waits for a send in progress.
 */
public class ThriftConnector {

    private String host = null;
    private int port = 0;
    /**
     * These four fields form one chain, socket to framed transport to binary protocol to client.
     * initializeTransport replaces them as a set.
     */
    TTransport transport = null;
    TBinaryProtocol thriftProtocol = null;
    ThriftNeloEventServer.Client thriftClient = null;
    TSocket tSocket = null;
    private boolean debug = false;
    private int timeout = Constants.DEFAULT_TIMEOUT;

    /**
     * Sends read this flag, not the transport, to decide whether to connect. Only open() sets it
     * to true, and only after transport.open() succeeds. initializeTransport and dispose set it
     * back to false.
     */
    AtomicBoolean isTransportOpen = new AtomicBoolean(false);
    /**
     * A daemon timer, so a pending dispose does not keep the JVM running. It is null after
     * dispose, and close() then schedules nothing.
     */
    private Timer timer = null;
    /**
     * Holds at most one pending dispose task, because close() cancels the previous task before it
     * schedules a new one.
     */
    private TimerTask closer = null;
    /**
     * Placeholder only; the constructor always overwrites it.
     */
    private int keepAlive = 1000 * 30;

    public ThriftConnector(final String host, final int port, final int timeout, final int keepAlive, boolean debug) {
        this.debug = debug;
        this.timeout = timeout;
        this.host = host;
        this.port = port;
        // Builds the client without connecting; the first send calls open().
        initializeTransport(host, port, timeout);
        timer = new Timer(true);

        // Example: 300000 becomes 175000, while 60000 is kept as given.
        if(keepAlive > Constants.maxKeepAlive) {
            this.keepAlive = Constants.maxKeepAlive;
        } else {
            this.keepAlive = keepAlive;
        }
        DebugPrinter.print("[NELO2] keepAlive : " + this.keepAlive);
    }

    /**
     * Closes any current transport, then replaces socket, transport, protocol and client together
     * and marks the connection closed, so the next send opens a new socket.
     */
    private void initializeTransport(final String host, final int port, final int timeout) {
        if (transport != null) {
            transport.close();
        }
        try {
            tSocket = new TSocket(host, port, timeout);
            transport = new TFramedTransport(tSocket);
        } catch (TTransportException e) {
            System.err.println("[NELO2] initialize thrift transport error occur : " + e.getMessage());
            e.printStackTrace();
        }
        thriftProtocol = new TBinaryProtocol(transport);
        thriftClient = new ThriftNeloEventServer.Client(thriftProtocol);
        // Without this reset the flag could stay true for a socket that was never opened, and
        // sends would skip open().
        isTransportOpen.set(false);
}

    public synchronized boolean sendMessage(final ThriftNeloEvent evt) {
        DebugPrinter.print("[NELO2] Log Append : sending log contents : \n" + LogUtils.evtToString(evt));

        EventStatus returnValue = null;

        try {
            // 연결이 열려 있지 않으면 새로 연다
            if(!isTransportOpen.get()) {
                // open() logs a failed connect instead of throwing. The flag then stays false, so
                // a later send tries to connect again.
                open();
            }
            returnValue = thriftClient.ackedAppend(evt);
        } catch (TException e) {
            // The event is not resent here. The caller gets false and decides whether to retry on
            // the fresh, unopened client.
            initializeTransport(host, port, timeout);
            DebugPrinter.print("[NELO2] sendMessage (" + System.currentTimeMillis() + ") send failed..  "
                    + "Error occur : " + e.getMessage());
            return false;
        }
        DebugPrinter.print("[NELO2] Log Append : sent event, return value : "+ " " + returnValue);
        return this.checkReturnValue(returnValue);

    }

    public synchronized boolean sendMessageBulk(final List<ThriftNeloEvent> list) {
        DebugPrinter.print("[NELO2] Log Append : sending bulk, size : " + list.size());
        EventStatus returnValue = null;
        try {
            // 연결이 열려 있지 않으면 새로 연다
            if(!isTransportOpen.get()) {
                open();
            }

            // The whole list goes out in one call and gets one status, so the batch succeeds or
            // fails as a unit.
            returnValue = thriftClient.ackedAppendList(list);
        } catch (TException e) {
            initializeTransport(host, port, timeout);
            DebugPrinter.print("[NELO2] sendMessage (" + System.currentTimeMillis() + ") sendBulk failed..  "
                    + "Error occur : " + e.getMessage());
            return false;
        }
        DebugPrinter.print("[NELO2] Log Append : sent bulk, return value : "+ " " + returnValue);
        return this.checkReturnValue(returnValue);
    }

    /**
     * Only OK counts as success. DENY and any other status return false but keep the transport
     * open.
     */
    private boolean checkReturnValue(EventStatus returnValue) {
        if(returnValue == EventStatus.OK) {
            DebugPrinter.print("[NELO2] sendMessage (" + System.currentTimeMillis() + ") send succeed..");
            return true;
        } else if(returnValue == EventStatus.DENY) {
            System.err.println("[NELO2] sendMessage (" + System.currentTimeMillis() + ") sendBulk failed..  "	+ "Deny message : " + returnValue.toString());
            return false;
        } else {
            System.err.println("[NELO2] sendMessage (" + System.currentTimeMillis() + ") sendBulk failed..  "	+ "Error occur : " + returnValue.toString());
            return false;
        }
    }

    /**
     * Closes the transport and cancels the timer. Until open() starts a new timer, close() logs
     * "already Closed" and schedules nothing.
     */
    public synchronized void dispose() {
        DebugPrinter.print("[NELO2] dispose (" + System.currentTimeMillis() + ") "
                + "Called dispose() \n");
        if( transport != null ) {
            DebugPrinter.print("[NELO2] dispose (" + System.currentTimeMillis() + ") "
                    + "Called dispose transport != null \n");
            transport.close();
            // Succeeds only if the flag was true; if it was already false it stays false.
            isTransportOpen.compareAndSet(true,false);
        }
        if( timer != null ){
            // Cancelling drops any pending closer. A cancelled Timer cannot take new tasks, so the
            // field is cleared and open() creates a new one.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Not synchronized; it only reads the atomic flag.
     */
    public boolean isOpen() {
        return isTransportOpen.get();
    }

    public synchronized void open() {
        try {
            transport.open();
            // Set only after transport.open() returns, so a failed connect leaves the flag false.
            isTransportOpen.compareAndSet(false,true);
            // After a delayed dispose the timer is gone; a new one closes this connection again.
            if (timer == null) {
                timer = new Timer(true);
            }
        } catch (TTransportException e) {
            System.err.println("[NELO2] open thrift transport error occur : " + e.getMessage());
            e.printStackTrace();
        }
    }

    public synchronized void close() {
        try {
            // Scheduling happens only while connected and while the timer exists, so calling
            // close() twice with nothing sent in between just moves the deadline.
            if(isTransportOpen.get() && timer != null) {
                DebugPrinter.print("[NELO2] close (" + System.currentTimeMillis() + ") "
                        + "called close" + "\n");

                // Each close restarts the countdown. Example: with keepAlive 60000, closes at t=0
                // and t=10000 give one dispose at t=70000. Sends in between do not cancel it.
                if( closer != null){
                    closer.cancel();
                    closer = null;
                }
                closer = new TimerTask(){
                    @Override
                    public void run()
                    {
                        try{
                            DebugPrinter.print("[NELO2] TimerTask run : dispose()" + System.currentTimeMillis());
                            // dispose() cancels the same timer that is running this task; the
                            // current task still finishes.
                            dispose();
                        }catch(Exception e){
                            System.err.println("[NELO2] Close thrift transport error occur : " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                };
                // A negative keepAlive makes Timer.schedule throw, and the catch below then
                // disposes at once.
                timer.schedule(closer, keepAlive);
            } else {
                DebugPrinter.print("[NELO2] close (" + System.currentTimeMillis() + ") "
                        + "called close " + " : already Closed \n");
            }
        } catch(Exception e) {
            System.err.println("[NELO2] close occur error : " + e.getMessage());
            System.err.println("[NELO2] force close transport");
            // As a fallback, the transport is closed immediately instead of after the keepAlive
            // delay.
            dispose();
        }
    }

    /**
     * Returns the capped value, not the value passed to the constructor.
     */
    public int getKeepAlive() {
        return keepAlive;
    }

}
