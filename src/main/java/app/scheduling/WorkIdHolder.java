package app.scheduling;

import kotlin.jvm.internal.Intrinsics;
import workmodel.WorkIdentifier;

/**
 * Holds the identifier of a unit of work.
 */
public final class WorkIdHolder {

    public final WorkIdentifier workId;

    /**
     * Rejects a null id at once, so workId is never null.
     */
    public WorkIdHolder(WorkIdentifier id) {
        Intrinsics.checkNotNullParameter(id, "id");
        this.workId = id;
    }

}
