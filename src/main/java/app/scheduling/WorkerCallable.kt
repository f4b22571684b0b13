/*
 * Runs one of several small jobs as a Callable, chosen by caseId, with first and second holding
 * that job's inputs cast to the types it expects. Case 1 picks a string from a list, and case 3
 * builds a signed request from a parameter map. Any other id exports logs and hands the result to
 * an ActionHandler. Case 2 is an over-the-air update check that returns a WorkManager result: it
 * runs only for an active device with OTA enabled, stores its progress as a phase in MultiAdapter,
 * and maps the resulting State to Success or Retry.
 */
package app.scheduling

import android.content.Context
import android.content.SharedPreferences
import androidx.work.ListenableWorker
import app.dispatch.MultiAdapter
import app.logging.EventLogger
import app.logging.LogExporter
import app.mdm.MainRepository
import com.melrizo.androidutils.App
import com.melrizo.androidutils.data.entity.DeviceInfo
import com.melrizo.androidutils.data.remote.RemoteControlRepository
import com.melrizo.optlog.EventCode
import com.melrizo.optlog.Tag
import ota.Failed
import ota.Idle
import ota.OtaInstaller
import ota.Pending
import ota.Staged
import state.State
import util.Utils
import app.core.ActionHandler
import java.io.File
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.util.concurrent.Callable
import kotlin.jvm.internal.Ref

