/*
 * Reads the server type from the app's private SharedPreferences file, defaulting to 0 when the
 * key has never been stored.
 */
package settings.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

public final class ServerTypePrefs {
    public final SharedPreferences prefs;

    public ServerTypePrefs(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The file is named after the package.
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // getSharedPreferences is checked to be non-null before it is kept.
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        this.prefs = sharedPreferences;
    }

    public final int getServerType() {
        return prefs.getInt("SERVER_TYPE", 0);
    }
}
