/*
 * Read-only wrapper around a native data buffer pointer supplied by the caller; getData returns
 * the bytes from native code, and nothing here frees the pointer.
 */
package com.lantarex.vncsdk;

public class ImmutableDataBuffer
{
  public ImmutableDataBuffer(long ptr)
  {
    nativePtr = ptr;
  }

  public byte[] getData()
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    return nativeGetData(getNativePtr());
  }

  public long getNativePtr()
  {
    return nativePtr;
  }

// Private:

  private native byte[] nativeGetData(long ptr);
  long nativePtr;
}
