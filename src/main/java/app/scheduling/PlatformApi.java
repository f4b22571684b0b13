/*
 * Static wrappers that each forward to a single Android framework call, for hardware temperatures,
 * JobScheduler content triggers, locales, pointer icons, and device-policy VPN and key-pair
 * management. Some arguments are fixed to constants and no checks are added, so framework
 * exceptions and API-level requirements reach the caller unchanged.
 */
package app.scheduling;

import android.app.admin.DevicePolicyManager;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.HardwarePropertiesManager;
import android.os.LocaleList;
import android.view.PointerIcon;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Locale;

/**
 * Thin wrappers around Android platform calls.
 */
public abstract class PlatformApi {

    public static float[] getDeviceTemperatures(HardwarePropertiesManager hardwarePropertiesManager) {
        // Only current CPU readings are requested, not throttling or shutdown thresholds.
        return hardwarePropertiesManager.getDeviceTemperatures(HardwarePropertiesManager.DEVICE_TEMPERATURE_CPU, HardwarePropertiesManager.TEMPERATURE_CURRENT);
    }

    public static JobInfo.TriggerContentUri createTriggerContentUri(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    /**
     * delayMs is a delay in milliseconds, as is delayMs in setTriggerContentMaxDelay.
     */
    public static void setTriggerContentUpdateDelay(JobInfo.Builder builder, long delayMs) {
        builder.setTriggerContentUpdateDelay(delayMs);
    }

    public static Locale getFirstLocale(LocaleList localeList) {
        // Index 0 is the highest-priority locale in the list.
        return localeList.get(0);
    }

    public static PointerIcon getSystemPointerIcon(Context context) {
        // TYPE_HAND is the hand cursor that is usually shown over clickable elements.
        return PointerIcon.getSystemIcon(context, PointerIcon.TYPE_HAND);
    }

    public static void setTriggerContentMaxDelay(JobInfo.Builder builder, long delayMs) {
        builder.setTriggerContentMaxDelay(delayMs);
    }

    public static void setAlwaysOnVpn(DevicePolicyManager dpm, ComponentName admin, String vpnPackage)
            throws PackageManager.NameNotFoundException {
        // Passing false turns lockdown off, so apps can still reach the network while the VPN is
        // disconnected. The call throws NameNotFoundException if the VPN package is not installed.
        dpm.setAlwaysOnVpnPackage(admin, vpnPackage, false);
    }

    public static void noOp() {}

    public static void removeKeyPair(DevicePolicyManager dpm, ComponentName admin, String alias) {
        dpm.removeKeyPair(admin, alias);
    }

    public static void addTriggerContentUri(JobInfo.Builder builder, JobInfo.TriggerContentUri uri) {
        builder.addTriggerContentUri(uri);
    }

    public static boolean installKeyPair(DevicePolicyManager dpm, ComponentName admin, PrivateKey key,
            Certificate[] certificates, String alias) {
        // Passing false for requestAccess means the calling app is not granted access to the key
        // right away. The boolean result reports whether the key pair was installed.
        return dpm.installKeyPair(admin, key, certificates, alias, false);
    }
}
