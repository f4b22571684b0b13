package app.connectivity;

import com.melrizo.androidutils.helper.EnterpriseWifiStatus;
import com.melrizo.androidutils.provisioning.rotation.RotationManager;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class StateChangeListener implements Function2 {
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
    public final Object invoke(Object arg1, Object arg2) {
        String ignored = (String) arg1;
        switch (this.kind) {
            case 0: {
                RotationManager.Resolution resolution = (RotationManager.Resolution) arg2;
                Intrinsics.checkNotNullParameter(ignored, "<unused var>");
                Intrinsics.checkNotNullParameter(resolution, "resolution");
                String wire = resolution.getWireValue();
                this.manager.prefs.putString("transition", wire);
                return Unit.INSTANCE;
            }
            default: {
                EnterpriseWifiStatus status = (EnterpriseWifiStatus) arg2;
                Intrinsics.checkNotNullParameter(ignored, "<unused var>");
                Intrinsics.checkNotNullParameter(status, "status");
                String wire = status.toWireString();
                // Status is updated before capabilities are emitted.
                this.manager.setStatus(wire);
                this.manager.emitCapabilities();
                return Unit.INSTANCE;
            }
        }
    }
}
