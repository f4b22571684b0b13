/*
 * Abstract Java face of a native display manager. Subclasses supply the pointer through
 * getNativePtr, and every method rejects a zero pointer before forwarding to a native call.
 * Displays are addressed by an int index passed straight to native code, with no bounds check on
 * the Java side. The per-index getters return ids, names, origins and resolutions. enable,
 * selectDisplay and setCallback change native state and turn a false native result into a
 * VncException.
 */
package com.lantarex.vncsdk;

public abstract class DisplayManager
{
  static
  {
    Library.ensureLoaded();
  }

  public interface Callback
  {
    void displaysChanged(DisplayManager displayManager);
  }

  public void enable(boolean enable)
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    // The boolean is forwarded unchanged, and the native return value, not the flag, decides
    // whether a VncException is thrown.
    if (!nativeEnable(getNativePtr(), enable))
    {
      Library.throwVncException("DisplayManager.enable()");
    }
  }

  public int getDisplayCount()
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    // Count and index come back from native code as they are, with no Java-side error check,
    // unlike getId and getName.
    return nativeGetDisplayCount(getNativePtr());
  }

  public int getDisplayIndex()
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    return nativeGetDisplayIndex(getNativePtr());
  }

  public java.lang.String getId(int index)
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    else
    {
      String out = nativeGetId(getNativePtr(), index);
      // A null string is the only failure signal; throwVncException always throws, so the return
      // below never yields null.
      if (out == null)
      {
        Library.throwVncException("DisplayManager.getId()");
      }
      return out;
    }
  }

  public java.lang.String getName(int index)
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    else
    {
      String out = nativeGetName(getNativePtr(), index);
      if (out == null)
      {
        Library.throwVncException("DisplayManager.getName()");
      }
      return out;
    }
  }

  public int getOriginX(int index)
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    // The four geometry getters pass the index unchecked and return the native int directly, so an
    // out-of-range index is not caught in Java.
    return nativeGetOriginX(getNativePtr(), index);
  }

  public int getOriginY(int index)
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    return nativeGetOriginY(getNativePtr(), index);
  }

  public int getResolutionX(int index)
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    return nativeGetResolutionX(getNativePtr(), index);
  }

  public int getResolutionY(int index)
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    return nativeGetResolutionY(getNativePtr(), index);
  }

  public boolean isEnabled()
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    return nativeIsEnabled(getNativePtr());
  }

  public boolean isPrimary(int index)
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    return nativeIsPrimary(getNativePtr(), index);
  }

  public boolean isSelectDisplayAllowed()
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    return nativeIsSelectDisplayAllowed(getNativePtr());
  }

  public void selectDisplay(int index)
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    // selectDisplay does not consult isSelectDisplayAllowed itself; only a false native result
    // raises a VncException.
    if (!nativeSelectDisplay(getNativePtr(), index))
    {
      Library.throwVncException("DisplayManager.selectDisplay()");
    }
  }

  public void setCallback(Callback callback)
  {
    if (getNativePtr() == 0)
    {
      throw new Library.DestroyedObjectException();
    }
    // The callback is not null-checked; whatever is passed, including null, goes to native code.
    if (!nativeSetCallback(getNativePtr(), callback))
    {
      Library.throwVncException("DisplayManager.setCallback()");
    }
  }

  /**
   * Subclasses own the pointer, and a zero return makes every method here throw
   * DestroyedObjectException.
   */
  public abstract long getNativePtr();

// Private:

  private native boolean nativeEnable(long ptr, boolean enable);
  private native int nativeGetDisplayCount(long ptr);
  private native int nativeGetDisplayIndex(long ptr);
  private native String nativeGetId(long ptr, int index);
  private native String nativeGetName(long ptr, int index);
  private native int nativeGetOriginX(long ptr, int index);
  private native int nativeGetOriginY(long ptr, int index);
  private native int nativeGetResolutionX(long ptr, int index);
  private native int nativeGetResolutionY(long ptr, int index);
  private native boolean nativeIsEnabled(long ptr);
  private native boolean nativeIsPrimary(long ptr, int index);
  private native boolean nativeIsSelectDisplayAllowed(long ptr);
  private native boolean nativeSelectDisplay(long ptr, int index);
  private native boolean nativeSetCallback(long ptr, Callback callback);
}
