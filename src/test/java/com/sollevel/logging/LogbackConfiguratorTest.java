/*
 * Checks that LogbackConfigurator.init, given the application context, leaves SLF4J bound to a
 * logback LoggerContext whose root logger is at INFO and has an appender named CONSOLE. The plain
 * Application config means Robolectric starts no app class of the manifest before the test.
 */
package com.sollevel.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogbackConfiguratorTest {

    @Test
    public void initConfiguresSlf4jFromTheRawLogbackResource() {
        LogbackConfigurator.init(RuntimeEnvironment.getApplication());

        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        Logger root = context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        assertEquals(Level.INFO, root.getLevel());
        assertNotNull(root.getAppender("CONSOLE"));
    }
}
