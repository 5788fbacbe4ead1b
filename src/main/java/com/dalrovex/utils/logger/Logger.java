/*
 * Each level method fills the placeholders through format and passes the result to the matching
 * android.util.Log call, under the tag fixed at construction.
 */
package com.dalrovex.utils.logger;

import android.util.Log;

/**
 * Writes to android.util.Log under the class's simple name. Messages take {} placeholders,
 * filled in order by the arguments.
 */
public class Logger {
    private final String tag;

    Logger(String tag) {
        this.tag = tag;
    }

    public void verbose(String format, Object... args) { Log.v(tag, format(format, args)); }

    public void debug(String format, Object... args) { Log.d(tag, format(format, args)); }

    public void info(String format, Object... args) { Log.i(tag, format(format, args)); }

    public void warn(String format, Object... args) { Log.w(tag, format(format, args)); }

    public void error(String format, Object... args) { Log.e(tag, format(format, args)); }

    /**
     * Placeholders take the arguments left to right, and any surplus arguments are dropped. For
     * example, "{} of {}" with 3 gives "3 of {}", and "a {}" with 1 and 2 gives "a 1". A null
     * format, or a call with no arguments, returns the format unchanged, braces included.
     */
    static String format(String format, Object... args) {
        if (format == null || args == null || args.length == 0)
            return format;
        StringBuilder sb = new StringBuilder();
        int start = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", start);
            if (at < 0)
                break;
            sb.append(format, start, at).append(arg);
            start = at + 2;
        }
        return sb.append(format.substring(start)).toString();
    }
}
