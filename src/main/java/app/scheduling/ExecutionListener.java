/*
 * Reacts to a finished unit of work by posting a type 0 BackgroundTask to the executor, which
 * cancels the work id on every scheduler and then runs Schedulers.schedule with the stored
 * configuration and database. The needsReschedule flag is ignored, and the cancel and reschedule
 * steps run on the executor thread.
 */
package app.scheduling;

import androidx.work.impl.WorkDatabase;

import model.WorkIdentity;
import workconfig.WorkConfig;

import java.util.List;
import java.util.concurrent.Executor;

public final class ExecutionListener implements OnExecutedListener {
    public final Executor executor;
    public final List schedulers;
    public final WorkConfig configuration;
    public final WorkDatabase database;

    public ExecutionListener(Executor executor, List schedulers, WorkConfig configuration, WorkDatabase database) {
        this.executor = executor;
        this.schedulers = schedulers;
        this.configuration = configuration;
        this.database = database;
    }

    @Override
    public final void onExecuted(WorkIdentity workGenerationalId, boolean needsReschedule) {
        BackgroundTask relay = new BackgroundTask(this.schedulers, workGenerationalId, this.configuration, this.database, 0);
        this.executor.execute(relay);
    }
}
