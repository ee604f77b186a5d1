/*
 * Builds a NeloCommonHttpAppender from the collected settings, validates them, marks this logback
 * appender started and then starts the delegate.
 */
package com.naver.nelo2.logback;

import com.naver.nelo2.common.NeloCommonHttpAppender;
import com.naver.nelo2.exception.NeloException;

public class HttpAppender extends AppenderBase {

    public void start() {
        try {
            // A fresh delegate is built on every start call and receives the current value of
            // every field; loggerType is fixed to logback.
            NeloCommonHttpAppender appender = new NeloCommonHttpAppender();
            appender.setCollectorUrl(collectorUrl);
            appender.setPort(port);
            appender.setProjectName(projectName);
            appender.setProjectKey(projectKey);
            appender.setLogType(logType);
            appender.setLogSource(logSource);
            appender.setEnable(enable);
            appender.setEncoding(encoding);
            appender.setErrorCodeType(errorCodeType);
            appender.setDebug(debug);
            appender.setVersion(version);
            appender.setEnableAddPhaseToProjectName(enableAddPhaseToProjectName);
            appender.setPhase(phase);
            appender.setAlwaysIncludeLocation(alwaysIncludeLocation);
            appender.setBulkEnabled(isBulkEnabled);
            appender.setBulkInterval(bulkInterval);
            appender.setBulkSize(bulkSize);
            appender.setMaxTry(maxTry);
            appender.setTimeout(timeout);
            appender.setKeepAlive(keepAlive);
            appender.setMdcConversionRule(mdcConversionRule);
            appender.setLoggerType("logback");
            setNeloCommonAppenderBase(appender);
            // The delegate is installed before validation, so if validation fails it stays
            // assigned while started stays false.
            neloCommonAppenderBase.validateParams();
        } catch (NeloException e) {
            // Rethrown unchecked with only the message; the NeloException is not attached as the
            // cause.
            throw new RuntimeException(e.getMessage());
        }
        // Reached only after validateParams has passed.
        this.started = true;
        neloCommonAppenderBase.start();
    }
}
