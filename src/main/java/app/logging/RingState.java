/*
 * Holds the ring's persistent bookkeeping and writes it to file as Java properties. That
 * bookkeeping is the next segment number, a boot id, a sequence counter, the upload position,
 * exit.hwm and the archived SegmentMeta list. save is the only I/O: it creates the parent
 * directory, overwrites the file and swallows any failure, so callers never see an exception.
 */
package app.logging;



import app.connectivity.MultiMapper;


import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Properties;

import kotlin.ResultKt;

/** Persisted ring state, stored as a properties file. */
public final class RingState {
    public int fmt = 1;
    /**
     * Segment numbers start at 1; SegmentWriter.rotate advances this after each successful rename.
     */
    public int nextSegment = 1;
    public String bootId = "";
    public long seq;
    public int uploadSegment;
    public long uploadOffset;
    public long exitHwm;

    public final ArrayList<SegmentMeta> archived = new ArrayList<>();

    public final File file;

    public RingState(File stateFile) {
        file = stateFile;
    }

    public final void save() {
        File target = file;
        try {
            Properties properties = new Properties();
            properties.put("fmt", String.valueOf(fmt));
            properties.put("nextSegment", String.valueOf(nextSegment));
            properties.put("bootId", bootId);
            properties.put("seq", String.valueOf(seq));
            properties.put("upload.segment", String.valueOf(uploadSegment));
            properties.put("upload.offset", String.valueOf(uploadOffset));
            properties.put("exit.hwm", String.valueOf(exitHwm));
            // Archived entries are each turned to text by MultiMapper(7) and joined with ';'; the
            // -1 limit means the list is never truncated.
            properties.put("archived", kotlin.collections.CollectionsKt.joinToString(archived, ";", "", "", -1, "...", new MultiMapper(7)));

            File parent = target.getParentFile();
            if (parent != null) parent.mkdirs();

            FileOutputStream os = new FileOutputStream(target);
            try {
                properties.store(os, "optlog ring state - fmt=" + fmt);
            } catch (Throwable th) {
                kotlin.io.CloseableKt.closeFinally(os, th);
                throw th;
            }
            kotlin.io.CloseableKt.closeFinally(os, null);
        } catch (Throwable th) {
            // Any exception from opening, storing or closing ends here, and its result is
            // discarded.
            ResultKt.createFailure(th);
        }
    }
}
