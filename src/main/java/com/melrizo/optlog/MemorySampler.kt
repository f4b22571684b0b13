/*
 * sample reads free system memory and this process's PSS breakdown together; any exception makes
 * it return null rather than a partial Sample.
 */
package com.melrizo.optlog

import android.app.ActivityManager
import android.content.Context
import android.os.Debug

/** Samples free system memory and this process's memory (kB) for the MEM_ROLL roll-up. */
class MemorySampler(private val context: Context) {

    class Sample(val availMem: Long, val pss: Long, val gfx: Long, val dalvik: Long, val nativeHeap: Long)

    fun sample(): Sample? = runCatching {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        val mem = Debug.MemoryInfo().also { Debug.getMemoryInfo(it) }
        val gfx = mem.getMemoryStat("summary.graphics")?.toLongOrNull() ?: 0L
        /**
         * availMem is in bytes, so dividing by 1024 puts it in kB like the PSS fields.
         */
        Sample(info.availMem / 1024, mem.totalPss.toLong(), gfx, mem.dalvikPss.toLong(), mem.nativePss.toLong())
    }.getOrNull()
}
