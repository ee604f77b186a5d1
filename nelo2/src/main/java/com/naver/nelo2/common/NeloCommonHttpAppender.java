/*
 * Turns logging events into flat string maps and posts them as JSON to the collector URL over a
 * pooled Apache HttpClient, either one event per POST or many events in one JSON array. In bulk
 * mode, append queues maps in list, and a flush runs when the queue reaches bulkSize, on a daemon
 * timer every bulkInterval ms, or from a JVM shutdown hook. Every send is retried up to maxTry
 * times with no pause between attempts. Failures are printed to stderr and the events are dropped.
 * start must run before append, because start creates the client.
 */
package com.naver.nelo2.common;

import com.naver.nelo2.utils.ConfigUtils;
import com.naver.nelo2.utils.DebugPrinter;
import com.naver.nelo2.utils.JsonUtils;
import com.naver.nelo2.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Sends each event to getCollectorUrl() as a JSON object of string fields. In bulk mode, events
 * are queued in list, which locks each call, and posted together as one JSON array.
 */
public class NeloCommonHttpAppender extends NeloCommonAppenderBase {
    /**
     * Built in start; until then it is null and any send fails with an exception that the send
     * methods catch and print.
     */
    private HttpClient httpClient;
    /**
     * Pending event maps in bulk mode. The synchronized wrapper locks single calls only, so
     * removing a flushed prefix needs its own synchronized(list) block.
     */
    private List<Map<String,String>> list = Collections.synchronizedList(new ArrayList<>());

    private Timer timer = null;
    private TimerTask timerTask = null;

