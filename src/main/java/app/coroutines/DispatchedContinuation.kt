/*
 * Resumes a wrapped ContinuationImpl either through its dispatcher or inline on the current
 * thread's event loop. f turns the Result into a plain value or a FailedResult. When the
 * dispatcher asks for dispatch, or an unconfined loop is already active, f stores that value in
 * _state and hands this object on as a queued task, where consumeState reads and resets it.
 * Otherwise it resumes inline, with the context's thread state entered from countOrElement, and
 * then drains the event loop. The companion's updater gives atomic access to the volatile
 * reusable-continuation field.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import coroutine.Continuable
import coroutine.RunContext
import dispatch.DebugNames
import dispatch.Dispatcher
import dispatch.EventLoops
import dispatch.FailedResult
import dispatch.QueuedTask
import frames.StackFrame
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.Result
import kotlin.coroutines.jvm.internal.ContinuationImpl

@Suppress("PropertyName")
class DispatchedContinuation<T>(
    @JvmField val dispatcher: Dispatcher,
    @JvmField val continuation: ContinuationImpl
) : QueuedTask<T>(-1), StackFrame, Continuable<T> {
    override fun c(): StackFrame = continuation
    override fun d(): RunContext = continuation.d()
    override fun resumeTarget(): Continuable<T> = this

    @JvmField // computed once from the continuation's context
    val countOrElement: Any? = ThreadContexts.prepare(continuation.d())

    // State handed over with a dispatch; read and reset by [consumeState].
    @JvmField
    var _state: Any? = ThreadContexts.NO_STATE

    override fun consumeState(): Any? {
        val result = _state
        _state = ThreadContexts.NO_STATE
        return result
    }

    @Volatile
    private var `_reusableCancellableContinuation$volatile`: Any? = null

    override fun toString() = "DispatchedContinuation[$dispatcher, ${DebugNames.describe(continuation)}]"

    override fun f(result: Result<T>) {
        val cont = continuation
        val context = cont.d()
        val exception = result.exceptionOrNull()
        // A successful value is stored as is, and a failure is wrapped, so a single field can
        // carry either outcome.
        val state: Any? = if (exception == null) result.getOrNull() else FailedResult(exception, false)
        if (dispatcher.needsDispatch(context)) {
            _state = state
            mode = 0
            dispatcher.dispatch(context, this)
        } else {
            val eventLoop = EventLoops.current()
            // With an unconfined loop already running, this resume is queued on that loop instead
            // of nesting another inline run.
            if (eventLoop.isUnconfinedActive()) {
                _state = state
                mode = 0
                eventLoop.enqueueUnconfined(this)
            } else {
                // acquire(true) is paired with release(true) in the finally block, so the count
                // stays balanced even if the resume throws.
                eventLoop.acquire(true)
                try {
                    // The old value returned by enter is handed back to leave, which restores the
                    // thread state even when cont.f throws.
                    val oldValue = ThreadContexts.enter(context, countOrElement)
                    try {
                        cont.f(result)
                    } finally {
                        ThreadContexts.leave(context, oldValue)
                    }
                    // Runs any tasks queued during the resume until runNext reports none left.
                    while (eventLoop.runNext()) { }
                } catch (e: Throwable) {
                    // A throwable from the resume or from draining the loop is passed to
                    // handleFailure rather than thrown to the caller.
                    handleFailure(e)
                } finally {
                    eventLoop.release(true)
                }
            }
        }
    }

    companion object {
        /**
         * newUpdater looks the field up by this exact name when the class initializes, so renaming
         * the volatile field breaks initialization.
         */
        @JvmField
        val reusableContinuationUpdater =
            AtomicReferenceFieldUpdater.newUpdater(
                DispatchedContinuation::class.java,
                Any::class.java,
                "_reusableCancellableContinuation\$volatile"
            )
    }
}
