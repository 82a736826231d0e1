/*
 * Logback appender that forwards each event to the agent through LogAppenderRegistrar.forward,
 * using the same seven-slot layout as the JUL handler. install attaches it to the root logger only
 * when SLF4J's factory is Logback's LoggerContext. Each event's formatted message, stack trace and
 * a copy of its MDC are taken at append time.
 */
package com.zennorex.appender;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.AppenderBase;

import java.util.HashMap;

import org.slf4j.LoggerFactory;

/**
 * Logback appender on the root logger that forwards every event it sees to the agent.
 */
public class LogbackForwardingAppender extends AppenderBase<ILoggingEvent> {

    static final String NAME = "ZENNOREX";

    /** @return false when SLF4J is bound to another backend */
    static boolean install() {
        // Any other SLF4J backend gives false here, which makes the registrar fall back to
        // java.util.logging.
        if (!(LoggerFactory.getILoggerFactory() instanceof LoggerContext context)) {
            return false;
        }
        Logger root = context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        // Checking by name keeps repeated installs from adding a second appender.
        if (root.getAppender(NAME) == null) {
            LogbackForwardingAppender appender = new LogbackForwardingAppender();
            appender.setName(NAME);
            appender.setContext(context);
            // AppenderBase ignores events until the appender is started, so it is started before
            // it is attached.
            appender.start();
            root.addAppender(appender);
        }
        return true;
    }

    @Override
    protected void append(ILoggingEvent event) {
        // Logback level names such as WARN already match the agent's names. The MDC goes out as a
        // new HashMap built from the event's map.
        LogAppenderRegistrar.forward(new Object[]{
                event.getTimeStamp(),
                event.getLevel().toString(),
                event.getLoggerName(),
                event.getFormattedMessage(),
                event.getThreadName(),
                event.getThrowableProxy() != null ? ThrowableProxyUtil.asString(event.getThrowableProxy()) : null,
                new HashMap<>(event.getMDCPropertyMap())
        });
    }
}
