package app.scheduling;

import intrinsics.KotlinIntrinsics;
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
        KotlinIntrinsics.checkNotNullParameter(id, "id");
        this.workId = id;
    }

}
