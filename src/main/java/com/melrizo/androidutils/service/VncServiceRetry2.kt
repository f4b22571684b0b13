package com.melrizo.androidutils.service

internal object VncServiceRetry2 : (Throwable) -> Unit {

    /**
     * Retry timer errors are swallowed without logging.
     */
    override fun invoke(it: Throwable) {}
}
