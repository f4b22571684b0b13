/*
 * Buffers structured log records and drains them to an append-only segment file on a background
 * writer thread. Callers fill a per-thread reusable LogRecord through store, and accept then
 * counts it per day slot, rate-limits it per event code, bumps the persisted sequence and offers
 * it to a bounded queue. start must run first: until then accept drops everything, and start
 * restores ring state from disk, opens cur.log for appending, launches the writer thread and emits
 * a boot record. scanExitReasons logs earlier process exits newer than a persisted high-water
 * mark, then saves state.
 */
package com.melrizo.optlog

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.SystemClock
import com.melrizo.androidutils.App
import report.ErrorReporter
import app.logging.EventBuckets
import app.logging.ExitReasons
import app.logging.LogConfig
import app.logging.LogDrainer
import app.logging.LogRecord
import app.logging.Record
import app.logging.RecordFilter
import app.logging.RingState
import app.logging.SegmentWriter
import app.logging.DayRoll
import app.logging.SegmentMeta
import app.logging.SuppressionCounter
import app.logging.SuppressionTracker
import app.logging.ThrottleState
import app.scheduling.WorkTaskSupplier
import app.logging.HmacKey
import logqueue.RecordQueue
import sinks.EventSink
import java.io.File
import java.io.FileOutputStream
import java.security.SecureRandom
import java.util.Properties

/** Disk-backed bounded operational logger. */
class OptLogger(@JvmField val config: LogConfig) : RecordFilter {

    /**
     * Ring state restored in start and shared with the segment writer; accept increments seq under
     * this object's monitor.
     */
    val state = RingState(File(config.dir, "state.bin"))
    val queue = RecordQueue(config.queueCapacity)
    /**
     * Keeps one counter per event code; accept reads its maxEntries, windowMs and flushIntervalMs.
     */
    val rateLimiter = SuppressionTracker(config.burst, config.dripIntervalMs, config.bucketRefillAfterQuietMs)
    @Volatile var started = false
    @Volatile var task: (() -> Any?)? = null
    /**
     * Resolved only on first access; the supplier's result is cast, so any other type throws
     * ClassCastException at that point.
     */
    @JvmField val hmacKey: Lazy<HmacKey> = lazy { WorkTaskSupplier(6, this).get() as HmacKey }

    /**
     * Segment-writer errors collect here as (operation, exception class name) pairs, guarded by
     * the list's own monitor, which readers must also hold.
     */
    val pending = ArrayList<Pair<String, String>>()
    @JvmField val segments = SegmentWriter(config, state, ErrorReporter { op, cause -> synchronized(pending) { pending.add(op to cause) } })
    /**
     * Overdue notices become WARN records routed through store and accept, so they are
     * rate-limited and dropped before start like any other record.
     */
    @JvmField val emitter = EventBuckets(EventSink { e, key, overdueMs -> store {
        it.event = e; it.level = Level.WARN; it.timestampMs = SystemClock.elapsedRealtime()
        it.putString("ev", "overdue"); it.putString("key", key); it.putLong(overdueMs, "overdue_ms") } })
    var memorySampler: MemorySampler? = null
    val memoryStats = ThrottleState()
    val slotCounters = DayRoll()
    val startMs = android.os.SystemClock.elapsedRealtime()
    val writer = LogDrainer(config, queue, segments, emitter, FileSinkWriterAction(this))
    /**
     * store resets and refills this same instance on every call from a given thread, so it does
     * not allocate per record.
     */
    val recordHolder: ThreadLocal<LogRecord> = object : ThreadLocal<LogRecord>() {
        override fun initialValue(): LogRecord = LogRecord()
    }

    /**
     * Being inline, the lambda runs in the caller's frame; reset clears the previous record's
     * fields first, and the result of accept is discarded.
     */
    inline fun store(fillAndSubmit: (LogRecord) -> Unit) {
        val r = recordHolder.get()!!
        r.reset()
        fillAndSubmit(r)
        accept(r)
    }

