// WorkerCallable's kinds that the program does not reach: kind 0 is a copy of work-runtime's
// WorkerWrapper; kinds 4 and 5 (add and remove Wi-Fi) belong to an older command path, which the
// MDM service now does itself. Left out of the build.
package app.scheduling
import android.content.Context
import android.content.SharedPreferences
import android.net.wifi.WifiManager
import androidx.datastore.preferences.protobuf.b0_2
import androidx.room.util.performBlocking
import androidx.work.ListenableWorker
import androidx.work.Logger
import androidx.work.WorkInfo
import androidx.work.impl.d_2
import app.dispatch.MultiAdapter
import app.logging.EventLogger
import app.logging.LogExporter
import app.mdm.MainRepository
import com.melrizo.androidutils.App
import com.melrizo.androidutils.data.entity.DeviceInfo
import com.melrizo.androidutils.data.entity.WifiAccessPoints
import com.melrizo.androidutils.data.remote.RemoteControlRepository
import com.melrizo.optlog.EventCode
import com.melrizo.optlog.Tag
import model.WorkSpecIdQuery
import network.DefaultCatalogAuthRepository
import ota.Failed
import ota.Idle
import ota.OtaInstaller
import ota.Pending
import ota.Staged
import query.BoundStatement
import state.State
import util.Utils
import wifi.ResultHandler
import wifi.WifiNetworkRequest
import java.io.File
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.util.concurrent.Callable
import kotlin.jvm.internal.Ref

