package com.melrizo.androidutils.data.repository

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import com.melrizo.androidutils.data.entity.CommandInstallMelrizo
import com.melrizo.androidutils.receiver.PackageInstallReceiver
import installer.installApk
import logging.Logger
import shell.runAsRoot

@Suppress(
    "ReplaceManualRangeWithIndicesCalls",
    "RemoveRedundantCallsOfConversionMethods",
    "CascadeIf",
    "USELESS_CAST",
    "NAME_SHADOWING",
    "UNUSED_ANONYMOUS_PARAMETER",
    "USELESS_IS_CHECK",
    "UNCHECKED_CAST",
    "ClassName",
    "LocalVariableName",
    "FunctionName",
    "KotlinConstantConditions",
    "unused",
    "UNREACHABLE_CODE",
    "UNUSED_VARIABLE",
    "LiftReturnOrAssignment",
    "RemoveExplicitTypeArguments",
    "IfThenToElvis",
    "KDocUnresolvedReference",
    "VariableNeverRead",
    "LY_NAME",
    "FunctionParameterNaming",
    "DEPRECATION_ERROR",
    "UnnecessaryVariable",
    "DuplicatedCode",
    "UNUSED_LAMBDA_EXPRESSION",
    "PropertyName",
    "Reformat",
    "RemoveCurlyBracesFromTemplate",
    "InvalidPackageDeclaration"
)
/**
 * Install step for the player APK. action and command are fixed at construction, and apkPath
 * arrives per call. The result is the installApk outcome.
 */
internal class InstallRepositoryImplInstallMelriZo1(
    private val owner: InstallRepositoryImpl,
    private val curVersion: String,
    private val action: Int,
    private val command: CommandInstallMelrizo
) :
    (String) -> Boolean {
    override fun invoke(apkPath: String): Boolean {
        Logger.log("InstallRepository", "installMelriZo curVersion: $curVersion, apkPath: $apkPath")
        val context = owner.context
        var isShouldRunMelriZoAfterUpdated = false
        // Action 1 removes the installed player before installing the new one
        if (action == 1) {
            Logger.log("PackageHelper", "uninstallPackage packageName: com.melrizo.playe2")
            // Set before the uninstall attempt, so a root success or a fallback that does not
            // throw both keep it true. Only an exception clears it.
            isShouldRunMelriZoAfterUpdated = true
            // Falls back to the system package installer when the root uninstall fails
            if (!runAsRoot(arrayOf("pm uninstall com.melrizo.playe2"))) {
                Logger.log("PackageHelper", "installApkNoneRoot packageName: com.melrizo.playe2")
                try {
                    val packageInstaller = context.packageManager.packageInstaller
                    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                    params.setAppPackageName("com.melrizo.playe2")
                    val sessionId = packageInstaller.createSession(params)
                    // The session only gives the id, so it is abandoned at once.
                    packageInstaller.abandonSession(sessionId)
                    val intent = Intent(context, PackageInstallReceiver::class.java)
                    intent.action = "com.melrizo.androidutils.action.UNINSTALL_COMPLETE"
                    intent.putExtra("PACKAGE_NAME_KEY", "com.melrizo.playe2")
                    // The session id doubles as the request code, so each uninstall gets its own
                    // PendingIntent. It is mutable from S on, so the installer can add its status
                    // extras; older devices pass no flags.
                    val intentSender = PendingIntent.getBroadcast(
                        context,
                        sessionId,
                        intent,
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                    ).intentSender
                    // The result is delivered to PackageInstallReceiver by broadcast. This call
                    // does not wait, so the install below waits (up to 30 s) until the package is gone.
                    packageInstaller.uninstall("com.melrizo.playe2", intentSender)
                    for (i in 0 until 60) {
                        try {
                            context.packageManager.getPackageInfo("com.melrizo.playe2", 0)
                        } catch (gone: PackageManager.NameNotFoundException) {
                            break
                        }
                        Thread.sleep(500L)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // If no uninstall request went out, the player is not relaunched after
                    // install.
                    isShouldRunMelriZoAfterUpdated = false
                }
            }
        }
        // Runs for every action, so values other than 1 install over the existing package.
        val isInstalled = context.installApk("SignPlayer", "com.melrizo.playe2", apkPath)
        if (isInstalled) {
            // Applied only after a successful install. A null isDisableAutoUpdate is stored as
            // false.
            owner.autoUpdateSetting.setDisableAutoUpdate(command.isDisableAutoUpdate ?: false)
            if (isShouldRunMelriZoAfterUpdated) {
                Logger.log("PackageHelper", "runPackage packageName: com.melrizo.playe2")
                // Relaunch happens only when this call removed the player first.
                // getLaunchIntentForPackage returns null without a launcher activity, and then
                // nothing starts.
                val launchIntent = context.packageManager.getLaunchIntentForPackage("com.melrizo.playe2")
                if (launchIntent != null) {
                    context.startActivity(launchIntent)
                }
            }
        }
        return isInstalled
    }
}
