/*
 * Fixed settings for a segmented log directory. Only dir is supplied by the caller; every other
 * field is a constant. The constructor checks that the ring size can hold all segments. equals,
 * hashCode and toString cover dir and every numeric field, and also a constant app tag "S" that
 * has no field of its own.
 */
package app.logging;

import java.io.File;

public final class LogConfig {

    /**
     * 65,536 bytes is 64 KiB.
     */
    public final int bufferBytes = 65536;

    /**
     * 300,000 ms is 5 minutes.
     */
    public final long bucketRefillAfterQuietMs = 300000L;

    public final int burst = 10;

    public final File dir;

    /**
     * 60,000 ms is one minute; flushIdleMs and rollupIntervalMs use the same value.
     */
    public final long dripIntervalMs = 60000L;

    public final long flushIdleMs = 60000L;

    /**
     * 86,400,000 ms is 24 hours.
     */
    public final long maxSegmentAgeMs = 86400000L;

    /**
     * 262,144 bytes is 256 KiB.
     */
    public final long minSegmentBytes = 262144L;

    public final int queueCapacity = 4096;

    /**
     * 8,388,608 bytes is 8 MiB.
     */
    public final long ringBytes = 8388608L;

    public final long rollupIntervalMs = 60000L;

    public final int retentionDays = 30;

    public final int segments = 8;

    /**
     * 1,048,576 bytes is 1 MiB.
     */
    public final long segmentBytes = 1048576L;

    public LogConfig(File dir) {
        this.dir = dir;
        // With the constants above, 8 segments × 1,048,576 bytes equals exactly 8,388,608, so the
        // check passes. It throws only if these values are changed so that the ring is smaller
        // than segments × segmentBytes.
        if (ringBytes < segmentBytes * segments) {
            throw new IllegalArgumentException(new StringBuilder("ringBytes (").append(ringBytes).append(") cannot hold ").append(segments).append(" x ").append(segmentBytes).toString());
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LogConfig)) {
            return false;
        }
        LogConfig logConfig = (LogConfig) obj;
        // dir is compared with equals and every other field by value, so two configs for the same
        // directory are equal.
        return this.dir.equals(logConfig.dir) && this.ringBytes == logConfig.ringBytes && this.segments == logConfig.segments && this.segmentBytes == logConfig.segmentBytes && this.minSegmentBytes == logConfig.minSegmentBytes && this.maxSegmentAgeMs == logConfig.maxSegmentAgeMs && this.retentionDays == logConfig.retentionDays && this.bufferBytes == logConfig.bufferBytes && this.flushIdleMs == logConfig.flushIdleMs && this.queueCapacity == logConfig.queueCapacity && this.rollupIntervalMs == logConfig.rollupIntervalMs && this.burst == logConfig.burst && this.dripIntervalMs == logConfig.dripIntervalMs && this.bucketRefillAfterQuietMs == logConfig.bucketRefillAfterQuietMs;
    }

    @Override
    public final int hashCode() {
        // 83 is the hash of the fixed app tag "S"
        int iE = (this.dir.hashCode() * 31 + 83) * 31;
        // Each long is folded to an int as (v ^ (v >>> 32)), the same as Long.hashCode, and the
        // fields are chained with the multiplier 31 in the same order that equals compares them.
        long j = this.ringBytes;
        int i = ((iE + ((int) (j ^ (j >>> 32)))) * 31 + this.segments) * 31;
        long j2 = this.segmentBytes;
        long j3 = this.minSegmentBytes;
        long j4 = this.maxSegmentAgeMs;
        int i2 = (((((i + ((int) (j2 ^ (j2 >>> 32)))) * 31 + ((int) (j3 ^ (j3 >>> 32)))) * 31 + ((int) (j4 ^ (j4 >>> 32)))) * 31 + this.retentionDays) * 31 + this.bufferBytes) * 31;
        long j5 = this.flushIdleMs;
        int i3 = ((i2 + ((int) (j5 ^ (j5 >>> 32)))) * 31 + this.queueCapacity) * 31;
        long j6 = this.rollupIntervalMs;
        int i4 = ((i3 + ((int) (j6 ^ (j6 >>> 32)))) * 31 + this.burst) * 31;
        long j7 = this.dripIntervalMs;
        long j8 = this.bucketRefillAfterQuietMs;
        return (i4 + ((int) (j7 ^ (j7 >>> 32)))) * 31 + ((int) (j8 ^ (j8 >>> 32)));
    }

    @Override
    public final String toString() {
        return "LogConfig(dir=" + this.dir + ", appTag=S, ringBytes=" + this.ringBytes + ", segments=" + this.segments + ", segmentBytes=" + this.segmentBytes + ", minSegmentBytes=" + this.minSegmentBytes + ", maxSegmentAgeMs=" + this.maxSegmentAgeMs + ", retentionDays=" + this.retentionDays + ", bufferBytes=" + this.bufferBytes + ", flushIdleMs=" + this.flushIdleMs + ", queueCapacity=" + this.queueCapacity + ", rollupIntervalMs=" + this.rollupIntervalMs + ", burst=" + this.burst + ", dripIntervalMs=" + this.dripIntervalMs + ", bucketRefillAfterQuietMs=" + this.bucketRefillAfterQuietMs + ")";
    }
}
