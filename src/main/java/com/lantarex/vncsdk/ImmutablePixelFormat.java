/*
 * Read-only view of a native pixel format held by pointer. Getters for bits per pixel, depth and
 * each channel's max and shift forward to native code after rejecting a zero pointer. The static
 * factories wrap native-provided formats without a zero check, so a failed factory shows up only
 * as DestroyedObjectException on the first getter. nativePtr is package-visible so PixelFormat can
 * clear it, and this class never frees it.
 */
package com.lantarex.vncsdk;

public class ImmutablePixelFormat
{
  /**
   * The constructor stores any pointer as given, zero included, with no ownership step or check.
   */
  public ImmutablePixelFormat(long ptr)
  {
    nativePtr = ptr;
  }

  public static ImmutablePixelFormat bgr888()
  {
    return new ImmutablePixelFormat(nativeBgr888());
  }

  public static ImmutablePixelFormat rgb555()
  {
    return new ImmutablePixelFormat(nativeRgb555());
  }

  public static ImmutablePixelFormat rgb565()
  {
    return new ImmutablePixelFormat(nativeRgb565());
  }

  public static ImmutablePixelFormat rgb888()
  {
    return new ImmutablePixelFormat(nativeRgb888());
  }

  public int blueMax()
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    return nativeBlueMax(getNativePtr());
  }

  public int blueShift()
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    return nativeBlueShift(getNativePtr());
  }

  public int bpp()
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    return nativeBpp(getNativePtr());
  }

  public int depth()
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    return nativeDepth(getNativePtr());
  }

  /**
   * Unguarded, so it reports 0 after a PixelFormat has been destroyed or had its pointer taken.
   */
  public long getNativePtr()
  {
    return nativePtr;
  }

  public int greenMax()
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    return nativeGreenMax(getNativePtr());
  }

  public int greenShift()
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    return nativeGreenShift(getNativePtr());
  }

  public int redMax()
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    return nativeRedMax(getNativePtr());
  }

  public int redShift()
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    return nativeRedShift(getNativePtr());
  }

// Private:

  private static native long nativeBgr888();
  private native int nativeBlueMax(long ptr);
  private native int nativeBlueShift(long ptr);
  private native int nativeBpp(long ptr);
  private native int nativeDepth(long ptr);
  private native int nativeGreenMax(long ptr);
  private native int nativeGreenShift(long ptr);
  private native int nativeRedMax(long ptr);
  private native int nativeRedShift(long ptr);
  private static native long nativeRgb555();
  private static native long nativeRgb565();
  private static native long nativeRgb888();
  long nativePtr;
}
