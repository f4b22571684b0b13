/*
 * Persists device info as JSON in SharedPreferences and stores two optional URL overrides in the
 * same preferences. Writes use apply(), so they are committed asynchronously.
 */
package app.mdm;

import android.content.SharedPreferences;

import app.logging.EventLogger;
import com.melrizo.androidutils.data.entity.DeviceInfo;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;
import com.google.gson.Gson;
import kotlin.jvm.internal.Intrinsics;
import settings.prefs.ServerTypePrefs;

public final class DeviceInfoStore implements MainRepository {
    public final Gson gson;
    public final ServerTypePrefs localDataSource;

    public DeviceInfoStore(ServerTypePrefs localDataSource, Gson gson) {
        Intrinsics.checkNotNullParameter(localDataSource, "localDataSource");
        Intrinsics.checkNotNullParameter(gson, "gson");
        this.localDataSource = localDataSource;
        this.gson = gson;
    }

    public DeviceInfo getDeviceInfo() {
        // A missing key gives null, and so does a value Gson cannot parse, because any exception
        // is swallowed. Callers cannot tell absent data from unreadable data.
        String json = this.localDataSource.prefs.getString("DEVICE_INFO", null);
        if (json != null) {
            try {
                return (DeviceInfo) this.gson.fromJson(json, DeviceInfo.class);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public void setCustomApiUrl(String url) {
        SharedPreferences.Editor editor = this.localDataSource.prefs.edit();
        // Null or empty removes the key instead of storing an empty string, so readers see the
        // override as unset. For example, "" clears an earlier value.
        if (url == null || url.length() == 0) {
            editor.remove("CUSTOM_API_URL");
        } else {
            editor.putString("CUSTOM_API_URL", url);
        }
        editor.apply();
    }

    public void setCustomMdmUrl(String url) {
        SharedPreferences.Editor editor = this.localDataSource.prefs.edit();
        if (url == null || url.length() == 0) {
            editor.remove("CUSTOM_MDM_URL");
        } else {
            editor.putString("CUSTOM_MDM_URL", url);
        }
        editor.apply();
    }

    public void saveDeviceInfo(DeviceInfo deviceInfo) {
        // The event is logged before the JSON is written.
        EventLogger.log(Tag.MDM, EventCode.PAIR_STATE, Level.DEBUG, "ev", "device_info_set");
        String json = this.gson.toJson(deviceInfo);
        this.localDataSource.prefs.edit()
                .putString("DEVICE_INFO", json)
                .apply();
    }
}
