/*
 * Resolves the context provider on every get() call and switches on the fixed kind, so kinds 0 and
 * 1 build a new object each call.
 */
package comms;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.PowerManager;

import communication.PlayerCommunication;

import javax.inject.Provider;

import modules.AppModule;
import settings.prefs.ServerTypePrefs;

/**
 * Services made from the application context: kind 0 the player bridge, 1 the settings prefs,
 * 2 the BluetoothManager, 3 the PowerManager.
 */
public final class CommsFactory implements Provider<Object> {
    private final Provider<?> context;
    private final int kind;

    public CommsFactory(Provider<?> context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    /**
     * The module is not kept; this only delegates to the two-argument constructor.
     */
    public CommsFactory(AppModule module, Provider<?> context, int kind) {
        this(context, kind);
    }

    @Override
    public Object get() {
        // The provider must yield a Context, or this cast throws ClassCastException.
        Context ctx = (Context) context.get();
        switch (kind) {
            case 0:
                return new PlayerCommunication(ctx);
            case 1:
                return new ServerTypePrefs(ctx);
            case 2:
                return ctx.getSystemService(BluetoothManager.class);
            // Any kind outside 0 to 2, negatives included, gets the PowerManager.
            default:
                return ctx.getSystemService(PowerManager.class);
        }
    }
}
