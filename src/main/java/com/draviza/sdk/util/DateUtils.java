/*
 * Formats millisecond timestamps with a pattern and wraps a millisecond count in a mutable
 * TimeSpan. TimeSpan is meant for countdowns that shorten the count step by step and read whole
 * seconds.
 */
package com.draviza.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * Formats a time in milliseconds with the pattern, e.g. "yyyy-MM-dd HH:mm:ss".
     */
    public static String format(long millis, String pattern) {
        // A new SimpleDateFormat on each call, since that class isn't thread-safe; the default
        // locale and time zone apply.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * @return a span of the given length, for countdowns
     */
    public static TimeSpan timeSpan(long millis) {
        return new TimeSpan(millis);
    }

    /**
     * A length of time that a countdown shortens.
     */
    public static class TimeSpan {
        /**
         * Mutable, and changed only by addMillis.
         */
        private long millis;

        TimeSpan(long millis) {
            this.millis = millis;
        }

        public long getMillis() {
            return millis;
        }

        /**
         * Lengthens the span; a negative value shortens it.
         */
        public void addMillis(long delta) {
            millis += delta;
        }

        public int getTotalSeconds() {
            // Integer division truncates toward zero: 2999 ms gives 2 and -1500 ms gives -1.
            return (int) (millis / 1000);
        }
    }
}
