package receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.connectivity.BluetoothController;

/**
 * Follows the Bluetooth adapter (ACTION_STATE_CHANGED): once on, the servers and the advertising
 * start again; once off during a restart, the adapter is turned back on.
 */
public final class StateReceiver extends BroadcastReceiver {
    public final BluetoothController controller;

    public StateReceiver(BluetoothController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
            controller.refresh();
        } else if (state == BluetoothAdapter.STATE_OFF && controller.restartPending) {
            controller.restartAdapter();
        }
    }
}
