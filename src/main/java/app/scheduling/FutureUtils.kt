/*
 * Turns a Guava ListenableFuture into a suspending call. A future that is already done is read at
 * once, with no suspension. Otherwise the coroutine suspends until a FutureResultRunnable listener
 * resumes it, and cancelling the coroutine hands the worker and the future to CancelHandler.
 * getUninterruptibly does the blocking read for the done case.
 */
package app.scheduling

import androidx.work.DirectExecutor
import androidx.work.ListenableWorker
import androidx.work.Logger
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import kotlinx.coroutines.suspendCancellableCoroutine

val TAG: String = Logger.tagWithPrefix("WorkerWrapper")

suspend fun ListenableFuture<Any>.awaitFuture(worker: ListenableWorker): Any? {
    try {
        if (isDone) {
            return getUninterruptibly(this)
        }
    } catch (e: ExecutionException) {
        // The ExecutionException wrapper is removed, so the caller gets the exception raised by
        // the future's own computation.
        throw e.cause!!
    }
    return suspendCancellableCoroutine { continuation ->
        addListener(FutureResultRunnable(this, continuation, 0), DirectExecutor.INSTANCE)
        continuation.invokeOnCancellation(CancelHandler(worker, this))
    }
}

// Waits for the future, restoring the thread's interrupt flag afterwards if it was interrupted meanwhile.
fun getUninterruptibly(future: Future<*>): Any? {
    var interrupted = false
    while (true) {
        val value = try {
            future.get()
        } catch (e: InterruptedException) {
            interrupted = true
            continue
        } catch (e: Throwable) {
            if (interrupted) {
                Thread.currentThread().interrupt()
            }
            throw e
        }
        if (interrupted) {
            Thread.currentThread().interrupt()
        }
        return value
    }
}
