package app.device;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.HardwarePropertiesManager;

import app.logging.EventLogger;
import app.scheduling.PlatformApi;

import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import kotlin.jvm.internal.Intrinsics;

/** Device facts for the MDM device report. */
public final class SerialReader {
    private SerialReader() {
    }

    /** The hardware serial number (needs READ_PRIVILEGED_PHONE_STATE); Build.SERIAL when it is refused. */
    @SuppressWarnings("deprecation")
    public static String readSerial() {
        try {
            return Build.getSerial();
        } catch (SecurityException e) {
            return Build.SERIAL;
        }
    }

    /** Whether the active network reaches the internet. */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** Sets the system time zone (needs SET_TIME_ZONE). */
    public static void applyTimeZone(Context ctx, String timeZoneId) {
        ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).setTimeZone(timeZoneId);
    }

    /** The firmware (system build) version. */
    public static String firmwareVersion() {
        return Build.VERSION.INCREMENTAL;
    }

    /** Reads a device temperature in degrees, first from the hardware properties service, then from sysfs; -1 if none. */
    public static final int readTemperature(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        int managerTemp;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Object systemService = context.getSystemService("hardware_properties");
                HardwarePropertiesManager manager;
                if (systemService instanceof HardwarePropertiesManager) {
                    manager = (HardwarePropertiesManager) systemService;
                } else {
                    manager = null;
                }
                if (manager != null) {
                    float[] temps = PlatformApi.getDeviceTemperatures(manager);
                    Intrinsics.checkNotNullExpressionValue(temps, "getDeviceTemperatures(...)");
                    // -Float.MAX_VALUE marks an undefined reading
                    if (temps.length != 0 && temps[0] != -Float.MAX_VALUE) {
                        managerTemp = (int) temps[0];
                    } else {
                        managerTemp = -1;
                    }
                } else {
                    managerTemp = -1;
                }
            } catch (Exception e) {
                // Failures from the hardware service are logged at debug level only, because sysfs
                // is still tried afterwards.
                EventLogger.logThreePairs(Tag.RES, EventCode.THERM_STATE, Level.DEBUG, "ev", "probe_failed", "src", "hardware_manager", "cause", e.getClass().getSimpleName());
                managerTemp = -1;
            }
        } else {
            managerTemp = -1;
        }
        // Readings of 0 or below are treated as unusable and fall back to sysfs.
        if (managerTemp > 0) {
            return managerTemp;
        }
        String[] paths = {"/sys/class/thermal/thermal_zone0/temp", "/sys/class/thermal/thermal_zone1/temp",
                "/sys/class/thermal/thermal_zone2/temp", "/sys/devices/virtual/thermal/thermal_zone0/temp",
                "/sys/devices/platform/coretemp.0/temp1_input", "/sys/class/hwmon/hwmon0/temp1_input",
                "/sys/devices/system/cpu/cpu0/cpufreq/cpu_temp"};
        int fileTemp = -1;
        // The first path that yields a parsable line ends the search, even if its value is 0 or
        // negative. In that case -1 is returned without trying the remaining paths.
        for (String path : paths) {
            try {
                File file = new File(path);
                if (!file.exists()) {
                    continue;
                }
                Integer value = null;
                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    String line = reader.readLine();
                    if (line != null) {
                        int parsed = Integer.parseInt(line.trim());
                        // some zones report millidegrees
                        if (parsed > 1000) {
                            parsed /= 1000;
                        }
                        value = parsed;
                    }
                }
                if (value != null) {
                    fileTemp = value;
                    break;
                }
            } catch (Exception e) {
                // unreadable or malformed zone: try the next path
            }
        }
        if (fileTemp > 0) {
            return fileTemp;
        }
        EventLogger.logWithTwoPairs(Tag.RES, EventCode.THERM_STATE, Level.WARN, "ev", "probe_failed", "src", "all");
        return -1;
    }
}
