/*
 * Abstract view of one logging event (message, timestamp, level, throwable, context map, source
 * frame and logger name) from which NeloCommonAppenderBase derives each record field.
 */
package com.naver.nelo2.common;

import java.util.Map;

public abstract class NeloCommonEvent {
    public abstract String getFormattedMessage();
    public abstract long getTimeMillis();
    public abstract String getErrorLevel();
    public abstract Throwable getThrowable();
    public abstract Map<String,String> getContextMap();
    public abstract StackTraceElement getSource();
    public abstract String getThrownInfo();
    public abstract String getLoggerName();
}
