/*
 * Wraps a native VNC server object held through a long handle, `nativePtr`, which one of four
 * constructors creates from a name or from an Android `Context` plus a capture source. Every
 * method except the two handle accessors first checks that the handle is nonzero, forwards to a
 * private native method, and reports a `false` or null native result through
 * `Library.throwVncException`. The application registers callback interfaces through the setters,
 * and the native layer calls them with this `Server`. The four manager objects hold no handle of
 * their own; each looks up its native sub-object from the server handle on every call. Once
 * `destroy` or `takeNativePtr` sets the handle to zero, every guarded method throws
 * `DestroyedObjectException`.
 */
package com.lantarex.vncsdk;

import android.content.Context;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;

import java.util.EnumSet;

public final class Server
{
  static {
    // Runs once, when the class is initialized, so it always runs before any constructor or native
    // method here is reached.
    Library.ensureLoaded();
  }

  /**
   * `showTrayIcon` picks the native create function: `true` calls `nativeCreateService`, `false`
   * calls `nativeCreate`, which is the same call the single-argument constructor makes. A zero
   * handle means creation failed. If no exception follows, the object is left with handle 0, and
   * every guarded method then throws `DestroyedObjectException`.
   */
  public Server(String friendlyName, boolean showTrayIcon) {
    nativePtr = (showTrayIcon) ? nativeCreateService(friendlyName) : nativeCreate(friendlyName);
    if (nativePtr == 0) Library.throwVncException("Server.<init>()");
  }

  /**
   * Registered through `setCaptureCallback`. The `Server` argument lets the implementation call
   * back into the same instance that asked for the capture.
   */
  public interface CaptureCallback {
    public void doCapture(Server server);
  }

  public interface AgentCallback {
    public void agentStarted(Server server);
    public void agentStopped(Server server);
  }

  /**
   * Registered through `setSecurityCallback`, and each query receives the `Connection` it
   * concerns. `authenticateUser` returns the granted `Permissions` in the same `Iterable` form
   * that `setPermissions` accepts.
   */
  public interface SecurityCallback {
    public boolean isUserNameRequired(Server server, Connection connection);
    public boolean isPasswordRequired(Server server, Connection connection);
    public Iterable<Permissions> authenticateUser(Server server, Connection connection, String username, String password);
    public boolean verifyPeer(Server server, Connection connection, String digest, ImmutableDataBuffer chainList);
  }

  public interface ConnectionCallback {
    public void connectionStarted(Server server, Connection connection);
    public void connectionEnded(Server server, Connection connection);
  }

  /**
   * Registered through `setInputEventsCallback`. Each method hands its boolean result back to the
   * native code that invoked it.
   */
  public interface InputEventsCallback {
    public boolean pointerEventCallback(Server server, int x, int y, int buttonMask, boolean updateOnly);
    public boolean keyEventCallback(Server server, int keyCode, boolean down);
  }


  /**
   * Passed to native code as an `Iterable` by `setPermissions` and read back as an `EnumSet` built
   * natively by `getPermissions`. Constant names and order therefore cross the native boundary and
   * must stay in step with it.
   */
  public enum Permissions
  {
    PERM_VIEW,
    PERM_KEYBOARD,
    PERM_POINTER,
    PERM_CLIPBOARD,
    PERM_ANNOTATION,
    PERM_SELECT_DISPLAY,
    PERM_LISTEN,
    PERM_ALL
  }

  /**
   * Passed unchanged as an `Iterable` to `disconnect` and `disconnectAll`. Null or empty
   * collections are forwarded without any Java-side check.
   */
  public enum DisconnectFlags
  {
    DISCONNECT_ALERT,
    DISCONNECT_RECONNECT
  }

  /**
   * `getEncryptionLevel` maps a native string to a constant with `valueOf`. Renaming a constant
   * makes that lookup throw `IllegalArgumentException` for the old name.
   */
  public enum EncryptionLevel
  {
    DEFAULT,
    MAXIMUM,
    ALLOW_UNENCRYPTED
  }

  /**
   * `getEncoding` also resolves a native string with `valueOf`, so the constant names must match
   * exactly what the native layer returns.
   */
  public enum Encoding
  {
    JPEG,
    ZLIB,
    ZRLE,
    ZRLE2,
    TRLE,
    HEXTILE,
    RAW,
    JRLE,
    VIEWER
  }

