package app.logging;

import java.io.File;
import java.util.Comparator;

/**
 * kind picks the element type: 0 Record, 1 File, anything else SegmentMeta; a mismatched element
 * throws ClassCastException.
 */
public final class RecordComparator implements Comparator {

    public final int kind;

    public RecordComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object o, Object o_1) {
        switch (this.kind) {
            case 0:
                // records by timestamp, oldest first
                return kotlin.comparisons.ComparisonsKt.compareValues(((Record) o).timestampMs, ((Record) o_1).timestampMs);
            case 1:
                // files by modification time, newest first
                return kotlin.comparisons.ComparisonsKt.compareValues(((File) o_1).lastModified(), ((File) o).lastModified());
            // Any other kind orders segment metadata by number, ascending.
            default:
                return kotlin.comparisons.ComparisonsKt.compareValues(((SegmentMeta) o).number, ((SegmentMeta) o_1).number);
        }
    }
}
