/*
 * Serves the log export zip as a read-only file at the /export path to callers that hold
 * android.permission.DUMP. openFile checks the context, permission, mode and path, then waits for
 * the static optLog field to be set. It runs the export through runWithTimeout and returns the
 * resulting descriptor. Each failure is logged and thrown as a FileNotFoundException. Query,
 * insert, update and delete do nothing.
 */
package com.melrizo.androidutils.receiver;

import app.core.ActionHandler;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import app.logging.EventLogger;
import app.logging.LogExporter;

import java.io.FileNotFoundException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;


import kotlin.jvm.internal.Intrinsics;

public final class OptLogExportProvider extends ContentProvider {
    /**
     * volatile, so the polling loop in openFile sees an exporter assigned on another thread.
     */
    public static volatile LogExporter optLog;

    /**
     * Returns the exception instead of throwing it, so each call site writes throw
     * exportFailure(...) and logs exactly once.
     */
    public static final FileNotFoundException exportFailure(String reason, String message) {
        EventLogger.log(Tag.RING, EventCode.LOG_STATE, Level.ERROR, "ev", "export_failed", "src", "provider", "reason", reason);
        return new FileNotFoundException(message);
    }

    @Override // android.content.ContentProvider
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ParcelFileDescriptor pfdOrNull;
        Context ctx = getContext();
        if (ctx == null) {
            throw new FileNotFoundException("no context");
        }
        // Throws SecurityException when the caller lacks the permission, before the mode or path
        // are looked at.
        ctx.enforceCallingPermission("android.permission.DUMP", "optlog export needs android.permission.DUMP");
        // Only the exact mode string r passes; r with any other letter added is refused.
        if (!mode.equals("r")) {
            throw new SecurityException("read only");
        }
        if (!Intrinsics.areEqual(uri.getPath(), "/export")) {
            throw new FileNotFoundException("unknown path " + uri.getPath());
        }
        // Wait up to 2s for the exporter to be installed.
        long deadline = SystemClock.uptimeMillis() + 2000;
        LogExporter exporter = optLog;
        LogExporter exporter2 = null;
        // Polls every 100 ms. Example: if optLog is set 350 ms after entry, the checks near 0,
        // 100, 200 and 300 see null and the check near 400 finds it. If it stays null, the loop
        // ends at the first check at or past the deadline, so the last sleep can overrun the
        // deadline by up to 100 ms.
        while (true) {
            exporter2 = exporter;
            if (exporter2 != null || SystemClock.uptimeMillis() < deadline) {
                if (exporter2 != null) {
                    break;
                }
                SystemClock.sleep(100L);
                exporter = optLog;
            } else {
                break;
            }
        }
        if (exporter2 == null) {
            throw exportFailure("not_installed", "optlog not installed yet - re-run the pull");
        }
        try {
            pfdOrNull = (ParcelFileDescriptor) exporter2.runWithTimeout(new ActionHandler(5));
        } catch (TimeoutException e) {
            throw exportFailure("timeout", "export did not finish in 60000ms");
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt status; this sets it
            // again for code further up the stack.
            Thread.currentThread().interrupt();
            throw exportFailure("interrupted", "export was interrupted");
        } catch (ExecutionException e) {
            throw exportFailure("open_failed", "export zip could not be opened");
        }
        // The exporter signals "nothing produced" with null rather than an exception, so it gets
        // its own reason.
        if (pfdOrNull == null) {
            throw exportFailure("empty", "nothing to export (no external dir, empty ring, or zip failed)");
        }
        EventLogger.report(Tag.RING, EventCode.LOG_STATE, "ev", "export_done", "src", "provider", "ok", "1");
        return pfdOrNull;
    }

    @Override // android.content.ContentProvider
    public final boolean onCreate() {
        // Nothing to prepare at creation; openFile picks up the exporter only when a file is
        // requested.
        return true;
    }

    @Override // android.content.ContentProvider
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override // android.content.ContentProvider
    public final String getType(Uri uri) {
        // Gives a MIME type only for the one path that openFile serves.
        return Intrinsics.areEqual(uri.getPath(), "/export") ? "application/zip" : null;
    }

    @Override // android.content.ContentProvider
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override // android.content.ContentProvider
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override // android.content.ContentProvider
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
