package app.screenshot

import capture.Screenshot
import capture.Subscription

/**
 * Pending handlers kept by ScreenshotResult until content is set; a null handler is skipped.
 */
class ScreenshotCallbacks : Subscription {
    var onSuccess: ((Screenshot) -> Unit)? = null

    var onFailure: ((Throwable) -> Unit)? = null
}
