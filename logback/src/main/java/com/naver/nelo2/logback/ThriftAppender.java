/*
 * Runs the same start sequence as the HTTP appender, but with a NeloCommonThriftAppender delegate.
 * The settings are copied into the delegate and validated, then the started flag is set and the
 * delegate is started.
 */
package com.naver.nelo2.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.naver.nelo2.common.NeloCommonEvent;
import com.naver.nelo2.common.NeloCommonThriftAppender;
import com.naver.nelo2.exception.NeloException;

public class ThriftAppender extends AppenderBase {

    public void start() {
        try {
            // Each start call builds a new delegate from the current field values, with loggerType
            // fixed to logback.
            NeloCommonThriftAppender appender = new NeloCommonThriftAppender();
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
            // Validation runs after the delegate is installed, so a failure leaves it assigned
            // while this appender is not marked started.
            neloCommonAppenderBase.validateParams();
        } catch (NeloException e) {
            // Only the message survives here; the NeloException is not kept as the cause.
            throw new RuntimeException(e.getMessage());
        }
        this.started = true;
        neloCommonAppenderBase.start();
    }

    @Override
    public void append(ILoggingEvent event) {
        NeloCommonEvent neloCommonEvent = new NeloEvent(event);
        neloCommonAppenderBase.append(neloCommonEvent);
    }

}
