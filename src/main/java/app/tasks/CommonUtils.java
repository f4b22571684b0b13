/*
 * Gathers unrelated static helpers: null and argument checks, string interleaving, a bounded
 * thread pool, main-thread frame extraction from a text thread dump, reuse of a cached database
 * wrapper, null-tolerant comparison, protocol name lookup, lenient message formatting and a
 * one-time move of the work database into the no-backup directory. The helpers share no state; the
 * only cached value lives in the caller-supplied holder passed to getCachedDatabase. The three
 * abstract members are left to subclasses, and none of the static helpers calls them.
 */
package app.tasks;

import app.db.DatabaseRefHolder;
import app.db.SqliteDatabaseWrapper;
import app.graphics.CapabilityCache;
import app.keys.NamedKey;
import app.logging.EventLogger;
import kotlin.jvm.internal.Intrinsics;
import app.scheduling.PlatformApi;
import app.scheduling.WorkDbPathHelper;
import app.text.KotlinStrings;
import app.text.LineIterator;
import app.text.StringReplaceKt;
import app.text.TextConcat;
import app.work.WorkLogger;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Build;
import android.os.HardwarePropertiesManager;

import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import okhttp3.Protocol;

import work.threading.NamedThreadFactory;

/**
 * Subclasses supply the three abstract hooks; every other member is static and needs no instance.
 */
public abstract class CommonUtils {
    public abstract void applyTransform(CapabilityCache capabilityCache, float f, float f2);

    public abstract void setFont(Typeface typeface, boolean z);

    public abstract void setMode(int i);

    public static void checkNotNull(Object obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
    }

    /**
     * Checks only the first i slots, so i must not exceed arr.length; the first null found stops
     * the scan, e.g. a null at slot 2 throws with the message "at index 2".
     */
    public static void requireNonNullElements(int i, Object[] arr) {
        for (int i2 = 0; i2 < i; i2++) {
            if (arr[i2] == null) {
                StringBuilder sb = new StringBuilder(20);
                sb.append("at index ");
                sb.append(i2);
                throw new NullPointerException(sb.toString());
            }
        }
    }

    /** Bytes above -65 are not UTF-8 continuation bytes. */
    public static boolean isUtf8LeadByte(byte b) {
        // Java bytes are signed, so continuation bytes 0x80 to 0xBF map to -128 through -65; 0xBF
        // (-65) gives false, while 0xC0 (-64) and every ASCII byte give true.
        return b > -65;
    }

    /** Alternates the characters of both strings; the first may be at most one character longer. */
    public static String interleave(String first, String second) {
        // diff must be 0 or 1, e.g. ("abc", "de") passes and builds "adbec", while ("ab", "abc")
        // or ("abcd", "a") throw.
        int diff = first.length() - second.length();
        if (diff < 0 || diff > 1) {
            throw new IllegalArgumentException("Invalid input received");
        }
        StringBuilder sb = new StringBuilder(first.length() + second.length());
        for (int i = 0; i < first.length(); i++) {
            sb.append(first.charAt(i));
            // When first is one character longer, its last character is appended with no partner.
            if (second.length() > i) {
                sb.append(second.charAt(i));
            }
        }
        return sb.toString();
    }

    public static final ExecutorService createThreadPool(boolean z) {
        NamedThreadFactory namedThreadFactory = new NamedThreadFactory(z);
        // The pool size is the processor count minus one, clamped to between 2 and 4: eight
        // processors give 4, three give 2, and one gives max(2, 0) = 2.
        ExecutorService newFixedThreadPool = Executors.newFixedThreadPool(Math.max(2, Math.min(Runtime.getRuntime().availableProcessors() - 1, 4)), namedThreadFactory);
        Intrinsics.checkNotNullExpressionValue(newFixedThreadPool, "newFixedThreadPool(...)");
        return newFixedThreadPool;
    }

    public static final long currentThreadId() {
        return Thread.currentThread().getId();
    }

