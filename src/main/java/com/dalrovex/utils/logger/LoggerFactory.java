/*
 * Builds a new Logger on each call, tagged with the class's simple name.
 */
package com.dalrovex.utils.logger;

public final class LoggerFactory {
    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> c) {
        return new Logger(c.getSimpleName());
    }
}
