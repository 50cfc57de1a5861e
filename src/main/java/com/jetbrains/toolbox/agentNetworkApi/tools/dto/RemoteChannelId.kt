package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

/** A tool channel on the agent's side; a plain string on the wire, so that it can key the maps the services send. */
@Serializable
@JvmInline
value class RemoteChannelId(val value: String)

/** A file sent in parts: a begin with its type and size, Base64 parts, then an end or an error. */
@Serializable
sealed interface MultipartBlobDto {
    @Serializable
    data class BeginDto(val contentType: String, val totalSize: Long) : MultipartBlobDto
    @Serializable
    data class PartDto(val base64Content: String) : MultipartBlobDto
    @Serializable
    data class ErrorDto(val reason: String) : MultipartBlobDto
    @Serializable
    data object EndDto : MultipartBlobDto
}
