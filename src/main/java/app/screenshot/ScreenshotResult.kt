package app.screenshot

import android.os.Looper
import capture.Subscription
import capture.Subscriptions

/**
 * Handler for asynchronously returned Content
 *
 *
 * This class is not thread-safe, but its results are likely to be retrieved from any thread and are
 * required to be set on main thread.
 */
class ScreenshotResult<T : Any> {

    /**
     * Return the result content.
     *
     *
     * This method can be called from any thread.
     *
     * @return the result content or null if the content has not been notified
     */
    var screenshot: T? = null
        private set

    var failure: Throwable? = null
        private set

    private val callbacks = ArrayList<ScreenshotCallbacks<T>>()

    /**
     * Subscribe to be notified when result content is available.
     * If the content is already ready, callback will be made synchronously.
     *
     *
     * This method must be called on main thread
     *
     * @param onSuccess A function to be called when the content is ready
     * @param onFailure A function to be called when the content failed
     * @return the subscription
     */
    fun subscribe(
        onSuccess: (T) -> Unit,
        onFailure: (Throwable) -> Unit,
    ): Subscription {

        // The callback list is not synchronized, so any other thread gets IllegalAccessException.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw IllegalAccessException("The method can be called only on the main thread")
        }
        // Copied into locals so smart casts work on the mutable properties.
        val screenshot = screenshot
        val failure = failure
        return if (screenshot != null) {
            onSuccess(screenshot)
            Subscriptions.EMPTY
        } else if (failure != null) {
            onFailure(failure)
            Subscriptions.EMPTY
        } else {
            val callback = ScreenshotCallbacks<T>()
            callback.onSuccess = onSuccess
            callback.onFailure = onFailure
            callbacks.add(callback)
            // The returned subscription is the stored callback itself; it stays in the list until
            // content is set.
            callback
        }
    }

    /**
     * Signals failure of the request and dispatches it to all subscribed callbacks.
     * Must be called on the main thread.
     *
     * @param failure The exception to be delivered to all subscribed callbacks.
     */
    fun setFailure(failure: Throwable) {
        // Content is set at most once, either a screenshot or a failure but never both; a second
        // call throws IllegalStateException before the thread check.
        check(this.screenshot == null && this.failure == null) { "attempted to set ScreenshotResult content multiple times" }
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw IllegalAccessException("The method can be called only on the main thread")
        }

        this.failure = failure
        for (callback in callbacks) {
            callback.onFailure?.invoke(failure)
        }
        // Cleared after dispatch so each callback fires once and is released; later subscribers
        // get the stored value synchronously.
        callbacks.clear()
    }

    /**
     * Signals completion of the request and dispatches the result to all subscribed callbacks.
     * Must be called on the main thread.
     *
     * @param screenshot The loaded image to be delivered to all subscribed callbacks.
     */
    fun setScreenshot(screenshot: T) {
        check(this.screenshot == null && this.failure == null) { "attempted to set ScreenshotResult content multiple times" }
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw IllegalAccessException("The method can be called only on the main thread")
        }

        this.screenshot = screenshot
        for (callback in callbacks) {
            callback.onSuccess?.invoke(screenshot)
        }
        callbacks.clear()
    }
}
