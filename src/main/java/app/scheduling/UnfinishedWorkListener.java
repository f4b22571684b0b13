/*
 * Holds a prefixed log tag and a fixed timeout as constants, both set once when the class loads.
 * If the prefixing call returns null, class initialization fails.
 */
package app.scheduling;

import kotlin.jvm.internal.Intrinsics;
import worklog.WorkLogger;

import java.util.concurrent.TimeUnit;

public abstract class UnfinishedWorkListener {

    public static final String TAG;
    // one hour, in milliseconds
    public static final long TIMEOUT_MILLIS;

    static {
        final String s = WorkLogger.tagWithPrefix("UnfinishedWorkListener");
        Intrinsics.checkNotNullExpressionValue(s, "tagWithPrefix(...)");

        TAG = s;
        TIMEOUT_MILLIS = TimeUnit.HOURS.toMillis(1L);
    }
}
