package com.pririzo.tracklib.logger;

import android.util.Log;

import java.util.Locale;

/**
 * Writes to android.util.Log, formatting as String.format does when parameters are given.
 */
public class Logger implements ILogger {
    private static final String TAG = "YHTrack";

    @Override
    public void debug(String message, Object... parameters) {
        Log.d(TAG, format(message, parameters));
    }

    @Override
    public void info(String message, Object... parameters) {
        Log.i(TAG, format(message, parameters));
    }

    @Override
    public void error(String message, Object... parameters) {
        Log.e(TAG, format(message, parameters));
    }

    /**
     * The level has no setter, so it stays as it is.
     */
    @Override
    public void lockLogLevel() {
    }

    private String format(String message, Object... parameters) {
        if (message == null || parameters == null || parameters.length == 0) {
            return String.valueOf(message);
        }
        return String.format(Locale.US, message, parameters);
    }
}
