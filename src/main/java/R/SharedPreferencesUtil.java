package R;

import android.content.Context;

import support.KotlinIntrinsics;

public abstract class SharedPreferencesUtil {
    public static final boolean deletePrefsFile(Context context, String prefsName) {
        KotlinIntrinsics.checkNotNullParameter(context, "context");
        KotlinIntrinsics.checkNotNullParameter(prefsName, "name");
        // Returns false when the file could not be deleted. Neither argument may be null.
        return context.deleteSharedPreferences(prefsName);
    }
}
