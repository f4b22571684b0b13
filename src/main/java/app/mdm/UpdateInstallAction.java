package app.mdm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import app.logging.EventLogger;
import com.melrizo.androidutils.data.entity.CommandInstallMelrizo;
import com.melrizo.androidutils.receiver.PackageInstallReceiver;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;
import core.ShellCommands;
import installer.ApkInstaller;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Installs a downloaded APK. With action 1, the existing package is removed before the install
 * runs.
 */
public final class UpdateInstallAction implements Function1 {
    public final AppDependencies appDependencies;
    public final int action;
    public final String apkName;
    public final CommandInstallMelrizo command;

    public UpdateInstallAction(String apkName, int action, AppDependencies appDependencies, CommandInstallMelrizo commandInstallMelrizo) {
        this.apkName = apkName;
        this.action = action;
        this.appDependencies = appDependencies;
        this.command = commandInstallMelrizo;
    }

    @Override
    public Object invoke(Object obj) {
        String apkPath = (String) obj;
        Intrinsics.checkNotNullParameter(apkPath, "apkPath");
        EventLogger.logTwoPairs(Tag.MDM, EventCode.UPD_STATE, "to", "downloaded", "have", this.apkName);
        // Marks whether to launch the app after install. It is true only for action 1 when either
        // uninstall path went through without failing.
        boolean launchAfterInstall = false;
        if (this.action == 1) {
            launchAfterInstall = true;
            Context ctx = this.appDependencies.context;
            Intrinsics.checkNotNullParameter(ctx, "context");
            EventLogger.logTwoPairs(Tag.MDM, EventCode.UPD_STATE, "to", "uninstalling", "pkg", "com.melrizo.playe2");
            // Uninstall via shell first; fall back to a PackageInstaller session if that fails.
            if (!ShellCommands.run(new String[]{"pm uninstall ".concat("com.melrizo.playe2")})) {
                EventLogger.logThreePairs(Tag.MDM, EventCode.UPD_STATE, Level.DEBUG, "to", "uninstalling", "pkg", "com.melrizo.playe2", "path", "session");
                try {
                    PackageInstaller packageInstaller = ctx.getPackageManager().getPackageInstaller();
                    Intrinsics.checkNotNullExpressionValue(packageInstaller, "getPackageInstaller(...)");
                    // Mode 1 is MODE_FULL_INSTALL. The session only gives a distinct id for the
                    // broadcast request code below, so it is abandoned at once.
                    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(1);
                    params.setAppPackageName("com.melrizo.playe2");
                    int sessionId = packageInstaller.createSession(params);
                    packageInstaller.abandonSession(sessionId);
                    Intent intent = new Intent(ctx, PackageInstallReceiver.class);
                    intent.setAction("com.melrizo.androidutils.action.UNINSTALL_COMPLETE");
                    intent.putExtra("PACKAGE_NAME_KEY", "com.melrizo.playe2");
                    // Using the session id as the request code keeps this PendingIntent separate
                    // from ones made for earlier sessions. It is mutable so the installer can add its
                    // status extras.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, sessionId, intent, PendingIntent.FLAG_MUTABLE);
                    IntentSender sender = pendingIntent.getIntentSender();
                    Intrinsics.checkNotNullExpressionValue(sender, "getIntentSender(...)");
                    // The uninstall finishes asynchronously and reports to PackageInstallReceiver, so
                    // the install waits (up to 30 s) until the package is gone. Here launchAfterInstall only means
                    // the request was submitted.
                    packageInstaller.uninstall("com.melrizo.playe2", sender);
                    for (int i = 0; i < 60; i++) {
                        try {
                            ctx.getPackageManager().getPackageInfo("com.melrizo.playe2", 0);
                        } catch (PackageManager.NameNotFoundException gone) {
                            break;
                        }
                        Thread.sleep(500L);
                    }
                    launchAfterInstall = true;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    launchAfterInstall = false;
                }
            }
        }
        // The install runs whatever the uninstall outcome was, once it is known or the wait ends.
        boolean success = ApkInstaller.install(this.appDependencies.context, "SignageApp", "com.melrizo.playe2", apkPath);
        if (success) {
            Boolean disableAutoUpdate = this.command.isDisableAutoUpdate();
            // A null flag from the command counts as false.
            this.appDependencies.melrizoCommunication.setAutoUpdateDisabled(disableAutoUpdate != null ? disableAutoUpdate.booleanValue() : false);
            if (launchAfterInstall) {
                Context ctx2 = this.appDependencies.context;
                Intrinsics.checkNotNullParameter(ctx2, "context");
                EventLogger.logTwoPairs(Tag.MDM, EventCode.UPD_STATE, "to", "launching", "pkg", "com.melrizo.playe2");
                Intent launchIntent = ctx2.getPackageManager().getLaunchIntentForPackage("com.melrizo.playe2");
                if (launchIntent != null) {
                    ctx2.startActivity(launchIntent);
                }
            }
        }
        // The result reflects only the install, not the uninstall.
        return Boolean.valueOf(success);
    }
}
