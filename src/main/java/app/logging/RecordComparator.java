/*
 * A single comparator that serves three element types, chosen by kind: Records by timestamp, Files
 * by modification time, and SegmentMeta by number. Passing elements of the wrong type for the kind
 * fails with a ClassCastException.
 */
package app.logging;

import java.io.File;
import java.util.Comparator;

public final class RecordComparator implements Comparator {

    public final int kind;

    public RecordComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (this.kind) {
            case 0:
                // records by timestamp, oldest first
                return kotlin.comparisons.ComparisonsKt.compareValues(((Record) a).timestampMs, ((Record) b).timestampMs);
            case 1:
                // files by modification time, newest first
                return kotlin.comparisons.ComparisonsKt.compareValues(((File) b).lastModified(), ((File) a).lastModified());
            default:
                // Any kind other than 0 or 1 orders SegmentMeta by number, lowest first.
                return kotlin.comparisons.ComparisonsKt.compareValues(((SegmentMeta) a).number, ((SegmentMeta) b).number);
        }
    }
}
