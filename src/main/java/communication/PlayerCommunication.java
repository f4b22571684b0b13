package communication;

import android.content.Context;
import android.content.Intent;

/**
 * Broadcasts from this app to the player app {@code com.melrizo.playe2}. Only a receiver that holds
 * the permission {@code com.melrizo.communication} gets them. FLAG_INCLUDE_STOPPED_PACKAGES lets them
 * reach the player while it is stopped.
 */
public final class PlayerCommunication {
    public static final String PLAYER_PACKAGE = "com.melrizo.playe2";
    public static final String PERMISSION = "com.melrizo.communication";

    public final Context context;

    public PlayerCommunication(Context context) {
        this.context = context;
    }

    /** Turns the player's provisioning on or off. */
    public void setEnabled(boolean enabled) {
        send(new Intent("com.melrizo.action.PROVISIONING").putExtra("enabled", enabled));
    }

    /** Tells the player whether it may update itself. */
    public void setAutoUpdateDisabled(boolean disabled) {
        send(new Intent("com.melrizo.action.AUTO_UPDATE").putExtra("disableAutoUpdate", disabled));
    }

    /** Asks the player to export its own log too. */
    public void requestLogExport() {
        send(new Intent("com.melrizo.action.EXPORT_LOGS"));
    }

    private void send(Intent intent) {
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setPackage(PLAYER_PACKAGE);
        context.sendBroadcast(intent, PERMISSION);
    }
}
