package retrofit2

import coroutines.DispatcherProvider
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resumeWithException

// Suspends and rethrows the exception after a dispatch, so it is thrown from the continuation.
suspend fun Exception.suspendAndThrow(): Unit =
    suspendCoroutineUninterceptedOrReturn { continuation ->
        run<Unit> {
            // Resuming through the dispatcher, not inline, makes the exception surface only after
            // a real suspension; the intercepted continuation resumes on the caller's dispatcher.
            DispatcherProvider.dispatcher.dispatch(continuation.context, Runnable {
                continuation.intercepted().resumeWithException(
                    this@suspendAndThrow,
                )
            })
        }
        COROUTINE_SUSPENDED
    }
