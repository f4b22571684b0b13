package com.melrizo.androidutils.data.repository

internal object RegisterDevice2RetryError : (Throwable, Int) -> Throwable {
    /**
     * retryCount is ignored and the error passes through unchanged.
     */
    override fun invoke(error: Throwable, retryCount: Int): Throwable {
        return error
    }
}