    @Override
    public void start() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only plain HTTP is registered, with 80 as the default port for URLs that give none.
        schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));

        // A pooling manager lets the timer thread, the shutdown hook and logging threads share one
        // client.
        PoolingClientConnectionManager poolingClientConnectionManager = new PoolingClientConnectionManager(schemeRegistry);
        HttpParams params = new BasicHttpParams();
        // The same timeout bounds both connecting and waiting for data, in milliseconds as
        // HttpClient reads these params.
        params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout);
        params.setParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);
        // Small log posts go out at once instead of waiting on Nagle's algorithm.
        params.setParameter(CoreConnectionPNames.TCP_NODELAY, true);

        httpClient = new DefaultHttpClient(poolingClientConnectionManager, params);

        if(isBulkEnabled){
            // Daemon thread, so a pending timer never keeps the JVM alive.
            timer = new Timer(true);
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // Ticks with nothing queued skip the post, including the flag and lock
                            // work.
                            if (list.size() != 0) {
                                invokeBulkRequest();
                            }
                        } catch (Exception e) {
                            // An uncaught exception would kill the Timer thread and stop all later
                            // timed flushes, so every error is caught here.
                            System.err.println("[NELO2] Close thrift transport error occur : " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                };

                // The first flush comes bulkInterval ms after start, then one every bulkInterval
                // ms.
                timer.schedule(timerTask, bulkInterval, bulkInterval);

                // Sends whatever is still queued at JVM exit. Each call to start registers another
                // hook.
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    @Override
                    public void run() {
                        if (list.size() != 0) {
                            invokeBulkRequest();
                        }
                    }
                });
        }
        isStarted = true;
    }

    /**
     * Posts the events queued when it starts, trying up to maxTry times with no pause between
     * attempts. One flush runs at a time: another caller waits for it, then posts what is left.
     * With maxTry of 0 or less nothing is sent, but those events are still dropped.
     */
    private synchronized void invokeBulkRequest() {
        boolean isSuccess = false;
        int retryCnt = 0;
        // Snapshot of the queue. For example, if 5 maps are queued and 2 more are appended during
        // the post, only these 5 are sent, and clearing subList(0, 5) leaves the 2 new ones.
        List<Map<String, String>> batch = new ArrayList<>(list);
        int size = batch.size();

        try {
            // With maxTry of 3, there are at most three posts, and the loop stops at the first one
            // that returns true.
            while (!isSuccess && retryCnt < maxTry) {
                isSuccess = sendBulkMessageByHttp(batch);
                retryCnt++;
            }
        } catch (Exception e) {
            System.err.println("[NELO2] bulkSend failed : "+ e.getMessage());
            e.printStackTrace();
        } finally {
            // The batch leaves the queue whether or not any attempt succeeded, so a failed batch is
            // not re-queued. Events appended during the post stay for the next flush.
            synchronized (list) {
                list.subList(0, size).clear();
            }
        }
        if (!isSuccess) {
            System.err.println("[NELO2] invokeBulkRequest (" +
                    System.currentTimeMillis() + ") failed after " + maxTry + " times retrial");
        } else {
            DebugPrinter.print("[NELO2] success: invokeBulkRequest (" + System.currentTimeMillis() + "), size:  " + size);
        }
    }

    @Override
    public void append(NeloCommonEvent event){
        // With the appender disabled, events are dropped before any filtering or conversion.
        if(!enable) return;

        try{
            if(filterLog(event)) return;

            Map<String, String> map = getMapFromEvent(event);
            if (map != null) {
                if (isBulkEnabled) {
                    list.add(map);
                    // With bulkSize 100, the 100th add flushes in the logging thread, so that log
                    // call waits for the HTTP post. Other threads that reach this point wait on
                    // invokeBulkRequest's lock.
                    if (list.size() >= bulkSize) {
                        invokeBulkRequest();
                    }
                } else {
                    // Without bulk mode, every event is posted synchronously in the caller's
                    // thread.
                    sendHttpEvent(map);
                }
            }
        }catch (Exception e) {
            System.err.println("[ERROR] Log Append : " + e.getMessage());
            System.err.println("--------------------------------------------------------------------------------------");
            e.printStackTrace();
            System.err.println("--------------------------------------------------------------------------------------");
        }
    }

    private void sendHttpEvent(Map<String, String> map) {
        boolean isSuccess = false;
        int retryCnt = 0;
        try {
            // The same retry rule as bulk: up to maxTry posts, stopping on the first 200.
            while (!isSuccess && retryCnt < maxTry) {
                isSuccess = sendMessageByHttp(map);
                retryCnt++;
            }
        } catch (Exception e) {
            System.err.println("[NELO2] sendHttpEvent failed : "+ e.getMessage());
            e.printStackTrace();
        }

        if (!isSuccess) {
            System.err.println("[NELO2] sendHttpEvent (" +
                    System.currentTimeMillis() + ") failed after " + maxTry + " times retrial");
        }

    }

    /**
     * Returns true only for status 200. Any other status, even 201 or 204, counts as a failure and
     * is retried. An IOException also returns false, but other exceptions reach sendHttpEvent's
     * catch.
     */
    private boolean sendMessageByHttp(Map<String, String> map) {
        HttpResponse res = null;
        try{
            HttpPost httpPost = new HttpPost(getCollectorUrl());

            String json = JsonUtils.parseMapToJson(map);
            res = getHttpResponse(httpPost, json);

            int statusCode = res.getStatusLine().getStatusCode();
            if(statusCode == 200) {
                return true;
            } else {
                System.err.println("[NELO2] Send Retry Error ["+statusCode+"] : ");
                return false;
            }
        }catch (IOException e){
            System.err.println("[NELO2] http send error "+ e.getMessage());
            return false;
        }finally {
            // Runs on success, on a bad status and on an IOException alike, so the pooled
            // connection is always released.
            closeResponse(res);
        }
    }

    /**
     * Consuming the response entity hands the connection back to the pooling manager. Without
     * this, connections would stay leased and later requests would block waiting for one.
     */
    private void closeResponse(HttpResponse res) {
        if (res != null) {
            try {
                EntityUtils.consume(res.getEntity());
            } catch (IOException e) {
                System.err.println("[NELO2] http consume entitiy error "+ e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private HttpResponse getHttpResponse(HttpPost httpPost, String json) throws IOException {
        // Serialized as UTF-8 to match the charset declared in the Content-Type header below.
        StringEntity se = new StringEntity(json, Consts.UTF_8);
        httpPost.setEntity(se);
        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-Type", "application/json;charset=UTF-8");
        return httpClient.execute(httpPost);
    }

    private boolean sendBulkMessageByHttp(List<Map<String, String>> batch) {
        // start() returns true when another bulk post holds the flag. This call then sends nothing
        // but reports success, which ends the caller's retry loop. invokeBulkRequest runs one
        // flush at a time, so the flag is free whenever it calls.
        if(statusController.start()){
            DebugPrinter.print("[NELO2] request in progress, ingnore");
            return true;
        }

        HttpResponse res = null;
        try{
            HttpPost httpPost = new HttpPost(getCollectorUrl());

            // The batch goes out as a single JSON array of the per-event maps.
            String json = JsonUtils.parseListToJson(batch);

            res = getHttpResponse(httpPost, json);

            int statusCode = res.getStatusLine().getStatusCode();
            if(statusCode == 200) {
                return true;
            } else {
                System.err.println("[NELO2] Send Retry Error ["+statusCode+"] : ");
                return false;
            }
        }catch (IOException e){
            System.err.println("[NELO2] http send error "+ e.getMessage());
            return false;
        }finally {
            closeResponse(res);
            // Reached only by a call that took the flag, because the early return comes before the
            // try.
            statusController.end();
        }
    }

    /**
     * Builds a flat field map, most fixed fields first and context-map entries last. A context
     * entry is sent unless checkMDCReserved rejects it or a fixed field of the same name is set.
     */
    Map<String, String> getMapFromEvent(NeloCommonEvent event){
        Map<String, String> map = new HashMap<>();

        // Area 1. Nelo Field
        setField(map, "projectName", getProjectName(event));
        // setField skips null or empty values, so a missing value leaves its key out of the JSON
        // instead of sending a blank string.
        setField(map, "projectKey", getProjectKey(event));
        setField(map, "projectVersion", getProjectVersion(event));
        setField(map, "logType", getLogType(event));
        setField(map, "logSource", getLogSource(event));
        setField(map, "host", getHost(event));
        // sendTime is sent as a decimal string of the long value.
        setField(map, "sendTime", Long.toString(getSendTime(event)));
        setField(map, "body", getBody(event));

        // Area 2. Nelo 3rd party appender Field
        setField(map, "loggerName", event.getLoggerName());
        String logLevel = getErrorLevel(event);
        setField(map, "logLevel", logLevel);
        // logLevel must be non-null here. The match ignores case, so "error" and "Error" also add
        // errorCode.
        if(logLevel.equalsIgnoreCase("ERROR")){
            setField(map, "errorCode", getErrorCode(event));
        }
        if(enableLocation(logLevel)){
            setField(map, "Location", getLocation(event));
        }
        // The key is added only when getThrownInfo returns a non-empty string, since setField
        // drops empty values.
        setField(map, "Exception", getThrownInfo(event));

        // Area 3. Nelo Harness Field
        setField(map, "CharsetName", encoding);
        // The JVM's own os.name is sent, not anything taken from the event.
        setField(map, "Platform", System.getProperty("os.name"));
        setField(map, "NeloSDK", neloSdk);

        if (getPhase() != null && getPhase().length() > 0) {
            setField(map, "Phase", getPhase());
        }

        // Area 4. User's Define.
        Map<String, String> mdcMessage = event.getContextMap();
        if (mdcMessage != null && mdcMessage.keySet() != null){
            // The conversion rule runs first, so the reserved and duplicate checks below see the
            // converted keys.
            Map<String, String> finalMdcMessage = ConfigUtils.checkConversionRule(mdcConversionRule, mdcMessage);
            for (Map.Entry<String, String> each : finalMdcMessage.entrySet()) {
                // A fixed field that came out empty is never put in the map. For example, with no
                // phase configured, a context entry named "Phase" passes this check and is sent.
                if (checkMDCReserved(each.getKey()) || map.containsKey(each.getKey())) {
                    continue;
                }
                DebugPrinter.print("[KEY : " + each.getKey() + " / Value : " + each.getValue() + "]");
                setField(map, each.getKey(), each.getValue());
            }
        }else{
            DebugPrinter.print("mdcMessage IS NULL");
        }
        DebugPrinter.print("[NELO] message to be sent : \r\n " + map);

        return map;
    }

    /**
     * Adds only non-empty values. A null or empty value neither adds the key nor removes a value
     * already set for it.
     */
    public void setField(Map<String, String> map, String fieldName, String value){
        if(!StringUtils.isEmpty(value)){
            map.put(fieldName, value);
        }
    }

    @Override
    public void stop() {
        // Only the flag changes here. The timer, the shutdown hook and the HTTP client stay in
        // place, so queued events can still be posted after stop.
        isStarted = false;
        DebugPrinter.print("[NELO] appender close..");
    }
}
