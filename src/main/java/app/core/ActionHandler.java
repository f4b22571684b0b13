package app.core;

import android.os.ParcelFileDescriptor;

import app.logging.EventLogger;

import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Tag;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * What is done with an exported optlog zip (null when nothing was exported).
 * Kind 5 opens it read-only for the export provider; kind 6 reports it ready after the broadcast.
 */
public final class ActionHandler {
    public final int kind;

    public ActionHandler(int kind) {
        this.kind = kind;
    }

    public Object invoke(Object value) throws FileNotFoundException {
        File zip = (File) value;
        if (kind == 5) {
            return zip == null ? null : ParcelFileDescriptor.open(zip, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        EventLogger.logStringAndLong(Tag.RING, EventCode.LOG_STATE, "ev", zip == null ? "export_empty" : "export_done",
                "bytes", zip == null ? 0L : zip.length());
        return zip;
    }
}
