package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl

/** How a tool runs: on this machine, as the backend of a remote IDE, or as its thin client. */
@Serializable
enum class EnterpriseIdeMode { Local, RdBackend, RdClient }

/** One tool build the organisation server is asked about. */
@Serializable
data class AppTypeAndBuild(
    val toolId: ToolId,
    @Serializable(with = BuildNumberSerializer::class)
    val build: BuildNumber,
    val fullVersion: String? = null,
    val ideMode: EnterpriseIdeMode? = null,
)

/** POST <server>/api/tools/settings; also sent as query parameters (see [addEnterpriseSettingsRequest]). */
@Serializable
data class EnterpriseSettingsRequest(
    val os: String,
    val osVersion: String,
    val architecture: String,
    @Serializable(with = BuildNumberSerializer::class)
    val version: BuildNumber,
    val tools: List<AppTypeAndBuild> = emptyList(),
    val batch: Boolean = false,
    val fullVersions: Boolean = false,
)

/** Adds the machine description of [request] (not its tool list) to a server URL. */
fun HttpUrl.Builder.addEnterpriseSettingsRequest(request: EnterpriseSettingsRequest): HttpUrl.Builder =
    addQueryParameter("os", request.os)
        .addQueryParameter("osVersion", request.osVersion)
        .addQueryParameter("architecture", request.architecture)
        .addQueryParameter("version", request.version.toString())
