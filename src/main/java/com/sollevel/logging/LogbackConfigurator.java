/*
 * Loads the Logback configuration from the app's bundled raw logback resource into the SLF4J
 * logger context. A JoranException is only printed, not thrown.
 */
package com.sollevel.logging;

import android.content.Context;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.sollevel.AppResources;

import org.slf4j.LoggerFactory;

public class LogbackConfigurator {
    public static void init(Context context) {
        // This cast only works when SLF4J is bound to Logback classic. Otherwise it throws
        // ClassCastException.
        LoggerContext slf4jContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(slf4jContext);
        try {
            //override the configuration with one in /res/raw
            configurator.doConfigure(context.getResources().openRawResource(AppResources.raw.logback));
        } catch (JoranException je) {
            je.printStackTrace();
        }
    }
}
