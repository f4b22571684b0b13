package installer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import app.logging.EventLogger;

import com.melrizo.androidutils.receiver.PackageInstallReceiver;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Tag;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Installs APK files through a PackageInstaller session (the app is a privileged system app). */
public final class ApkInstaller {
    private ApkInstaller() {
    }

    /**
     * Writes the APK at apkPath into a new session, named sessionName, and commits it; the result
     * goes to PackageInstallReceiver as INSTALL_COMPLETE with PACKAGE_NAME_KEY = packageName
     * (null when unknown). False when the session could not be written or committed.
     */
    public static boolean install(Context context, String sessionName, String packageName, String apkPath) {
        try {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            if (packageName != null) {
                params.setAppPackageName(packageName);
            }
            int sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                File apk = new File(apkPath);
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite(sessionName, 0, apk.length())) {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    session.fsync(out);
                }
                Intent intent = new Intent(context, PackageInstallReceiver.class)
                        .setAction("com.melrizo.androidutils.action.INSTALL_COMPLETE")
                        .putExtra("PACKAGE_NAME_KEY", packageName);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent, PendingIntent.FLAG_IMMUTABLE);
                session.commit(pendingIntent.getIntentSender());
            }
            EventLogger.logTwoPairs(Tag.MDM, EventCode.UPD_STATE, "to", "install_committed", "pkg", packageName);
            return true;
        } catch (IOException | RuntimeException e) {
            EventLogger.logTwoPairs(Tag.MDM, EventCode.UPD_STATE, "to", "install_failed", "cause", e.getClass().getSimpleName());
            return false;
        }
    }
}
