package app.mdm;

import com.melrizo.androidutils.data.entity.DeviceInfo;

/** The device's stored settings (DeviceInfoStore keeps them in SharedPreferences). */
public interface MainRepository {
    /** The stored device info, or null when none is stored. */
    DeviceInfo getDeviceInfo();
}
