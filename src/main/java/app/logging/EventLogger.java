/*
 * Static entry points that turn an event code and its key/value attributes into a structured
 * record and hand it to a pluggable sink. Each log method checks three things in order: the master
 * switch, the tier filter and the level threshold. It then takes the calling thread's pooled
 * record, resets and fills it, counts it, optionally writes it to Logcat, and offers it to the
 * sink, counting a rejection under the record's level. Methods with a Level parameter use that
 * level, the others use the event's own level, and a block of one-line aliases forwards other
 * names and arities to them. When the sink is an OptLogger, two more paths reach into it: a
 * bounded map of deadline entries, and an HMAC of a key/value pair made with its key.
 */
package app.logging;

import android.os.SystemClock;
import android.util.Log;


import com.melrizo.optlog.Cat;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.OptLogger;
import com.melrizo.optlog.Tag;
import com.melrizo.optlog.Tier;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;

import kotlin.NoWhenBranchMatchedException;


/**
 * Front-end logging API for structured event logging.
 * Provides static convenience methods with varargs and typed shortcuts.
 *
 * Records are taken from a pool, filled, optionally mirrored to Logcat and then
 * offered to the configured sink. Records the sink rejects are counted per level.
 */
public final class EventLogger {

    /** Optional signing configuration; when set, Logcat lines are marked with 'S'. */
    public static volatile LogConfig signer;

    /** Master switch for logging. */
    public static volatile boolean enabled;

    /** Global optional local Logcat mirror - **set to null to disable**. */
    public static volatile String logcatTag;

    /** Global sink. Logcat is mirrored first if configured. */
    public static volatile RecordFilter sink = AcceptAllFilter.DEFAULT;

    /** Minimum severity level. */
    public static volatile Level minLevel = Level.NOTICE;

    /**
     * Tier filter: when RAISED, events of every tier pass;
     * otherwise only DEFAULT-tier events pass.
     */
    public static volatile Tier minTier = Tier.DEFAULT;

    /** Number of records that reached the level and tier filters. */
    public static final AtomicLong eventCounter = new AtomicLong(0L);

    /**
     * Pool of reusable records to avoid allocation on the accepted path.
     */
    public static final ThreadLocal<LogRecord> recordPool = ThreadLocal.withInitial(LogRecord::new);

    /**
     * Dropped count by level (observability). Indexed by Level.ordinal().
     */
    public static final long[] droppedPerLevel = new long[Level.values().length];

    static {
        // Allocated but never stored.
        new HashMap<>();
    }

    /**
     * Returns true if the event's tier is allowed by the current [minTier] filter.
     * Events outside the DEFAULT tier only pass when minTier == RAISED.
     */
    public static boolean isTierAllowed(EventCode e) {
        // The volatile minTier is read once per call. An event whose tier is not DEFAULT is
        // dropped while minTier is DEFAULT and kept once minTier is set to RAISED. Every log
        // method runs this check after the enabled flag and before the level comparison.
        return minTier == Tier.RAISED || e.tier == Tier.DEFAULT;
    }

