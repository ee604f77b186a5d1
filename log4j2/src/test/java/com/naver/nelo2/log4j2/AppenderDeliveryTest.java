/*
 * Runs one delivery check for both appender elements, with bulk sending on and off, against a
 * fresh RunningCollector rule. The element is built as an XML string, collectorUrl is looked up
 * per element, and the thrift port is passed even to the HTTP appender. The orderId context value
 * and the context are cleared and stopped in finally, so neither leaks into other runs.
 */
package com.naver.nelo2.log4j2;

import static org.junit.Assert.assertEquals;

import com.naver.nelo2.stubs.RunningCollector;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Each appender, configured in a log4j2.xml, ships what is logged to the collector stand-in.
 */
@RunWith(Parameterized.class)
public class AppenderDeliveryTest {
	@Rule
	public RunningCollector collector = new RunningCollector();

	@Parameter(0)
	public String element;
	@Parameter(1)
	public boolean bulk;

	/**
	 * Names each run, for example "ThriftAppender bulk=true".
	 */
	@Parameters(name = "{0} bulk={1}")
	public static Object[][] appenders() {
		return new Object[][] { { "HttpAppender", true }, { "HttpAppender", false },
				{ "ThriftAppender", true }, { "ThriftAppender", false } };
	}

	@Test
	public void shipsLoggedEventsToTheCollector() throws Exception {
		// A bulkInterval of 1500 leaves the immediate size check below time to run before the
		// first bulk flush.
		LoggerContext context = Log4j2Configs.start("<" + element + " name='nelo' collectorUrl='" + collector.collectorUrl(element)
				+ "' port='" + collector.thriftPort + "' projectName='shop' isBulkEnabled='" + bulk
				+ "' bulkInterval='1500'/>");
		Logger logger = context.getLogger("shop.orders");
		ThreadContext.put("orderId", "42");
		try {
			logger.info("order {} placed", 42);
			logger.error("payment failed", new IllegalStateException("card declined"));
			// In bulk the events wait for the next flush; one by one they are sent during the call.
			assertEquals(bulk ? 0 : 2, collector.events().size());

			collector.assertOrderEventsReceived();
		} finally {
			ThreadContext.clearMap();
			context.stop();
		}
	}
}
