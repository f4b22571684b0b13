package callbacks;

import app.mdm.DeviceInfoStore;

import com.melrizo.androidutils.AppService;
import com.melrizo.androidutils.data.entity.DeviceInfo;

import comms.MapCallback;

import java.util.Map;

/**
 * Kind 10: the answer of a pairing poll for a device not yet paired (its name, pairing code). When
 * it differs from the stored device info it is stored under the polled uuid and RUN_ACTION runs
 * again, so the BLE servers show it.
 */
public final class UuidCallback implements MapCallback {
    public final int kind;
    public final AppService service;
    public final String uuid;

    public UuidCallback(int kind, AppService service, String uuid) {
        this.kind = kind;
        this.service = service;
        this.uuid = uuid;
    }

    @Override
    public void invoke(Map config) {
        DeviceInfoStore store = (DeviceInfoStore) service.mainRepository;
        DeviceInfo info = store.gson.fromJson(store.gson.toJsonTree(config), DeviceInfo.class);
        if (info.getUuid() == null) {
            info.setUuid(uuid);
        }
        if (!store.gson.toJson(info).equals(store.gson.toJson(store.getDeviceInfo()))) {
            store.saveDeviceInfo(info);
            service.app.runService(0L);
        }
    }
}
