package com.melrizo.androidutils.data.repository

internal object UnregisterDevice1Error : (Throwable, Int) -> Throwable {
    /**
     * The count is ignored and the error is returned as is.
     */
    override fun invoke(error: Throwable, retryCount: Int): Throwable {
        return error
    }
}
