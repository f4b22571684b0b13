package app.connectivity;

import com.melrizo.androidutils.helper.EnterpriseWifiStatus;
import com.melrizo.androidutils.provisioning.rotation.RotationManager;
import o4.p_2;

public final class StateChangeListener implements p_2 {
    public final int kind;
    public final AppContextHolder manager;

    public StateChangeListener(AppContextHolder manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    /**
     * arg1 must be a non-null String but is otherwise unused. Kind 0 expects a
     * RotationManager.Resolution in arg2 and stores its wire value under "transition". Any other
     * kind expects an EnterpriseWifiStatus.
     */
    @Override
    public final Object i(Object arg1, Object arg2) {
        int value = this.kind;
        String ignored = (String) arg1;
        switch (value) {
            case 0: {
                RotationManager.Resolution resolution = (RotationManager.Resolution) arg2;
                p4.e_2.f(ignored, "<unused var>");
                p4.e_2.f(resolution, "resolution");
                String wire = resolution.getWireValue();
                this.manager.prefs.putString("transition", wire);
                return a4.i_2.a;
            }
            default: {
                EnterpriseWifiStatus status = (EnterpriseWifiStatus) arg2;
                p4.e_2.f(ignored, "<unused var>");
                p4.e_2.f(status, "status");
                String wire = status.toWireString();
                // Status is updated before capabilities are emitted.
                this.manager.setStatus(wire);
                this.manager.emitCapabilities();
                return a4.i_2.a;
            }
        }
    }
}
