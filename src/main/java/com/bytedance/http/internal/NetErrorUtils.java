/*
 * Static helpers for network errors: closing a stream without throwing, turning an exception's
 * stack trace into text, and pulling an IPv4 address out of an exception message.
 */
package com.bytedance.http.internal;

import java.io.Closeable;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NetErrorUtils {
    private static final Pattern IPV4 = Pattern.compile("(?<![\\d.])\\d{1,3}(\\.\\d{1,3}){3}(?![\\d.])");

    private NetErrorUtils() {
    }

    public static void closeQuietly(Closeable closeable) {
        // A null closeable is skipped.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
                // already closed or broken: nothing left to release
            }
        }
    }

    public static String getStackTraceString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // Gives the same text that printStackTrace prints, causes included.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** The IPv4 address that an exception's message names, "" when it names none. */
    public static String parseHostIp(String message) {
        if (message == null) {
            return "";
        }
        Matcher matcher = IPV4.matcher(message);
        // find stops at the first match, so when a message names two addresses, the first one
        // wins.
        return matcher.find() ? matcher.group() : "";
    }
}
