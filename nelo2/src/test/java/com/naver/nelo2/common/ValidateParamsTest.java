/*
 * Calls validateParams on a NeloCommonHttpAppender that starts valid, with a collector URL on
 * loopback port 1 and project "shop", and changes one setting at a time. A refused setting throws
 * a NeloException whose message begins with the expected text and leaves the appender disabled.
 * Accepted settings keep it enabled and bring out-of-range values into range.
 */
package com.naver.nelo2.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.naver.nelo2.exception.NeloException;

import java.util.function.Consumer;

import org.junit.Test;

public class ValidateParamsTest {

    private static NeloCommonHttpAppender validAppender() {
        NeloCommonHttpAppender appender = new NeloCommonHttpAppender();
        appender.setCollectorUrl("http://127.0.0.1:1/");
        appender.setProjectName("shop");
        return appender;
    }

    /**
     * startsWith is used because a message can go on to quote the value, as the logback version
     * message does. isEnable being false shows that a failed check also turns the appender off.
     */
    private static void assertRefused(String message, Consumer<NeloCommonHttpAppender> badSetting) {
        NeloCommonHttpAppender appender = validAppender();
        badSetting.accept(appender);
        try {
            appender.validateParams();
            fail("accepted a setting that should fail with: " + message);
        } catch (NeloException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
        assertFalse(appender.isEnable());
    }

    @Test
    public void refusesEachBadSettingAndStaysDisabled() {
        // Each lambda breaks exactly one setting: no name and no key, a name starting with '_', a
        // key holding '!', a version starting with '-' or empty, an empty collector URL, and zero
        // or negative numbers.
        assertRefused("Either `projectName` or `projectKey`", a -> a.setProjectName(null));
        assertRefused("project name is not valid", a -> a.setProjectName("_shop"));
        assertRefused("projectKey is not valid", a -> a.setProjectKey("key!"));
        assertRefused("project version is not valid", a -> a.setVersion("-1.0"));
        // An empty version is refused, while leaving it unset, as validAppender does, passes.
        assertRefused("project version is not valid", a -> a.setVersion(""));
        assertRefused("collectorUrl should be specified", a -> a.setCollectorUrl(""));
        assertRefused("bulkInterval should be a positive integer", a -> a.setBulkInterval(0));
        assertRefused("bulkSize should be a positive integer", a -> a.setBulkSize(-1));
        assertRefused("maxTry should be a positive integer", a -> a.setMaxTry(0));
        assertRefused("timeout should be a positive integer", a -> a.setTimeout(0));
        assertRefused("keepAlive should be a positive integer", a -> a.setKeepAlive(0));
    }

    @Test
    public void acceptsGoodSettingsAndCapsLargeValues() throws NeloException {
        // A key alone is enough without a name, and a version may start with '_'. Large values are
        // capped: bulkSize 50000 becomes 10000, bulkInterval 20000 becomes 10000, keepAlive 300000
        // becomes 175000, and timeout 90000 becomes 60000.
        NeloCommonHttpAppender appender = validAppender();
        appender.setProjectName(null);
        appender.setProjectKey("key-1");
        appender.setVersion("_1.6.6");
        appender.setBulkSize(50000);
        appender.setBulkInterval(20000);
        appender.setKeepAlive(300000);
        appender.setTimeout(90000);
        appender.validateParams();
        assertTrue(appender.isEnable());
        assertEquals(10000, appender.getBulkSize());
        assertEquals(10000, appender.getBulkInterval());
        assertEquals(175000, appender.getKeepAlive());
        assertEquals(60000, appender.getTimeout());

        // A timeout that is too small is raised, so 10 becomes 1000.
        appender.setTimeout(10);
        // With bulk off its numbers are not checked.
        appender.setBulkEnabled(false);
        appender.setBulkSize(0);
        appender.validateParams();
        assertEquals(1000, appender.getTimeout());
        assertTrue(appender.isEnable());
    }

    @Test
    public void disabledAppenderSkipsTheChecks() throws NeloException {
        // With enable false it returns without checking, so no collector URL or project is needed
        // and nothing is thrown.
        NeloCommonHttpAppender appender = new NeloCommonHttpAppender();
        appender.setEnable(false);
        appender.validateParams();
        assertFalse(appender.isEnable());
    }
}
