/*
 * Three formatted log levels, plus lockLogLevel, which Logger leaves empty.
 */
package com.pririzo.tracklib.logger;

public interface ILogger {
    void debug(String message, Object... parameters);

    void info(String message, Object... parameters);

    void error(String message, Object... parameters);

    void lockLogLevel();
}
