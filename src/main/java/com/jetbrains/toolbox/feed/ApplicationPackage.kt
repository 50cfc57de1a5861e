/*
 * Models one downloadable package of an application for a given remote OS, read and written as
 * JSON through kotlinx.serialization: its URL, size, checksums, a strip_directories count, the
 * command and arguments, optional requirements, extra desktop-file entries and an icon path.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ex.serialization.InterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only os, type, url and size lack defaults, so the JSON must supply them; every other field may
 * be absent and falls back to empty, zero or null. The url, command, argument, map key and value
 * strings and icon path are read through InterningStringSerializer.
 */
@Serializable
data class ApplicationPackage(
	val os: RemoteOs,
	val type: ApplicationPackageType,
	@Serializable(with = InterningStringSerializer::class) val url: String,
	val size: Long,
	val checksums: List<RemoteChecksum> = emptyList(),
	@SerialName("strip_directories") val stripDirectories: Int = 0,
	@Serializable(with = InterningStringSerializer::class)
	val command: String = "",
	val arguments: List<@Serializable(with = InterningStringSerializer::class) String> = emptyList(),
	val requirements: JsonObject? = null,
	@SerialName("desktop_file_additional_entries") val dotDesktopExtraEntries: Map<@Serializable(with = InterningStringSerializer::class) String, @Serializable(with = InterningStringSerializer::class) String> = emptyMap(),
	@SerialName("icon_path") @Serializable(with = InterningStringSerializer::class) val iconPath: String? = null,
)
