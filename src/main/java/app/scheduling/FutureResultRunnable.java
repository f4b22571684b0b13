/*
 * Passes the outcome of a finished future on to a suspended call. run cancels the call if the
 * future was cancelled, resumes it with the future's value, or resumes it with a failure built
 * from the error's cause. Both kind values follow the same steps and differ only in which helper
 * reads the value without being interrupted. run is meant to be invoked once the future has
 * completed.
 */
package app.scheduling;

import app.tasks.TaskFuture;
import continuations.SuspendedCall;
import futures.FutureHelper;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;

import java.util.concurrent.ExecutionException;

/**
 * Single-use callback that completes a suspended call with the result of a finished future,
 * or cancels the call when the future was cancelled.
 */
public final class FutureResultRunnable implements Runnable {

    public final TaskFuture future;
    public final SuspendedCall completer;
    public final int kind; // 0 | 1

    public FutureResultRunnable(TaskFuture future, SuspendedCall completer, int kind) {
        this.kind  = kind;

        this.future = future;
        this.completer = completer;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                // Cancellation is checked before reading, because a cancelled future has no value
                // to hand on, only a cancellation error.
                if (this.future.isCancelled())
                    this.completer.cancel(null);
                else {
                    try {
                        // lets the checked ExecutionException be caught below
                        if (false) {
                            throw (ExecutionException) null;
                        }
                        Object inner = FutureUtils.getUninterruptibly(this.future);
                        this.completer.resume(inner);
                    } catch (ExecutionException e) {
                        Throwable cause  = e.getCause();
                        // The original cause is passed on instead of the ExecutionException
                        // wrapper, so the resumed caller sees the real error. A null cause fails
                        // here with a NullPointerException.
                        Intrinsics.checkNotNull(cause);

                        // createFailure wraps the cause in a Kotlin Result failure value, so the
                        // call receives an exceptional outcome rather than a normal result.
                        this.completer.resume(ResultKt.createFailure(cause));
                    }
                }
                break;
            }

            default: {
                if (this.future.isCancelled())
                    this.completer.cancel(null);
                else {
                    try {
                        // lets the checked ExecutionException be caught below
                        if (false) {
                            throw (ExecutionException) null;
                        }
                        Object inner = FutureHelper.awaitUninterruptibly(this.future);
                        this.completer.resume(inner);
                    } catch (ExecutionException exception2) {
                        Throwable cause = exception2.getCause();
                        // This is the same null-cause guard as in kind 0, written as an explicit
                        // check. The throw null line is never reached, because throwNpe throws
                        // first.
                        if (cause == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        }

                        completer.resume(ResultKt.createFailure(cause));
                    }
                }
                break;
            }
        }
    }
}