  /**
   * Different methods for capturing the screen.
   */
  public enum CaptureMethod
  {
    CAPTURE_OPTIMAL,
    CAPTURE_FALLBACK,
    /**
     * Capture is driven by the application through the {@link CaptureCallback}, which supplies
     * frames by calling {@link Server#setCaptureDetails}.
     *
     * @see Server.CaptureCallback
     * @see Server#setCaptureDetails
     */
    CAPTURE_API
  }

  /**
   * Permanently destroy this server instance.
   */
  public void destroy() {
    // The zero check stops a second `destroy` from passing an already freed handle to native code.
    // The handle is cleared only after `nativeDestroy`, so later calls throw, and the manager
    // objects start returning 0.
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    nativeDestroy(getNativePtr());
    nativePtr = 0;
  }

  /**
   * Enable or disable audio.
   * @param enabled boolean set to true to enable audio, false to disable.
   */
  public void enableAudio(boolean enabled) {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    // A `false` result means the native layer refused the change, which is reported as an
    // exception rather than returned.
    boolean result = nativeEnableAudio(getNativePtr(), enabled);
    if (!result) Library.throwVncException("Server.enableAudio()");
  }

  public int getConnectionCount() {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    return nativeGetConnectionCount(getNativePtr());
  }

  /**
   * Validation runs in a fixed order: live server, then non-null connection, then live connection.
   * Each failure throws before anything reaches native code. A null address from native code
   * counts as failure.
   */
  public String getPeerAddress(Connection connection) {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    if (connection == null) throw new java.lang.IllegalArgumentException("connection is a mandatory argument");
    long connectionPtr = connection.getNativePtr();
    if (connectionPtr == 0) throw new Library.DestroyedObjectException();
    String address = nativeGetPeerAddress(getNativePtr(), connectionPtr);
    if (address == null) Library.throwVncException("Server.getPeerAddress()");
    return address;
  }

  public AnnotationManager getAnnotationManager() {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    // `annotationManager.getNativePtr()` does a fresh native lookup on every call. The same Java
    // object is always returned, but its handle follows the server's current state, so it reads 0
    // after `destroy`.
    if (annotationManager.getNativePtr() == 0) Library.throwVncException("getAnnotationManager");
    return annotationManager;
  }

  public ConnectionHandler getConnectionHandler() {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    // Same pattern as `getAnnotationManager`: the shared instance is returned only while its
    // looked-up handle is nonzero.
    if (connectionHandler.getNativePtr() == 0) Library.throwVncException("getConnectionHandler");
    return connectionHandler;
  }

  public DisplayManager getDisplayManager() {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    // Same per-call lookup; a zero sub-object handle is reported as a failure.
    if (displayManager.getNativePtr() == 0) Library.throwVncException("getDisplayManager");
    return displayManager;
  }

  public int getIdleTimeout() {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    return nativeGetIdleTimeout(getNativePtr());
  }

  public int getJpegQuality() {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    return nativeGetJpegQuality(getNativePtr());
  }

  public EncryptionLevel getEncryptionLevel(Connection connection) {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    if (connection == null) throw new java.lang.IllegalArgumentException("connection is a mandatory argument");
    long connectionPtr = connection.getNativePtr();
    if (connectionPtr == 0) throw new Library.DestroyedObjectException();
    // The native result is a constant name. `valueOf` throws `IllegalArgumentException` if no
    // constant matches, or `NullPointerException` if the string is null.
    return EncryptionLevel.valueOf(nativeGetEncryptionLevel(getNativePtr(), connectionPtr));
  }

  public Encoding getEncoding() {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    // Resolved the same way: a name with no matching `Encoding` constant, for example after a
    // rename, throws `IllegalArgumentException`.
    return Encoding.valueOf(nativeGetEncoding(getNativePtr()));
  }

  public MessagingManager getMessagingManager() {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    if (messagingManager.getNativePtr() == 0) Library.throwVncException("getMessagingManager");
    // Same per-call lookup as the other manager getters.
    return messagingManager;
  }

  public EnumSet<Permissions> getPermissions(Connection connection) {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    if (connection == null) throw new java.lang.IllegalArgumentException("connection is a mandatory argument");
    long connectionPtr = connection.getNativePtr();
    if (connectionPtr == 0) throw new Library.DestroyedObjectException();
    // The `EnumSet` comes straight from native code with no null check, unlike `getPeerAddress`.
    return nativeGetPermissions(getNativePtr(), connectionPtr);
  }

  public void addChangedRegion(int x, int y, int width, int height)
  {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    // The rectangle is forwarded exactly as given, with no Java-side bounds check, and the void
    // native offers no failure result.
    nativeAddChangedRegion(getNativePtr(), x, y, width, height);
  }

