package comms;

import app.mdm.DeviceInfoStore;

import com.melrizo.androidutils.AppService;
import com.melrizo.androidutils.data.entity.DeviceInfo;

import java.util.Map;

/**
 * Kind 0: the device info of a paired config poll. It is stored, then applied again the way
 * RUN_ACTION applies stored info (Wi-Fi fallback, remote control, secure link, MDM socket).
 */
public final class PollCallback implements MapCallback {
    public final AppService service;
    public final int serverType;
    public final int kind;

    public PollCallback(AppService service, int serverType, int kind) {
        this.service = service;
        this.serverType = serverType;
        this.kind = kind;
    }

    @Override
    public void invoke(Map config) {
        DeviceInfoStore store = (DeviceInfoStore) service.mainRepository;
        DeviceInfo info = store.gson.fromJson(store.gson.toJsonTree(config), DeviceInfo.class);
        store.saveDeviceInfo(info);
        service.applyWifiFallbackFeature(info);
        service.applyVncRemoteControl(info);
        service.wireGuardService.apply(info, false);
        if (info.getUuid() != null) {
            service.updateMdmConfig(serverType, info.getUuid());
        }
    }
}
