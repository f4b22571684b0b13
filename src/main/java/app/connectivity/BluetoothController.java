/*
 * Drives the BLE peripheral side: setRunning fetches the adapter and builds fresh GATT servers,
 * and refresh rebuilds the servers and the advertising from serviceData. Each refresh stops the
 * old advertising, marks restartPending and advertises with a new BluetoothAdvertiseCallback. That
 * callback clears the flag on success, or calls restartAdapter when the failure is too many
 * advertisers or an internal error. setRunning must run before refresh, because refresh returns at
 * once while adapter or gattServers is null.
 */
package app.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;

import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import app.core.AesDecryptor;
import app.logging.EventLogger;
import app.mdm.MainRepository;
import ble.GattServers;
import communication.PlayerCommunication;
import receivers.StateReceiver;
import scheduling.SchedulerProvider;

public final class BluetoothController extends ServiceController {

  public final SchedulerProvider schedulerProvider;
  public final MainRepository mainRepository;
  public final AesDecryptor aesUtil;
  public final PlayerCommunication melrizoCommunication;
  public final BluetoothManager bluetoothManager;
  /**
   * Fixed service UUID under which the one-byte paired flag is advertised.
   */
  public final ParcelUuid serviceUuid = ParcelUuid.fromString("56d63956-93e7-11ee-b9d1-0242ac120002");

  /**
   * Null until setRunning; while it is null, refresh returns early and restartAdapter only logs.
   */
  public BluetoothAdapter adapter;
  /**
   * Callback of the advertising in progress; stopping must pass this same object, so refresh stops
   * with it before replacing it.
   */
  public BluetoothAdvertiseCallback advertiseCallback;
  public GattServers gattServers;
  public BluetoothServiceData serviceData;
  /** Set while advertising is not yet confirmed; a restart of the adapter is then due. */
  public boolean restartPending;
  /** Set once AppService has registered stateReceiver. */
  public boolean started;
  public final StateReceiver stateReceiver = new StateReceiver(this);

  public BluetoothController(
      PlayerCommunication melrizoCommunication,
      MainRepository mainRepository,
      AesDecryptor aesUtil,
      BluetoothManager bluetoothManager,
      Context context,
      SchedulerProvider schedulerProvider) {
    super(context);
    this.schedulerProvider = schedulerProvider;
    this.mainRepository = mainRepository;
    this.aesUtil = aesUtil;
    this.melrizoCommunication = melrizoCommunication;
    this.bluetoothManager = bluetoothManager;
  }

  @Override
  public final void setRunning(boolean running) {
    // The parent sets running and clears restarting before the Bluetooth objects are rebuilt.
    super.setRunning(running);
    BluetoothAdapter existing = bluetoothManager.getAdapter();
    adapter = existing;
    // A new GattServers is built on every call, whatever the running value.
    GattServers created = new GattServers(
        this.melrizoCommunication,
        this.mainRepository,
        this.aesUtil,
        this.bluetoothManager,
        this.context,
        this.schedulerProvider);
    this.gattServers = created;
  }

  /**
   * Starts the GATT servers and the advertising again, with the current serviceData: stops both,
   * then, while the adapter is on, opens the servers and advertises the service UUID with the
   * paired flag as service data. The device name is the adapter's name.
   */
  public final void refresh() {
    BluetoothAdapter bluetoothAdapter = adapter;
    GattServers servers = gattServers;
    if (bluetoothAdapter == null || servers == null) {
      return;
    }
    BluetoothLeAdvertiser leAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
    // Stopping needs the exact callback used to start; with no earlier advertising there is
    // nothing to stop.
    if (leAdvertiser != null && advertiseCallback != null) {
      leAdvertiser.stopAdvertising(advertiseCallback);
    }
    advertiseCallback = null;
    servers.close();
    // If the adapter is not fully on, for example while it is turning on, the servers stay closed
    // and no callback exists.
    if (leAdvertiser == null || bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
      return;
    }
    EventLogger.logSimple(Tag.PERIPH, EventCode.BR_TX, "to", "refresh");
    // Set before starting, so a failure callback that runs later on the main thread sees a restart
    // as due.
    restartPending = true;
    servers.open(this);
    advertiseCallback = new BluetoothAdvertiseCallback(this);
    BluetoothServiceData data = serviceData;
    AdvertiseSettings settings = new AdvertiseSettings.Builder()
        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
        .setConnectable(true)
        .setTimeout(0)
        .build();
    AdvertiseData advertiseData = new AdvertiseData.Builder()
        .addServiceData(serviceUuid, new byte[] {(byte) (data != null && data.paired ? 1 : 0)})
        .build();
    leAdvertiser.startAdvertising(settings, advertiseData, advertiseCallback);
  }

  /** Turns the adapter on when it is off, or off when it is on. */
  public final void restartAdapter() {
    EventLogger.logSimple(Tag.PERIPH, EventCode.BR_TX, "to", "restarting");
    BluetoothAdapter bluetoothAdapter = adapter;
    if (bluetoothAdapter != null) {
      try {
        int state = bluetoothAdapter.getState();
        // Transitional states, turning on or turning off, fall through and leave the adapter
        // alone.
        if (state != BluetoothAdapter.STATE_OFF) {
          if (state == BluetoothAdapter.STATE_ON) {
            bluetoothAdapter.disable();
          }
        } else {
          bluetoothAdapter.enable();
        }
      } catch (SecurityException se) {
        EventLogger.logWithTwoPairs(Tag.PERIPH, EventCode.BR_TX, Level.ERROR, "ev", "advertise_denied", "cause", se.getClass().getSimpleName());
        return;
      }
    }
  }
}
