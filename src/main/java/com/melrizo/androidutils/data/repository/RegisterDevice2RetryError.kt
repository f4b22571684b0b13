package com.melrizo.androidutils.data.repository

internal object RegisterDevice2RetryError : (Throwable, Int) -> Throwable {
    /**
     * rCode is ignored and the error passes through unchanged.
     */
    override fun invoke(error: Throwable, rCode: Int): Throwable {
        return error
    }
}
