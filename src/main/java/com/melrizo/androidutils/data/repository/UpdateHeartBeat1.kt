/*
 * On each Long tick, ignores the value and calls updateHeartBeat for the stored device id,
 * returning the result as Any.
 */
package com.melrizo.androidutils.data.repository

internal class UpdateHeartBeat1(
    val repository: RemoteControlRepositoryImpl,
    val deviceId: String
) : (Long) -> Any {
    override fun invoke(it: Long): Any {
        return repository.api.updateHeartBeat(deviceId)
    }
}
