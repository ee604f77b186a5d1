/*
 * Builds log4j2 events by hand, wraps them in NeloEvent and passes them to a
 * NeloCommonHttpAppender's getMapFromEvent and filterLog, then checks the field map it returns or
 * the decision to leave an event out. Each test starts from an appender with project "shop" and
 * logger type "log4j2", and from an empty MDC map. event() copies the MDC into the event when it
 * builds it, so a put made between two calls shows up only in the next event. sent() builds the
 * same standard event at any level and attaches an exception only at ERROR.
 */
package com.naver.nelo2.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.naver.nelo2.log4j2.NeloEvent;
import com.naver.nelo2.utils.ConfigUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.apache.logging.log4j.util.SortedArrayStringMap;
import org.junit.Before;
import org.junit.Test;

/**
 * The fields that the appenders send for log4j2 events, and the events that they leave out.
 */
public class FieldRulesTest {
	/**
	 * Never started or validated here, because the tests call only its mapping and filter methods.
	 */
	private NeloCommonHttpAppender appender;
	/**
	 * Each built event copies this map as its context data, so later puts do not reach events that
	 * were already built.
	 */
	private Map<String, String> mdc;

	@Before
	public void configure() {
		appender = new NeloCommonHttpAppender();
		appender.setProjectName("shop");
		appender.setLoggerType("log4j2");
		mdc = new HashMap<>();
	}

	private NeloEvent event(Level level, String loggerName, String sourceClass, String message, Throwable thrown) {
		return new NeloEvent(Log4jLogEvent.newBuilder().setLevel(level).setLoggerName(loggerName)
				.setSource(new StackTraceElement(sourceClass, "place", "Orders.java", 42))
				.setMessage(new SimpleMessage(message)).setThrown(thrown)
				.setContextData(new SortedArrayStringMap(mdc)).build());
	}

	/**
	 * Only ERROR carries the IllegalStateException "card declined", which is what the default
	 * errorCode rule reads, while INFO and WARN carry none.
	 */
	private Map<String, String> sent(Level level) {
		return appender.getMapFromEvent(event(level, "shop.orders", "shop.Orders", "Timeout after 5s",
				level == Level.ERROR ? new IllegalStateException("card declined") : null));
	}

	@Test
	public void phaseIsAddedToTheProjectOnlyWhenEnabledAndSet() {
		// "TRUE" turns the phase suffix on, so the flag is matched without regard to case, and the
		// project becomes "shop-real". "yes" does not turn it on.
		appender.setPhase("real");
		appender.setEnableAddPhaseToProjectName("TRUE");
		assertEquals("shop-real", sent(Level.INFO).get("projectName"));
		assertEquals("real", sent(Level.INFO).get("Phase"));
		appender.setEnableAddPhaseToProjectName("yes");
		assertEquals("shop", sent(Level.INFO).get("projectName"));
		appender.setEnableAddPhaseToProjectName("true");
		// An empty phase leaves the project name as it is, even with the flag on.
		appender.setPhase("");
		assertEquals("shop", sent(Level.INFO).get("projectName"));
	}

	@Test
	public void mdcProjectNameWinsOnlyWhenItIsValid() {
		// A valid projectName in the MDC overrides the configured one. "_billing" starts with '_',
		// which is the same naming rule validateParams refuses, so "shop" is kept.
		mdc.put("projectName", "billing");
		assertEquals("billing", sent(Level.INFO).get("projectName"));
		mdc.put("projectName", "_billing");
		assertEquals("shop", sent(Level.INFO).get("projectName"));
	}

	@Test
	public void logTypeAndSourceComeFromTheSettingThenTheMdcThenTheDefaults() {
		// With nothing set, the defaults are "nelo2-log" and the logger type. The MDC key for the
		// source is lower-case "logsource", while the field that is sent is "logSource".
		assertEquals("nelo2-log", sent(Level.INFO).get("logType"));
		assertEquals("log4j2", sent(Level.INFO).get("logSource"));
		mdc.put("logType", "audit");
		mdc.put("logsource", "web");
		assertEquals("audit", sent(Level.INFO).get("logType"));
		assertEquals("web", sent(Level.INFO).get("logSource"));
		appender.setLogType("access");
		appender.setLogSource("batch");
		assertEquals("access", sent(Level.INFO).get("logType"));
		assertEquals("batch", sent(Level.INFO).get("logSource"));
	}

