/*
 * Checks which appender settings let log4j2 build an appender, and that a disabled one sends
 * nothing. builds() starts a context, reports whether an appender named "nelo" exists, and stops
 * the context in finally before returning.
 */
package com.naver.nelo2.log4j2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.naver.nelo2.stubs.RunningCollector;

import org.apache.logging.log4j.core.LoggerContext;
import org.junit.Rule;
import org.junit.Test;

public class SettingsTest {
	@Rule
	public RunningCollector collector = new RunningCollector();

	private static boolean builds(String appenderElement) throws Exception {
		LoggerContext context = Log4j2Configs.start(appenderElement);
		try {
			return context.getConfiguration().getAppender("nelo") != null;
		} finally {
			context.stop();
		}
	}

	@Test
	public void badSettingsBuildNoAppender() throws Exception {
		// The same element builds with a valid name, but a name starting with '_' or maxTry 0
		// leaves no appender.
		assertTrue(builds("<HttpAppender name='nelo' collectorUrl='http://127.0.0.1:1/' projectName='shop'/>"));
		assertFalse(builds("<HttpAppender name='nelo' collectorUrl='http://127.0.0.1:1/' projectName='_shop'/>"));
		assertFalse(builds("<ThriftAppender name='nelo' collectorUrl='127.0.0.1' projectKey='key' maxTry='0'/>"));
	}

	@Test
	public void disabledAppenderSendsNothing() throws Exception {
		// enable='false' with bulk off, and the count is read after stop, so no batch can still be
		// pending.
		LoggerContext context = Log4j2Configs.start("<HttpAppender name='nelo' collectorUrl='" + collector.httpUrl()
				+ "' projectName='shop' enable='false' isBulkEnabled='false'/>");
		context.getLogger("shop").error("not sent");
		context.stop();
		assertEquals(0, collector.events().size());
	}
}
