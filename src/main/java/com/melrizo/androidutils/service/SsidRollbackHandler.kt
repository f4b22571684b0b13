package com.melrizo.androidutils.service

import com.melrizo.optlog.EventCode
import com.melrizo.optlog.Tag
import app.connectivity.AppContextHolder
import kotlin.jvm.internal.FunctionReferenceImpl
import app.logging.EventLogger
import org.json.JSONObject

@Suppress("TooGenericExceptionCaught", "DEPRECATION")
internal class SsidRollbackHandler(
    arity: Int,
    receiver: Any?,
    owner: Class<*>?,
    name: String,
    signature: String,
    flags: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags),
    (String) -> Any? {

    /**
     * [payload] is the whole rollback payload; it is parsed only for its ssid, and the same string goes
     * unchanged to applyConfig.
     */
    override fun invoke(payload: String) {
        val holder = receiver as AppContextHolder
        var ssid: String? = null
        try {
            val parsed = JSONObject(payload).optString("ssid")
            // Blank, missing and malformed ssids all end in the no_ssid drop below, and
            // applyConfig is not called.
            if (!parsed.isBlank()) {
                ssid = parsed
            }
        } catch (e: Throwable) {
            // Malformed payload is treated the same as a missing ssid.
        }
        if (ssid == null) {
            EventLogger.emit(Tag.MDM, EventCode.MDM_DROP, "cmd", "rollback", "reason", "no_ssid")
        } else {
            // The ssid stays in rollbackSsids only while the apply runs; the finally block removes
            // it even when the apply throws or the wait is interrupted.
            holder.rollbackSsids.add(ssid)
            try {
                // Block until the apply completes, rethrowing its error.
                holder.applyConfig(payload).blockingGet()
            } finally {
                holder.rollbackSsids.remove(ssid)
            }
        }
    }
}
