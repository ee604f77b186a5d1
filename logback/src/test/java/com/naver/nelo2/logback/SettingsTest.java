/*
 * Calls start() directly on a ThriftAppender whose version holds a space. It expects the
 * validation message to come back whole in a RuntimeException, and the appender must not report
 * started afterwards. AppenderBase.isStarted reads the delegate's state.
 */
package com.naver.nelo2.logback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void startRefusesABadSetting() {
        ThriftAppender appender = new ThriftAppender();
        appender.setCollectorUrl("127.0.0.1");
        appender.setProjectName("shop");
        appender.setVersion("1.0 beta");
        try {
            appender.start();
            fail("started with a bad version");
        } catch (RuntimeException e) {
            assertEquals("project version is not valid, should only contain alphanumeric, -, _, and . starting with"
                    + " alphanumeric charcter or _ but your version is set to 1.0 beta", e.getMessage());
        }
        assertFalse(appender.isStarted());
    }
}
