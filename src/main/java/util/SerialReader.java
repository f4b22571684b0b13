package util;

import android.app.AlarmManager;
import android.content.Context;

/** Device helpers. */
public final class SerialReader {
    private SerialReader() {}

    /** Sets the system time zone (needs SET_TIME_ZONE). */
    public static void applyTimeZone(Context ctx, String timeZoneId) {
        ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).setTimeZone(timeZoneId);
    }
}
