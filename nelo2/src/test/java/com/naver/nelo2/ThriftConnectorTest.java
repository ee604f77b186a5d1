/*
 * Tests ThriftConnector against a plain loopback ServerSocket: the keepAlive value is capped at
 * Constants.maxKeepAlive, close keeps the connection open until keepAlive passes, and a later send
 * connects again.
 */
package com.naver.nelo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.naver.nelo2.thrift.ThriftNeloEvent;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ThriftConnectorTest {

    @Test
    public void lowersKeepAliveToTheMaximum() {
        // A keepAlive of 300000 comes back as the maximum, while 1000 is kept as given.
        assertEquals(Constants.maxKeepAlive, new ThriftConnector("127.0.0.1", 1, 1000, 300000, false).getKeepAlive());
        assertEquals(1000, new ThriftConnector("127.0.0.1", 1, 1000, 1000, false).getKeepAlive());
    }

    /**
     * A peer that accepts and never answers is enough to see when the connector connects.
     */
    @Test
    public void closeDisposesAfterKeepAliveEachTimeAndALaterSendConnectsAgain() throws Exception {
        try (ServerSocket peer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            peer.setSoTimeout(3000);
            // With keepAlive 500 the connection must still be open 100 ms after close and gone
            // within 60 polls of 50 ms (3 s). The peer then reads end of stream, -1.
            ThriftConnector connector = new ThriftConnector("127.0.0.1", peer.getLocalPort(), 300, 500, false);
            // A second round shows that a reopen followed by close schedules the disposal again.
            for (int round = 1; round <= 2; round++) {
                connector.open();
                try (Socket accepted = peer.accept()) {
                    connector.close();
                    Thread.sleep(100);
                    assertTrue("closed before keepAlive passed, round " + round, connector.isOpen());
                    for (int i = 0; i < 60 && connector.isOpen(); i++) {
                        Thread.sleep(50);
                    }
                    assertFalse("still open after keepAlive, round " + round, connector.isOpen());
                    assertEquals(-1, accepted.getInputStream().read());
                }
            }

            // The peer never answers, so the send times out, but only after connecting anew.
            assertFalse(connector.sendMessage(new ThriftNeloEvent().setBody(new byte[] {'x'})));
            // This accept proves a new connection was made. Otherwise it would fail after the 3000
            // ms socket timeout.
            peer.accept().close();
        }
    }
}
