package com.jetbrains.toolbox.agentNetworkApi.data.dto

import kotlinx.serialization.Serializable

/** A long text or an image that a DTO names instead of carrying it. */
@Serializable
sealed interface DataIdDto {
    val value: String

    @Serializable
    data class TextIdDto(override val value: String) : DataIdDto
    @Serializable
    data class ImageIdDto(override val value: String) : DataIdDto
}