  public void captureReady()
  {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    // Void native call, so a failure cannot be detected here.
    nativeCaptureReady(getNativePtr());
  }

  public void disconnectAll(String message, Iterable<DisconnectFlags> flags) {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    // `message` and `flags` go through unchecked, including null values.
    nativeDisconnectAll(getNativePtr(), message, flags);
  }

  public void disconnect(Connection connection, String message, Iterable<DisconnectFlags> flags) {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    if (connection == null) throw new java.lang.IllegalArgumentException("connection is a mandatory argument");
    long connectionPtr = connection.getNativePtr();
    // The connection is validated as in `getPeerAddress` before the void native disconnect.
    if (connectionPtr == 0) throw new Library.DestroyedObjectException();
    nativeDisconnect(getNativePtr(), connectionPtr, message, flags);
  }

  public boolean isAgentReady() {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    return nativeIsAgentReady(getNativePtr());
  }

  public void setAgentCallback(AgentCallback vncAgentInterface) {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    // A `false` result from the native setter becomes a `VncException`; the same pattern holds for
    // every setter that returns a boolean.
    boolean result = nativeSetAgentCallback(getNativePtr(), vncAgentInterface);
    if (!result) Library.throwVncException("Server.setAgentCallback()");
  }

  public void setBlacklist(int maxAttempts, int blackoutSecs) {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    // Both values are forwarded as given. Range checking happens only on the native side, which
    // reports rejection by returning `false`.
    boolean result = nativeSetBlacklist(getNativePtr(), maxAttempts, blackoutSecs);
    if (!result) Library.throwVncException("Server.setBlacklist()");
  }

  public void setCaptureCallback(CaptureCallback vncCaptureInterface) {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    boolean result = nativeSetCaptureCallback(getNativePtr(), vncCaptureInterface);
    if (!result) Library.throwVncException("Server.setCaptureCallback()");
  }

  /**
   * Set the current bitmap contents to be drawn into the display of this Server object.
   *
   * @param width Width in pixels of the specified bitmap data.
   * @param height Height in pixels of the specified bitmap data.
   * @param stride The stride of the specified bitmap data.
   * @param format An {@link ImmutablePixelFormat} corresponding to the pixels in bitmap data.
   * @param data Bitmap data used to describe the pixels captured from a display.
   * @see #setCaptureMethod(CaptureMethod)
   * @see CaptureCallback#doCapture(Server)
   * @throws Library.DestroyedObjectException if the Server or the format has been destroyed.
   */
  public void setCaptureDetails(int width, int height, int stride, ImmutablePixelFormat format, byte[] data) {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    // The format must be live as well as the server; a null `format` throws `NullPointerException`
    // here. The dimensions, stride and data array are forwarded unchecked, and the void native
    // reports no failure.
    long formatPtr = format.getNativePtr();
    if (formatPtr == 0) throw new Library.DestroyedObjectException();
    nativeSetCaptureDetails(getNativePtr(), width, height, stride, formatPtr, data);
  }

  public void setCaptureMethod(CaptureMethod method) {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    // The chosen method goes to native code as the enum object itself, not as its name.
    boolean result = nativeSetCaptureMethod(getNativePtr(), method);
    if (!result) Library.throwVncException("Server.setCaptureMethod()");
  }

  public void setConnectionCallback(ConnectionCallback connCBInterface) {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    boolean result = nativeSetConnectionCallback(getNativePtr(), connCBInterface);
    if (!result) Library.throwVncException("Server.setConnectionCallback()");
  }

  public void setEncryptionLevel(EncryptionLevel level) {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    boolean result = nativeSetEncryptionLevel(getNativePtr(), level);
    if (!result) Library.throwVncException("Server.setEncryptionLevel()");
  }

  public void setEncoding(Encoding encoding) {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    boolean result = nativeSetEncoding(getNativePtr(), encoding);
    if (!result) Library.throwVncException("Server.setEncoding()");
  }

  public void setFriendlyName(String friendlyName) {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    // Unlike most setters, this native returns nothing, so a rejected name goes unnoticed.
    nativeSetFriendlyName(getNativePtr(), friendlyName);
  }

  public void setIdleTimeout(int timeoutSecs) {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    // A timeout the native layer rejects surfaces as a `VncException`.
    boolean result = nativeSetIdleTimeout(getNativePtr(), timeoutSecs);
    if (!result) Library.throwVncException("Server.setIdleTimeout()");
  }

