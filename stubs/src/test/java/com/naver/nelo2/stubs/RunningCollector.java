package com.naver.nelo2.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

/**
 * Runs the collector stand-in on free loopback ports for one test and reads back what it printed.
 */
public class RunningCollector extends ExternalResource {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final ObjectMapper mapper = new ObjectMapper();
    private final CountDownLatch printing = new CountDownLatch(1);
    private volatile CountDownLatch held = new CountDownLatch(0);
    private Collector collector;
    public int thriftPort;
    public int httpPort;

    @Override
    protected void before() throws Throwable {
        thriftPort = freePort();
        httpPort = freePort();
        collector = new Collector(new PrintStream(new FilterOutputStream(printed) {
            @Override
            public void write(int b) throws IOException {
                printing.countDown();
                try {
                    held.await();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                out.write(b);
            }
        }, true, "UTF-8"));
        collector.start(thriftPort, httpPort);
    }

    @Override
    public void after() {
        release();
        collector.stop();
    }

    /**
     * From now until release(), the stand-in holds each event it receives, and so the answer that
     * its sender waits for.
     */
    public void hold() {
        held = new CountDownLatch(1);
    }

    /**
     * Waits up to five seconds for the first event to come in.
     */
    public void awaitFirstEvent() throws InterruptedException {
        printing.await(5, TimeUnit.SECONDS);
    }

    public void release() {
        held.countDown();
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + httpPort + "/";
    }

    /**
     * The collectorUrl setting for HttpAppender (the URL to POST to) or ThriftAppender (the host).
     */
    public String collectorUrl(String appender) {
        return appender.equals("HttpAppender") ? httpUrl() : "127.0.0.1";
    }

    /**
     * The events printed so far, in the order they arrived.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> events() throws IOException {
        List<Map<String, Object>> events = new ArrayList<>();
        for (String line : printed.toString("UTF-8").split("\n")) {
            if (!line.isEmpty()) {
                events.add(mapper.readValue(line, Map.class));
            }
        }
        return events;
    }

    /**
     * Waits up to five seconds for at least count events.
     */
    public List<Map<String, Object>> await(int count) throws IOException, InterruptedException {
        for (int i = 0; i < 100 && events().size() < count; i++) {
            Thread.sleep(50);
        }
        return events();
    }

    /**
     * Waits for and checks the two events that the delivery tests log as project "shop" through
     * logger "shop.orders" with MDC orderId=42: info("order {} placed", 42), then
     * error("payment failed", new IllegalStateException("card declined")).
     */
    public void assertOrderEventsReceived() throws IOException, InterruptedException {
        List<Map<String, Object>> events = await(2);
        assertEquals(2, events.size());
        Map<String, Object> info = events.get(0);
        assertEquals("order 42 placed", info.get("body"));
        assertEquals("shop", info.get("projectName"));
        assertEquals("INFO", info.get("logLevel"));
        assertEquals("shop.orders", info.get("loggerName"));
        assertEquals("42", info.get("orderId"));
        Map<String, Object> error = events.get(1);
        assertEquals("payment failed", error.get("body"));
        assertEquals("ERROR", error.get("logLevel"));
        assertEquals("card declined", error.get("errorCode"));
        String exception = (String) error.get("Exception");
        assertTrue(exception, exception.startsWith("java.lang.IllegalStateException: card declined"));
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
