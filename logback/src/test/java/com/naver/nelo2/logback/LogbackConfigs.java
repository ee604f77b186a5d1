/*
 * Builds a logback.xml with an appender named "nelo" of the given simple class name in
 * com.naver.nelo2.logback, holding the settings as child elements and referred to by a root logger
 * at debug. It then configures a new LoggerContext from it with Joran, and callers stop the
 * returned context.
 */
package com.naver.nelo2.logback;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Starts a logback context from a logback.xml whose root logger writes to the one appender given.
 */
final class LogbackConfigs {
    private LogbackConfigs() {
    }

    static LoggerContext start(String appenderClass, String settings) throws JoranException {
        String xml = "<configuration><appender name='nelo' class='com.naver.nelo2.logback." + appenderClass + "'>"
                + settings + "</appender><root level='debug'><appender-ref ref='nelo'/></root></configuration>";
        LoggerContext context = new LoggerContext();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return context;
    }
}
