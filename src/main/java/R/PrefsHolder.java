/*
 * Pairs a SharedPreferences instance with an insertion-ordered set of key names; only prefs is
 * checked for null.
 */
package R;

import android.content.SharedPreferences;

import java.util.LinkedHashSet;

import kotlin.jvm.internal.Intrinsics;

public final class PrefsHolder {
    public final SharedPreferences prefs;
    public final LinkedHashSet keyNames;

    public PrefsHolder(SharedPreferences prefs, LinkedHashSet keyNames) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        this.prefs = prefs;
        this.keyNames = keyNames;
    }
}
