/*
 * Bridges log4j2 appender callbacks to a NeloCommonAppenderBase delegate. start validates and then
 * starts the delegate, append wraps each LogEvent and hands it over, and stop halts the delegate
 * before the superclass ends its own lifecycle. Both state queries read the delegate instead of
 * the superclass fields, so isStopped always returns the opposite of isStarted.
 */
package com.naver.nelo2.log4j2;

import com.naver.nelo2.common.NeloCommonAppenderBase;
import com.naver.nelo2.common.NeloCommonEvent;
import com.naver.nelo2.exception.NeloException;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;

/**
 * Adapts the log4j2 appender lifecycle onto a NeloCommonAppenderBase delegate, which must be set
 * before start, append, stop or any state query.
 */
public class AppenderBase extends AbstractAppender {
	/**
	 * The subclass factories assign this right after construction and before returning the
	 * appender to log4j2.
	 */
	protected NeloCommonAppenderBase neloCommonAppenderBase;

	protected AppenderBase(String name, Filter filter, Layout<? extends Serializable> layout,
			boolean ignoreExceptions) {
		super(name, filter, layout, ignoreExceptions);
	}
	@Override
	public void start() {
		try {
			// Validation runs again here, so a delegate attached through the setter is checked
			// too. start() cannot declare the checked NeloException, so it is rethrown unchecked
			// with only its message.
			neloCommonAppenderBase.validateParams();
		} catch (NeloException e) {
			throw new RuntimeException(e.getMessage());
		}
		neloCommonAppenderBase.start();
	}
	@Override
	public void append(LogEvent event) {
		NeloCommonEvent neloCommonEvent = new NeloEvent(event);
		neloCommonAppenderBase.append(neloCommonEvent);
	}
	/**
	 * log4j2 stops appenders through stop(long, TimeUnit), which stop() also calls.
	 */
	@Override
	public boolean stop(long timeout, TimeUnit timeUnit) {
		// The delegate stops first; the return value is whatever the superclass stop reports.
		neloCommonAppenderBase.stop();
		return super.stop(timeout, timeUnit);
	}
	@Override
	public boolean isStarted() {
		return neloCommonAppenderBase.isStarted();
	}
	@Override
	public boolean isStopped() {
		return neloCommonAppenderBase.isStarted() == false;
	}
	public NeloCommonAppenderBase getNeloCommonAppenderBase() {
		return neloCommonAppenderBase;
	}
	public void setNeloCommonAppenderBase(NeloCommonAppenderBase neloCommonAppenderBase) {
		this.neloCommonAppenderBase = neloCommonAppenderBase;
	}
}
