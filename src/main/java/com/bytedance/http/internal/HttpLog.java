/*
 * Sends client messages to one shared java.util.logging logger: debug at FINE, which the default
 * INFO threshold hides, and error at WARNING.
 */
package com.bytedance.http.internal;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class HttpLog {
    private static final Logger LOGGER = Logger.getLogger("com.bytedance.http");

    private HttpLog() {
    }

    public static void debug(String message) {
        LOGGER.log(Level.FINE, message);
    }

    public static void error(String message) {
        LOGGER.log(Level.WARNING, message);
    }
}
