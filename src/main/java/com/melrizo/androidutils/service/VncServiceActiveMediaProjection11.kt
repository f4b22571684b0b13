package com.melrizo.androidutils.service

internal object VncServiceActiveMediaProjection11 : (Throwable, Int) -> Throwable {

    /**
     * The attempt index is dropped. It only limits how many errors pass.
     */
    override fun invoke(t: Throwable, i: Int) = t
}
