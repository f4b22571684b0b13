/*
 * Returns each error unchanged and ignores its Int count argument.
 */
package com.melrizo.androidutils.data.repository

internal object RegisterDevice1Error : (Throwable, Int) -> Throwable {
    override fun invoke(error: Throwable, retryCount: Int): Throwable {
        return error
    }
}
