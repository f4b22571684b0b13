/*
 * Immutable value holding the advertised name, the pairing code and the paired flag, with
 * value-based equals, hashCode and toString; either string may be null.
 */
package app.connectivity;

import kotlin.jvm.internal.Intrinsics;

public final class BluetoothServiceData {

  public final String bluetoothName;
  public final String pairingCode;
  public final boolean paired;

  public BluetoothServiceData(String bluetoothName, String pairingCode, boolean paired) {
    this.bluetoothName = bluetoothName;
    this.pairingCode = pairingCode;
    this.paired = paired;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof BluetoothServiceData)) return false;
    BluetoothServiceData other = (BluetoothServiceData) obj;
    String bluetoothName = other.bluetoothName;
    // areEqual treats two nulls as equal and a single null as unequal, without throwing.
    if (!Intrinsics.areEqual(this.bluetoothName, bluetoothName)) return false;
    if (!Intrinsics.areEqual(this.pairingCode, other.pairingCode)) return false;
    return this.paired == other.paired;
  }

  @Override
  public final int hashCode() {
    String bluetoothName = this.bluetoothName;
    int hashCode = bluetoothName == null ? 0 : bluetoothName.hashCode();
    String pairingCode = this.pairingCode;
    // Uses a 31-based combination, with 0 for a null string and 1231 or 1237 for true or false.
    // Both strings null and paired true gives (0*31+0)*31+1231 = 1231.
    return ((hashCode * 31) + (pairingCode != null ? pairingCode.hashCode() : 0)) * 31 + (this.paired ? 1231 : 1237);
  }

  @Override
  public final String toString() {
    return "BluetoothServiceData(bluetoothName=" + this.bluetoothName + ", pairingCode=" + this.pairingCode + ", paired=" + this.paired + ")";
  }
}