    /**
     * Dropped records (not started, no event code, rate-limited) also return true, so only a false
     * from queue.offer surfaces as false.
     */
    override fun accept(record: LogRecord): Boolean {
        if (!started) return true
        val event = record.event ?: return true
        // Slot counting happens before rate limiting, so suppressed records are still counted.
        DayRoll.slotMap[event]?.let { slotCounters.counts.incrementAndGet(it.ordinal) }

        val limiter = rateLimiter
        val now = record.timestampMs
        // With maxEntries 3, windowMs 1000 and flushIntervalMs 5000: records at 0, 10 and 20 are
        // admitted as a burst; one at 500 is suppressed; one at 1100 is admitted because 1080 ≥
        // 1000; one at 7000 first resets the burst (5900 ≥ 5000) and is admitted.
        val admitted = synchronized(limiter.lock) {
            val counter = limiter.counters.getOrPut(event) { SuppressionCounter() }
            // createdMs holds the time of the last admission, with 0 meaning nothing has been
            // admitted yet.
            val lastAdmitMs = counter.createdMs
            // A quiet period refills the burst allowance.
            if (lastAdmitMs != 0L && now - lastAdmitMs >= limiter.flushIntervalMs) counter.index = 0
            val burstCount = counter.index
            if (burstCount < limiter.maxEntries) {
                counter.index = burstCount + 1
                counter.createdMs = now
                true
            } else if (now - lastAdmitMs < limiter.windowMs) {
                // Suppression leaves createdMs untouched, so the window runs from the last
                // admitted record, not the last seen one.
                counter.count++
                if (counter.firstMs == 0L) counter.firstMs = now
                counter.lastMs = now
                false
            } else {
                counter.createdMs = now
                true
            }
        }
        if (!admitted) return true
        // seq counts every admitted record, even when the offer below fails.
        synchronized(state) { state.seq++ }
        val ok = queue.offer(record)
        writer.wakeFlusher()
        return ok
    }

    /** Flushes pending records, then returns the live segment (cur.log), if anything is written. */
    fun findCurrentSegment(): File? {
        // Blocks until queued records are written, so the size check below sees them.
        LogDrainer.flushBlocking(writer)
        // With nothing written, there is no current segment.
        return if (segments.bytesWritten <= 0L) null
        else File(config.dir, "cur.log").takeIf { it.isFile }
    }

    fun start() {
        if (started) return
        started = true
        val sf = state.file
        // Missing or malformed keys fall back to the defaults shown, while an exception abandons
        // the rest of the load and keeps the fields already set; archived is a semicolon-separated
        // list whose unparsable entries are skipped.
        if (sf.isFile) runCatching {
            val p = Properties()
            sf.inputStream().use { p.load(it) }
            state.fmt = p.getProperty("fmt")?.toIntOrNull() ?: 1
            state.nextSegment = p.getProperty("nextSegment")?.toIntOrNull() ?: 1
            state.bootId = p.getProperty("bootId") ?: ""
            state.seq = p.getProperty("seq")?.toLongOrNull() ?: 0L
            state.uploadSegment = p.getProperty("upload.segment")?.toIntOrNull() ?: 0
            state.uploadOffset = p.getProperty("upload.offset")?.toLongOrNull() ?: 0L
            state.exitHwm = p.getProperty("exit.hwm")?.toLongOrNull() ?: 0L
            state.archived.clear()
            (p.getProperty("archived") ?: "").split(';').forEach { SegmentMeta.parse(it)?.let { c -> state.archived.add(c) } }
        }
        // Eight random bytes give a 16-hex-character id that replaces any loaded one, so every
        // start gets its own boot id.
        val id = ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        state.bootId = id
        runCatching {
            segments.config.dir.mkdirs()
            segments.archiveDir.mkdirs()
            val cur = File(segments.config.dir, "cur.log")
            // An existing cur.log is appended to, and its length seeds bytesWritten so size
            // accounting continues from it; a failure here is reported as "open" and lands in
            // pending.
            segments.bytesWritten = if (cur.isFile) cur.length() else 0L
            segments.output = FileOutputStream(cur, true)
            segments.openedElapsedMs = android.os.SystemClock.elapsedRealtime()
            if (segments.state.bootId.isEmpty()) segments.state.bootId = ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        }.onFailure { segments.reporter.report("open", it.javaClass.simpleName) }

        // Prevents a second drain thread; lastTimeMs starts the drainer's timing from now.
        if (!writer.threadAlive) {
            writer.threadAlive = true
            writer.lastTimeMs = android.os.SystemClock.elapsedRealtime()
            val t = Thread(FlushLoop(writer), "optlog-writer")
            // As a daemon, the thread does not keep the process alive.
            t.priority = Thread.MIN_PRIORITY
            t.isDaemon = true
            t.start()
        }

        val now = android.os.SystemClock.elapsedRealtime()
        val wall = System.currentTimeMillis()
        // The boot record pairs a wall-clock and an elapsed-realtime reading taken together, with
        // the boot id, next segment number and retention days.
        store {
            it.event = EventCode.BOOT
            it.level = Level.NOTICE
            it.timestampMs = now
            it.putLong(1L, "fmt")
            it.putString("bid", state.bootId)
            it.putLong(4L, "vocab")
            it.putLong(wall, "wall")
            it.putLong(now, "mono")
            it.putString("app", "4.61")
            it.putLong(state.nextSegment.toLong(), "seg")
            it.putLong(config.retentionDays.toLong(), "ret_d")
        }
    }

