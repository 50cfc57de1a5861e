package com.jetbrains.toolbox.air.core.dto

import kotlinx.serialization.Serializable

/** One ship of the running Air dock (`/ships`); a ship whose workspace is not up has no [shipState]. */
@Serializable
data class ShipDto(val shipState: ShipStateDto? = null)

@Serializable
data class ShipStateDto(val workspaceId: String, val workspaceHost: String, val workspacePort: Int)

/** The users of a workspace (`/usage`). */
@Serializable
data class UsageInfoDto(val users: List<UserDto> = emptyList())

@Serializable
data class UserDto(val name: String, val firstSeenUTC: Long, val lastSeenUTC: Long, val gone: Boolean = false)
