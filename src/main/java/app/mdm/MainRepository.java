package app.mdm;

import com.melrizo.androidutils.data.entity.DeviceInfo;

/** The device's stored settings: the DeviceInfo the server or the player sent, and the custom URLs. */
public interface MainRepository {
    DeviceInfo getDeviceInfo();

    void saveDeviceInfo(DeviceInfo deviceInfo);

    void setCustomApiUrl(String url);

    void setCustomMdmUrl(String url);
}