    /** Returns the top frame of the main thread in the dump and whether that thread was blocked, waiting or sleeping. */
    public static final Pair parseThreadDump(String dump) {
        // Each line is trimmed before it is checked, so indented frame lines still match the "at "
        // prefix.
        LineIterator lines = new LineIterator(dump);
        boolean inMainThread = false;
        boolean mainBlocked = false;
        while (lines.hasNext()) {
            String line = KotlinStrings.trim((String) lines.next()).toString();
            // A line opening with a quote is a thread header; it switches the main flag on or off,
            // so the frames of other threads that follow are ignored.
            if (StringReplaceKt.startsWith(line, "\"", false)) {
                inMainThread = StringReplaceKt.startsWith(line, "\"main\"", false);
                if (inMainThread) {
                    // The state words are matched case-sensitively and only on the main thread's
                    // header; other headers leave the flag unchanged.
                    mainBlocked = KotlinStrings.contains(line, "Blocked", false) || KotlinStrings.contains(line, "Waiting", false) || KotlinStrings.contains(line, "Sleeping", false);
                }
            } else if (inMainThread && StringReplaceKt.startsWith(line, "at ", false)) {
                // A frame such as "at com.x.Foo.bar(Foo.java:12)" is cut to "com.x.Foo.bar", then
                // reduced to its last two dot-separated parts, "Foo.bar".
                String frame = KotlinStrings.substringBefore(KotlinStrings.substringAfter(line, "at "), '(');
                List parts = KotlinStrings.split(frame, new char[]{'.'});
                if (parts.size() >= 2) {
                    frame = parts.get(parts.size() - 2) + "." + parts.get(parts.size() - 1);
                }
                // An empty frame is skipped and the scan continues; the first non-empty frame ends
                // the search, capped at 48 characters.
                if (frame.length() != 0) {
                    return new Pair<>(KotlinStrings.take(48, frame), Boolean.valueOf(mainBlocked));
                }
            }
        }
        // Returns null when no main thread header is found or when that header has no frame lines
        // under it.
        return null;
    }

    public static SqliteDatabaseWrapper getCachedDatabase(DatabaseRefHolder refHolder, SQLiteDatabase sqLiteDatabase) {
        Intrinsics.checkNotNullParameter(refHolder, "refHolder");
        Intrinsics.checkNotNullParameter(sqLiteDatabase, "sqLiteDatabase");
        // The holder keeps the last wrapper built; it is replaced only when it is missing or wraps
        // a different database object, so repeated calls with the same database return the same
        // wrapper.
        SqliteDatabaseWrapper cached = (SqliteDatabaseWrapper) refHolder.value;
        if (cached == null || !Intrinsics.areEqual(cached.database, sqLiteDatabase)) {
            cached = new SqliteDatabaseWrapper(sqLiteDatabase);
            refHolder.value = cached;
        }
        return cached;
    }

    public static int compareNullable(Comparable obj, Comparable comparable) {
        // Identical references, including two nulls, compare equal; otherwise null sorts before
        // any value.
        if (obj == comparable) {
            return 0;
        }
        if (obj == null) {
            return -1;
        }
        if (comparable == null) {
            return 1;
        }
        return obj.compareTo(comparable);
    }

    /**
     * Names must match exactly and case-sensitively; e.g. "HTTP/1.1" or "h3" falls through to the
     * IOException.
     */
    public static Protocol parseProtocol(String str) throws IOException {
        if (str.equals("http/1.0")) {
            return Protocol.HTTP_1_0;
        }
        if (str.equals("http/1.1")) {
            return Protocol.HTTP_1_1;
        }
        if (str.equals("h2_prior_knowledge")) {
            return Protocol.H2_PRIOR_KNOWLEDGE;
        }
        if (str.equals("h2")) {
            return Protocol.HTTP_2;
        }
        if (str.equals("spdy/3.1")) {
            return Protocol.SPDY_3;
        }
        if (str.equals("quic")) {
            return Protocol.QUIC;
        }
        throw new IOException("Unexpected protocol: ".concat(str));
    }