	@Test
	public void errorCodeFollowsErrorCodeTypeWithItsFallbacks() {
		// Under the default type, ERROR takes the exception message and WARN gets no errorCode.
		// "action" takes the path of the url MDC value without host or query. "message" takes the
		// message's first word, "Timeout". "MDC" takes the errorCode MDC value.
		mdc.put("url", "http://shop.example/orders/42?page=1");
		mdc.put("errorCode", "E42");
		assertEquals("card declined", sent(Level.ERROR).get("errorCode"));
		assertNull(sent(Level.WARN).get("errorCode"));
		appender.setErrorCodeType("action");
		assertEquals("/orders/42", sent(Level.ERROR).get("errorCode"));
		appender.setErrorCodeType("message");
		assertEquals("Timeout", sent(Level.ERROR).get("errorCode"));
		appender.setErrorCodeType("MDC");
		assertEquals("E42", sent(Level.ERROR).get("errorCode"));

		// With the MDC empty, both "MDC" and "action" fall back to the whole message.
		mdc.clear();
		assertEquals("Timeout after 5s", sent(Level.ERROR).get("errorCode"));
		appender.setErrorCodeType("action");
		assertEquals("Timeout after 5s", sent(Level.ERROR).get("errorCode"));
		// An empty message with an exception yields the exception's class name. A message of "- -"
		// with no exception yields "undefined".
		appender.setErrorCodeType("default");
		assertEquals("java.lang.IllegalStateException", appender.getMapFromEvent(
				event(Level.ERROR, "shop", "shop.Orders", "", new IllegalStateException())).get("errorCode"));
		assertEquals("undefined", appender.getMapFromEvent(
				event(Level.ERROR, "shop", "shop.Orders", "- -", null)).get("errorCode"));
	}

	@Test
	public void locationIsSentForErrorsUnlessAlwaysIncluded() {
		// With alwaysIncludeLocation off, only the ERROR event carries Location.
		appender.setAlwaysIncludeLocation(false);
		assertNull(sent(Level.INFO).get("Location"));
		assertEquals("shop.Orders.place():42", sent(Level.ERROR).get("Location"));
		appender.setAlwaysIncludeLocation(true);
		assertEquals("shop.Orders.place():42", sent(Level.INFO).get("Location"));
	}

	@Test
	public void mdcKeysAreRenamedAndReservedOrMalformedOnesAreNotSent() {
		// "user" becomes "userId" and "logLevel" becomes "level". "id" maps to "9id", which starts
		// with a digit, so the value is still sent as "id".
		appender.setMdcConversionRule(ConfigUtils.parseMdcConversionRule("user:userId;logLevel:level;id:9id"));
		mdc.put("user", "alice");
		mdc.put("logLevel", "FATAL");
		mdc.put("id", "7");
		mdc.put("body", "forged");
		mdc.put("EXCEPTION", "forged");
		mdc.put("errorCode", "E42");
		mdc.put("1st", "x");
		mdc.put("a b", "x");
		Map<String, String> fields = sent(Level.INFO);
		assertEquals("alice", fields.get("userId"));
		assertEquals("FATAL", fields.get("level"));
		assertEquals("7", fields.get("id"));
		// The appender's own logLevel and body win over the MDC's "logLevel" and "body".
		assertEquals("INFO", fields.get("logLevel"));
		assertEquals("Timeout after 5s", fields.get("body"));
		// Each of these keys must be missing: the renamed original, the EXCEPTION key in either
		// case, errorCode at INFO, and names that start with a digit or hold a space.
		for (String notSent : new String[] { "user", "EXCEPTION", "Exception", "errorCode", "1st", "a b" }) {
			assertFalse(notSent, fields.containsKey(notSent));
		}
	}

	@Test
	public void eventsFromTheThriftAndHttpClientLibrariesAreLeftOut() {
		// filterLog returns true for an event to leave out. Without location, only the logger name
		// is tested, so a source class from the HTTP library is kept.
		appender.setAlwaysIncludeLocation(false);
		assertTrue(appender.filterLog(event(Level.INFO, "org.apache.thrift.server.TServer", "shop.Orders", "m", null)));
		assertTrue(appender.filterLog(event(Level.INFO, "org.apache.http.wire", "shop.Orders", "m", null)));
		assertFalse(appender.filterLog(event(Level.INFO, "shop.orders", "org.apache.http.Client", "m", null)));
		// With location, the class decides.
		assertTrue(appender.filterLog(event(Level.ERROR, "shop.orders", "org.apache.http.Client", "m", null)));
		// At ERROR a thrift logger name alone no longer drops the event, because the application
		// source class is what gets tested.
		assertFalse(appender.filterLog(event(Level.ERROR, "org.apache.thrift.T", "shop.Orders", "m", null)));
	}
}