  public void setInputEventsCallback(InputEventsCallback inputCBInterface) {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    boolean result = nativeSetInputEventsCallback(getNativePtr(), inputCBInterface);
    if (!result) Library.throwVncException("Server.setInputEventsCallback()");
  }

  public void setJpegQuality(int jpegQuality) {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    // The quality value is forwarded unchecked; only a `false` native result signals that it was
    // out of range or refused.
    boolean result = nativeSetJpegQuality(getNativePtr(), jpegQuality);
    if (!result) Library.throwVncException("Server.setJpegQuality()");
  }

  /**
   * Same three-step validation as `getPeerAddress`, then the native result is checked like the
   * other setters.
   */
  public void setPermissions(Connection connection, Iterable<Permissions> permissions) {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    if (connection == null) throw new java.lang.IllegalArgumentException("connection is a mandatory argument");
    long connectionPtr = connection.getNativePtr();
    if (connectionPtr == 0) throw new Library.DestroyedObjectException();
    boolean result = nativeSetPermissions(getNativePtr(), connectionPtr, permissions);
    if (!result) Library.throwVncException("Server.setPermissions()");
  }

  public void setSecurityCallback(SecurityCallback secCBInterface) {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    boolean result = nativeSetSecurityCallback(getNativePtr(), secCBInterface);
    if (!result) Library.throwVncException("Server.setSecurityCallback()");
  }

  public void setVncAuthPassword(String password)
  {
    if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
    // The password string is forwarded as given, null included.
    boolean result = nativeSetVncAuthPassword(getNativePtr(), password);
    if (!result) Library.throwVncException("Server.setVncAuthPassword()");
  }

  /**
   * Equivalent to the two-argument constructor with `showTrayIcon` set to `false`.
   */
  public Server(String serviceName) {
    nativePtr = nativeCreate(serviceName);
    if (nativePtr == 0) Library.throwVncException("Server.<init>()");
  }

  public Server(Context context, MediaProjection mediaProjection) {
    // Both arguments are checked before any native call. `nativeCreateAndroid` is then given this
    // projection and a null `virtualDisplay`, so exactly one capture source reaches it.
    if (context == null) throw new IllegalArgumentException("Context object required");
    if (mediaProjection == null) throw new IllegalArgumentException("MediaProjection object required");
    nativePtr = nativeCreateAndroid(context, mediaProjection, null);
    if (nativePtr == 0) Library.throwVncException("Server.<init>()");
  }

  /**
   * Create a new Server.
   * @param context Android Context object.
   * @param virtualDisplay {@link VirtualDisplay} to use for the capture surface.
   */
  public Server(Context context, VirtualDisplay virtualDisplay) throws Library.VncException {
    // Mirrors the `MediaProjection` constructor with the roles swapped: the projection argument is
    // null and the `VirtualDisplay` is passed.
    if (context == null) throw new IllegalArgumentException("Context object required");
    if (virtualDisplay == null) throw new IllegalArgumentException("VirtualDisplay object required");
    nativePtr = nativeCreateAndroid(context, null, virtualDisplay);
    if (nativePtr == 0) Library.throwVncException("Server.<init>()");
  }

  /**
   * Zero means never created, destroyed or handed off. The field is package-private, so other
   * classes in the package can read or clear it directly.
   */
  long nativePtr;

  public long getNativePtr() {
    return nativePtr;
  }
  /**
   * After this call the `Server` behaves as destroyed, and `destroy()` throws instead of freeing,
   * so the caller becomes responsible for the returned handle.
   */
  public long takeNativePtr() { // Transfers ownership of the native pointer to the caller.
    long temp = nativePtr;
    nativePtr = 0;
    return temp;
  }

  public class AnnotationManagerImpl extends AnnotationManager {
    /**
     * The private constructor means only the enclosing `Server` can create instances, one per
     * server.
     */
    private AnnotationManagerImpl() {}

    @Override
    public long getNativePtr() {
      // The zero short-circuit keeps a dead server handle away from the native lookup.
      return Server.this.getNativePtr() == 0 ? 0 : nativeGetAnnotationManager(Server.this.getNativePtr());
    }
  }

  public class DisplayManagerImpl extends DisplayManager {
    private DisplayManagerImpl() {}

    @Override
    public long getNativePtr() {
      // Same lookup pattern for the display sub-object.
      return Server.this.getNativePtr() == 0 ? 0 : nativeGetDisplayManager(Server.this.getNativePtr());
    }
  }

