/*
 * Launches a newly installed app when the install-complete broadcast arrives. Each broadcast is
 * logged. For INSTALL_COMPLETE with a PACKAGE_NAME_KEY extra, the package manager's launch intent
 * for that package is started.
 */
package com.melrizo.androidutils.receiver;

import android.content.Context;
import android.content.Intent;

import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Tag;

import dagger.android.DaggerBroadcastReceiver;

import app.logging.EventLogger;

public class PackageInstallReceiver extends DaggerBroadcastReceiver {
    @Override // dagger.android.DaggerBroadcastReceiver, android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        EventLogger.trace(Tag.MDM, EventCode.UPD_STATE, "ev", "install_broadcast", "what", intent != null ? intent.getAction() : null);
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return;
        }
        // UNINSTALL_COMPLETE is only logged above.
        if (action.equals("com.melrizo.androidutils.action.INSTALL_COMPLETE")) {
            String packageName = intent.getStringExtra("PACKAGE_NAME_KEY");
            if (packageName != null) {
                EventLogger.trace(Tag.MDM, EventCode.UPD_STATE, "to", "launching", "pkg", packageName);
                // getLaunchIntentForPackage returns null for a package with no launcher activity
                // or one that isn't installed, and then nothing is started.
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    context.startActivity(launchIntent);
                }
            }
        }
    }
}
