/*
 * Owning pixel format built from explicit parameters: the constructor creates the native format,
 * destroy frees it, and takeNativePtr hands it to another owner.
 */
package com.lantarex.vncsdk;

public final class PixelFormat extends ImmutablePixelFormat
{
  static
  {
    Library.ensureLoaded();
  }

  public PixelFormat(int bpp, int depth, int bigendian, int truecolour, int redMax, int greenMax, int blueMax)
  {
    super(nativeCreate(bpp, depth, bigendian, truecolour, redMax, greenMax, blueMax));
    // The check has to come after super(), so a zero pointer is already stored when the exception
    // is thrown.
    if (getNativePtr() == 0)
    {
      Library.throwVncException("PixelFormat.<init>()");
    }
  }

  public void destroy()
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    else
    {
      nativeDestroy(getNativePtr());
      nativePtr = 0;
    }
  }

  public long takeNativePtr()
  {
    final long p = nativePtr;
    nativePtr = 0;
    return p;
  }

// Private:

  private static native long nativeCreate(int bpp, int depth, int bigendian, int truecolour, int redMax, int greenMax, int blueMax);
  private native void nativeDestroy(long ptr);
}