class WorkerCallableOtherKinds(val caseId: Int, val first: Any?, val second: Any?) {
    fun call(): Any? {
        when (caseId) {
            // Returns true only when the outcome ends in helpContent.b(...) or re-enqueues the
            // spec. It returns false once a final state is recorded, and also for Rejected.
            0 -> {
                var z = true
                var z1 = false
                val deliveryWindow = first as Resolution
                val isEnterprise = deliveryWindow is Resolved
                val helpContent = second as d_2
                val basket = helpContent.a
                val proxyHelper = helpContent.c
                val data = helpContent.i
                if (isEnterprise) {
                    val result = (deliveryWindow as Resolved).result
                    val recent = data.getState(proxyHelper)
                    val lock = helpContent.h.workTagDao()
                    // This tag query runs before the state is read in every Resolved case,
                    // including when the state turns out to be null.
                    performBlocking(lock.db, false, true, WorkSpecIdQuery(proxyHelper, 6))
                    if (recent != null) {
                        // The worker's result is recorded only while the spec is RUNNING. Other
                        // unfinished states go through b(-512), and finished states are left
                        // untouched.
                        if (recent == WorkInfo.State.RUNNING) {
                            val studentWork = helpContent.l
                            if (result is ListenableWorker.Result.Success) {
                                Logger.get().info(TAG, "Worker result SUCCESS for " + studentWork)
                                // A cancellation seen after the worker returned wins over its
                                // success, so no SUCCEEDED state or output is written.
                                if (basket.isCancelled()) {
                                    helpContent.c()
                                } else {
                                    // The spec is marked SUCCEEDED and its output stored before
                                    // dependents are looked at.
                                    data.setState(WorkInfo.State.SUCCEEDED, proxyHelper)
                                    val enrollment = result.outputData
                                    performBlocking(data.db, false, true, BoundStatement(7, enrollment, proxyHelper))
                                    // A single timestamp is shared, so every dependent enqueued in
                                    // this pass gets the same period start.
                                    val timeToLock = System.currentTimeMillis()
                                    val keepRunning = helpContent.j
                                    for (success in keepRunning.getDependentWorkIds(proxyHelper)) {
                                        // Only BLOCKED dependents are considered, and each is
                                        // enqueued only if the query for it returns true.
                                        if (data.getState(success) == WorkInfo.State.BLOCKED) {
                                            val isLocked =
                                                performBlocking(keepRunning.db, true, false, WorkSpecIdQuery(success, 2)) as Boolean
                                            if (isLocked) {
                                                Logger.get().info(TAG, "Setting status to enqueued for " + success)
                                                data.setState(WorkInfo.State.ENQUEUED, success)
                                                data.setPeriodStart(timeToLock, success)
                                            }
                                        }
                                    }
                                }
                                z = false
                            } else if (result is ListenableWorker.Result.Retry) {
                                Logger.get().info(TAG, "Worker result RETRY for " + studentWork)
                                // The RETRY result and the unfinished-state path pass different
                                // values (-256, -512) to the same call.
                                helpContent.b(-256)
                            } else {
                                Logger.get().info(TAG, "Worker result FAILURE for " + studentWork)
                                if (basket.isCancelled()) {
                                    helpContent.c()
                                } else {
                                    helpContent.d(result)
                                }
                                // FAILURE also covers any result that is neither Success nor
                                // Retry.
                                z = false
                            }
                        } else if (!recent.isFinished) {
                            helpContent.b(-512)
                        } else {
                            z = false
                        }
                    } else {
                        z = false
                    }
                    z1 = z
                } else if (deliveryWindow is Rejected) {
                    helpContent.d(deliveryWindow.result)
                } else {
                    // Resolution is handled as exactly Resolved, Rejected or Interrupted, and any
                    // other subtype throws.
                    if (deliveryWindow !is Interrupted) {
                        throw NoWhenBranchMatchedException()
                    }
                    val i = deliveryWindow.runAttemptCount
                    // A null interruptedRetry counts as false.
                    if (basket.interruptedRetry == true) {
                        Logger.get().debug(TAG, "Worker " + basket.workerClassName + " was interrupted. Backing off.")
                        helpContent.b(i)
                    } else {
                        val recent = data.getState(proxyHelper)
                        // A null state (no such spec) and a finished state both do nothing and
                        // return false.
                        if (recent != null && !recent.isFinished) {
                            Logger.get().debug(
                                TAG,
                                "Status for " + proxyHelper + " is " + recent +
                                    "; not doing any work and rescheduling for later execution"
                            )
                            // The spec is put back to ENQUEUED with the interrupted attempt's run
                            // count, instead of backing off.
                            data.setState(WorkInfo.State.ENQUEUED, proxyHelper)
                            data.setRunAttemptCount(i, proxyHelper)
                            data.setNextScheduleTimeOverride(-1L, proxyHelper)
                        } else {
                            Logger.get().debug(TAG, "Status for " + proxyHelper + " is " + recent + " ; not doing any work")
                            z = false
                        }
                    }
                    z1 = z
                }
                return z1
            }
            4 -> {
                val repo = first as DefaultCatalogAuthRepository
                @Suppress("UNCHECKED_CAST")
                val v = second as ArrayList<String>
                val it12 = repo.context.applicationContext
                EventLogger.logCount(Tag.NET, EventCode.NET_STATE, "ev", "remove_network", "n", v.size)
                // Configured SSIDs are compared with their surrounding double quotes stripped.
                val queue = it12.applicationContext.getSystemService("wifi") as WifiManager
                val cachedResult = queue.configuredNetworks
                for (i in cachedResult) {
                    val moshi = i.SSID.trim('"')
                    if (v.contains(moshi)) {
                        queue.disableNetwork(i.networkId)
                        queue.removeNetwork(i.networkId)
                        val label = i.SSID.trim('"')
                        b0_2.A(it12, label, false)
                    }
                }
                // The configuration is saved once, after all removals.
                queue.saveConfiguration()
                val notify = repo.appendedAp
                val view = repo.networkId
                // The tracked network is cleared only if its SSID, quotes stripped, is in the
                // removal list. The SSID is masked before logging.
                if (view != null && notify != null) {
                    val trimmed = v.map { it.trim('"') }
                    if (trimmed.any { it == notify.trim('"') }) {
                        EventLogger.logThreePairs(
                            Tag.MDM, EventCode.ENTWIFI_STATE, "to", "cleared",
                            "reason", "remove_wifi_ap",
                            "ssid", EventLogger.mask("ssid", notify)
                        )
                        repo.clearAppended()
                        repo.clearNetworkId(view)
                    }
                }
                return 2
            }
            5 -> {
                val ap = first as WifiAccessPoints
                val repo = second as DefaultCatalogAuthRepository
                // The SSID and a non-null password are wrapped in double quotes, the quoted-string
                // form WifiConfiguration uses. A null password stays null.
                val ssid = String.format("\"%s\"", ap.ssid)
                val bottomSheetRef = if (ap.password != null) {
                    String.format("\"%s\"", ap.password)
                } else {
                    null
                }
                val defaultDisposition = ap.hidden
                val type = ap.type
                val backstack = WifiNetworkRequest(ssid, type, bottomSheetRef, defaultDisposition)
                val activity3 = repo.context.applicationContext
                b0_2.a(activity3, backstack, false)
                val requestId = repo.networkId
                // After adding any network, a previously tracked network id is cleared whatever
                // the new SSID is.
                if (requestId != null) {
                    EventLogger.logThreePairs(
                        Tag.MDM, EventCode.ENTWIFI_STATE, "to", "cleared",
                        "reason", "add_wifi_ap",
                        "priorId", requestId
                    )
                    repo.clearAppended()
                    repo.clearNetworkId(requestId)
                }
                return 2
            }
        }
        return null
    }
}
