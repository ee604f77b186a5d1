/*
 * A stand-in for the log collector service, which can't be had here: it takes the events that the
 * appenders send over Thrift and over HTTP on loopback, prints each one as a line of JSON and
 * answers from what it received. It stores nothing and forwards nothing.
 */
package com.naver.nelo2.stubs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.naver.nelo2.Constants;
import com.naver.nelo2.thrift.EventStatus;
import com.naver.nelo2.thrift.ThriftNeloEvent;
import com.naver.nelo2.thrift.ThriftNeloEventServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TBaseHelper;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.layered.TFramedTransport;

/**
 * Usage: Collector [thriftPort (10006)] [httpPort (8080)]. Answers OK / 200 when every event names
 * a project (projectName or projectKey) and has a body, DENY / 400 otherwise.
 */
public class Collector implements ThriftNeloEventServer.Iface {
    private final ObjectMapper mapper = new ObjectMapper();
    private final PrintStream out;
    private TServer thriftServer;
    private HttpServer httpServer;

    public Collector(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException, TTransportException {
        int thriftPort = args.length > 0 ? Integer.parseInt(args[0]) : Constants.DEFAULT_PORT;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        new Collector(System.out).start(thriftPort, httpPort);
        System.err.println("collector stand-in on 127.0.0.1: thrift " + thriftPort + ", http " + httpPort);
    }

    public void start(int thriftPort, int httpPort) throws IOException, TTransportException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        TServerSocket socket = new TServerSocket(new InetSocketAddress(loopback, thriftPort));
        thriftServer = new TThreadPoolServer(new TThreadPoolServer.Args(socket)
                .processor(new ThriftNeloEventServer.Processor<>(this))
                .transportFactory(new TFramedTransport.Factory())
                .protocolFactory(new TBinaryProtocol.Factory()));
        Thread serving = new Thread(thriftServer::serve, "collector-thrift");
        serving.setDaemon(true);
        serving.start();

        httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        httpServer.createContext("/", this::handle);
        httpServer.start();
    }

    public void stop() {
        thriftServer.stop();
        httpServer.stop(0);
    }

    @Override
    public EventStatus ackedAppend(ThriftNeloEvent event) {
        return receive(fieldsOf(event)) ? EventStatus.OK : EventStatus.DENY;
    }

    @Override
    public EventStatus ackedAppendList(List<ThriftNeloEvent> events) {
        boolean accepted = true;
        for (ThriftNeloEvent event : events) {
            accepted &= receive(fieldsOf(event));
        }
        return accepted ? EventStatus.OK : EventStatus.DENY;
    }

    /**
     * Takes one JSON object or a JSON array of them; anything else is a bad request.
     */
    private void handle(HttpExchange exchange) throws IOException {
        int status = 400;
        try {
            JsonNode json = mapper.readTree(exchange.getRequestBody());
            if (json != null && (json.isObject() || json.isArray())) {
                boolean accepted = true;
                for (JsonNode event : json.isArray() ? json : mapper.createArrayNode().add(json)) {
                    accepted &= event.isObject() && receive(mapper.convertValue(event, Map.class));
                }
                status = accepted ? 200 : 400;
            }
        } catch (JsonProcessingException e) {
            System.err.println("[collector] not JSON: " + e.getOriginalMessage());
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /**
     * The struct's own fields, then the entries of its fields map that don't repeat one of them.
     */
    private Map<String, Object> fieldsOf(ThriftNeloEvent event) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("projectName", event.getProjectName());
        fields.put("projectVersion", event.getProjectVersion());
        fields.put("logType", event.getLogType());
        fields.put("logSource", event.getLogSource());
        fields.put("host", event.getHost());
        fields.put("sendTime", event.getSendTime());
        fields.put("body", event.getBody() == null ? null : new String(event.getBody(), StandardCharsets.UTF_8));
        if (event.getFields() != null) {
            for (Map.Entry<String, ByteBuffer> field : event.getFields().entrySet()) {
                fields.putIfAbsent(field.getKey(), new String(TBaseHelper.byteBufferToByteArray(field.getValue()), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /**
     * Prints the event as one line of JSON and tells whether it names a project and has a body.
     */
    private boolean receive(Map<?, ?> event) {
        try {
            out.println(mapper.writeValueAsString(event));
        } catch (JsonProcessingException e) {
            System.err.println("[collector] cannot print event: " + e.getOriginalMessage());
        }
        return (present(event.get("projectName")) || present(event.get("projectKey"))) && present(event.get("body"));
    }

    private static boolean present(Object value) {
        return value != null && !value.toString().isEmpty();
    }
}