  public class ConnectionHandlerImpl extends ConnectionHandler {
    private ConnectionHandlerImpl() {}

    @Override
    public long getNativePtr() {
      // Same lookup pattern for the connection-handler sub-object.
      return Server.this.getNativePtr() == 0 ? 0 : nativeGetConnectionHandler(Server.this.getNativePtr());
    }
  }

  public class MessagingManagerImpl extends MessagingManager {
    private MessagingManagerImpl() {}

    @Override
    public long getNativePtr() {
      // Same lookup pattern for the messaging sub-object.
      return Server.this.getNativePtr() == 0 ? 0 : nativeGetMessagingManager(Server.this.getNativePtr());
    }
  }

  /**
   * Field initializers run before each constructor body, so these objects exist even when native
   * creation fails; their handles then read 0.
   */
  private final AnnotationManager annotationManager = new AnnotationManagerImpl();
  private final ConnectionHandler connectionHandler = new ConnectionHandlerImpl();
  private final DisplayManager displayManager = new DisplayManagerImpl();
  private final MessagingManager messagingManager = new MessagingManagerImpl();


  /**
   * The create functions return 0 on failure, and the constructors turn that into an exception.
   */
  private native long nativeCreate(String serviceName);
  private native long nativeCreateService(String serviceName);
  private native long nativeCreateAndroid(Object applicationContext, Object mediaProjection, Object virtualDisplay);
  private native void nativeDestroy(long serverPtr);
  private native boolean nativeEnableAudio(long serverPtr, boolean enabled);
  private native int nativeGetConnectionCount(long serverPtr);
  private native long nativeGetAnnotationManager(long serverPtr);
  private native long nativeGetConnectionHandler(long serverPtr);
  private native long nativeGetDisplayManager(long serverPtr);
  private native int nativeGetIdleTimeout(long serverPtr);
  private native int nativeGetJpegQuality(long serverPtr);
  private native long nativeGetMessagingManager(long serverPtr);
  private native String nativeGetPeerAddress(long serverPtr, long vncConnectionPtr);
  private native EnumSet<Permissions> nativeGetPermissions(long serverPtr, long vncConnectionPtr);
  /**
   * Returns a constant name for `EncryptionLevel.valueOf`.
   */
  private native String nativeGetEncryptionLevel(long serverPtr, long vncConnectionPtr);
  /**
   * Returns a constant name for `Encoding.valueOf`.
   */
  private native String nativeGetEncoding(long serverPtr);
  private native void nativeAddChangedRegion(long serverPtr, int x, int y, int width, int height);
  private native void nativeCaptureReady(long serverPtr);
  private native void nativeDisconnectAll(long serverPtr, String message, Iterable<DisconnectFlags> flags);
  private native void nativeDisconnect(long serverPtr, long vncConnectionPtr, String message, Iterable<DisconnectFlags> flags);
  private native boolean nativeIsAgentReady(long serverPtr);
  private native boolean nativeSetAgentCallback(long serverPtr, AgentCallback vncAgentIface);
  private native boolean nativeSetBlacklist(long serverPtr, int maxAttempts, int blackoutSecs);
  private native boolean nativeSetCaptureCallback(long serverPtr, CaptureCallback vncCaptureIface);
  /**
   * Receives the format's own native handle, not the Java object, which is why `setCaptureDetails`
   * checks that handle first.
   */
  private native void nativeSetCaptureDetails(long serverPtr, int width, int height, int stride, long formatPtr, byte[] data);
  private native boolean nativeSetCaptureMethod(long serverPtr, CaptureMethod method);
  private native boolean nativeSetConnectionCallback(long serverPtr, ConnectionCallback connectionCBIface);
  private native boolean nativeSetEncryptionLevel(long serverPtr, EncryptionLevel level);
  private native boolean nativeSetEncoding(long serverPtr, Encoding encoding);
  private native void nativeSetFriendlyName(long serverPtr, String friendlyName);
  private native boolean nativeSetIdleTimeout(long serverPtr, int timeoutSecs);
  private native boolean nativeSetInputEventsCallback(long serverPtr, InputEventsCallback inputCBIface);
  private native boolean nativeSetJpegQuality(long serverPtr, int jpegQuality);
  private native boolean nativeSetPermissions(long serverPtr, long vncConnectionPtr, Iterable<Permissions> permissions);
  private native boolean nativeSetSecurityCallback(long serverPtr, SecurityCallback securityCBIface);
  private native boolean nativeSetVncAuthPassword(long serverPtr, String password);
}
