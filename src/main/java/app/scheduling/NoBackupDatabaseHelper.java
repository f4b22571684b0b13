/*
 * Keeps one Context and uses it for three separate entry points. create turns a helper
 * configuration into a DbOpenHelper, accept treats its argument as an APK path and passes it to
 * ApkInstaller, and run starts the OTA helper. The only state is the context, so the methods may
 * be called in any order.
 */
package app.scheduling;

import android.content.Context;

import actions.Action;
import actions.ValueAction;
import app.tasks.ApkInstaller;
import database.HelperFactory;
import database.OpenHelper;
import dbcallbacks.HelperCallback;
import dbconfig.HelperConfiguration;
import dbhelper.DbOpenHelper;
import kotlin.jvm.internal.Intrinsics;
import ota.OtaHelper;

/**
 * Context-bound helper: creates database helpers that use the no-backup directory,
 * hands APK paths on and runs the OTA helper.
 */
public final class NoBackupDatabaseHelper implements HelperFactory, ValueAction, Action {

    public final Context context;

    public NoBackupDatabaseHelper(Context context) {
        this.context = context;
    }

    @Override
    public OpenHelper create(HelperConfiguration configuration) {
        Context context = this.context;

        HelperCallback callback = (HelperCallback) configuration.callback;
        Intrinsics.checkNotNullParameter(callback, "callback");

        // Both null and empty names are rejected before any helper is built. A non-String name
        // fails even earlier, with a ClassCastException from this cast.
        final String name = (String) configuration.name;
        if (name == null || name.length() == 0)
            throw new IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.");

        return new DbOpenHelper(context, name, callback, true, true);
    }

    @Override
    public void accept(Object value) {
        // A non-String value fails this cast with a ClassCastException, while a null passes the
        // cast and is then rejected by the apkPath check.
        String str = (String) value;
        Context context = this.context;

        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(str, "apkPath");

        ApkInstaller.install(context, "AndroidUtils", context.getPackageName(), str);
    }

    @Override
    public void run() {
        OtaHelper.start(this.context);
    }
}
