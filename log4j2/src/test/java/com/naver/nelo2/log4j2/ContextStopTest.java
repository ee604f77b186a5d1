/*
 * Starts a ThriftAppender with bulk off, logs one event, and checks that the appender the
 * configuration returns turns from not stopped to stopped when the context stops.
 * AppenderBase.isStopped reads the delegate's started state, so this shows that context.stop
 * reaches the delegate.
 */
package com.naver.nelo2.log4j2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.naver.nelo2.stubs.RunningCollector;

import org.apache.logging.log4j.core.LoggerContext;
import org.junit.Rule;
import org.junit.Test;

/**
 * Stopping the log4j2 context, as LogManager.shutdown() and the shutdown hook do, stops the appender.
 */
public class ContextStopTest {
	@Rule
	public RunningCollector collector = new RunningCollector();

	@Test
	public void stoppingTheContextStopsTheThriftAppender() throws Exception {
		LoggerContext context = Log4j2Configs.start("<ThriftAppender name='nelo' collectorUrl='127.0.0.1' port='"
				+ collector.thriftPort + "' projectName='shop' isBulkEnabled='false'/>");
		context.getLogger("shop").info("before stop");
		AppenderBase appender = context.getConfiguration().getAppender("nelo");
		assertFalse(appender.isStopped());
		context.stop();
		assertTrue(appender.isStopped());
	}
}
