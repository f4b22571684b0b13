/*
 * Returns the SDK extension version for the R release; SdkExtensions itself exists only from API
 * 30.
 */
package app.logging;

import android.os.Build;
import android.os.ext.SdkExtensions;

public abstract class ExtensionVersion {
    public static int extensionVersion() {
        return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
    }
}
