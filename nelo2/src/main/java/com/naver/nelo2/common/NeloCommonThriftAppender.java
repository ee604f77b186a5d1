/*
 * Turns logging events into ThriftNeloEvent records, with their text encoded in the configured
 * charset, and sends them through connectors from a ThriftConnectorFactory, either one by one or
 * in batches. In bulk mode, append queues events in list, and a flush runs when the queue reaches
 * bulkSize, on a daemon timer, or from a JVM shutdown hook. The StatusController flag admits one
 * flush at a time, and other callers skip instead of waiting. start builds the factory and stop
 * disposes it, so sends work only between those calls.
 */
package com.naver.nelo2.common;

import com.naver.nelo2.ThriftConnector;
import com.naver.nelo2.ThriftConnectorFactory;
import com.naver.nelo2.thrift.ThriftNeloEvent;
import com.naver.nelo2.utils.ConfigUtils;
import com.naver.nelo2.utils.DebugPrinter;
import com.naver.nelo2.utils.LogUtils;

import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends each event as a ThriftNeloEvent through a ThriftConnector, either singly or batched in
 * list, which locks each call, when bulk mode is on.
 */
public class NeloCommonThriftAppender extends NeloCommonAppenderBase{
    /**
     * Built in start under a class-wide lock. It stays null if its constructor throws.
     */
    private ThriftConnectorFactory connectorFactory = null;
    /**
     * Pending events in bulk mode. The synchronized wrapper locks each call, and clearing a
     * flushed prefix needs its own synchronized(list) block.
     */
    private List<ThriftNeloEvent> list = Collections.synchronizedList(new ArrayList<>());

    private Timer timer = null;
    private TimerTask timerTask = null;

    @Override
    public void start() {
        if(isBulkEnabled){
            // Daemon timer, so it never holds the JVM open.
            timer = new Timer( true );
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        DebugPrinter.print("[NELO2] timer bulk call : " + list.size());
                        try {
                            if (list.size() != 0) {
                                invokeBulkRequest();
                            }
                        }catch(Exception e) {
                            System.err.println("[NELO2] bulkSend failed : "+ e.getMessage());
                            e.printStackTrace();
                        }
                    }
                };

                // The first flush comes bulkInterval ms after start, then one every bulkInterval
                // ms.
                timer.schedule(timerTask, bulkInterval, bulkInterval);