    /**
     * Each argument is first rendered to text and written back into args, so the caller's array
     * holds strings afterwards.
     */
    public static String lenientFormat(Object... args) {
        String text;
        int length = args.length;
        for (int i = 0; i < length; i++) {
            Object arg = args[i];
            if (arg == null) {
                text = "null";
            } else {
                try {
                    text = arg.toString();
                } catch (Exception e) {
                    String identity = TextConcat.concat(arg.getClass().getName(), "@", Integer.toHexString(System.identityHashCode(arg)));
                    Logger.getLogger("com.google.common.base.Strings").logp(java.util.logging.Level.WARNING, "com.google.common.base.Strings", "lenientToString", "Exception during lenientFormat for ".concat(identity), (Throwable) e);
                    text = "<" + identity + " threw " + e.getClass().getName() + ">";
                }
            }
            args[i] = text;
        }
        StringBuilder sb = new StringBuilder(args.length * 16 + 29);
        int argIndex = 0;
        int templateStart = 0;
        int length2;
        while (true) {
            length2 = args.length;
            if (argIndex >= length2) {
                break;
            }
            // The fixed template contains no "%s", so indexOf returns -1 on the first pass and no
            // argument is substituted inline.
            int placeholder = "expected a non-null reference".indexOf("%s", templateStart);
            if (placeholder == -1) {
                break;
            }
            sb.append("expected a non-null reference", templateStart, placeholder);
            sb.append(args[argIndex]);
            templateStart = placeholder + 2;
            argIndex++;
        }
        // 29 is the template length, so whatever follows the last substitution point is appended.
        sb.append("expected a non-null reference", templateStart, 29);
        // Leftover arguments go in brackets, e.g. ("x", null) yields "expected a non-null
        // reference [x, null]"; with no arguments only the template is returned.
        if (argIndex < length2) {
            sb.append(" [");
            sb.append(args[argIndex]);
            for (int i4 = argIndex + 1; i4 < args.length; i4++) {
                sb.append(", ");
                sb.append(args[i4]);
            }
            sb.append(']');
        }
        return sb.toString();
    }

    public static final NamedKey createKey(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        return new NamedKey(name);
    }

    public static final void migrateDatabaseToNoBackup(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Nothing happens unless a database file exists at the default location, so once the main
        // file has been moved, later calls do nothing.
        File databasePath = context.getDatabasePath("androidx.work.workdb");
        Intrinsics.checkNotNullExpressionValue(databasePath, "getDatabasePath(...)");
        if (databasePath.exists()) {
            WorkLogger.get().debug(WorkDbPathHelper.TAG, "Migrating WorkDatabase to the no-backup directory");
            File databasePath2 = context.getDatabasePath("androidx.work.workdb");
            Intrinsics.checkNotNullExpressionValue(databasePath2, "getDatabasePath(...)");
            File noBackupDatabase = new File(context.getNoBackupFilesDir(), "androidx.work.workdb");
            String[] suffixes = WorkDbPathHelper.SUFFIXES;
            int capacity = MapsKt.mapCapacity(suffixes.length);
            // Each suffix gets one entry, mapping the sidecar file next to the old database to the
            // same suffix beside the new path; the table starts at capacity 16 or more.
            Map<File, File> extraFiles = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
            for (String str : suffixes) {
                extraFiles.put(new File(databasePath2.getPath() + str), new File(noBackupDatabase.getPath() + str));
            }
            Pair<File, File> databasePair = new Pair<>(databasePath2, noBackupDatabase);
            Map<File, File> migrationPaths;
            if (extraFiles.isEmpty()) {
                migrationPaths = MapsKt.mapOf(databasePair);
            } else {
                // Copying into a LinkedHashMap keeps insertion order, so the sidecar files are
                // moved before the main database file.
                LinkedHashMap<File, File> allPaths = new LinkedHashMap<>(extraFiles);
                allPaths.put(databasePath2, noBackupDatabase);
                migrationPaths = allPaths;
            }
            for (Map.Entry<File, File> entry : migrationPaths.entrySet()) {
                File source = entry.getKey();
                File destination = entry.getValue();
                // Missing sources are skipped; an existing destination only produces a warning
                // before the rename.
                if (source.exists()) {
                    if (destination.exists()) {
                        WorkLogger.get().warning(WorkDbPathHelper.TAG, "Over-writing contents of " + destination);
                    }
                    // A failed rename is logged, not thrown, and the loop goes on with the
                    // remaining files.
                    String message = source.renameTo(destination) ? "Migrated " + source + "to " + destination : "Renaming " + source + " to " + destination + " failed";
                    WorkLogger.get().debug(WorkDbPathHelper.TAG, message);
                }
            }
        }
    }
}
