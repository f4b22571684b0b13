/*
 * Reacts to media-mounted and boot-completed broadcasts by running the injected autoconfig
 * scanner. A mount passes the mount point taken from the intent's data URI, while boot passes
 * null. Any throwable from the scan is caught and logged by class name only, so a bad config file
 * cannot crash the receiver.
 */
package com.melrizo.androidutils.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melrizo.androidutils.provisioning.AutoConfigScanner;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Tag;

import dagger.android.DaggerBroadcastReceiver;

import java.io.File;

import javax.inject.Inject;

import app.logging.EventLogger;

/** On media mount or boot, scans for an autoconfig file and applies it. */
public final class SdCardReceiver extends DaggerBroadcastReceiver {
    /**
     * Set by Dagger injection inside super.onReceive.
     */
    @Inject public AutoConfigScanner autoConfigScanner;

    public final AutoConfigScanner getAutoConfigScanner() {
        return autoConfigScanner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Performs the injection; autoConfigScanner is null until this returns.
        super.onReceive(context, intent);
        if (intent != null) {
            String what = intent.getAction();
            if (what != null) {
                EventLogger.record(Tag.CFG, EventCode.CFG_APPLY, "src", "sdcard", "ev", "media", "what", what);
                switch (what) {
                    case Intent.ACTION_MEDIA_MOUNTED: {
                        // With no data URI or no path the scanner receives null, just as on boot.
                        Uri uri = intent.getData();
                        String path = uri != null ? uri.getPath() : null;
                        File mountPoint = path != null ? new File(path) : null;
                        // Throwable is caught rather than Exception, so errors from the scan are
                        // logged too.
                        try {
                            getAutoConfigScanner().scanAndApply(mountPoint);
                        } catch (Throwable t) {
                            // Catch-all for any scan exception: reason-only tag, no path/content.
                            EventLogger.record(Tag.CFG, EventCode.CFG_REJECT,
                                    "src", "autoconfig", "reason", "scan_threw",
                                    "cause", t.getClass().getSimpleName());
                        }
                        break;
                    }
                    case Intent.ACTION_BOOT_COMPLETED:
                        try {
                            // Null means no specific mount point is given.
                            getAutoConfigScanner().scanAndApply(null);
                        } catch (Throwable t) {
                            // Catch-all for any scan exception: reason-only tag, no path/content.
                            EventLogger.record(Tag.CFG, EventCode.CFG_REJECT,
                                    "src", "autoconfig", "reason", "scan_threw",
                                    "cause", t.getClass().getSimpleName());
                        }
                        break;
                }
            }
        }
    }

    public final void setAutoConfigScanner(AutoConfigScanner autoConfigScanner) {
        this.autoConfigScanner = autoConfigScanner;
    }
}
