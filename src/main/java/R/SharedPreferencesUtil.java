/*
 * Deletes a named SharedPreferences file through the given context after null checks, returning
 * the platform's success flag.
 */
package R;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public abstract class SharedPreferencesUtil {
    public static final boolean deletePrefsFile(Context context, String prefsName) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(prefsName, "name");
        return context.deleteSharedPreferences(prefsName);
    }
}
