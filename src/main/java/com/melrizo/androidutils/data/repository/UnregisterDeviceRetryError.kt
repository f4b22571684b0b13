/*
 * Returns the error unchanged and ignores the 1..10 index paired by UnregisterDeviceRetry.
 */
package com.melrizo.androidutils.data.repository

internal object UnregisterDeviceRetryError : (Throwable, Int) -> Throwable {
    override fun invoke(error: Throwable, retryCount: Int): Throwable {
        return error
    }
}
