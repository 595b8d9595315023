/*
 * Shared access points: one Logger for the whole process, and the ActivityHandler that getInstance
 * returns for a config.
 */
package com.pririzo.tracklib;

import com.pririzo.tracklib.logger.ILogger;
import com.pririzo.tracklib.logger.Logger;

public class YHFactory {
    private static final ILogger logger = new Logger();

    public static ILogger getLogger() {
        return logger;
    }

    public static ActivityHandler getActivityHandler(YHConfig config) {
        return ActivityHandler.getInstance(config);
    }
}
