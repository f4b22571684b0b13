package app.scheduling;

import kotlin.jvm.internal.Intrinsics;
import worklog.WorkLogger;

public abstract class WorkDbPathHelper {
    public static final String TAG;

    // suffixes of the SQLite side files kept next to a database file
    public static final String[] SUFFIXES;

    static {
        String s = WorkLogger.tagWithPrefix("WrkDbPathHelper");
        Intrinsics.checkNotNullExpressionValue(s, "tagWithPrefix(...)");

        TAG = s;
        // Each suffix is appended to the database file name, so "work.db" gives "work.db-wal".
        SUFFIXES = new String[]{"-journal", "-shm", "-wal"};
    }

}
