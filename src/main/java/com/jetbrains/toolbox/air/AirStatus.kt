/*
 * Serializable status record with an optional workspace id, link and error, plus users' first and
 * last seen UTC times and gone flags.
 */
package com.jetbrains.toolbox.air

import kotlinx.serialization.Serializable

@Serializable
data class AirStatus(
    val workspaceId: String?,
    val link: String?,
    val error: String?,
    val users: List<UserInfo> = emptyList()
) {
    @Serializable
    data class UserInfo(
        val name: String,
        val firstSeenUTC: Long,
        val lastSeenUTC: Long,
        val gone: Boolean
    )
}