                // If a timer flush holds the flag at exit, this hook's invokeBulkRequest returns
                // at once and the events still queued are not sent.
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    @Override
                    public void run() {
                        try {
                            DebugPrinter.print("[NELO2] on close bulk call : " + list.size());
                            if (list.size() != 0) {
                                invokeBulkRequest();
                            }
                        }catch(Exception e){
                            System.err.println("[NELO2] bulkSend failed : "+ e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
        }

        try {
            // The lock is on the class, not the instance, so start and stop of every instance of
            // this appender run one at a time here.
            synchronized (NeloCommonThriftAppender.class) {
                if (connectorFactory == null) {
                    // If this throws, the factory stays null and isStarted is still set. Later
                    // sends then fail inside their own catch blocks and are reported on stderr.
                    connectorFactory = new ThriftConnectorFactory(collectorUrl, port, timeout, keepAlive, debug);
                }
            }
        } catch (Exception e){
            System.err.println("[NELO2] init connector factory failed : "+ e.getMessage());
            e.printStackTrace();
        }

        isStarted = true;
    }

    @Override
    public void append(NeloCommonEvent event) {
        // With the appender disabled, events are dropped before filtering or conversion.
        if(!enable) return;

        try{
            if(filterLog(event)) return;

            // Encoding failures throw CharacterCodingException, which the outer catch reports. The
            // event is then lost.
            ThriftNeloEvent evt = getEventToMessages(event);
            if (evt != null) {
                if(isBulkEnabled) {
                    try {
                        list.add(evt);
                        // With bulkSize 100, the 100th add flushes in the logging thread. If the
                        // flag is already held, the call returns at once and the queue keeps
                        // growing until a later flush.
                        if (list.size() >= bulkSize) {
                            DebugPrinter.print("[NELO2] size exceed bulk call : " + list.size());
                            invokeBulkRequest();
                        }
                    } catch(Exception e) {
                        System.err.println("[NELO2] bulkSend failed : "+ e.getMessage());
                        e.printStackTrace();
                    }
                }else{
                    // Without bulk mode, the send and its retries run synchronously in the
                    // caller's thread.
                    sendThriftEvent(evt);
                }
            }
        } catch (Exception e) {
            System.err.println("[ERROR] Log Append : " + e.getMessage());
            System.err.println("--------------------------------------------------------------------------------------");
            e.printStackTrace();
            System.err.println("--------------------------------------------------------------------------------------");
        }
    }

    /**
     * Opens the connector returned by the factory when it is not already open, so callers always
     * get a connector that has been opened.
     */
    private ThriftConnector getThriftConnector(){
        ThriftConnector connector = connectorFactory.getConnector();
        if (!connector.isOpen()) {
            connector.open();
        }
        return connector;
    }

    private void sendThriftEvent(ThriftNeloEvent evt) {
        ThriftConnector connector = null;
        boolean isSuccess = false;
        int retryCnt = 0;

        try {
            // Each attempt fetches the connector again, so a connector that closed after a failure
            // is reopened before the retry.
            while (!isSuccess && retryCnt < maxTry) {
                connector = getThriftConnector();
                isSuccess = connector.sendMessage(evt);
                retryCnt++;
            }
        } catch (Exception e) {
            System.err.println("[NELO2] bulkSend failed : "+ e.getMessage());
            e.printStackTrace();
        } finally {
            // Closes the connector from the last attempt, whether that attempt succeeded or
            // failed.
            if (connector != null) {
                connector.close();
            }
        }
        if (!isSuccess) {
            System.err.println("[NELO2] sendThriftEvent (" +
                    System.currentTimeMillis() + ") failed after " + maxTry + " times retrial");
        }
    }

    /**
     * The timer, the shutdown hook and append can all reach here. The flag lets one batch send at
     * a time; a caller that finds it taken returns at once, so its events wait for the next flush.
     * A batch is the events queued when the send starts.
     */
    private void invokeBulkRequest() {
        if(statusController.start()){
            DebugPrinter.print("[NELO2] request in progress, ingnore");
            return;
        }

        ThriftConnector connector = null;
        boolean isSuccess = false;
        int retryCnt = 0;
        // Snapshot of the queue. For example, with 5 queued and 3 appended during the send, only
        // the first 5 are sent and later cleared, and the 3 wait for the next flush.
        List<ThriftNeloEvent> batch = new ArrayList<>(list);
        int size = batch.size();
        try {
            while (!isSuccess && retryCnt < maxTry) {
                connector = getThriftConnector();
                // Unlike sendThriftEvent, this path leaves the connector open after sending.
                isSuccess = connector.sendMessageBulk(batch);
                retryCnt++;
            }
        } catch (Exception e) {
            System.err.println("[NELO2] bulkSend failed : "+ e.getMessage());
            e.printStackTrace();
        } finally {
            // The batch leaves the queue even when every attempt failed, so it is dropped; events
            // appended during the send stay. The flag is released only by the caller that
            // acquired it.
            synchronized (list) {
                list.subList(0, size).clear();
            }
            statusController.end();
        }

        if (!isSuccess) {
            System.err.println("[NELO2] invokeBulkRequest (" +
                    System.currentTimeMillis() + ") failed after " + maxTry + " times retrial");
        }else{
            DebugPrinter.print("[NELO2] success: invokeBulkRequest (" + System.currentTimeMillis() + "), size:  " + size );
        }
    }

    /**
     * Fixed fields go through the typed setters, with text encoded by LogUtils in the configured
     * charset. The remaining fields go through LogUtils.setField by name. Encoding errors throw to
     * append.
     */
    private ThriftNeloEvent getEventToMessages(NeloCommonEvent event) throws CharacterCodingException {
        ThriftNeloEvent evt = new ThriftNeloEvent();
        evt.setProjectName(LogUtils.toMessage(getProjectName(event), encoding));
        LogUtils.setField(evt, "projectKey", getProjectKey(event), encoding);
        evt.setProjectVersion(LogUtils.toMessage(getProjectVersion(event), encoding));
        evt.setLogType(LogUtils.toMessage(getLogType(event), encoding));
        evt.setLogSource(LogUtils.toMessage(getLogSource(event), encoding));
        evt.setHost(LogUtils.toMessage(getHost(event), encoding));
        evt.setSendTime(getSendTime(event));
        // The body is encoded like the other fields, then wrapped as a ByteBuffer for the Thrift
        // binary field.
        evt.setBody(LogUtils.toByteBuffer(LogUtils.toMessage(getBody(event), encoding)));

        // Area 2. Nelo 3rd party appender Field
        LogUtils.setField(evt, "loggerName", event.getLoggerName(), encoding);
        String logLevel = getErrorLevel(event);
        LogUtils.setField(evt, "logLevel", logLevel, encoding);
        // logLevel must be non-null. The match ignores case, so any spelling of ERROR adds
        // errorCode.
        if(logLevel.equalsIgnoreCase("ERROR")){
            LogUtils.setField(evt, "errorCode", getErrorCode(event), encoding);
        }
        if(enableLocation(logLevel)){
            LogUtils.setField(evt, "Location", getLocation(event), encoding);
        }
        LogUtils.setField(evt, "Exception", getThrownInfo(event), encoding);

        // Area 3. Nelo Harness Field
        LogUtils.setField(evt, "CharsetName", encoding, encoding);
        LogUtils.setField(evt, "Platform", System.getProperty("os.name"), encoding);
        LogUtils.setField(evt, "NeloSDK", neloSdk, encoding);

        if (getPhase() != null && getPhase().length() > 0) {
            LogUtils.setField(evt, "Phase", getPhase(), encoding);
        }

        // Area 4. User's Define.
        Map<String, String> customMessage = event.getContextMap();
        // Null and empty context maps are both skipped.
        if (customMessage != null && !customMessage.isEmpty()) {
            Map<String, String> finalMdcMessage = ConfigUtils.checkConversionRule(mdcConversionRule, customMessage);
            // Unlike the HTTP map, nothing here skips a key that a fixed field already uses. Only
            // reserved keys are dropped, and the entry is passed to LogUtils.setField like any
            // other.
            for (Map.Entry<String, String> each : finalMdcMessage.entrySet()) {
                String key = each.getKey();
                String value = each.getValue();
                if(checkMDCReserved(key)){
                    DebugPrinter.print("[NELO2] Custom Message ignored since it's reserved key : [KEY : " + key + " / Value : " + value + "]");
                    continue;
                }
                LogUtils.setField(evt, key, value, encoding);
            }
        }

        return evt;
    }

    @Override
    public void stop() {
        // Disposal shares the class-wide lock with factory creation in start. Only the factory is
        // disposed here, and the timer and shutdown hook stay registered.
        synchronized( NeloCommonThriftAppender.class ) {
            DebugPrinter.print("[NELO2] Close : " + "Log Appender close..");
            if(connectorFactory != null){
                connectorFactory.dispose();
                DebugPrinter.print("[NELO2] Close : Log Appender connector close..");
            }
        }
        isStarted = false;
    }
}
