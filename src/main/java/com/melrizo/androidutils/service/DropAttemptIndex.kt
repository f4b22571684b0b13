package com.melrizo.androidutils.service

internal object DropAttemptIndex : (Throwable, Int) -> Throwable {

    /**
     * The attempt index is dropped. It only limits how many errors pass.
     */
    override fun invoke(error: Throwable, attempt: Int) = error
}
