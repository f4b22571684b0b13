package app.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.ParcelUuid;

import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import actions.RetryAction;
import app.core.AesDecryptor;
import app.logging.EventLogger;
import app.mdm.MainRepository;
import ble.BleAdvertiser;
import comms.OptisignsCommunication;
import scheduling.SchedulerProvider;

public final class BluetoothController extends ServiceController {

  public final SchedulerProvider schedulerProvider;
  public final MainRepository mainRepository;
  public final AesDecryptor aesUtil;
  public final OptisignsCommunication melrizoCommunication;
  public final BluetoothManager bluetoothManager;
  /**
   * Parsed at construction; a malformed string would make ParcelUuid.fromString throw and the
   * controller could not be built.
   */
  public final ParcelUuid serviceUuid = ParcelUuid.fromString("56d63956-93e7-11ee-b9d1-0242ac120002");

  public BluetoothAdapter adapter;
  public BluetoothAdvertiseCallback advertiseCallback;
  public BleAdvertiser advertiser;
  public BluetoothServiceData serviceData;
  public boolean restartPending;
  public final RetryAction retryAction;

  public BluetoothController(
      OptisignsCommunication melrizoCommunication,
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
    // RetryAction kind 1 holds this controller.
    this.retryAction = new RetryAction(1, this);
  }

  /**
   * Runs on both start and stop: the adapter is read again and a new advertiser replaces the
   * previous reference each time. The superclass call also clears restarting.
   */
  @Override
  public final void setRunning(boolean running) {
    super.setRunning(running);
    BluetoothAdapter existing = bluetoothManager.getAdapter();
    adapter = existing;
    BleAdvertiser created = new BleAdvertiser(
        this.melrizoCommunication,
        this.mainRepository,
        this.aesUtil,
        this.bluetoothManager,
        this.context,
        this.schedulerProvider);
    this.advertiser = created;
  }

  /** Turns the adapter on when it is off, or off when it is on. */
  public final void restartAdapter() {
    EventLogger.logSimple(Tag.PERIPH, EventCode.BR_TX, "to", "restarting");
    BluetoothAdapter btA = adapter;
    // Before setRunning has run there is no adapter and the call only logs.
    if (btA != null) {
      try {
        int state = btA.getState();
        // A call made while the adapter is turning on or turning off changes nothing. A full
        // restart therefore takes a second call after the state settles.
        if (state != BluetoothAdapter.STATE_OFF) {
          if (state == BluetoothAdapter.STATE_ON) {
            btA.disable();
          }
        } else {
          btA.enable();
        }
      } catch (SecurityException se) {
        EventLogger.logWithTwoPairs(Tag.PERIPH, EventCode.BR_TX, Level.ERROR, "ev", "advertise_denied", "cause", se.getClass().getSimpleName());
        return;
      }
    }
  }
}