    /**
     * Formats the record into one text line and writes it to Logcat at the priority that matches
     * its level's ordinal. Every log method calls this before the sink sees the record, so the
     * line shows the attributes as filled, whatever the sink does afterwards. The signer field
     * only chooses a marker character; nothing is signed here.
     */
    public static void dispatchToLogcat(String tag, LogRecord record) {
        StringBuilder sb = new StringBuilder(160);
        // The builder starts at 160 chars and grows as needed. The marker is 'S' when a signer is
        // configured and '?' otherwise, and the last argument is always 0L.
        LineFormat.format(sb, record, EventLogger.signer != null ? 'S' : '?', 0L);
        String text = sb.toString();
        // Ordinals 0 to 3 map to debug, info, warn and error in that order. Reordering or
        // inserting Level constants therefore changes which Logcat priority each level gets.
        switch (record.level.ordinal()) {
            case 0:
                Log.d(tag, text);
                break;
            case 1:
                Log.i(tag, text);
                break;
            case 2:
                Log.w(tag, text);
                break;
            case 3:
                Log.e(tag, text);
                break;
            // Any ordinal above 3 throws instead of logging. The throw comes before the sink is
            // offered the record, so the calling log method propagates it, and the record is
            // neither delivered nor counted as dropped.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Registers a deadline for a deadline-category event, due 300 s from now.
     * An existing entry for (e, correlationId) is replaced; when the buckets are
     * full, the oldest entry is evicted first.
     *
     * @param e Event code
     * @param correlationId Optional correlation ID (e.g., request ID or session ID)
     */
    public static void recordDeadlineEvent(EventCode e, String correlationId) {
        // With logging disabled, no deadline is registered, even for a valid deadline event.
        if (!enabled) {
            return;
        }
        // Reads the volatile sink once, so the type test and the emitter lookup see the same
        // object even if sink is swapped concurrently. When the sink is not an OptLogger, or has
        // no emitter, the method does nothing.
        RecordFilter record = sink;
        EventBuckets emitter = null;
        if (record instanceof OptLogger) {
            emitter = ((OptLogger) record).emitter;
        }
        if (emitter != null) {
            // elapsedRealtime counts milliseconds since boot and does not jump when the wall clock
            // is changed, so deadlines derived from it stay consistent with each other.
            long nowElapsedMs = SystemClock.elapsedRealtime();
            // The category check runs only when an emitter exists. A non-deadline event passed
            // while the sink lacks an emitter returns silently rather than throwing.
            if (e.category != Cat.X) {
                throw new IllegalArgumentException(e.label + " is not a deadline event");
            }
            // Every read and write of the buckets map here happens under emitter.lock. This keeps
            // the size check, the eviction and the insert together as one step for threads that
            // use the same lock.
            synchronized (emitter.lock) {
                // Eviction is needed only when the map is at capacity and the key is new, because
                // replacing an existing (e, correlationId) entry does not grow the map. For
                // example, with maxEntries 2 and keys A and B present, adding C removes whichever
                // key iterates first, while re-adding B removes nothing.
                if (emitter.buckets.size() >= emitter.maxEntries &&
                    !emitter.buckets.containsKey(EventBuckets.bucketKey(e, correlationId))) {
                    LinkedHashMap buckets = emitter.buckets;
                    Set keys = buckets.keySet();
                    // The first key in the map's iteration order is removed. This relies on the
                    // map being non-empty, which holds when maxEntries is positive and the size
                    // check above passed.
                    Object key = keys.iterator().next();
                    buckets.remove(key);
                }
                LinkedHashMap map = emitter.buckets;
                // The entry stores a due time 300,000 ms after now, plus now itself; called at
                // elapsed time 1,000,000 ms, it records a deadline of 1,300,000 ms. The key is
                // built from the same (e, correlationId) pair used in the containment check, so
                // both refer to the same slot.
                map.put(EventBuckets.bucketKey(e, correlationId), new EventEntry(e, correlationId, nowElapsedMs + 300_000, nowElapsedMs));
            }
        }
    }

    /**
     * Logs with an explicit level. The methods taking no level use the event's own level.
     */
    public static void log(Tag tag, EventCode e, Level overrideLevel, String k1, String v1) {
        // All three checks must pass, cheapest first. A level whose severity equals minLevel's
        // passes; only strictly lower severities are dropped. A call that fails here takes no
        // record, touches no counter and reads no clock.
        if (!enabled || !EventLogger.isTierAllowed(e) || overrideLevel.severity < minLevel.severity) {
            return;
        }
        // Each thread gets its own record from the ThreadLocal, so filling it needs no locking.
        // The same object is reset and refilled by that thread's next log call, so a sink that
        // keeps a record past accept needs its own copy, which LogRecord.copyFrom can make.
        LogRecord record = (LogRecord) recordPool.get();
        // reset must come first so attributes from the thread's previous call are cleared and size
        // restarts at 0. Without it, the new attributes would be appended after the old ones.
        record.reset();
        record.event = e;
        record.level = overrideLevel;
        // The timestamp is taken only after the filters pass, and from the boot-relative clock
        // rather than wall time.
        record.timestampMs = SystemClock.elapsedRealtime();
        // The counter is bumped before Logcat and the sink, so it includes records the sink later
        // rejects. eventCounter minus the sum of droppedPerLevel gives the number the sink
        // accepted, leaving aside calls that threw.
        eventCounter.incrementAndGet();
        // A record holds at most 20 attributes; past that, putString and putLong ignore the pair
        // without any error.
        record.putString(k1, v1);
        // logcatTag is copied to a local so a concurrent change to null between the test and the
        // call cannot pass a null tag.
        String mirrorTag = logcatTag;
        if (!(mirrorTag == null)) {
            dispatchToLogcat(mirrorTag, record);
        }
        // The sink sees the record after Logcat. A false return counts as one drop at the index of
        // the record's level.
        if (!sink.accept(record)) {
            int index = overrideLevel.ordinal();
            // The array is shared by all threads and the increment is a read-modify-write, so it
            // runs under the array's own monitor. Readers that want consistent values should lock
            // on the array as well.
            synchronized (droppedPerLevel) { droppedPerLevel[index] = droppedPerLevel[index] + 1L; }
        }
    }

    /**
     * Same flow as the single-pair log with a level, storing one string pair and then one numeric
     * pair, which land at attribute indexes 0 and 1.
     */
    public static void logWithLong(Tag tag, EventCode e, Level overrideLevel, String k1, String v1, String k2, long v2) {
        if (!enabled || !EventLogger.isTierAllowed(e) || overrideLevel.severity < minLevel.severity) {
            return;
        }
        LogRecord record = (LogRecord) recordPool.get();
        record.reset();
        record.event = e;
        record.level = overrideLevel;
        record.timestampMs = SystemClock.elapsedRealtime();
        eventCounter.incrementAndGet();
        record.putString(k1, v1);
        // putLong takes the value before the key, the reverse of putString. Because the parameter
        // types differ, swapped arguments would not compile.
        record.putLong(v2, k2);
        String mirrorTag = logcatTag;
        if (!(mirrorTag == null)) {
            dispatchToLogcat(mirrorTag, record);
        }
        if (!sink.accept(record)) {
            int index = overrideLevel.ordinal();
            synchronized (droppedPerLevel) { droppedPerLevel[index] = droppedPerLevel[index] + 1L; }
        }
    }

    /**
     * One string pair followed by two numeric pairs, using the explicit level.
     */
    public static void logWithTwoLongs(Tag tag, EventCode e, Level overrideLevel, String k1, String v1, String k2, long v2, String k3, long v3) {
        if (!enabled || !EventLogger.isTierAllowed(e) || overrideLevel.severity < minLevel.severity) {
            return;
        }
        LogRecord record = (LogRecord) recordPool.get();
        record.reset();
        record.event = e;
        record.level = overrideLevel;
        record.timestampMs = SystemClock.elapsedRealtime();
        eventCounter.incrementAndGet();
        record.putString(k1, v1);
        record.putLong(v2, k2);
        record.putLong(v3, k3);
        String mirrorTag = logcatTag;
        if (!(mirrorTag == null)) {
            dispatchToLogcat(mirrorTag, record);
        }
        if (!sink.accept(record)) {
            int index = overrideLevel.ordinal();
            synchronized (droppedPerLevel) { droppedPerLevel[index] = droppedPerLevel[index] + 1L; }
        }
    }

    /**
     * Two string pairs in argument order at the explicit level. Several Level-taking aliases at
     * the end of the class forward here.
     */
    public static void logWithTwoPairs(Tag tag, EventCode e, Level overrideLevel, String k1, String v1, String k2, String v2) {
        if (!enabled || !EventLogger.isTierAllowed(e) || overrideLevel.severity < minLevel.severity) {
            return;
        }
        LogRecord record = (LogRecord) recordPool.get();
        record.reset();
        record.event = e;
        record.level = overrideLevel;
        record.timestampMs = SystemClock.elapsedRealtime();
        eventCounter.incrementAndGet();
        record.putString(k1, v1);
        record.putString(k2, v2);
        String mirrorTag = logcatTag;
        if (!(mirrorTag == null)) {
            dispatchToLogcat(mirrorTag, record);
        }
        if (!sink.accept(record)) {
            int index = overrideLevel.ordinal();
            synchronized (droppedPerLevel) { droppedPerLevel[index] = droppedPerLevel[index] + 1L; }
        }
    }

    /**
     * Stores the event name under the "ev" key before the other attributes.
     */
    public static void logEventWithTwoLongs(Tag tag, EventCode e, Level overrideLevel, String eventName, String k2, String v2, String k3, long v3, String k4, long v4) {
        if (!enabled || !EventLogger.isTierAllowed(e) || overrideLevel.severity < minLevel.severity) {
            return;
        }
        LogRecord record = (LogRecord) recordPool.get();
        record.reset();
        record.event = e;
        record.level = overrideLevel;
        record.timestampMs = SystemClock.elapsedRealtime();
        eventCounter.incrementAndGet();
        // The fixed key "ev" is written first, so the event name is always attribute 0 and the
        // caller's three pairs follow at indexes 1 to 3.
        record.putString("ev", eventName);
        record.putString(k2, v2);
        record.putLong(v3, k3);
        record.putLong(v4, k4);
        String mirrorTag = logcatTag;
        if (!(mirrorTag == null)) {
            dispatchToLogcat(mirrorTag, record);
        }
        if (!sink.accept(record)) {
            int index = overrideLevel.ordinal();
            synchronized (droppedPerLevel) { droppedPerLevel[index] = droppedPerLevel[index] + 1L; }
        }
    }

    /**
     * Two string pairs and then one numeric pair, at the explicit level.
     */
    public static void logPairsAndLong(Tag tag, EventCode e, Level overrideLevel, String k1, String v1, String k2, String v2, String k3, long v3) {
        if (!enabled || !EventLogger.isTierAllowed(e) || overrideLevel.severity < minLevel.severity) {
            return;
        }
        LogRecord record = (LogRecord) recordPool.get();
        record.reset();
        record.event = e;
        record.level = overrideLevel;
        record.timestampMs = SystemClock.elapsedRealtime();
        eventCounter.incrementAndGet();
        record.putString(k1, v1);
        record.putString(k2, v2);
        record.putLong(v3, k3);
        String mirrorTag = logcatTag;
        if (!(mirrorTag == null)) {
            dispatchToLogcat(mirrorTag, record);
        }
        if (!sink.accept(record)) {
            int index = overrideLevel.ordinal();
            synchronized (droppedPerLevel) { droppedPerLevel[index] = droppedPerLevel[index] + 1L; }
        }
    }

    /**
     * Three string pairs at the explicit level.
     */
    public static void logThreePairs(Tag tag, EventCode e, Level overrideLevel, String k1, String v1, String k2, String v2, String k3, String v3) {
        if (!enabled || !EventLogger.isTierAllowed(e) || overrideLevel.severity < minLevel.severity) {
            return;
        }
        LogRecord record = (LogRecord) recordPool.get();
        record.reset();
        record.event = e;
        record.level = overrideLevel;
        record.timestampMs = SystemClock.elapsedRealtime();
        eventCounter.incrementAndGet();
        record.putString(k1, v1);
        record.putString(k2, v2);
        record.putString(k3, v3);
        String mirrorTag = logcatTag;
        if (!(mirrorTag == null)) {
            dispatchToLogcat(mirrorTag, record);
        }
        if (!sink.accept(record)) {
            int index = overrideLevel.ordinal();
            synchronized (droppedPerLevel) { droppedPerLevel[index] = droppedPerLevel[index] + 1L; }
        }
    }

    /**
     * Three string pairs and then one numeric pair, four attributes in all, at the explicit level.
     */
    public static void logThreePairsAndLong(Tag tag, EventCode e, Level overrideLevel, String k1, String v1, String k2, String v2, String k3, String v3, String k4, long v4) {
        if (!enabled || !EventLogger.isTierAllowed(e) || overrideLevel.severity < minLevel.severity) {
            return;
        }
        LogRecord record = (LogRecord) recordPool.get();
        record.reset();
        record.event = e;
        record.level = overrideLevel;
        record.timestampMs = SystemClock.elapsedRealtime();
        eventCounter.incrementAndGet();
        record.putString(k1, v1);
        record.putString(k2, v2);
        record.putString(k3, v3);
        record.putLong(v4, k4);
        String mirrorTag = logcatTag;
        if (!(mirrorTag == null)) {
            dispatchToLogcat(mirrorTag, record);
        }
        if (!sink.accept(record)) {
            int index = overrideLevel.ordinal();
            synchronized (droppedPerLevel) { droppedPerLevel[index] = droppedPerLevel[index] + 1L; }
        }
    }

    /**
     * Four string pairs at the explicit level.
     */
    public static void logFourPairs(Tag tag, EventCode e, Level overrideLevel, String k1, String v1, String k2, String v2, String k3, String v3, String k4, String v4) {
        if (!enabled || !EventLogger.isTierAllowed(e) || overrideLevel.severity < minLevel.severity) {
            return;
        }
        LogRecord record = (LogRecord) recordPool.get();
        record.reset();
        record.event = e;
        record.level = overrideLevel;
        record.timestampMs = SystemClock.elapsedRealtime();
        eventCounter.incrementAndGet();
        record.putString(k1, v1);
        record.putString(k2, v2);
        record.putString(k3, v3);
        record.putString(k4, v4);
        String mirrorTag = logcatTag;
        if (!(mirrorTag == null)) {
            dispatchToLogcat(mirrorTag, record);
        }
        if (!sink.accept(record)) {
            int index = overrideLevel.ordinal();
            synchronized (droppedPerLevel) { droppedPerLevel[index] = droppedPerLevel[index] + 1L; }
        }
    }

    /**
     * Takes alternating key/value pairs; stops at the first non-String key.
     * Long and Integer values are stored as numbers, anything else via toString().
     */
    public static void logVarargs(Tag tag, EventCode e, Level overrideLevel, Object... pairs) {
        if (!enabled || !EventLogger.isTierAllowed(e) || overrideLevel.severity < minLevel.severity) {
            return;
        }
        LogRecord record = (LogRecord) recordPool.get();
        record.reset();
        record.event = e;
        record.level = overrideLevel;
        record.timestampMs = SystemClock.elapsedRealtime();
        eventCounter.incrementAndGet();
        // i always points at a key, and it advances by two after each stored pair.
        int i = 0;
        // The loop needs both a key and its value, so an odd trailing element is ignored; for
        // ("a", 1, "b") only a=1 is stored. An empty array stores nothing, and a null array throws
        // NullPointerException here.
        while (i + 1 < pairs.length) {
            Object k = pairs[i];
            // A null or non-String key ends the loop. That pair and every later one are dropped,
            // while earlier pairs stay; for ("a", 1, 7, "x", "b", 2) only a=1 is stored.
            String sk = k instanceof String ? (String) k : null;
            if (sk == null) {
                break;
            }
            Object value = pairs[i + 1];
            // Only Long and Integer become numeric attributes, and an Integer is widened to long.
            // Other numbers such as Short or Double take the string branch, so 2.5 is stored as
            // the text "2.5".
            if (value instanceof Long) {
                record.putLong(((Number) value).longValue(), sk);
            } else if (value instanceof Integer) {
                record.putLong(((Integer) value).intValue(), sk);
            } else {
                // A null value is stored as a null string rather than skipped, so the key still
                // takes up a slot.
                record.putString(sk, value != null ? value.toString() : null);
            }
            i += 2;
        }
        String mirrorTag = logcatTag;
        if (!(mirrorTag == null)) {
            dispatchToLogcat(mirrorTag, record);
        }
        if (!sink.accept(record)) {
            int index = overrideLevel.ordinal();
            synchronized (droppedPerLevel) { droppedPerLevel[index] = droppedPerLevel[index] + 1L; }
        }
    }

    /**
     * Returns the first 4 bytes of HMAC-SHA256(k, 0, v) as hex, or `null` when
     * [v] is null or no signing key is available.
     */
    public static String computeHmac(String k, String v) {
        // A null value returns before the sink is even inspected.
        if (v == null) {
            return null;
        }
        // The key is reached only through an OptLogger sink; any other sink yields null.
        RecordFilter currentSink = sink;
        OptLogger logger = null;
        if (currentSink instanceof OptLogger) {
            logger = (OptLogger) currentSink;
        }
        if (logger != null) {
            // hmacKey's value may be null. In that case no signing key is set and the method falls
            // through to return null.
            HmacKey key = (HmacKey) logger.hmacKey.getValue();
            if (key != null) {
                // Each thread gets its own Mac, which HmacThreadLocal creates and initialises with
                // the key bytes on first use. A failure there is rethrown unchecked from this get
                // call.
                Mac mac = (Mac) key.macCache.get();
                // The Mac is reused across calls on this thread, so reset discards any leftover
                // input before new data is fed.
                mac.reset();
                Charset charset = StandardCharsets.UTF_8;
                // k is encoded as UTF-8 and must not be null, because calling getBytes on null
                // throws NullPointerException.
                byte[] bytes = k.getBytes(charset);
                mac.update(bytes);
                // A single zero byte separates key and value. This makes ("ab", "c") and ("a",
                // "bc") feed different bytes to the MAC instead of the same "abc".
                mac.update((byte) 0);
                byte[] valueBytes = v.getBytes(charset);
                mac.update(valueBytes);
                // doFinal returns the 32-byte HMAC-SHA256 digest and leaves the Mac ready for its
                // next use; only the first 4 bytes are kept.
                byte[] digest = mac.doFinal();
                StringBuilder sb = new StringBuilder(8);
                // Each of the 4 bytes becomes two lowercase hex characters, high nibble first,
                // giving an 8-character string.
                for (int i = 0; i < 4; i++) {
                    // Java bytes are signed, so the shift is arithmetic, and masking with 15 keeps
                    // just the high nibble. For byte 0xA7 (-89), -89 >> 4 is -6 and -6 & 15 is 10,
                    // giving 'a'. Then -89 & 15 is 7, giving '7', so the pair is "a7".
                    int high = (digest[i] >> 4) & 15;
                    char[] hexDigits = HmacKey.HEX_DIGITS;
                    sb.append(hexDigits[high]);
                    sb.append(hexDigits[digest[i] & 15]);
                }
                return sb.toString();
            }
            // Reached when the sink is an OptLogger but has no key; the outer return covers all
            // other sinks.
            return null;
        }
        return null;
    }

    /**
     * Same flow as the level-taking single-pair log, except that the level comes from the event.
     * Many of the short aliases at the end of the class forward here.
     */
    public static void logSimple(Tag tag, EventCode e, String k1, String v1) {
        // The event's own level decides both the threshold check and which drop counter a
        // rejection increments.
        Level overrideLevel = e.level;
        if (!enabled || !EventLogger.isTierAllowed(e) || overrideLevel.severity < minLevel.severity) {
            return;
        }
        LogRecord record = (LogRecord) recordPool.get();
        record.reset();
        record.event = e;
        record.level = overrideLevel;
        record.timestampMs = SystemClock.elapsedRealtime();
        eventCounter.incrementAndGet();
        record.putString(k1, v1);
        String mirrorTag = logcatTag;
        if (!(mirrorTag == null)) {
            dispatchToLogcat(mirrorTag, record);
        }
        if (!sink.accept(record)) {
            int index = overrideLevel.ordinal();
            synchronized (droppedPerLevel) { droppedPerLevel[index] = droppedPerLevel[index] + 1L; }
        }
    }

    /**
     * One string pair and then one numeric pair, at the event's level.
     */
    public static void logStringAndLong(Tag tag, EventCode e, String k1, String v1, String k2, long v2) {
        Level overrideLevel = e.level;
        if (!enabled || !EventLogger.isTierAllowed(e) || overrideLevel.severity < minLevel.severity) {
            return;
        }
        LogRecord record = (LogRecord) recordPool.get();
        record.reset();
        record.event = e;
        record.level = overrideLevel;
        record.timestampMs = SystemClock.elapsedRealtime();
        eventCounter.incrementAndGet();
        record.putString(k1, v1);
        record.putLong(v2, k2);
        String mirrorTag = logcatTag;
        if (!(mirrorTag == null)) {
            dispatchToLogcat(mirrorTag, record);
        }
        if (!sink.accept(record)) {
            int index = overrideLevel.ordinal();
            synchronized (droppedPerLevel) { droppedPerLevel[index] = droppedPerLevel[index] + 1L; }
        }
    }

    /**
     * One string pair and then two numeric pairs, at the event's level.
     */
    public static void logStringTwoLongs(Tag tag, EventCode e, String k1, String v1, String k2, long v2, String k3, long v3) {
        Level overrideLevel = e.level;
        if (!enabled || !EventLogger.isTierAllowed(e) || overrideLevel.severity < minLevel.severity) {
            return;
        }
        LogRecord record = (LogRecord) recordPool.get();
        record.reset();
        record.event = e;
        record.level = overrideLevel;
        record.timestampMs = SystemClock.elapsedRealtime();
        eventCounter.incrementAndGet();
        record.putString(k1, v1);
        record.putLong(v2, k2);
        record.putLong(v3, k3);
        String mirrorTag = logcatTag;
        if (!(mirrorTag == null)) {
            dispatchToLogcat(mirrorTag, record);
        }
        if (!sink.accept(record)) {
            int index = overrideLevel.ordinal();
            synchronized (droppedPerLevel) { droppedPerLevel[index] = droppedPerLevel[index] + 1L; }
        }
    }

    /**
     * Two string pairs at the event's level. Four-string aliases such as emit, trace and warn
     * forward here.
     */
    public static void logTwoPairs(Tag tag, EventCode e, String k1, String v1, String k2, String v2) {
        Level overrideLevel = e.level;
        if (!enabled || !EventLogger.isTierAllowed(e) || overrideLevel.severity < minLevel.severity) {
            return;
        }
        LogRecord record = (LogRecord) recordPool.get();
        record.reset();
        record.event = e;
        record.level = overrideLevel;
        record.timestampMs = SystemClock.elapsedRealtime();
        eventCounter.incrementAndGet();
        record.putString(k1, v1);
        record.putString(k2, v2);
        String mirrorTag = logcatTag;
        if (!(mirrorTag == null)) {
            dispatchToLogcat(mirrorTag, record);
        }
        if (!sink.accept(record)) {
            int index = overrideLevel.ordinal();
            synchronized (droppedPerLevel) { droppedPerLevel[index] = droppedPerLevel[index] + 1L; }
        }
    }

    /**
     * Two string pairs and then one numeric pair, at the event's level.
     */
    public static void logPairsWithLong(Tag tag, EventCode e, String k1, String v1, String k2, String v2, String k3, long v3) {
        Level overrideLevel = e.level;
        if (!enabled || !EventLogger.isTierAllowed(e) || overrideLevel.severity < minLevel.severity) {
            return;
        }
        LogRecord record = (LogRecord) recordPool.get();
        record.reset();
        record.event = e;
        record.level = overrideLevel;
        record.timestampMs = SystemClock.elapsedRealtime();
        eventCounter.incrementAndGet();
        record.putString(k1, v1);
        record.putString(k2, v2);
        record.putLong(v3, k3);
        String mirrorTag = logcatTag;
        if (!(mirrorTag == null)) {
            dispatchToLogcat(mirrorTag, record);
        }
        if (!sink.accept(record)) {
            int index = overrideLevel.ordinal();
            synchronized (droppedPerLevel) { droppedPerLevel[index] = droppedPerLevel[index] + 1L; }
        }
    }

    /**
     * Two string pairs and then two numeric pairs, four attributes in all, at the event's level.
     */
    public static void logPairsWithTwoLongs(Tag tag, EventCode e, String k1, String v1, String k2, String v2, String k3, long v3, String k4, long v4) {
        Level overrideLevel = e.level;
        if (!enabled || !EventLogger.isTierAllowed(e) || overrideLevel.severity < minLevel.severity) {
            return;
        }
        LogRecord record = (LogRecord) recordPool.get();
        record.reset();
        record.event = e;
        record.level = overrideLevel;
        record.timestampMs = SystemClock.elapsedRealtime();
        eventCounter.incrementAndGet();
        record.putString(k1, v1);
        record.putString(k2, v2);
        record.putLong(v3, k3);
        record.putLong(v4, k4);
        String mirrorTag = logcatTag;
        if (!(mirrorTag == null)) {
            dispatchToLogcat(mirrorTag, record);
        }
        if (!sink.accept(record)) {
            int index = overrideLevel.ordinal();
            synchronized (droppedPerLevel) { droppedPerLevel[index] = droppedPerLevel[index] + 1L; }
        }
    }

    /**
     * Three string pairs at the event's level.
     */
    public static void logThreePairsPlain(Tag tag, EventCode e, String k1, String v1, String k2, String v2, String k3, String v3) {
        Level overrideLevel = e.level;
        if (!enabled || !EventLogger.isTierAllowed(e) || overrideLevel.severity < minLevel.severity) {
            return;
        }
        LogRecord record = (LogRecord) recordPool.get();
        record.reset();
        record.event = e;
        record.level = overrideLevel;
        record.timestampMs = SystemClock.elapsedRealtime();
        eventCounter.incrementAndGet();
        record.putString(k1, v1);
        record.putString(k2, v2);
        record.putString(k3, v3);
        String mirrorTag = logcatTag;
        if (!(mirrorTag == null)) {
            dispatchToLogcat(mirrorTag, record);
        }
        if (!sink.accept(record)) {
            int index = overrideLevel.ordinal();
            synchronized (droppedPerLevel) { droppedPerLevel[index] = droppedPerLevel[index] + 1L; }
        }
    }

    /**
     * Three string pairs and then one numeric pair, at the event's level.
     */
    public static void logThreePairsTail(Tag tag, EventCode e, String k1, String v1, String k2, String v2, String k3, String v3, String k4, long v4) {
        Level overrideLevel = e.level;
        if (!enabled || !EventLogger.isTierAllowed(e) || overrideLevel.severity < minLevel.severity) {
            return;
        }
        LogRecord record = (LogRecord) recordPool.get();
        record.reset();
        record.event = e;
        record.level = overrideLevel;
        record.timestampMs = SystemClock.elapsedRealtime();
        eventCounter.incrementAndGet();
        record.putString(k1, v1);
        record.putString(k2, v2);
        record.putString(k3, v3);
        record.putLong(v4, k4);
        String mirrorTag = logcatTag;
        if (!(mirrorTag == null)) {
            dispatchToLogcat(mirrorTag, record);
        }
        if (!sink.accept(record)) {
            int index = overrideLevel.ordinal();
            synchronized (droppedPerLevel) { droppedPerLevel[index] = droppedPerLevel[index] + 1L; }
        }
    }

    /**
     * Four string pairs at the event's level, the most any fixed-arity method here stores.
     */
    public static void logFourPairsPlain(Tag tag, EventCode e, String k1, String v1, String k2, String v2, String k3, String v3, String k4, String v4) {
        Level overrideLevel = e.level;
        if (!enabled || !EventLogger.isTierAllowed(e) || overrideLevel.severity < minLevel.severity) {
            return;
        }
        LogRecord record = (LogRecord) recordPool.get();
        record.reset();
        record.event = e;
        record.level = overrideLevel;
        record.timestampMs = SystemClock.elapsedRealtime();
        eventCounter.incrementAndGet();
        record.putString(k1, v1);
        record.putString(k2, v2);
        record.putString(k3, v3);
        record.putString(k4, v4);
        String mirrorTag = logcatTag;
        if (!(mirrorTag == null)) {
            dispatchToLogcat(mirrorTag, record);
        }
        if (!sink.accept(record)) {
            int index = overrideLevel.ordinal();
            synchronized (droppedPerLevel) { droppedPerLevel[index] = droppedPerLevel[index] + 1L; }
        }
    }

    // Other names and arities the callers use for the methods above.
    public static String mask(String a0, String a1) { return computeHmac(a0, a1); }
    /**
     * Each alias only forwards, so its filters, level source and argument order are those of its
     * target. This one, like mask and redact, returns the 8-character HMAC hex of (a0, a1), or
     * null.
     */
    public static String maskValue(String a0, String a1) { return computeHmac(a0, a1); }
    public static String redact(String a0, String a1) { return computeHmac(a0, a1); }
    /**
     * The log overloads are told apart by parameter count and types. This one has no Level and
     * uses the event's level through logSimple, while the Level-taking overloads use the level
     * they are given.
     */
    public static void log(Tag tag, EventCode e, String a0, String a1) { logSimple(tag, e, a0, a1); }
    public static void emitText(Tag tag, EventCode e, String a0, String a1) { logSimple(tag, e, a0, a1); }
    public static void logOne(Tag tag, EventCode e, String a0, String a1) { logSimple(tag, e, a0, a1); }
    public static void logPair(Tag tag, EventCode e, String a0, String a1) { logSimple(tag, e, a0, a1); }
    /**
     * a1 to a4 are key, value, key, value in that order, at the given level a0.
     */
    public static void log(Tag tag, EventCode e, Level a0, String a1, String a2, String a3, String a4) { logWithTwoPairs(tag, e, a0, a1, a2, a3, a4); }
    public static void logTwoPairs(Tag tag, EventCode e, Level a0, String a1, String a2, String a3, String a4) { logWithTwoPairs(tag, e, a0, a1, a2, a3, a4); }
    public static void logAt(Tag tag, EventCode e, Level a0, String a1, String a2, String a3, String a4) { logWithTwoPairs(tag, e, a0, a1, a2, a3, a4); }
    public static void logTextText(Tag tag, EventCode e, Level a0, String a1, String a2, String a3, String a4) { logWithTwoPairs(tag, e, a0, a1, a2, a3, a4); }
    public static void logStringAndStringAndStringAndString(Tag tag, EventCode e, Level a0, String a1, String a2, String a3, String a4) { logWithTwoPairs(tag, e, a0, a1, a2, a3, a4); }
    /**
     * Six strings after the level form three key/value pairs at that level.
     */
    public static void log(Tag tag, EventCode e, Level a0, String a1, String a2, String a3, String a4, String a5, String a6) { logThreePairs(tag, e, a0, a1, a2, a3, a4, a5, a6); }
    public static void emitAtLevel(Tag tag, EventCode e, Level a0, String a1, String a2, String a3, String a4, String a5, String a6) { logThreePairs(tag, e, a0, a1, a2, a3, a4, a5, a6); }
    public static void logThreePairsAtLevel(Tag tag, EventCode e, Level a0, String a1, String a2, String a3, String a4, String a5, String a6) { logThreePairs(tag, e, a0, a1, a2, a3, a4, a5, a6); }
    public static void logTextTextText(Tag tag, EventCode e, Level a0, String a1, String a2, String a3, String a4, String a5, String a6) { logThreePairs(tag, e, a0, a1, a2, a3, a4, a5, a6); }
    public static void logWithThreePairs(Tag tag, EventCode e, Level a0, String a1, String a2, String a3, String a4, String a5, String a6) { logThreePairs(tag, e, a0, a1, a2, a3, a4, a5, a6); }
    /**
     * Without a Level, six strings are three pairs at the event's level; the same name with a
     * Level uses the given level instead.
     */
    public static void logThreePairs(Tag tag, EventCode e, String a0, String a1, String a2, String a3, String a4, String a5) { logThreePairsPlain(tag, e, a0, a1, a2, a3, a4, a5); }
    public static void emitTextTextText(Tag tag, EventCode e, String a0, String a1, String a2, String a3, String a4, String a5) { logThreePairsPlain(tag, e, a0, a1, a2, a3, a4, a5); }
    public static void info(Tag tag, EventCode e, String a0, String a1, String a2, String a3, String a4, String a5) { logThreePairsPlain(tag, e, a0, a1, a2, a3, a4, a5); }
    public static void logThree(Tag tag, EventCode e, String a0, String a1, String a2, String a3, String a4, String a5) { logThreePairsPlain(tag, e, a0, a1, a2, a3, a4, a5); }
    public static void record(Tag tag, EventCode e, String a0, String a1, String a2, String a3, String a4, String a5) { logThreePairsPlain(tag, e, a0, a1, a2, a3, a4, a5); }
    public static void report(Tag tag, EventCode e, String a0, String a1, String a2, String a3, String a4, String a5) { logThreePairsPlain(tag, e, a0, a1, a2, a3, a4, a5); }
    /**
     * report has two overloads: six strings give three pairs and eight strings give four, both at
     * the event's level.
     */
    public static void logFourPairs(Tag tag, EventCode e, String a0, String a1, String a2, String a3, String a4, String a5, String a6, String a7) { logFourPairsPlain(tag, e, a0, a1, a2, a3, a4, a5, a6, a7); }
    public static void report(Tag tag, EventCode e, String a0, String a1, String a2, String a3, String a4, String a5, String a6, String a7) { logFourPairsPlain(tag, e, a0, a1, a2, a3, a4, a5, a6, a7); }
    /**
     * Four strings form two pairs at the event's level.
     */
    public static void emit(Tag tag, EventCode e, String a0, String a1, String a2, String a3) { logTwoPairs(tag, e, a0, a1, a2, a3); }
    public static void emitTextText(Tag tag, EventCode e, String a0, String a1, String a2, String a3) { logTwoPairs(tag, e, a0, a1, a2, a3); }
    public static void event(Tag tag, EventCode e, String a0, String a1, String a2, String a3) { logTwoPairs(tag, e, a0, a1, a2, a3); }
    public static void logTwo(Tag tag, EventCode e, String a0, String a1, String a2, String a3) { logTwoPairs(tag, e, a0, a1, a2, a3); }
    public static void trace(Tag tag, EventCode e, String a0, String a1, String a2, String a3) { logTwoPairs(tag, e, a0, a1, a2, a3); }
    public static void track(Tag tag, EventCode e, String a0, String a1, String a2, String a3) { logTwoPairs(tag, e, a0, a1, a2, a3); }
    public static void warn(Tag tag, EventCode e, String a0, String a1, String a2, String a3) { logTwoPairs(tag, e, a0, a1, a2, a3); }
    /**
     * Two string pairs, then a4 is the key for the long a5.
     */
    public static void record(Tag tag, EventCode e, String a0, String a1, String a2, String a3, String a4, long a5) { logPairsWithLong(tag, e, a0, a1, a2, a3, a4, a5); }
    public static void debug(Tag tag, EventCode e, String a0, String a1, String a2, String a3, String a4, long a5) { logPairsWithLong(tag, e, a0, a1, a2, a3, a4, a5); }
    /**
     * a0 and a1 are the string pair; a2/a3 and a4/a5 are key and long value.
     */
    public static void emitTextValueValue(Tag tag, EventCode e, String a0, String a1, String a2, long a3, String a4, long a5) { logStringTwoLongs(tag, e, a0, a1, a2, a3, a4, a5); }
    public static void logSizes(Tag tag, EventCode e, String a0, String a1, String a2, long a3, String a4, long a5) { logStringTwoLongs(tag, e, a0, a1, a2, a3, a4, a5); }
    public static void logCount(Tag tag, EventCode e, String a0, String a1, String a2, long a3) { logStringAndLong(tag, e, a0, a1, a2, a3); }
    /**
     * Four attributes in all: three string pairs, then a6 as the key for the long a7.
     */
    public static void logFourPairsWithLong(Tag tag, EventCode e, String a0, String a1, String a2, String a3, String a4, String a5, String a6, long a7) { logThreePairsTail(tag, e, a0, a1, a2, a3, a4, a5, a6, a7); }
    /**
     * At the given level, a1 and a2 are the string pair and a3 keys the long a4.
     */
    public static void logTextValue(Tag tag, EventCode e, Level a0, String a1, String a2, String a3, long a4) { logWithLong(tag, e, a0, a1, a2, a3, a4); }
    public static void logStringAndStringAndStringAndLong(Tag tag, EventCode e, Level a0, String a1, String a2, String a3, long a4) { logWithLong(tag, e, a0, a1, a2, a3, a4); }
    /**
     * a1 and a2 are the string pair, followed by a3/a4 and a5/a6 as key and long.
     */
    public static void logTextValueValue(Tag tag, EventCode e, Level a0, String a1, String a2, String a3, long a4, String a5, long a6) { logWithTwoLongs(tag, e, a0, a1, a2, a3, a4, a5, a6); }
    /**
     * Two string pairs, then a5 keys the long a6, at the given level.
     */
    public static void logTextTextValue(Tag tag, EventCode e, Level a0, String a1, String a2, String a3, String a4, String a5, long a6) { logPairsAndLong(tag, e, a0, a1, a2, a3, a4, a5, a6); }
    public static void logWithThreePairsAndCount(Tag tag, EventCode e, Level a0, String a1, String a2, String a3, String a4, String a5, long a6) { logPairsAndLong(tag, e, a0, a1, a2, a3, a4, a5, a6); }
    public static void logStringAndStringAndStringAndStringAndLong(Tag tag, EventCode e, Level a0, String a1, String a2, String a3, String a4, String a5, long a6) { logPairsAndLong(tag, e, a0, a1, a2, a3, a4, a5, a6); }
    /**
     * a1 is not a key: it is stored as the value of the fixed "ev" key. It is followed by a2/a3 as
     * a string pair, then a4/a5 and a6/a7 as key and long.
     */
    public static void logStringAndStringAndStringAndLongAndString(Tag tag, EventCode e, Level a0, String a1, String a2, String a3, String a4, long a5, String a6, long a7) { logEventWithTwoLongs(tag, e, a0, a1, a2, a3, a4, a5, a6, a7); }
}
