/*
 * Holds one subscriber's optional success and failure handlers, itself returned as its
 * Subscription.
 */
package app.screenshot

import capture.Subscription

class ScreenshotCallbacks<T> : Subscription {
    var onSuccess: ((T) -> Unit)? = null

    var onFailure: ((Throwable) -> Unit)? = null
}
