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

/**
 * Each caseId expects its own types for first and second, and the casts throw ClassCastException
 * on a mismatch. Case 0 returns a Boolean, cases 4 and 5 always return 2, and case 1 returns a
 * String.
 */
class WorkerCallable(val caseId: Int, val first: Any?, val second: Any?) : Callable<Any?> {

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    override fun call(): Any? {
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
            1 -> {
                // The index is read from the IntRef when the call runs, not when the callable is
                // created. An out-of-range index throws IndexOutOfBoundsException.
                val index = (second as Ref.IntRef).element
                return (first as List<*>)[index] as String
            }
            2 -> {
                val view = second as Context
                val it = view as? App
                val result: ListenableWorker.Result
                // A context that is not App skips the OTA check and reports Success.
                if (it == null) {
                    result = ListenableWorker.Result.Success()
                } else {
                    val capabilities = it.getMainRepository() as MainRepository
                    val deviceInfo: DeviceInfo? = capabilities.getDeviceInfo()
                    val notSystem = deviceInfo?.feature
                    // The check needs device info, an active device and OTA enabled. Otherwise it
                    // logs gate_closed and returns Success.
                    if (deviceInfo != null && deviceInfo.isActiveDevice && notSystem != null && notSystem.otaEnable()) {
                        val tm = MultiAdapter(view)
                        val isStaged = tm.getPhase() == "staged"
                        val prefs = tm.delegate as SharedPreferences
                        // A staged package is not checked again. Success is returned so no retry
                        // is queued.
                        if (isStaged) {
                            EventLogger.logTwoPairs(
                                Tag.MDM,
                                EventCode.OTA_SKIP, "reason", "already_staged",
                                "ver", prefs.getString("target_version", "") ?: ""
                            )
                            result = ListenableWorker.Result.Success()
                        } else {
                            val debug = Utils.getSystemProperty("ro.build.version.incremental", "")
                            val button = Utils.getSystemProperty("ro.product.device", "")
                            // A missing target version becomes an empty string, and the update
                            // only proceeds when the build version compares equal to it.
                            val phaseController = notSystem.otaTargetVersion ?: ""
                            val phaseRenderer = deviceInfo.otaManifestUrl
                                ?: "https://download.signage.example/android-ota/manifest.json"
                            val primaryHost = OtaInstaller(phaseRenderer)
                            EventLogger.logFourPairs(
                                Tag.MDM,
                                EventCode.OTA_PHASE, "to", "checking",
                                "cur", debug, "hw", button,
                                "want", phaseController
                            )
                            // Any Throwable inside the check, including from setPhase, becomes a
                            // retryable failure tagged with the exception's simple class name.
                            val cu: State = try {
                                run check@{
                                    tm.setPhase("checking")
                                    val manifest = primaryHost.fetchManifest()
                                        ?: return@check OtaInstaller.markFailed(tm, "manifest_fetch_failed", true)
                                    // last_manifest_version only ever moves forward, so an older
                                    // manifest never lowers it.
                                    if (manifest.manifestVersion > prefs.getLong("last_manifest_version", 0L)) {
                                        val manifestVersion = manifest.manifestVersion
                                        prefs.edit().putLong("last_manifest_version", manifestVersion).apply()
                                    }
                                    val build = manifest.buildFor(button)
                                    if (build != null && build.isValid()) {
                                        // When the installed firmware is at or past the offered
                                        // build, the result is Pending and the phase returns to
                                        // idle.
                                        if (OtaInstaller.compareVersions(debug, build.version) >= 0) {
                                            return@check Pending.INSTANCE
                                        }
                                        // A valid build for this device that differs from the
                                        // target falls through to Idle without downloading.
                                        if (OtaInstaller.compareVersions(build.version, phaseController) == 0) {
                                            if (OtaInstaller.isScratchOverlayMounted()) {
                                                EventLogger.logPair(Tag.MDM, EventCode.OTA_SKIP, "reason", "remounted")
                                                // A remounted system is a non-retryable failure, so
                                                // the job ends with Success instead of Retry.
                                                return@check OtaInstaller.markFailed(tm, "remounted", false)
                                            }
                                            tm.setCycleTarget(build.version)
                                            val sizeBytes = build.sizeBytes
                                            // Bytes of a partial download already on disk
                                            val length = try {
                                                val file = File(OtaInstaller.packageDir(), "ota-" + build.version + ".zip")
                                                if (file.isFile) file.length() else 0L
                                            } catch (e: Throwable) {
                                                0L
                                            }
                                            // The argument is the bytes still to fetch. For
                                            // example, a 300_000_000-byte package with 100_000_000
                                            // bytes on disk gives 200_000_000, so the headroom
                                            // check then requires at least 267_108_864 usable
                                            // bytes.
                                            val needed = maxOf(sizeBytes - length, 0L)
                                            var usable = -1L
                                            try {
                                                val dir = OtaInstaller.packageDir()
                                                if (!dir.exists()) {
                                                    dir.mkdirs()
                                                }
                                                // If the directory still does not exist after
                                                // mkdirs, free space is measured on /data instead.
                                                val usableSpace = (if (!dir.exists()) dir.parentFile else dir).usableSpace
                                                // A non-positive reading counts as unknown (-1), and
                                                // unknown space never blocks the download.
                                                usable = if (usableSpace > 0L) usableSpace else -1L
                                            } catch (e: Throwable) {
                                                // Free space stays unknown
                                            }
                                            // Require 64 MiB of headroom on top of the remaining download
                                            if (usable >= 0L && usable < needed + 67108864L) {
                                                EventLogger.logSizes(
                                                    Tag.MDM, EventCode.OTA_SKIP, "reason", "no_space",
                                                    "needB", needed, "usableB", usable
                                                )
                                                return@check OtaInstaller.markFailed(tm, "no_space", false)
                                            }
                                            tm.setPhase("downloading")
                                            val file = primaryHost.downloadPackage(build)
                                                ?: return@check OtaInstaller.markFailed(tm, "download_failed", true)
                                            if (!OtaInstaller.verifySha256(file, build.sha256)) {
                                                // The file that fails the hash check is deleted
                                                // before the retryable failure is reported.
                                                file.delete()
                                                return@check OtaInstaller.markFailed(tm, "sha_mismatch", true)
                                            }
                                            return@check OtaInstaller.applyUpdate(build, file, debug, tm)
                                        }
                                    }
                                    Idle.INSTANCE
                                }
                            } catch (localThrowable1: Throwable) {
                                EventLogger.logThreePairs(
                                    Tag.MDM, EventCode.OTA_PHASE, "to", "failed", "phase", "check",
                                    "cause", localThrowable1.javaClass.simpleName
                                )
                                OtaInstaller.markFailed(tm, "unexpected:" + localThrowable1.javaClass.simpleName, true)
                            }
                            result = when (cu) {
                                is Staged -> {
                                    EventLogger.logTwoPairs(Tag.MDM, EventCode.OTA_PHASE, "to", "staged", "ver", cu.version)
                                    ListenableWorker.Result.Success()
                                }
                                is Pending -> {
                                    tm.setPhase("idle")
                                    ListenableWorker.Result.Success()
                                }
                                is Idle -> {
                                    tm.setPhase("idle")
                                    ListenableWorker.Result.Success()
                                }
                                is Failed -> {
                                    // Only failures marked retryable ask WorkManager to retry. The
                                    // manifest, download, hash and unexpected failures are
                                    // retryable, while remounted and no_space end with Success.
                                    if (cu.retryable) ListenableWorker.Result.Retry()
                                    else ListenableWorker.Result.Success()
                                }
                                else -> throw NoWhenBranchMatchedException()
                            }
                        }
                    } else {
                        EventLogger.logThreePairs(
                            Tag.MDM,
                            EventCode.OTA_SKIP, "reason", "gate_closed",
                            "active", (deviceInfo != null && deviceInfo.isActiveDevice).toString(),
                            "enabled", (notSystem != null && notSystem.otaEnable()).toString()
                        )
                        result = ListenableWorker.Result.Success()
                    }
                }
                return result
            }
            3 -> {
                val service = first as RemoteControlRepository
                @Suppress("UNCHECKED_CAST")
                val req = second as HashMap<String, Any>
                return service.signingInterceptor.createRequest(req)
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
            else -> {
                val tokenActivity = second as LogExporter
                // A failed export is swallowed, and the handler then receives null.
                val exported = runCatching { tokenActivity.export() }.getOrNull()
                return (first as ResultHandler).invoke(exported)
            }
        }
    }
}
