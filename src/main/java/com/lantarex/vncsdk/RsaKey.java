/*
 * Static access to a native RSA key. getDetails hands a Callback and the generate flag to native
 * code, and detailsReady carries back the public key, hex fingerprint and catchphrase.
 * cancelDetails is given the same Callback object. getDetails and clear turn a false native result
 * into a VncException.
 */
package com.lantarex.vncsdk;

public final class RsaKey
{
  static
  {
    Library.ensureLoaded();
  }

  public interface Callback
  {
    void detailsReady(ImmutableDataBuffer publicKey, String hexFingerprint, String catchphrase);
  }

  public static void cancelDetails(Callback callback)
  {
    nativeCancelDetails(callback);
  }

  public static void clear()
  {
    if (!nativeClear())
    {
      Library.throwVncException("RsaKey.clear()");
    }
  }

  public static void getDetails(Callback callback, boolean generate)
  {
    if (!nativeGetDetails(callback, generate))
    {
      Library.throwVncException("RsaKey.getDetails()");
    }
  }

// Private:

  private RsaKey() { }

  private native static void nativeCancelDetails(Callback callback);
  private native static boolean nativeClear();
  private native static boolean nativeGetDetails(Callback callback, boolean generate);
}
