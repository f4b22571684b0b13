package app.mdm

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/**
 * Two callbacks in one class, chosen by [kind].
 * 0: download retry. Logs the current mirror index, moves on to the next mirror and returns whether one is left.
 * Otherwise: OTA progress. Counts the latch down at state 6 and logs every state change with its percent.
 */
class OtaProgressListener(
    val kind: Int,
    val counter: Any, // mirror index (Ref.IntRef) or the CountDownLatch
    val data: Any // mirror list or the last reported state (IntArray)
) : (Any?, Any?) -> Any {
    override fun invoke(first: Any?, second: Any?): Any {
        val state = first as Int
        return when (kind) {
            0 -> {
                val mirror = counter as Ref.IntRef
                app.logging.EventLogger.logStringAndLong(
                    com.melrizo.optlog.Tag.MDM,
                    com.melrizo.optlog.EventCode.UPD_STATE,
                    "to", "download_retry",
                    "mirror", mirror.element.toLong()
                )
                // Logs the index that just failed, then advances it. With 3 mirrors, the retry
                // after index 2 moves to 3 and returns false.
                mirror.element += 1
                mirror.element < (data as List<*>).size
            }
            else -> {
                val percent = second as Float
                // Counts down on every call at state 6, before the duplicate check, so repeated
                // state-6 reports count down again.
                if (state == 6) (counter as CountDownLatch).countDown()
                // data[0] holds the last logged state, so only state changes are logged. Percent
                // changes within one state are not.
                if (state != (data as IntArray)[0]) {
                    data[0] = state
                    app.logging.EventLogger.logStringTwoLongs(
                        com.melrizo.optlog.Tag.MDM,
                        com.melrizo.optlog.EventCode.OTA_PHASE,
                        "to", "applying",
                        "st", state.toLong(),
                        "pct", percent.toLong()
                    )
                }
                Unit
            }
        }
    }
}
