package io.bufferutil;

import okio.SegmentedByteString;

import kotlin.jvm.internal.Intrinsics;

public abstract class ByteStringKt {
    public static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * '0'–'9' map to 0–9 (':' follows '9'), and a–f and A–F map to 10–15. 'a' is 97, minus 87
     * gives 10; 'A' is 65, minus 55 gives 10. Any other char throws.
     */
    public static final int decodeHexDigit(char c) {
        int value;
        if ('0' <= c && c < ':') {
            value = c - 48;
        } else if ('a' <= c && c < 'g') {
            value = c - 87;
        } else {
            if ('A' > c || c >= 'G') {
                throw new IllegalArgumentException("Unexpected hex digit: " + c);
            }
            value = c - 55;
        }
        return value;
    }

    /**
     * Searches only the first e.length entries of f for pos + 1. With f starting {4, 10}, pos 3
     * gives 0 (exact match) and pos 4 gives 1 (insertion point).
     */
    public static final int segmentIndex(SegmentedByteString segmentedByteString, int pos) {
        Intrinsics.checkNotNullParameter(segmentedByteString, "<this>");
        int target = pos + 1;
        int length = segmentedByteString.e.length;
        int[] directory = segmentedByteString.f;
        Intrinsics.checkNotNullParameter(directory, "<this>");
        int high = length - 1;
        int low = 0;
        int found;
        // Binary search over the segment directory; a miss yields the insertion point.
        while (true) {
            if (low > high) {
                found = -low - 1;
                break;
            }
            int mid = (low + high) >>> 1;
            int value = directory[mid];
            if (value < target) {
                low = mid + 1;
            } else if (value > target) {
                high = mid - 1;
            } else {
                found = mid;
                break;
            }
        }
        // A miss holds -low - 1, and ~ turns it back into low.
        return found >= 0 ? found : ~found;
    }
}
