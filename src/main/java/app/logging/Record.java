/*
 * Immutable value describing one process exit: when it happened, which process, why, its status
 * and importance, memory use in KB, and optional ANR details. equals, hashCode and toString cover
 * all ten fields.
 */
package app.logging;


import kotlin.jvm.internal.Intrinsics;

public final class Record {

    public final boolean anrWaiting;

    public final String anrTopFrame;

    public final int importance;

    public final String processName;

    public final int pid;

    public final long pssKb;

    public final long rssKb;

    public final int status;

    public final long timestampMs;

    public final String reason;

    public Record(long timestampMs, int pid, String processName, String reason, int status, int importance, long pssKb, long rssKb, String anrTopFrame, boolean anrWaiting) {
        this.timestampMs = timestampMs;
        this.pid = pid;
        this.processName = processName;
        this.reason = reason;
        this.status = status;
        this.importance = importance;
        this.pssKb = pssKb;
        this.rssKb = rssKb;
        this.anrTopFrame = anrTopFrame;
        this.anrWaiting = anrWaiting;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Record)) {
            return false;
        }
        Record record = (Record) obj;
        // Intrinsics.areEqual is null-safe, so equals tolerates null strings.
        return this.timestampMs == record.timestampMs && this.pid == record.pid && Intrinsics.areEqual(this.processName, record.processName) && Intrinsics.areEqual(this.reason, record.reason) && this.status == record.status && this.importance == record.importance && this.pssKb == record.pssKb && this.rssKb == record.rssKb && Intrinsics.areEqual(this.anrTopFrame, record.anrTopFrame) && this.anrWaiting == record.anrWaiting;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        long j0 = this.timestampMs;
        // processName and reason are dereferenced directly here, so hashCode expects both to be
        // non-null.
        int d = ((((((((int) (j0 ^ (j0 >>> 32))) * 31 + this.pid) * 31 + this.processName.hashCode()) * 31) + this.reason.hashCode()) * 31 + this.status) * 31 + this.importance) * 31;
        long j = this.pssKb;
        long j2 = this.rssKb;
        // Only anrTopFrame is allowed to be null and hashes as 0.
        int iHashCode = (((((d + ((int) (j ^ (j >>> 32)))) * 31) + ((int) (j2 ^ (j2 >>> 32)))) * 31) + (this.anrTopFrame == null ? 0 : this.anrTopFrame.hashCode())) * 31;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        return (this.anrWaiting ? 1231 : 1237) + iHashCode;
    }

    @Override
    public final String toString() {
        return "Record(timestampMs=" + this.timestampMs + ", pid=" + this.pid + ", processName=" + this.processName + ", reason=" + this.reason + ", status=" + this.status + ", importance=" + this.importance + ", pssKb=" + this.pssKb + ", rssKb=" + this.rssKb + ", anrTopFrame=" + this.anrTopFrame + ", anrWaiting=" + this.anrWaiting + ")";
    }
}
