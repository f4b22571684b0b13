/*
 * Writes periodic summary records from an OptLogger each time cleanUp runs. In order, a pass
 * drains suppression counts from the rate limiter, adds a memory sample and may emit a window
 * roll-up, may emit a daily slot heartbeat, and drains queued operation errors. Every record is
 * taken from recordHolder, reset, filled with typed fields and passed to accept before the next
 * one is requested.
 */
package com.melrizo.optlog

import android.os.SystemClock
import app.logging.DayRoll
import sink.LogSink

class FileSinkWriterAction(private val receiver: OptLogger) : LogSink {
  // Periodic flush: suppression counts, memory roll-up, daily heartbeat and queued state errors.
  override fun cleanUp() {
    val logger = receiver
    logger.flushSuppressionAsIs()
    logger.flushMemorySummary()
    logger.flushSlotHeartbeat()
    logger.flushOpsAsIs()
  }

  internal fun OptLogger.flushSuppressionAsIs() {
    rateLimiter.drain().forEach { suppressed ->
      val record = recordHolder.get()
      // The holder returns a reused record, so reset clears fields left from the previous record
      // before new ones are written.
      record.reset()
      // A missing event key skips only this entry; return@forEach works like continue.
      val ev = EventCode.byKey["log.suppress"] ?: return@forEach
      record.event = ev
      record.level = Level.WARN
      record.timestampMs = SystemClock.elapsedRealtime()

      record.putString("ev", suppressed.event.key)
      record.putLong(suppressed.count.toLong(), "n")
      record.putLong(suppressed.firstMs, "first_ms")
      record.putLong(suppressed.lastMs, "last_ms")
      accept(record)
    }
  }


  internal fun OptLogger.flushMemorySummary() {
    val sampler = memorySampler ?: return
    // With no sampler or no sample, nothing is counted and no roll-up is checked.
    val sample = sampler.sample() ?: return
    val nowElapsed = SystemClock.elapsedRealtime()

    val stats = memoryStats
    if (!stats.started) {
      stats.windowStartMs = nowElapsed
      stats.started = true
    }
    stats.count++
    val avail = sample.availMem
    if (avail < stats.minAvail) {
      stats.minAvail = avail
    }
    if (avail > stats.maxAvail) {
      stats.maxAvail = avail
    }
    stats.sumAvail += avail
    stats.pss = sample.pss
    stats.gfx = sample.gfx
    stats.dalvik = sample.dalvik
    stats.nativeHeap = sample.nativeHeap

    val count = stats.count
    // Emit one roll-up per window, then start a new window.
    if (count > 0 && stats.started && nowElapsed - stats.windowStartMs >= stats.windowMs) {
      val uptimeMs = nowElapsed - startMs
      val meanAvail = if (count > 0) stats.sumAvail / count else 0L
      // A negative last value means no roll-up has happened yet, so the first roll-up leaves out
      // d_pss and d_gfx.
      val pssDelta: Long? = if (stats.lastRollPss >= 0L) stats.pss - stats.lastRollPss else null
      val gfxDelta: Long? = if (stats.lastRollGfx >= 0L) stats.gfx - stats.lastRollGfx else null
      val windowHours = stats.windowMs / 3_600_000L
      val samples = stats.count
      val minAvail = if (stats.minAvail == Long.MAX_VALUE) 0L else stats.minAvail
      val maxAvail = if (stats.maxAvail == Long.MIN_VALUE) 0L else stats.maxAvail
      val pss = stats.pss
      val dalvik = stats.dalvik
      val nativeHeap = stats.nativeHeap
      val gfx = stats.gfx
      val trimCount = stats.trimCount
      val uptimeHours = uptimeMs / 3_600_000L

      // Every value is copied out above before the reset here, so the record describes the
      // finished window and the next call starts a fresh one.
      stats.lastRollPss = pss
      stats.lastRollGfx = gfx
      stats.count = 0
      stats.minAvail = Long.MAX_VALUE
      stats.maxAvail = Long.MIN_VALUE
      stats.sumAvail = 0L
      stats.trimCount = 0
      stats.windowStartMs = nowElapsed
      stats.started = true

      val record = recordHolder.get()
      record.reset()
      record.event = EventCode.MEM_ROLL
      record.level = Level.NOTICE
      record.timestampMs = nowElapsed

      record.putLong(windowHours, "win_h")
      record.putLong(samples.toLong(), "n")
      record.putLong(minAvail, "avail_min")
      record.putLong(maxAvail, "avail_max")
      record.putLong(meanAvail, "avail_mean")
      record.putLong(pss, "pss")
      record.putLong(dalvik, "dalvik")
      record.putLong(nativeHeap, "native")
      record.putLong(gfx, "gfx")
      pssDelta?.let { record.putLong(it, "d_pss") }
      gfxDelta?.let { record.putLong(it, "d_gfx") }

      record.putLong(trimCount.toLong(), "trim_n")
      record.putLong(uptimeHours, "up_h")
      accept(record)
    }
  }

  internal fun OptLogger.flushSlotHeartbeat() {
    val nowElapsed = SystemClock.elapsedRealtime()
    val counters = slotCounters

    // dirty is false only before the first call, which starts the timing, so the first heartbeat
    // comes one full window later.
    if (!counters.dirty) {
      counters.lastRollMs = nowElapsed
      counters.dirty = true
    }

    if (counters.dirty && nowElapsed - counters.lastRollMs >= counters.windowMs) {
      val record = recordHolder.get()
      record.reset()
      record.event = EventCode.HB_DAY
      record.level = Level.NOTICE
      record.timestampMs = nowElapsed

      // Integer division truncates, so 9_000_000 ms since startMs gives up_h 2.
      record.putLong((nowElapsed - startMs) / 3_600_000L, "up_h")

      // Each slot's count is read and set to zero in the same call, so the next heartbeat counts
      // from zero.
      val slots = DayRoll.Slot.entries.map { slot ->
        slot.key to counters.counts.getAndSet(slot.ordinal, 0L)
      }

      counters.lastRollMs = nowElapsed
      counters.dirty = true

      for ((name, value) in slots) {
        if (value == 0L) continue
        record.putLong(value, name)
      }
      accept(record)
    }
  }

  internal fun OptLogger.flushOpsAsIs() {
    // The queue is copied and cleared under its lock, so accept runs without holding the lock and
    // entries added meanwhile wait for the next pass.
    val drained = synchronized(pending) {
      val copy = pending.toList()
      pending.clear()
      copy
    }
    for ((op, cause) in drained) {
      val record = recordHolder.get()
      record.reset()
      // If log.state is not registered, each drained entry is dropped without a record.
      val ev = EventCode.byKey["log.state"] ?: continue
      record.event = ev
      record.level = Level.ERROR
      record.timestampMs = SystemClock.elapsedRealtime()
      record.putString("op", op)
      record.putString("cause", cause)
      accept(record)
    }
  }
}