    fun scanExitReasons(app: App) {
        val mePkg = app.packageName
        val nowWall = System.currentTimeMillis()
        val known = ExitReasons.knownReasons
        // Below API 30, or if the query throws, the list is empty; a pid and maximum count of 0
        // ask ActivityManager for every exit, and only ANR entries have their trace read.
        val all: List<Record> = if (Build.VERSION.SDK_INT >= 30) runCatching {
            val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.getHistoricalProcessExitReasons(mePkg, 0, 0).map { e ->
                val rname = ExitReasons.reasonName(e.reason)
                val anrTrace: String? = if (e.reason == ApplicationExitInfo.REASON_ANR) {
                    runCatching { e.traceInputStream?.use { String(it.readBytes(), Charsets.UTF_8) } }.getOrNull()
                } else null
                val (top, waiting) = anrTrace?.let { parseThreadDump(it) }
                    ?: (null to false)
                Record(e.timestamp, e.pid, e.processName ?: "", rname, e.status,
                       e.importance, e.pss, e.rss, top, waiting)
            }
        }.getOrDefault(emptyList()) else emptyList()
        val hwm = state.exitHwm
        // Keeps only exits strictly newer than the mark, oldest first, capped at ten: with 25 new
        // exits the oldest ten are logged and the mark stops at the tenth, leaving fifteen for the
        // next scan.
        val fresh = all.filter { it.timestampMs > hwm }.sortedBy { it.timestampMs }
            .let { if (it.size > 10) it.take(10) else it }
        // With nothing new, a DEBUG record notes the scan and the total exit count, and state is
        // not saved.
        if (fresh.isEmpty()) {
            store { it.event = EventCode.LOG_STATE; it.level = Level.DEBUG
                    it.timestampMs = android.os.SystemClock.elapsedRealtime()
                    it.putString("ev", "exit_scan"); it.putLong(all.size.toLong(), "n") }
            return
        }
        val myPid = android.os.Process.myPid()
        fresh.forEach { exit ->
            if (exit.pid == myPid) return@forEach
            val reason = exit.reason
            val isKnown = known.contains(reason)
            store { ev ->
                ev.event = EventCode.EXIT_PREV
                ev.level = if (isKnown) Level.ERROR else Level.NOTICE
                ev.timestampMs = android.os.SystemClock.elapsedRealtime()
                ev.putString("reason", reason)
                // An empty name or the package name gives "main", and so does a name with no
                // colon; "pkg:remote" gives "remote"; "pkg:a:b" gives "b", capped at 16
                // characters.
                ev.putString("proc", exit.processName.let { pn ->
                    if (pn.isEmpty() || pn == mePkg) "main"
                    else pn.substringAfter(':', "").let { tag ->
                        if (tag.isEmpty()) "main"
                        else if (tag.startsWith("sandboxed_process") || tag.contains("SandboxedProcess")) "webview"
                        else tag.substringAfter(':').take(16)
                    }
                })
                ev.putLong(exit.pid.toLong(), "pid")
                ev.putLong(exit.importance.toLong(), "imp")
                // PSS and RSS arrive in kilobytes; integer division makes 1500 KB log as 1.
                ev.putLong(exit.pssKb / 1024, "pss_mb")
                ev.putLong(exit.rssKb / 1024, "rss_mb")
                ev.putLong(exit.status.toLong(), "status")
                ev.putLong((nowWall - exit.timestampMs) / 1000, "age_s")
            }
            // A separate ANR record is written only when a main-thread top frame was parsed.
            exit.anrTopFrame?.let { top ->
                store { ev ->
                    ev.event = EventCode.EXIT_PREV_ANR; ev.level = Level.ERROR
                    ev.timestampMs = android.os.SystemClock.elapsedRealtime()
                    ev.putLong(exit.pid.toLong(), "pid")
                    ev.putString("top", top)
                    ev.putString("waiting", if (exit.anrWaiting) "1" else "0")
                }
            }
        }
        // Flush so the events are written before the high-water mark advances.
        LogDrainer.flushBlocking(writer)
        val previousHwm = state.exitHwm
        // fresh is non-empty here, so the maximum always exists.
        state.exitHwm = fresh.maxOfOrNull { it.timestampMs } ?: previousHwm
        state.save()
    }

    /** Top frame of the "main" thread in an ANR trace, and whether that thread was waiting. */
    private fun parseThreadDump(trace: String): Pair<String?, Boolean> {
        // For a header line "\"main\" prio=5 tid=1 Waiting" followed by "  at
        // java.lang.Object.wait(Native Method)", the result is ("java.lang.Object.wait(Native
        // Method)", true); the scan stops at the first blank line, and the Waiting check is
        // case-sensitive and reads only the header.
        val lines = trace.lines()
        val head = lines.indexOfFirst { it.startsWith("\"main\"") }
        if (head < 0) return null to false
        val top = lines.drop(head + 1).takeWhile { it.isNotBlank() }
            .firstOrNull { it.trim().startsWith("at ") }?.trim()?.removePrefix("at ")
        return top to lines[head].contains("Waiting")
    }
}