class WorkerCallable(val caseId: Int, val first: Any?, val second: Any?) : Callable<Any?> {

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    override fun call(): Any? {
        when (caseId) {
            1 -> {
                // The index is read from the IntRef when call runs, not when the callable is
                // built, so a later change to the ref changes which element is returned.
                val index = (second as Ref.IntRef).element
                return (first as List<*>)[index] as String
            }
            2 -> {
                val context = second as Context
                // A context that is not the App has no repository to consult, so the job succeeds
                // without doing anything.
                val app = context as? App
                val result: ListenableWorker.Result
                if (app == null) {
                    result = ListenableWorker.Result.Success()
                } else {
                    val mainRepository = app.getMainRepository() as MainRepository
                    val deviceInfo: DeviceInfo? = mainRepository.getDeviceInfo()
                    val feature = deviceInfo?.feature
                    // The check needs all four conditions: device info exists, the device is
                    // active, the feature exists and OTA is enabled. If any fails, the else branch
                    // logs which of the two flags was false and succeeds.
                    if (deviceInfo != null && deviceInfo.isActiveDevice && feature != null && feature.otaEnable()) {
                        val otaStore = MultiAdapter(context)
                        // If the stored phase is already staged, no new check is made and the job
                        // succeeds, logging the stored target_version.
                        val isStaged = otaStore.getPhase() == "staged"
                        val prefs = otaStore.delegate as SharedPreferences
                        if (isStaged) {
                            EventLogger.logTwoPairs(
                                Tag.MDM,
                                EventCode.OTA_SKIP, "reason", "already_staged",
                                "ver", prefs.getString("target_version", "") ?: ""
                            )
                            result = ListenableWorker.Result.Success()
                        } else {
                            val currentVersion = Utils.getSystemProperty("ro.build.version.incremental", "")
                            val device = Utils.getSystemProperty("ro.product.device", "")
                            val targetVersion = feature.otaTargetVersion ?: ""
                            val manifestUrl = deviceInfo.otaManifestUrl
                                ?: "https://download.signage.example/android-ota/manifest.json"
                            val installer = OtaInstaller(manifestUrl)
                            EventLogger.logFourPairs(
                                Tag.MDM,
                                EventCode.OTA_PHASE, "to", "checking",
                                "cur", currentVersion, "hw", device,
                                "want", targetVersion
                            )
                            // The labelled run block lets each early exit yield a State through
                            // return@check. An exception thrown anywhere inside it goes to the
                            // catch below, which logs the exception class and yields a markFailed
                            // result.
                            val outcome: State = try {
                                run check@{
                                    otaStore.setPhase("checking")
                                    val manifest = installer.fetchManifest()
                                        ?: return@check OtaInstaller.markFailed(otaStore, "manifest_fetch_failed", true)
                                    // The stored version only moves up. With 5 stored, a manifest
                                    // version of 7 writes 7, while a version of 4 or 5 writes
                                    // nothing.
                                    if (manifest.manifestVersion > prefs.getLong("last_manifest_version", 0L)) {
                                        val manifestVersion = manifest.manifestVersion
                                        prefs.edit().putLong("last_manifest_version", manifestVersion).apply()
                                    }
                                    val build = manifest.buildFor(device)
                                    if (build != null && build.isValid()) {
                                        // If the running build is at or past the manifest build,
                                        // the result is Pending, which resets the phase to idle
                                        // and succeeds.
                                        if (OtaInstaller.compareVersions(currentVersion, build.version) >= 0) {
                                            return@check Pending.INSTANCE
                                        }
                                        // A download happens only when the manifest build compares
                                        // equal to the feature's target version. A valid build
                                        // with any other version falls through to Idle.
                                        if (OtaInstaller.compareVersions(build.version, targetVersion) == 0) {
                                            if (OtaInstaller.isScratchOverlayMounted()) {
                                                EventLogger.logPair(Tag.MDM, EventCode.OTA_SKIP, "reason", "remounted")
                                                return@check OtaInstaller.markFailed(otaStore, "remounted", false)
                                            }
                                            otaStore.setCycleTarget(build.version)
                                            val sizeBytes = build.sizeBytes
                                            // Bytes of a partial download already on disk
                                            val length = try {
                                                val file = File(OtaInstaller.packageDir(), "ota-" + build.version + ".zip")
                                                if (file.isFile) file.length() else 0L
                                            } catch (e: Throwable) {
                                                0L
                                            }
                                            // A 500 MiB package with 200 MiB already on disk needs
                                            // 300 MiB. A partial file larger than the package
                                            // clamps needed to 0 rather than a negative value.
                                            val needed = maxOf(sizeBytes - length, 0L)
                                            var usable = -1L
                                            try {
                                                val dir = OtaInstaller.packageDir()
                                                if (!dir.exists()) {
                                                    dir.mkdirs()
                                                }
                                                // If mkdirs did not create the directory, the
                                                // parent's free space is measured instead. A
                                                // reported 0 is stored as -1, the same as unknown.
                                                val usableSpace = (if (!dir.exists()) dir.parentFile else dir).usableSpace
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
                                                return@check OtaInstaller.markFailed(otaStore, "no_space", false)
                                            }
                                            otaStore.setPhase("downloading")
                                            val file = installer.downloadPackage(build)
                                                ?: return@check OtaInstaller.markFailed(otaStore, "download_failed", true)
                                            // A package whose hash does not match is deleted, so a
                                            // later run does not find and reuse those bytes.
                                            if (!OtaInstaller.verifySha256(file, build.sha256)) {
                                                file.delete()
                                                return@check OtaInstaller.markFailed(otaStore, "sha_mismatch", true)
                                            }
                                            return@check OtaInstaller.applyUpdate(build, file, currentVersion, otaStore)
                                        }
                                    }
                                    Idle.INSTANCE
                                }
                            } catch (e: Throwable) {
                                EventLogger.logThreePairs(
                                    Tag.MDM, EventCode.OTA_PHASE, "to", "failed", "phase", "check",
                                    "cause", e.javaClass.simpleName
                                )
                                // The failure reason includes the exception's simple class name,
                                // matching what was just logged.
                                OtaInstaller.markFailed(otaStore, "unexpected:" + e.javaClass.simpleName, true)
                            }
                            // Staged logs the new version and succeeds. Pending and Idle both
                            // reset the phase to idle. Failed yields Retry only when its retryable
                            // flag is set, so WorkManager runs the job again; otherwise it
                            // succeeds.
                            result = when (outcome) {
                                is Staged -> {
                                    EventLogger.logTwoPairs(Tag.MDM, EventCode.OTA_PHASE, "to", "staged", "ver", outcome.version)
                                    ListenableWorker.Result.Success()
                                }
                                is Pending -> {
                                    otaStore.setPhase("idle")
                                    ListenableWorker.Result.Success()
                                }
                                is Idle -> {
                                    otaStore.setPhase("idle")
                                    ListenableWorker.Result.Success()
                                }
                                is Failed -> {
                                    if (outcome.retryable) ListenableWorker.Result.Retry()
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
                            "enabled", (feature != null && feature.otaEnable()).toString()
                        )
                        result = ListenableWorker.Result.Success()
                    }
                }
                return result
            }
            3 -> {
                val service = first as RemoteControlRepository
                @Suppress("UNCHECKED_CAST")
                val params = second as HashMap<String, Any>
                // The map is passed unchanged to the repository's signing interceptor, which
                // builds the request.
                return service.signingInterceptor.createRequest(params)
            }
            else -> {
                val exporter = second as LogExporter
                // If exporting throws, the error is swallowed and null is passed on, so the
                // handler still runs.
                val exported = runCatching { exporter.exportLogs() }.getOrNull()
                return (first as ActionHandler).invoke(exported)
            }
        }
    }
}
