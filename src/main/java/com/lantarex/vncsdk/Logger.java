/*
 * Static calls that forward logger setup to native code. The create methods choose a stderr,
 * Android, file or Callback-based logger, setLevel passes a Level, and destroyLogger calls the
 * native teardown. Only createCustomLogger and createFileLogger check a native result and throw a
 * VncException when it is false; the other calls return nothing to check.
 */
package com.lantarex.vncsdk;

public final class Logger
{
  static
  {
    Library.ensureLoaded();
  }

  public static void createAndroidLogger()
  {
    nativeCreateAndroidLogger();
  }

  public static void createCustomLogger(Callback callback)
  {
    if (!nativeCreateCustomLogger(callback))
    {
      Library.throwVncException("Logger.createCustomLogger()");
    }
  }

  public static void createFileLogger(String fileName)
  {
    if (!nativeCreateFileLogger(fileName))
    {
      Library.throwVncException("Logger.createFileLogger()");
    }
  }

  public static void createStderrLogger()
  {
    nativeCreateStderrLogger();
  }

  public static void destroyLogger()
  {
    nativeDestroyLogger();
  }

  public static void setLevel(Level level)
  {
    nativeSetLevel(level);
  }
  
  public interface Callback
  {
    void logMessage(Level level, String message);
  }

  public enum Level
  {
    ERROR,
    BASIC,
    FULL,
    DEBUG
  }

  private Logger() { }

  private native static void nativeCreateAndroidLogger();
  private native static boolean nativeCreateCustomLogger(Callback callback);
  private native static boolean nativeCreateFileLogger(String fileName);
  private native static void nativeCreateStderrLogger();
  private native static void nativeDestroyLogger();
  private native static void nativeSetLevel(Level level);
}
