package com.melrizo.androidutils.service

import com.melrizo.androidutils.data.entity.VNCData

internal class VncServiceEndConnection1Disposable1(
        private val service: VncService,
        private val vnc: VNCData,
        private val password: String
) : (Long) -> Any {

    /**
     * The timer value is unused. The remote call's result is returned as Any.
     */
    override fun invoke(it: Long) =
            service.dataRepository.remote.endConnection(vnc.UUID, password)
}
