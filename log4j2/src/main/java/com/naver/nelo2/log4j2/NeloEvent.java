/*
 * Adapts a log4j2 LogEvent to the NeloCommonEvent accessors by keeping a reference to the event.
 * Each value is read from it when asked for, so building the wrapper copies nothing.
 */
package com.naver.nelo2.log4j2;

import com.naver.nelo2.common.NeloCommonEvent;

import java.util.Map;

import org.apache.logging.log4j.core.LogEvent;

public class NeloEvent extends NeloCommonEvent {
	LogEvent event;

	public NeloEvent(LogEvent event) {
		this.event = event;
	}

	@Override
	public String getFormattedMessage() {
		// A LogEvent without a message gives null instead of failing on the dereference.
		if (event.getMessage() != null) {
			return event.getMessage().getFormattedMessage();
		}
		return null;
	}

	@Override
	public long getTimeMillis() {
		return event.getTimeMillis();
	}

	@Override
	public String getErrorLevel() {
		return event.getLevel().name();
	}

	@Override
	public Throwable getThrowable() {
		return event.getThrown();
	}

	@Override
	public Map<String, String> getContextMap() {
		return event.getContextMap();
	}

	@Override
	public StackTraceElement getSource() {
		return event.getSource();
	}

	@Override
	public String getThrownInfo() {
		// Without a thrown proxy there is nothing to render, so null is returned. Otherwise
		// log4j2's extended stack trace text is returned, built with an empty suffix.
		if (event.getThrownProxy() == null) {
			return null;
		}
		return event.getThrownProxy().getExtendedStackTraceAsString("");
	}

	@Override
	public String getLoggerName() {
		return this.event.getLoggerName();
	}
}
