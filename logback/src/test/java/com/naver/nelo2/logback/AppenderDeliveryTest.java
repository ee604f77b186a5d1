/*
 * Logback counterpart of the log4j2 delivery test, run once per appender class. Bulk sending stays
 * at AppenderBase's default of on, and bulkInterval 500 lets the events flush. The MDC and the
 * context are cleared and stopped in finally.
 */
package com.naver.nelo2.logback;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.naver.nelo2.stubs.RunningCollector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;
import org.slf4j.MDC;

/**
 * Each appender, configured in a logback.xml, ships what is logged to the collector stand-in.
 */
@RunWith(Parameterized.class)
public class AppenderDeliveryTest {
    @Rule
    public RunningCollector collector = new RunningCollector();

    @Parameter
    public String appenderClass;

    @Parameters(name = "{0}")
    public static Object[] appenders() {
        return new Object[] {"HttpAppender", "ThriftAppender"};
    }

    @Test
    public void shipsLoggedEventsToTheCollector() throws Exception {
        // Each settings tag is set through the appender class's matching setter, for example port
        // through setPort.
        LoggerContext context = LogbackConfigs.start(appenderClass, "<collectorUrl>" + collector.collectorUrl(appenderClass) + "</collectorUrl><port>"
                + collector.thriftPort + "</port><projectName>shop</projectName><bulkInterval>500</bulkInterval>");
        Logger logger = context.getLogger("shop.orders");
        MDC.put("orderId", "42");
        try {
            logger.info("order {} placed", 42);
            logger.error("payment failed", new IllegalStateException("card declined"));

            collector.assertOrderEventsReceived();
        } finally {
            MDC.clear();
            context.stop();
        }
    }
}
