/*
 * Stand-in for the device's update_engine service behind android.os.UpdateEngine (a system API
 * binder service that Robolectric lacks). Registered for the tests and the host by "shadows=" in
 * src/test/resources/robolectric.properties.
 * applyPayload takes the payload from its file:// URL and, on a thread of its own as the binder
 * would, reports DOWNLOADING, VERIFYING, FINALIZING and UPDATED_NEED_REBOOT, then
 * onPayloadApplicationComplete(SUCCESS). A missing file gives DOWNLOAD_TRANSFER_ERROR, a range past
 * its end PAYLOAD_SIZE_MISMATCH_ERROR. Told to fail (failCode, or the system property
 * updateengine.fail=<ErrorCodeConstants code>), it reports REPORTING_ERROR_EVENT and completes
 * with that code.
 */
package shadows;

import static android.os.UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR;
import static android.os.UpdateEngine.ErrorCodeConstants.PAYLOAD_SIZE_MISMATCH_ERROR;
import static android.os.UpdateEngine.ErrorCodeConstants.SUCCESS;
import static android.os.UpdateEngine.UpdateStatusConstants.DOWNLOADING;
import static android.os.UpdateEngine.UpdateStatusConstants.FINALIZING;
import static android.os.UpdateEngine.UpdateStatusConstants.REPORTING_ERROR_EVENT;
import static android.os.UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT;
import static android.os.UpdateEngine.UpdateStatusConstants.VERIFYING;

import android.os.Handler;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = UpdateEngine.class, isInAndroidSdk = false)
public class ShadowUpdateEngine {
    /** The error code that the applies complete with; 0 (the default) applies them. */
    public static volatile int failCode = Integer.getInteger("updateengine.fail", SUCCESS);
    /** The last payload taken: "url offset size". */
    public static volatile String lastPayload;

    private volatile UpdateEngineCallback callback;

    @Implementation
    protected void __constructor__() {
    }

    /** Callbacks come on the engine's thread; a handler is not used. */
    @Implementation
    protected boolean bind(UpdateEngineCallback callback, Handler handler) {
        this.callback = callback;
        return true;
    }

    @Implementation
    protected boolean unbind() {
        callback = null;
        return true;
    }

    @Implementation
    protected void applyPayload(String url, long offset, long size, String[] headerKeyValuePairs) {
        lastPayload = url + " " + offset + " " + size;
        UpdateEngineCallback cb = callback;
        int fail = failCode;
        new Thread(() -> apply(cb, url, offset, size, fail), "update_engine").start();
    }

    private static void apply(UpdateEngineCallback cb, String url, long offset, long size, int code) {
        if (cb == null) {
            return;
        }
        File file = new File(url.startsWith("file://") ? url.substring("file://".length()) : url);
        if (code == SUCCESS && !(file.isFile() && file.canRead())) {
            code = DOWNLOAD_TRANSFER_ERROR;
        } else if (code == SUCCESS && (offset < 0 || size <= 0 || offset + size > file.length())) {
            code = PAYLOAD_SIZE_MISMATCH_ERROR;
        }
        cb.onStatusUpdate(DOWNLOADING, 0f);
        if (code == SUCCESS) {
            cb.onStatusUpdate(DOWNLOADING, 1f);
            cb.onStatusUpdate(VERIFYING, 1f);
            cb.onStatusUpdate(FINALIZING, 1f);
            cb.onStatusUpdate(UPDATED_NEED_REBOOT, 1f);
        } else {
            cb.onStatusUpdate(REPORTING_ERROR_EVENT, 0f);
        }
        cb.onPayloadApplicationComplete(code);
    }
}
