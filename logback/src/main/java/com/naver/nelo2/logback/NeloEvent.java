/*
 * Adapts a logback ILoggingEvent to the NeloCommonEvent form the delegate consumes, reading each
 * value from the wrapped event when its getter is called.
 */
package com.naver.nelo2.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;

import com.naver.nelo2.common.NeloCommonEvent;

import java.util.Map;

public class NeloEvent extends NeloCommonEvent {
    ILoggingEvent event;

    public NeloEvent(ILoggingEvent event) {
        this.event = event;
    }

    @Override
    public String getFormattedMessage() {
        return event.getFormattedMessage();
    }

    @Override
    public long getTimeMillis() {
        return event.getTimeStamp();
    }

    @Override
    public String getErrorLevel() {
        // The level in text form, such as ERROR or WARN.
        return event.getLevel().toString();
    }

    @Override
    public Throwable getThrowable() {
        // Only the ThrowableProxy implementation exposes the original Throwable; other proxy
        // types, and events with no throwable, give null.
        if (event.getThrowableProxy() instanceof ThrowableProxy) {
            return ((ThrowableProxy) event.getThrowableProxy()).getThrowable();
        }

        return null;
    }

    @Override
    public Map<String, String> getContextMap() {
        return event.getMDCPropertyMap();
    }

    @Override
    public StackTraceElement getSource() {
        StackTraceElement[] ste = event.getCallerData();
        // Takes frame 0, the innermost caller frame, which is the logging call site; null or empty
        // caller data yields no source.
        if (ste != null && ste.length > 0) {
            return event.getCallerData()[0];
        }
        return null;
    }

    @Override
    public String getThrownInfo() {
        return ThrowableProxyUtil.asString(event.getThrowableProxy());
    }

    @Override
    public String getLoggerName() {
        return event.getLoggerName();
    }
}
