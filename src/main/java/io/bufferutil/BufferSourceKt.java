package io.bufferutil;

import buffer.BufferSegment;
import buffer.SegmentBuffer;
import buffer.SelectOptions;

import kotlin.jvm.internal.Intrinsics;
import text.TextCharsets;

public abstract class BufferSourceKt {
    /**
     * Lowercase hex digits as bytes, indexed by nibble value 0–15.
     */
    public static final byte[] hexDigitBytes = "0123456789abcdef".getBytes(TextCharsets.defaultCharset);

    // Reads up to the line feed at the given index, dropping a preceding carriage return.
    public static final String readUtf8Line(SegmentBuffer buffer, long newline) {
        Intrinsics.checkNotNullParameter(buffer, "<this>");
        // newline is the index of the LF byte. If the byte before it is 13 (CR), the CR is left
        // out of the line and both bytes are skipped. For example, "ab\r\n" has newline 3, reads
        // "ab" and skips 2.
        if (newline > 0) {
            long lastIndex = newline - 1;
            if (buffer.getByte(lastIndex) == 13) {
                String line = buffer.readString(lastIndex, TextCharsets.defaultCharset);
                buffer.skip(2L);
                return line;
            }
        }
        // Plain LF: "ab\n" has newline 2, reads "ab" and skips 1. A newline of 0 yields an empty
        // line.
        String line = buffer.readString(newline, TextCharsets.defaultCharset);
        buffer.skip(1L);
        return line;
    }

    // Walks the options trie over the buffer's segments. Returns the matched option index,
    // -1 when nothing matches, or -2 when the data ends mid-match and truncation is selected.
    public static final int select(SegmentBuffer buffer, SelectOptions options, boolean selectTruncated) {
        Intrinsics.checkNotNullParameter(buffer, "<this>");
        Intrinsics.checkNotNullParameter(options, "options");
        BufferSegment head = buffer.head;
        int truncated = -2;
        // An empty buffer has no head, giving -1, or -2 when truncation is selected.
        if (head == null) {
            return !selectTruncated ? -1 : truncated;
        }
        int pos = head.pos;
        int limit = head.limit;
        byte[] data = head.data;
        BufferSegment segment = head;
        int prefixIndex = -1;
        int triePos = 0;
        // Each trie node starts with two ints: its kind, and the option index matched by the bytes
        // so far (-1 for none). That index becomes the fallback result.
        outer: while (true) {
            int valuePos = triePos + 1;
            int[] trie = options.trie;
            int scanOrSelect = trie[triePos];
            triePos += 2;
            int possiblePrefixIndex = trie[valuePos];
            if (possiblePrefixIndex != -1) {
                prefixIndex = possiblePrefixIndex;
            }
            // segment becomes null once the circular segment list wraps back to head, meaning the
            // data ran out exactly at a node boundary.
            if (segment == null) {
                break;
            }
            int nextStep;
            int nextPos;
            if (scanOrSelect < 0) {
                // Scan node: a run of bytes that must all match.
                int trieLimit = scanOrSelect * -1 + triePos;
                while (true) {
                    nextPos = pos + 1;
                    int current = data[pos] & 0xff;
                    int nextTriePos = triePos + 1;
                    if (current != trie[triePos]) {
                        return prefixIndex;
                    }
                    boolean scanComplete = nextTriePos == trieLimit;
                    if (nextPos == limit) {
                        Intrinsics.checkNotNull(segment);
                        segment = segment.next;
                        Intrinsics.checkNotNull(segment);
                        nextPos = segment.pos;
                        limit = segment.limit;
                        data = segment.data;
                        // Wrapping back to head means the data ran out. Mid-scan this ends as
                        // truncated; at the end of the scan the next node sees a null segment.
                        if (segment == head) {
                            if (!scanComplete) {
                                break outer;
                            }
                            segment = null;
                        }
                    }
                    if (scanComplete) {
                        nextStep = trie[nextTriePos];
                        break;
                    }
                    pos = nextPos;
                    triePos = nextTriePos;
                }
            } else {
                // Select node: pick the branch whose byte matches.
                nextPos = pos + 1;
                int current = data[pos] & 0xff;
                // A kind of n >= 0 lists n candidate bytes, then n next steps. For example, n = 2
                // at position 0 compares trie[2..3] and takes steps from trie[4..5].
                int selectLimit = triePos + scanOrSelect;
                while (true) {
                    if (triePos == selectLimit) {
                        return prefixIndex;
                    }
                    if (current == trie[triePos]) {
                        nextStep = trie[triePos + scanOrSelect];
                        if (nextPos == limit) {
                            segment = segment.next;
                            Intrinsics.checkNotNull(segment);
                            nextPos = segment.pos;
                            limit = segment.limit;
                            data = segment.data;
                            if (segment == head) {
                                segment = null;
                            }
                        }
                        break;
                    }
                    triePos++;
                }
            }
            // A non-negative step is the selected option index. A negative step is the negated
            // trie position of the next node.
            if (nextStep >= 0) {
                return nextStep;
            }
            triePos = -nextStep;
            pos = nextPos;
        }
        // The data ended before a decision was reached.
        if (selectTruncated) {
            return -2;
        }
        return prefixIndex;
    }
}
