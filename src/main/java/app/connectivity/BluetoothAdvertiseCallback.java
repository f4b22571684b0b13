/*
 * Receives the result of a BLE advertising start and hands the follow-up to the main thread, where
 * the controller's restartPending flag is read and written. A failure is logged and posted as a
 * DelayedDispatch that may restart the adapter; a success is logged and clears the flag.
 */
package app.connectivity;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.os.Handler;

import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import app.logging.EventLogger;
import threading.MainThread;

public final class BluetoothAdvertiseCallback extends AdvertiseCallback {

  public final BluetoothController controller;

  public BluetoothAdvertiseCallback(BluetoothController controller) {
    this.controller = controller;
  }

  @Override
  public final void onStartFailure(int errorCode) {
    super.onStartFailure(errorCode);
    EventLogger.logWithLong(Tag.PERIPH, EventCode.BR_TX, Level.ERROR, "to", "advertise_failed", "code", errorCode);
    // Mode 0 with this error code; the dispatch checks restartPending when it runs, not at the
    // moment it is posted.
    DelayedDispatch dispatch = new DelayedDispatch(controller, errorCode, 0);
    Handler handler = MainThread.handler;
    // Without a main-thread handler the follow-up is dropped and no restart can follow.
    if (handler != null) {
      handler.post(dispatch);
    }
  }

  @Override
  public final void onStartSuccess(AdvertiseSettings settingsInEffect) {
    super.onStartSuccess(settingsInEffect);
    EventLogger.logSimple(Tag.PERIPH, EventCode.BR_TX, "to", "advertise_ok");
    // After a successful start, no restart of the adapter is due any more.
    Runnable task = () -> controller.restartPending = false;
    Handler handler = MainThread.handler;
    if (handler != null) {
      handler.post(task);
    }
  }
}
