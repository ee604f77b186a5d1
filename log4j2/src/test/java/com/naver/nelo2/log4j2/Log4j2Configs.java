/*
 * Wraps the given appender element in a configuration whose root logger, at debug, refers to
 * "nelo", so the element must carry that name. It then starts a new LoggerContext called "test"
 * from that XML held in memory. status='error' keeps log4j2's own status output to errors, and
 * callers stop the returned context.
 */
package com.naver.nelo2.log4j2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;

/**
 * Starts a log4j2 context from a log4j2.xml whose root logger writes to the one appender given.
 */
final class Log4j2Configs {
	private Log4j2Configs() {
	}

	static LoggerContext start(String appenderElement) throws IOException {
		String xml = "<Configuration status='error'><Appenders>" + appenderElement + "</Appenders>"
				+ "<Loggers><Root level='debug'><AppenderRef ref='nelo'/></Root></Loggers></Configuration>";
		LoggerContext context = new LoggerContext("test");
		ConfigurationSource source = new ConfigurationSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		context.start(new XmlConfiguration(context, source));
		return context;
	}
}
